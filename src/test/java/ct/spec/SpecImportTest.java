/*
 * Imports the two sample files and small generated SPEC files through SpecImporter and checks the
 * resulting SpecScope. The checks cover signals, constants, requirements, macros with their
 * requirement references, patterns and their parameters, contracts with commitments and
 * assumptions, and the messages collected during import. Several tests edit the sample text with
 * string replacements. These edits provoke DTD errors, unsupported versions, out-of-range codes
 * and skipped assumptions. Each such test expects IllegalArgumentException, IllegalStateException,
 * or particular INFO and WARNING messages.
 */
package ct.spec;

import static ct.spec.SpecFiles.importFile;
import static ct.spec.SpecFiles.parameter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ct.spec.SpecUniversalPattern.BasicPhase;
import ct.spec.SpecUniversalPattern.FullPhase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpecImportTest {

    @TempDir
    Path dir;

    @Test
    void importsSpec13File() {
        SpecScope scope = importFile(SpecFiles.BRAKE_13);

        // Id, name, parent scope name and sample time, joined by spaces.
        assertEquals("C1 BrakeControl Vehicle 10", scope.getId() + " " + scope.getName() + " "
                + scope.getParentScopeName() + " " + scope.getSampleTime());
        // Collecting into a map ignores signal order; toMap would throw IllegalStateException on a
        // duplicate name.
        assertEquals(Map.of("pedal", SpecSignal.Kind.INPUT, "speed", SpecSignal.Kind.INPUT,
                "brakeLight", SpecSignal.Kind.OUTPUT, "threshold", SpecSignal.Kind.CALIBRATION),
                scope.getSignals().stream().collect(Collectors.toMap(SpecSignal::getName, SpecSignal::getKind)));
        assertEquals(Map.of("MAX_SPEED", "250"), scope.getConstants());

        // Joins the uuid, external id, name, external URI and group name of the first requirement.
        SpecRequirement requirement = scope.getRequirements().get(0);
        assertEquals("req-brake-1 BRK-1 Brake light doc://brake/BRK-1 Safety", requirement.getUuid() + " "
                + requirement.getExternalId() + " " + requirement.getName() + " " + requirement.getExternalUri()
                + " " + requirement.getGroupName());

        SpecMacro time = scope.getMacros().get(0);
        // Definition and unit are held apart: "200" and "ms".
        assertEquals("T_react 200 ms", time.getName() + " " + time.getDefinition() + " " + time.getTimeUnit());
        assertTrue(time.isTimeMacro());
        SpecMacro pressed = scope.getMacros().get(1);
        assertEquals("pedal > threshold", pressed.getDefinition());
        assertEquals("The pedal is pressed", pressed.getDescription());
        // The reference must point to the very requirement object of the scope, not an equal copy.
        assertSame(requirement, pressed.getReferences().get(0).getRequirement());
        assertEquals(9, pressed.getReferences().get(0).getBeginIndex());

        SpecContract contract = scope.getContracts().get(0);
        SpecPattern commitment = contract.getCommitment();
        assertEquals("BrakeLightOn", contract.getName());
        // The contract's commitment is the scope's first pattern object itself.
        assertSame(scope.getPatterns().get(0), commitment);
        assertTrue(commitment.isSup());
        assertEquals(SpecUniversalPattern.Interpretation.PROGRESS, commitment.getInterpretation());
        assertEquals(SpecUniversalPattern.ActivationMode.CYCLIC, commitment.getActivationMode());
        assertEquals(SpecUniversalPattern.StartupPhase.IMMEDIATE, commitment.getStartupPhase());
        assertEquals("50 ms", parameter(commitment, "TriggerMax"));
        // A macro reference keeps its "$", and its unit comes out as ms.
        assertEquals("$T_react ms", parameter(commitment, "ActionMax"));
        assertEquals(Boolean.FALSE, commitment.getParameters().get("ActionMax").getIsInfinite());
        assertFalse(commitment.getParameters().get("TriggerCondition").isTimeParameter());
        assertEquals(38, commitment.getReferences().get(0).getEndIndex());

        assertEquals(List.of("SpeedInRange speed <= MAX_SPEED", "Freezing pedal == 0"),
                contract.getAssumptions().stream()
                        .map(p -> p.getName() + " " + p.getParameters().get("P").getDefinition())
                        .collect(Collectors.toList()));
        // A sample without problems leaves no message at all.
        assertTrue(scope.getMessages().getMessages().isEmpty());
    }

    @Test
    void importsSpec14FileWithUniversalPatterns() {
        SpecScope scope = importFile(SpecFiles.DOOR_14);

        SpecContract contract = scope.getContracts().get(0);
        // From a 1.4 file the commitment comes back as a SpecUniversalPattern.
        SpecUniversalPattern commitment = (SpecUniversalPattern) contract.getCommitment();
        assertEquals("LockWhenMoving", commitment.getName());
        assertEquals("req-door-1", commitment.getReferences().get(0).getRequirement().getUuid());
        assertEquals(SpecUniversalPattern.StartupPhase.AFTER_N_STEPS, commitment.getStartupPhase());
        // The startup phase carries its own timing, 3 in unit STEP.
        assertEquals("3 STEP", timing(commitment.getStartupTimingExpression()));
        assertEquals(SpecUniversalPattern.ActivationMode.CYCLIC, commitment.getActivationMode());
        assertTrue(commitment.getGlobalTimingExpression().getInfinite());
        assertFalse(commitment.isAcceptOverflow());

        List<BasicPhase> phases = commitment.getAllPhases();
        // Phases come in document order, trigger before action, and both are FullPhase instances
        // here.
        FullPhase trigger = (FullPhase) phases.get(0);
        assertEquals(SpecUniversalPattern.PhaseType.TRIGGER, trigger.getPhaseType());
        assertEquals("$moving", trigger.getConditionExpression().getDefinition());
        assertEquals("100 MILLISECOND", timing(trigger.getDurationLowerTimingExpression()));
        assertEquals("The vehicle starts moving", trigger.getDescription());
        FullPhase action = (FullPhase) phases.get(1);
        assertEquals(SpecUniversalPattern.PhaseType.ACTION, action.getPhaseType());
        assertEquals("500 MILLISECOND", timing(action.getDurationUpperTimingExpression()));
        assertEquals(SpecUniversalPattern.Interpretation.PROGRESS, action.getInterpretationMode());

        SpecUniversalPattern assumption = (SpecUniversalPattern) contract.getAssumptions().get(0);
        // The scope's assumption list holds exactly the contract's one assumption.
        assertEquals(List.of(assumption), scope.getAssumptions());
        assertTrue(assumption.isAcceptOverflow());
        // The delay phase is used only through BasicPhase, which gives its duration and exit
        // condition.
        BasicPhase delay = assumption.getAllPhases().get(0);
        assertEquals(SpecUniversalPattern.PhaseType.DELAY, delay.getPhaseType());
        assertEquals("1 SECOND", timing(delay.getDuration()));
        assertEquals("crash", delay.getExitCondition().getDefinition());
    }

    @Test
    void rejectsSpec14FileBreakingTheDtdWithEveryMessage() throws Exception {
        // Two edits that the test expects the DTD to reject: an extra attribute mode on
        // ActivationMode and an extra element Pause inside Delay.
        String text = Files.readString(SpecFiles.DOOR_14.toPath())
                .replace("<ActivationMode type=\"cyclic\" />", "<ActivationMode type=\"cyclic\" mode=\"x\" />")
                .replace("<Delay phaseId=\"1\">", "<Delay phaseId=\"1\"><Pause/>");
        File file = SpecFiles.write(dir, "broken14.xml", text);

        String message = assertThrows(IllegalArgumentException.class, () -> importFile(file)).getMessage();

        // The exception message must name both, so the import reports every validation message,
        // not only the first.
        assertTrue(message.contains("\"mode\""), message);
        assertTrue(message.contains("\"Pause\""), message);
    }

    @Test
    void rejectsOtherVersions() {
        // Version 1.2 can be exported, as the export test shows, but importing it must fail.
        File file = SpecFiles.spec(dir, "1.2", "", "");

        assertThrows(IllegalArgumentException.class, () -> importFile(file));
    }

    @Test
    void splitsTimeUnitsOffParameterValues() {
        // Each value is split into definition and unit. A trailing unit is split off, with m
        // becoming min. A value using the macro T takes T's unit s. A bare number counts steps.
        SpecScope scope = importFile(SpecFiles.spec(dir, "1.3",
                "<Parameter name=\"TriggerMax\">200ms</Parameter>"
                        + "<Parameter name=\"ActionMax\">5m</Parameter>"
                        + "<Parameter name=\"ActionMin\">$T</Parameter>"
                        + "<Parameter name=\"TriggerMin\">7</Parameter>"
                        + "<Parameter name=\"max_wait\">3us</Parameter>"
                        + "<Parameter name=\"ActionStartEvMax\">2*$T</Parameter>"
                        + "<Parameter name=\"TriggerCondition\">a &gt; 1</Parameter>", ""));
        SpecPattern pattern = scope.getPatterns().get(0);

        assertEquals("200 ms", parameter(pattern, "TriggerMax"));
        assertEquals("5 min", parameter(pattern, "ActionMax"));
        assertEquals("$T s", parameter(pattern, "ActionMin"));
        assertEquals("7 steps", parameter(pattern, "TriggerMin"));
        assertEquals("3 us", parameter(pattern, "max_wait"));
        assertEquals("2*$T s", parameter(pattern, "ActionStartEvMax"));
        // A condition has no unit, so the formatter prints null; the &gt; entity arrives decoded
        // as ">".
        assertEquals("a > 1 null", parameter(pattern, "TriggerCondition"));
    }

    @Test
    void readsSupCodesAndInfinityFlags() {
        // The SUP settings are given as numeric parameters; per the assertions below,
        // interpretation 3 is ORDERING, activation_mode 1 is INIT and startup_phase 2 is
        // AFTER_N_STEPS.
        SpecScope scope = importFile(SpecFiles.spec(dir, "1.3",
                "<Parameter name=\"interpretation\">3</Parameter>"
                        + "<Parameter name=\"activation_mode\">1</Parameter>"
                        + "<Parameter name=\"startup_phase\">2</Parameter>"
                        + "<Parameter name=\"default_level\">4</Parameter>"
                        + "<Parameter name=\"ActionMax\">10</Parameter>"
                        + "<Parameter name=\"ActionMax_isInf\">1</Parameter>"
                        + "<Parameter name=\"ActionStartEvMin_isInf\">1</Parameter>", ""));
        SpecPattern pattern = scope.getPatterns().get(0);

        assertEquals(SpecUniversalPattern.Interpretation.ORDERING, pattern.getInterpretation());
        assertEquals(SpecUniversalPattern.ActivationMode.INIT, pattern.getActivationMode());
        assertEquals(SpecUniversalPattern.StartupPhase.AFTER_N_STEPS, pattern.getStartupPhase());
        // ActionMax_isInf set to 1 marks ActionMax as infinite.
        assertEquals(Boolean.TRUE, pattern.getParameters().get("ActionMax").getIsInfinite());
        // Only ActionMax remains a parameter. The settings, default_level and the _isInf flags
        // leave no entries, and the flag for ActionStartEvMin, which has no value, creates none.
        assertEquals(List.of("ActionMax"), List.copyOf(pattern.getParameters().keySet()));
    }

    @Test
    void rejectsSupCodeOutOfRangeAndInfinityFlagOnNonTimingParameter() {
        // Code 4 for interpretation is not accepted and fails with IllegalArgumentException.
        File outOfRange = SpecFiles.spec(dir, "1.3", "<Parameter name=\"interpretation\">4</Parameter>", "");
        assertThrows(IllegalArgumentException.class, () -> importFile(outOfRange));

        // An infinity flag on a condition fails with IllegalStateException instead.
        File flagOnCondition = SpecFiles.spec(dir, "1.3", "<Parameter name=\"TriggerCondition\">a</Parameter>"
                + "<Parameter name=\"TriggerCondition_isInf\">1</Parameter>", "");
        assertThrows(IllegalStateException.class, () -> importFile(flagOnCondition));
    }

    @Test
    void turnsActiveRestrictionsIntoAssumptionsAndDropsContractsWithoutCommitment() {
        // Worked case: V1, active with value 1, gives "a == 1", and V2 is inactive and dropped. V9
        // is declared nowhere, so it is kept as "V9 == 4" with a warning. The calibration range
        // "1..3,5" becomes "((k >= 1 && k <= 3) || k == 5)". The group name is read as spelled
        // here.
        SpecScope scope = importFile(SpecFiles.spec(dir, "1.3", "<Parameter name=\"TriggerCondition\">a</Parameter>",
                "<VarRestrictionGroup name=\"inputRange\">"
                        + "<VarRestriction variable=\"V1\" active=\"1\">1</VarRestriction>"
                        + "<VarRestriction variable=\"V2\" active=\"0\">2</VarRestriction>"
                        + "<VarRestriction variable=\"V9\" active=\"1\">4</VarRestriction></VarRestrictionGroup>"
                        + "<VarRestrictionGroup name=\"calibationRange\">"
                        + "<VarRestriction variable=\"V3\" active=\"1\">1..3,5</VarRestriction></VarRestrictionGroup>"));

        SpecContract contract = scope.getContracts().get(0);
        // UseCase names no pattern, so it has no commitment and its contract is left out.
        assertEquals(List.of("Main"), scope.getContracts().stream().map(SpecContract::getName).collect(Collectors.toList()));
        // Restrictions of one group are joined by a line break and " && "; the input group yields
        // an assumption named Freezing, the calibration group one named Calibration.
        assertEquals(List.of("Freezing a == 1\n && V9 == 4", "Calibration ((k >= 1 && k <= 3) || k == 5)"),
                contract.getAssumptions().stream()
                        .map(p -> p.getName() + " " + p.getParameters().get("P").getDefinition())
                        .collect(Collectors.toList()));
        List<Messages.Message> messages = scope.getMessages().getMessages();
        // One INFO message comes before the WARNING that names V9.
        assertEquals(List.of(Messages.Criticality.INFO, Messages.Criticality.WARNING),
                messages.stream().map(Messages.Message::getCriticality).collect(Collectors.toList()));
        assertTrue(messages.get(1).getMessage().contains("V9"));
    }

    @Test
    void skipsAssumptionsThatCannotBeImported() throws Exception {
        // The assumption loses its patternRef, and its formal part gets the spec id that UseCase
        // uses in the generated files. SpeedInRange is then skipped with an INFO message. That
        // leaves Freezing as the contract's only assumption and the scope's own assumption list
        // empty.
        String text = Files.readString(SpecFiles.BRAKE_13.toPath())
                .replace(" patternRef=\"pattern-speed\">", ">")
                .replace("<FormalAssumption id=\"FA1\" specId=\"SPECID:PTRN:001:C:I:V1.0\"",
                        "<FormalAssumption id=\"FA1\" specId=\"SPECID:DT:RV:V1.0\"");

        SpecScope scope = importFile(SpecFiles.write(dir, "skipped13.xml", text));

        assertEquals(List.of(), scope.getAssumptions());
        assertEquals(List.of("Freezing"), names(scope.getContracts().get(0).getAssumptions()));
        assertEquals(Messages.Criticality.INFO, scope.getMessages().getMessages().get(0).getCriticality());
    }

    @Test
    void givesEachAssumptionOfOneNamedPatternItsOwnParameterValues() throws Exception {
        // Adds two assumptions that share pattern-speed with the first one but give their own P;
        // the &lt; entity reads as "<".
        String text = Files.readString(SpecFiles.BRAKE_13.toPath()).replace("</AssumptionGroup>",
                "<Assumption id=\"A2\" patternRef=\"pattern-speed\"><InfoGroup><Info name=\"P\">speed &lt;= 100</Info>"
                        + "</InfoGroup><FormalAssumption id=\"FA2\"/></Assumption>"
                        + "<Assumption id=\"A3\" patternRef=\"pattern-speed\"><InfoGroup><Info name=\"P\">speed &lt;= 50</Info>"
                        + "</InfoGroup><FormalAssumption id=\"FA3\"/></Assumption></AssumptionGroup>");

        SpecScope scope = importFile(SpecFiles.write(dir, "shared13.xml", text));

        // Each assumption keeps its own value in document order, so a shared named pattern does
        // not carry one value for all.
        assertEquals(List.of("speed <= MAX_SPEED", "speed <= 100", "speed <= 50"), scope.getAssumptions().stream()
                .map(p -> p.getParameters().get("P").getDefinition()).collect(Collectors.toList()));
    }

    @Test
    void flagsRestrictionsOfSpecificationsWithoutContract() throws Exception {
        // A second name Info on Main leaves the scope with no contract, yet the active restriction
        // still becomes the Freezing pattern next to Rule.
        File file = SpecFiles.spec(dir, "1.3", "<Parameter name=\"TriggerCondition\">a</Parameter>",
                "<VarRestrictionGroup name=\"inputRange\"><VarRestriction variable=\"V1\" active=\"1\">1</VarRestriction>"
                        + "</VarRestrictionGroup>");
        String text = Files.readString(file.toPath()).replace("<Info name=\"name\">Main</Info>",
                "<Info name=\"name\">Main</Info><Info name=\"name\">Renamed</Info>");

        SpecScope scope = importFile(SpecFiles.write(dir, "unnamed13.xml", text));

        assertEquals(List.of(), scope.getContracts());
        assertEquals(List.of("Rule", "Freezing"), names(scope.getPatterns()));
    }

    private static List<String> names(List<SpecPattern> patterns) {
        return patterns.stream().map(SpecPattern::getName).collect(Collectors.toList());
    }

    /**
     * Definition and unit separated by a space, unlike the summaries in the export test.
     */
    private static String timing(SpecUniversalPattern.SpecUPTimingExpression expression) {
        return expression.getDefinition() + " " + expression.getTimeUnit();
    }
}

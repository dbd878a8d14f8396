/*
 * Exports the sample scopes into a temporary directory with SpecExporter for versions 1.1 to 1.4.
 * The 1.1 and 1.2 results are checked as raw XML through XPath queries on XmlNode. The 1.3 and 1.4
 * files are imported back and compared with the original scope through text summaries of macros,
 * patterns and universal patterns. Unsupported versions must already fail in getInstance.
 */
package ct.spec;

import static ct.spec.SpecFiles.TOOL;
import static ct.spec.SpecFiles.importFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ct.spec.SpecUniversalPattern.FullPhase;
import ct.xml.XmlNode;
import ct.xml.services.XmlTreeService;
import ct.xml.services.XmlTreeServiceFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpecExportTest {

    /**
     * JUnit creates a new directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void exportsSpec11WithEveryScopeAsComponent() {
        // Both sample scopes go into one 1.1 file, and their components must come out in this
        // order.
        File file = export("1.1", importFile(SpecFiles.BRAKE_13), importFile(SpecFiles.DOOR_14));

        XmlNode root = XmlTreeServiceFactory.getInstance().load(XmlTreeService.Kind.JDOM, file);
        assertEquals("1.1", root.getAttribute("version"));
        // The creator info carries the name taken from SpecFiles.TOOL.
        assertEquals("ct-spec tests", root.getNodes("General/InfoGroups/InfoGroup[@name='creator']/Info").get(0).getContent());
        assertEquals(List.of("BrakeControl", "DoorLock"), names(root.getNodes("Design/Components/Component")));
        // The first scope, whose own id is C1, is expected under the component id ComponentID1
        // rather than its own id.
        XmlNode brakeVariables = root.getNodes("Universe/SpecificationVariableGroups[@component='ComponentID1']").get(0);
        // Only pedal and speed are inputs; brakeLight and threshold belong to other groups.
        assertEquals(List.of("pedal", "speed"), names(brakeVariables.getNodes("SpecificationVariableGroup[@name='input']/*")));
        // The time macro and the plain macro share the macro group.
        assertEquals(List.of("T_react", "pressed"), names(brakeVariables.getNodes("SpecificationVariableGroup[@name='macro']/*")));
        assertEquals(List.of("MAX_SPEED"), names(brakeVariables.getNodes("SpecificationVariableGroup[@name='constant']/*")));
        assertEquals(2, root.getNodes("Specifications/SpecificationGroup/Specification").size());
        assertEquals(3, root.getNodes("Assumptions/AssumptionGroup/Assumption").size());
        // The imported TriggerMax, definition "50" with unit "ms", is expected back as "50ms",
        // with no space.
        assertEquals("50ms", root.getNodes("Specifications/SpecificationGroup[@component='ComponentID1']"
                + "/Specification/FormalSpecification/ParameterGroup/Parameter[@name='TriggerMax']").get(0).getContent());
        // Version 1.1 output has no Requirements or Patterns section at all.
        assertTrue(root.getNodes("Requirements").isEmpty());
        assertTrue(root.getNodes("Patterns").isEmpty());
    }

    @Test
    void exportsSpec12WithRequirementsAndPatternsButNoMacroTimeData() {
        File file = export("1.2", importFile(SpecFiles.BRAKE_13));

        XmlNode root = XmlTreeServiceFactory.getInstance().load(XmlTreeService.Kind.JDOM, file);
        // The requirement's link names its specification by the component id followed by a pattern
        // id.
        assertEquals("ComponentID1PatternId1", root.getNodes("Requirements/RequirementsGroup/Requirement"
                + "/SpecificationLinkGroup/SpecificationLink").get(0).getAttribute("specification"));
        assertEquals(3, root.getNodes("Patterns/PatternGroup/Pattern").size());
        // The double slash searches at any depth; in 1.2 the macro keeps only its definition and
        // description attributes, with no time data.
        assertEquals(List.of("definition", "description"), root.getNodes("Universe//SpecificationVariable[@name='pressed']/*")
                .stream().map(n -> n.getAttribute("name")).collect(Collectors.toList()));
    }

    @Test
    void exportsSpec13ThatImportsBack() {
        SpecScope scope = importFile(SpecFiles.BRAKE_13);

        // Round trip: the 1.3 export must read back to the same content.
        SpecScope back = importFile(export("1.3", scope));

        assertEquals(scope.getSignals(), back.getSignals());
        assertEquals(scope.getConstants(), back.getConstants());
        assertEquals("Safety", back.getRequirements().get(0).getGroupName());
        // Macros and patterns are compared as text summaries, not as objects.
        assertEquals(describeMacros(scope), describeMacros(back));
        assertEquals(describePatterns(scope), describePatterns(back));
        SpecContract contract = back.getContracts().get(0);
        assertEquals("BrakeLightOn", contract.getCommitment().getName());
        // The contract's assumptions must keep their order.
        assertEquals(List.of("SpeedInRange", "Freezing"),
                contract.getAssumptions().stream().map(SpecPattern::getName).collect(Collectors.toList()));
    }

    @Test
    void exportsSpec14ThatValidatesAndImportsBack() {
        SpecScope scope = importFile(SpecFiles.DOOR_14);

        SpecScope back = importFile(export("1.4", scope));

        SpecUniversalPattern commitment = (SpecUniversalPattern) back.getContracts().get(0).getCommitment();
        assertEquals(describe((SpecUniversalPattern) scope.getContracts().get(0).getCommitment()), describe(commitment));
        // The scope's first assumption is compared with the first assumption of the re-imported
        // contract.
        assertEquals(describe((SpecUniversalPattern) scope.getAssumptions().get(0)),
                describe((SpecUniversalPattern) back.getContracts().get(0).getAssumptions().get(0)));
        assertEquals("req-door-1", commitment.getReferences().get(0).getRequirement().getUuid());
    }

    @Test
    void rejectsOtherVersions() {
        assertThrows(IllegalArgumentException.class, () -> SpecExporter.getInstance("1.5"));
        // A null version is rejected like an unknown one.
        assertThrows(IllegalArgumentException.class, () -> SpecExporter.getInstance(null));
    }

    private File export(String version, SpecScope... scopes) {
        // The file name includes the version, so exports of different versions never share a file.
        File file = dir.resolve("export" + version + ".xml").toFile();
        SpecExporter.getInstance(version).export(List.of(scopes), file, TOOL);
        return file;
    }

    private static List<String> names(List<XmlNode> nodes) {
        return nodes.stream().map(n -> n.getAttribute("name")).collect(Collectors.toList());
    }

    private static List<String> describeMacros(SpecScope scope) {
        // One line per macro: name, definition, time flag and references as uuid@offset; for the
        // brake sample the first line starts "T_react 200 true".
        return scope.getMacros().stream().map(m -> m.getName() + " " + m.getDefinition() + " " + m.isTimeMacro()
                + " " + m.getReferences().stream().map(r -> r.getRequirement().getUuid() + "@" + r.getOffset())
                        .collect(Collectors.toList())).collect(Collectors.toList());
    }

    private static List<String> describePatterns(SpecScope scope) {
        // Parameter names are sorted through a TreeMap, so the summary does not depend on the
        // map's order. A parameter reads like "ActionMax=$T_react ms false", and the line ends
        // with the reference count.
        return scope.getPatterns().stream().map(p -> p.getName() + " " + p.getSpecId() + " " + p.getInterpretation()
                + " " + new TreeMap<>(p.getParameters()).keySet().stream()
                        .map(name -> name + "=" + SpecFiles.parameter(p, name) + " " + p.getParameters().get(name).getIsInfinite())
                        .collect(Collectors.toList())
                + " " + p.getReferences().size()).collect(Collectors.toList());
    }

    private static String describe(SpecUniversalPattern pattern) {
        // The startup timing and every timing expression get their unit appended without a space,
        // as in "3STEP" for the door sample.
        StringBuilder text = new StringBuilder(pattern.getName() + " " + pattern.getStartupPhase() + " "
                + pattern.getActivationMode() + " " + pattern.isAcceptOverflow());
        if (pattern.getStartupTimingExpression() != null) {
            text.append(" ").append(pattern.getStartupTimingExpression().getDefinition())
                    .append(pattern.getStartupTimingExpression().getTimeUnit());
        }
        for (SpecUniversalPattern.BasicPhase phase : pattern.getAllPhases()) {
            text.append(" | ").append(phase.getPhaseType()).append(" ").append(phase.getDescription());
            // Only a FullPhase has an interpretation mode.
            if (phase instanceof FullPhase) {
                text.append(" ").append(((FullPhase) phase).getInterpretationMode());
            }
            for (SpecUniversalPattern.SpecUPExpression expression : phase.getAllExpressions()) {
                text.append(" ").append(expression.getDefinition());
                if (expression instanceof SpecUniversalPattern.SpecUPTimingExpression) {
                    text.append(((SpecUniversalPattern.SpecUPTimingExpression) expression).getTimeUnit());
                }
            }
        }
        return text.toString();
    }
}

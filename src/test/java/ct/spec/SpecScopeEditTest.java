/*
 * Checks that renaming a signal, macro or contract in an imported scope rewrites the text that
 * refers to it, and that contracts and macros can be removed. Each test imports a fixture through
 * SpecFiles, edits it with changeName or remove, and then reads definitions back from macros,
 * pattern parameters and universal pattern phases.
 */
package ct.spec;

import static ct.spec.SpecFiles.importFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ct.spec.SpecUniversalPattern.FullPhase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpecScopeEditTest {

    @TempDir
    Path dir;

    @Test
    void renamesSignalInMacrosPatternsAndUniversalPatterns() {
        SpecScope scope = importFile(SpecFiles.DOOR_14);
        SpecUniversalPattern commitment = (SpecUniversalPattern) scope.getContracts().get(0).getCommitment();
        SpecUniversalPattern assumption = (SpecUniversalPattern) scope.getContracts().get(0).getAssumptions().get(0);

        // Each lookup still uses an old name, because renaming one signal leaves the other
        // signals' names unchanged.
        scope.changeName(signal(scope, "speed"), "velocity");
        scope.changeName(signal(scope, "locked"), "doorLocked");
        scope.changeName(signal(scope, "crash"), "crashed");

        assertEquals("velocity > 15", scope.getMacros().get(0).getDefinition());
        assertEquals("doorLocked", ((FullPhase) commitment.getAllPhases().get(1)).getConditionExpression().getDefinition());
        assertEquals("crashed", assumption.getAllPhases().get(0).getExitCondition().getDefinition());
        // The signals keep their imported order, so a rename changes the name in place rather than
        // moving the signal.
        assertEquals(List.of("velocity", "crashed", "doorLocked"),
                scope.getSignals().stream().map(SpecSignal::getName).collect(Collectors.toList()));

        // Found by going through the signals, as a caller does; pedal is not the last signal.
        SpecScope brake = importFile(SpecFiles.BRAKE_13);
        SpecSignal pedal = null;
        // The rename happens inside a loop over getSignals, and pedal is not the last entry, so
        // the loop still has entries to visit after the rename.
        for (SpecSignal signal : brake.getSignals()) {
            if (signal.getName().equals("pedal")) {
                pedal = signal;
                brake.changeName(signal, "brakePedal");
            }
        }
        assertEquals("brakePedal == 0", brake.getContracts().get(0).getAssumptions().get(1).getParameters()
                .get("P").getDefinition());
        // The same object is still in the list after the rename, and the list accepts removal.
        assertTrue(brake.getSignals().contains(pedal));
        assertTrue(brake.getSignals().remove(pedal));
    }

    @Test
    void renamesSignalInScopeAssumptionsThatNoContractLinks() throws Exception {
        // Setting active to 0 makes the fixture's assumption one that no contract links, so the
        // rename must reach scope.getAssumptions directly.
        String text = Files.readString(SpecFiles.DOOR_14.toPath()).replace("active=\"1\"", "active=\"0\"");
        SpecScope scope = importFile(SpecFiles.write(dir, "unlinked14.xml", text));

        scope.changeName(signal(scope, "crash"), "crashed");

        SpecUniversalPattern assumption = (SpecUniversalPattern) scope.getAssumptions().get(0);
        assertEquals("crashed", assumption.getAllPhases().get(0).getExitCondition().getDefinition());
    }

    @Test
    void renamesWholeIdentifiersOnly() {
        SpecScope scope = importFile(SpecFiles.BRAKE_13);
        SpecMacro macro = scope.getMacros().get(1);
        macro.setDefinition("pedal>pedalMax || my_pedal || $pedal || 2pedal || (pedal)");

        scope.changeName(signal(scope, "pedal"), "p");

        // Only whole identifiers match: pedal before '>' and inside parentheses becomes p, while
        // pedalMax, my_pedal, $pedal and 2pedal stay unchanged.
        assertEquals("p>pedalMax || my_pedal || $pedal || 2pedal || (p)", macro.getDefinition());
    }

    @Test
    void renamesMacroReferences() {
        SpecScope scope = importFile(SpecFiles.BRAKE_13);
        SpecMacro pressed = scope.getMacros().get(1);
        SpecMacro time = scope.getMacros().get(0);
        // Macro references use a '$' prefix, so bare pressed and the longer $pressedLong must not
        // change.
        time.setDefinition("$pressed ? pressed : $pressedLong");

        scope.changeName(pressed, "pedalPressed");

        assertEquals("pedalPressed", pressed.getName());
        assertEquals("$pedalPressed ? pressed : $pressedLong", time.getDefinition());
        // A pattern parameter that refers to the macro is rewritten as well.
        assertEquals("$pedalPressed", scope.getPatterns().get(0).getParameters().get("TriggerCondition").getDefinition());

        SpecScope door = importFile(SpecFiles.DOOR_14);
        door.changeName(door.getMacros().get(0), "isMoving");
        FullPhase trigger = (FullPhase) ((SpecUniversalPattern) door.getContracts().get(0).getCommitment()).getAllPhases().get(0);
        assertEquals("$isMoving", trigger.getConditionExpression().getDefinition());
    }

    @Test
    void renamesAndRemovesContractsAndRemovesMacros() {
        SpecScope scope = importFile(SpecFiles.BRAKE_13);
        SpecContract contract = scope.getContracts().get(0);
        SpecMacro macro = scope.getMacros().get(0);

        scope.changeName(contract, "BrakeLight");

        assertEquals("BrakeLight", contract.getName());
        // The renamed contract maps back to its imported name, and a name the scope does not know
        // comes back unchanged.
        assertEquals("BrakeLightOn", scope.getOriginalFormalRequirementName("BrakeLight"));
        assertEquals("Other", scope.getOriginalFormalRequirementName("Other"));

        scope.remove(contract);
        scope.remove(macro);

        assertEquals(List.of(), scope.getContracts());
        // Only pressed remains, which shows that index 0 held a different macro.
        assertEquals(List.of("pressed"), scope.getMacros().stream().map(SpecMacro::getName).collect(Collectors.toList()));
    }

    private static SpecSignal signal(SpecScope scope, String name) {
        // orElseThrow fails the test with NoSuchElementException when no signal has that exact
        // name.
        return scope.getSignals().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }
}

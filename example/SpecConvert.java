/*
 * Imports the SPEC file named by the first argument into one SpecScope. It prints the scope's
 * name, the count of each kind of element the scope holds, and every import message with its
 * criticality. It then exports that scope to the file named by the third argument, using the
 * exporter for the version given in the second. The anonymous ToolComponentInfo describes this
 * program to the exporter.
 */
import ct.spec.Messages;
import ct.spec.SpecExporter;
import ct.spec.SpecImporter;
import ct.spec.SpecScope;

import java.io.File;
import java.util.List;

/**
 * Imports a SPEC 1.3 or 1.4 file, prints what its scope holds and writes the scope as the given
 * SPEC version.
 *
 * Usage: java -cp CLASSPATH example/SpecConvert.java IN VERSION OUT
 */
public class SpecConvert {

    public static void main(String[] args) {
        // Fewer than three arguments end the run with ArrayIndexOutOfBoundsException at the first
        // missing one.
        SpecScope scope = SpecImporter.getInstance().parseFile(new File(args[0]));

        System.out.println("Scope " + scope.getName());
        System.out.println("  signals:      " + scope.getSignals().size());
        System.out.println("  constants:    " + scope.getConstants().size());
        System.out.println("  requirements: " + scope.getRequirements().size());
        System.out.println("  macros:       " + scope.getMacros().size());
        System.out.println("  patterns:     " + scope.getPatterns().size());
        System.out.println("  contracts:    " + scope.getContracts().size());
        for (Messages.Message message : scope.getMessages().getMessages()) {
            System.out.println(message.getCriticality() + ": " + message.getMessage());
        }

        SpecExporter.ToolComponentInfo toolInfo = new SpecExporter.ToolComponentInfo() {
            @Override
            public String getName() {
                return "SpecConvert example";
            }

            @Override
            public String getNormalizedVersionString() {
                return "1.0.0";
            }

            @Override
            public String getReleaseDate() {
                return "2026-12-17";
            }
        };
        // An unsupported version makes getInstance throw IllegalArgumentException, so the summary
        // is printed but no file is written.
        SpecExporter.getInstance(args[1]).export(List.of(scope), new File(args[2]), toolInfo);
        System.out.println("Written " + args[2] + " as SPEC " + args[1]);
    }
}

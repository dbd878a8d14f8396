/*
 * Supplies the tests' inputs: the two sample files under example, and a fixed ToolComponentInfo
 * for exports. It also has helpers that import a file or format one pattern parameter, and writers
 * that put XML text into a given directory. spec always writes spec.xml, so a second call in the
 * same directory overwrites the first file.
 */
package ct.spec;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Input files for the tests: the example's samples, and small SPEC files written on the fly.
 */
final class SpecFiles {

    /**
     * These relative paths resolve against the working directory, so the tests must run from the
     * project root.
     */
    static final File BRAKE_13 = new File("example/brake13.xml");
    static final File DOOR_14 = new File("example/door14.xml");

    /**
     * Its name is what the 1.1 export test expects as creator.
     */
    static final SpecExporter.ToolComponentInfo TOOL = new SpecExporter.ToolComponentInfo() {
        @Override
        public String getName() {
            return "ct-spec tests";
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

    private SpecFiles() {
    }

    static SpecScope importFile(File file) {
        // Import failures propagate as they are, which the rejection tests rely on with
        // assertThrows.
        return SpecImporter.getInstance().parseFile(file);
    }

    /**
     * The parameter's definition and time unit, split by a space.
     */
    static String parameter(SpecPattern pattern, String name) {
        // A name the pattern lacks gives null here and a NullPointerException on the next line.
        SpecPatternParameter parameter = pattern.getParameters().get(name);
        // A parameter without a unit prints "null", so a condition reads like "a > 1 null".
        return parameter.getDefinition() + " " + parameter.getTimeUnit();
    }

    static File write(Path dir, String name, String text) {
        try {
            // Creates or truncates the file and writes the text as UTF-8.
            return Files.writeString(dir.resolve(name), text).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A SPEC file of the given version: inputs a and b, calibration k, time macro T in seconds, a
     * SUP pattern "Rule" with the given parameters, the contract "Main" committing to it with the
     * given restriction groups, and the contract "UseCase" whose specification is skipped.
     */
    static File spec(Path dir, String version, String parameters, String restrictionGroups) {
        // The version attribute takes any string, so an unsupported version such as "1.2" can be
        // written. parameters and restrictionGroups are inserted unescaped, so callers must write
        // entities such as &gt; themselves. VarRestriction elements refer to variables by the ids
        // V1 to V4 declared here. Main reaches the pattern through patternRef u1, while UseCase
        // names no pattern.
        return write(dir, "spec.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<SpecificationProfile version=\"" + version + "\">\n"
                + "<Design><Components><Component id=\"C1\" name=\"Rules\" sampleTime=\"1\"/></Components></Design>\n"
                + "<Universe><SpecificationVariableGroups component=\"C1\">\n"
                + "<SpecificationVariableGroup name=\"input\">"
                + "<SpecificationVariable id=\"V1\" name=\"a\" identifier=\"in_a\"/>"
                + "<SpecificationVariable id=\"V2\" name=\"b\" identifier=\"in_b\"/></SpecificationVariableGroup>\n"
                + "<SpecificationVariableGroup name=\"calibration\">"
                + "<SpecificationVariable id=\"V3\" name=\"k\" identifier=\"cal_k\"/></SpecificationVariableGroup>\n"
                + "<SpecificationVariableGroup name=\"macro\"><SpecificationVariable id=\"V4\" name=\"T\">"
                + "<SpecificationVariableAttribute name=\"definition\">10</SpecificationVariableAttribute>"
                + "<SpecificationVariableAttribute name=\"timeContext\">yes</SpecificationVariableAttribute>"
                + "<SpecificationVariableAttribute name=\"timeUnit\">s</SpecificationVariableAttribute>"
                + "</SpecificationVariable></SpecificationVariableGroup>\n"
                + "</SpecificationVariableGroups></Universe>\n"
                + "<Patterns><PatternGroup component=\"C1\"><Pattern id=\"P1\" uuid=\"u1\">"
                + "<InfoGroup name=\"informal\"><Info name=\"name\">Rule</Info></InfoGroup>"
                + "<FormalPattern specId=\"SPECID:SUP:V1.0\"><ParameterGroup>" + parameters
                + "</ParameterGroup></FormalPattern></Pattern></PatternGroup></Patterns>\n"
                + "<Specifications><SpecificationGroup component=\"C1\">\n"
                + "<Specification patternRef=\"u1\"><InfoGroup name=\"informal\"><Info name=\"name\">Main</Info></InfoGroup>"
                + "<FormalSpecification specId=\"SPECID:SUP:V1.0\"><VarRestrictionGroups>" + restrictionGroups
                + "</VarRestrictionGroups></FormalSpecification></Specification>\n"
                + "<Specification><InfoGroup name=\"informal\"><Info name=\"name\">UseCase</Info></InfoGroup>"
                + "<FormalSpecification specId=\"SPECID:DT:RV:V1.0\"/></Specification>\n"
                + "</SpecificationGroup></Specifications>\n"
                + "</SpecificationProfile>\n");
    }
}

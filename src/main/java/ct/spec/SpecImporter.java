/*
 * Reads a specification file into a SpecScope; getInstance builds a new importer on each call.
 */
package ct.spec;

import ct.spec.internal.importer.SpecImporterImpl;

import java.io.File;

public interface SpecImporter {
    SpecScope parseFile(File specFile);
    
    static SpecImporter getInstance() {
        return new SpecImporterImpl();
    }
}

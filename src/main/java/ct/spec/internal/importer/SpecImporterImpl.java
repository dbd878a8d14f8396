/*
 * Entry point that loads a SPEC XML file, checks version 1.4 files against a bundled DTD, and
 * hands the root to a version-specific scope importer. parseFile opens the tree in
 * try-with-resources, validates it and then imports it. importSpec rejects versions other than 1.3
 * and 1.4, builds the importer chain for the version, and post-processes the resulting scope. For
 * 1.4, both the contract and scope importers are the universal-pattern variants; 1.3 uses the base
 * ones.
 */
package ct.spec.internal.importer;

import ct.nativeaccess.ResourceService;
import ct.nativeaccess.ResourceServiceFactory;
import ct.propertyparser.LexerService;
import ct.spec.SpecImporter;
import ct.spec.SpecScope;
import ct.xml.XmlNode;
import ct.xml.services.XmlTreeService;
import ct.xml.services.XmlTreeServiceFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Implementation of the SpecImporter.
 * 
 */
public class SpecImporterImpl implements SpecImporter {
    private static final String VERSION = "version";

    private XmlTreeService xml;
    private ResourceService resourceService;
    private LexerService lexerService;

    /**
     * Wires the factory-provided shared services; the other constructor takes them directly.
     */
    public SpecImporterImpl() {
        this(XmlTreeServiceFactory.getInstance(), ResourceServiceFactory.getInstance(),
                LexerService.getInstance());
    }

    public SpecImporterImpl(XmlTreeService xml, ResourceService resourceService,
            LexerService lexerService) {
        this.xml = xml;
        this.resourceService = resourceService;
        this.lexerService = lexerService;
    }

    @Override
    public SpecScope parseFile(File specFile) {
        // The root is closed when the block exits, including on exceptions. The DTD check runs
        // first, so a 1.4 file that fails validation never reaches the importers.
        try (XmlNode root = xml.load(XmlTreeService.Kind.JDOM, specFile)) {
            checkAgainstDTD(specFile, root);
            return importSpec(root);
        }

    }

    /**
     * Checks if the specFile is valid for the version specified in the SPEC file.<br/>
     * 
     * @throws IllegalArgumentException if the SPEC file is not valid for the SPEC version.
     */
    private void checkAgainstDTD(File specFile, XmlNode rootNode) {

        // Only version 1.4 is validated. Version 1.3 skips validation here, and unsupported
        // versions are rejected later by importSpec.
        String version = rootNode.getAttribute(VERSION);
        File dtdFile = null;
        if ("1.4".equals(version)) {
            try {
                dtdFile =
                        resourceService.getResourceAsFile(SpecImporterImpl.class,
                                "DTD/SpecificationProfile14.dtd");
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException("SpecificationProfile14.dtd file is missing!");
            }
            SpecImporterParserMessageHandler parserMessageHandler =
                    getSpecImporterParserMessageHandler();
            // The return value is not used. Rejection depends solely on whether the handler
            // received any message.
            xml.isValidAgainstDTD(specFile, dtdFile, parserMessageHandler);
            if (parserMessageHandler.validationMessage.isPresent()) {
                throw new IllegalArgumentException(
                        "The given SPEC file does not match the SPEC 1.4 DTD:\n"
                                + parserMessageHandler.validationMessage.get().toString());
            }
        }

    }

    /**
     * Protected factory method, so a subclass can supply a different handler.
     */
    protected SpecImporterParserMessageHandler getSpecImporterParserMessageHandler() {
        return new SpecImporterParserMessageHandler();
    }

    protected class SpecImporterParserMessageHandler implements XmlTreeService.ParserMessageHandler {
        public Optional<StringBuilder> validationMessage = Optional.empty();

        /**
         * The first message starts the buffer and later ones are appended after CRLF. For example,
         * messages "a" then "b" give "a\r\nb".
         */
        public void handleParserMessage(String message) {
            if (!validationMessage.isPresent()) {
                validationMessage = Optional.of(new StringBuilder(message));
            } else {
                validationMessage.get().append("\r\n").append(message);
            }
        }
    }

    /**
     * Returns a flag indicating if the importer class can handle the rootNode, based on its
     * 'version' attribute.
     */
    public boolean canImport(XmlNode rootNode) {
        String version = rootNode.getAttribute(VERSION);
        // A missing version attribute gives null, which the list does not contain, so canImport
        // returns false.
        List<String> supportVersions = Arrays.asList("1.3", "1.4");
        return supportVersions.contains(version);
    }

    public SpecScope importSpec(XmlNode rootNode) {
        String version = rootNode.getAttribute(VERSION);
        if (canImport(rootNode)) {
            SpecScopeImporter importer = buildImporter(version);
            SpecScope specScope = importer.importSpec(rootNode);
            // Runs on the imported scope before it is returned, whichever version was imported.
            specScope.writeTimeUnitsOfTimeMacrosToParamters();
            return specScope;
        } else {
            throw new IllegalArgumentException("This supports only SPEC version 1.3 and 1.4");
        }
    }

    /**
     * A single pattern importer instance is shared by the contract importer and the scope
     * importer. The two scope importer constructors take the contract and pattern importers in
     * opposite argument order.
     */
    SpecScopeImporter buildImporter(String version) {
        SpecRequirementImporter reqImporter = new SpecRequirementImporter();
        SpecMacroImporter macroImporter = new SpecMacroImporter();
        SpecPatternImporter patternImporter = new SpecPatternImporter();
        SpecSignalImporter signalImporter = new SpecSignalImporter();
        SpecContractImporter contractImporter;
        if ("1.4".equals(version)) {
            contractImporter = new SpecContractWithUPImporter(patternImporter);
        } else {
            contractImporter = new SpecContractImporter(patternImporter);
        }
        SpecScopeImporter importer;
        if ("1.4".equals(version)) {
            importer =
                    new SpecScopeWithUPImporter(lexerService, reqImporter, contractImporter,
                            patternImporter, macroImporter, signalImporter);
        } else {
            importer =
                    new SpecScopeImporter(lexerService, reqImporter, patternImporter,
                            contractImporter, macroImporter, signalImporter);
        }
        return importer;
    }

}

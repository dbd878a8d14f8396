/*
 * Builds a SpecScope from the whole specification document. importSpec reads id, name, parent and
 * sampleTime from the first Design component, creates the scope, and runs the injected importers
 * in a fixed order on that same scope and root node: signals and constants, requirements, macros,
 * contracts, patterns, commitments and assumptions. The pattern and macro reference imports run
 * last because they look up requirements, patterns and macros already added. Finally, contracts
 * left without a commitment are removed.
 */
package ct.spec.internal.importer;

import ct.propertyparser.LexerService;
import ct.spec.SpecScope;
import ct.xml.XmlNode;

import java.util.List;

/**
 * Importer for a {@link SpecScope}. Imports the whole spec XML document into a SpecScope
 * created from the document's first component.
 */
public  class SpecScopeImporter {

    /**
     * XPath positions start at 1, so [1] selects the first Component.
     */
    private final static String XPATH_COMPONENT = "Design/Components/Component[1]";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String PARENT = "parent";
    private static final String SAMPLE_TIME = "sampleTime";


    private SpecRequirementImporter reqImporter;
    private SpecContractImporter contractImporter;
    private SpecMacroImporter macroImporter;
    private LexerService lexerService;
    private SpecPatternImporter patternImporter;
    private SpecSignalImporter signalImporter;
    public SpecScopeImporter(LexerService lexerService, SpecRequirementImporter reqImporter, SpecPatternImporter patternImporter,
							 SpecContractImporter contractImporter, SpecMacroImporter macroImporter, SpecSignalImporter signalImporter) {
        this.lexerService = lexerService;
        this.reqImporter = reqImporter;
        this.patternImporter = patternImporter;
        this.contractImporter = contractImporter;
        this.macroImporter = macroImporter;
        this.signalImporter = signalImporter;
    }

    /**
     * This method imports the XML document into a new SpecScope.
     */
    public SpecScope importSpec(XmlNode rootNode) {
        // get root component
        XmlNode component = getRootComponent(rootNode);

        //get component attributes
        String id = component.getAttribute(ID);
        String name = component.getAttribute(NAME);
		String parentName = component.getAttribute(PARENT);
		String sampleTime = component.getAttribute(SAMPLE_TIME);

		SpecScope scope = new SpecScope(lexerService, id, name,parentName,sampleTime);

		signalImporter.importInterfaceObjects(scope, rootNode);

		reqImporter.importRequirements(scope, rootNode);
        macroImporter.importMacros(scope, rootNode);
		contractImporter.importContracts(scope, rootNode);
        patternImporter.importPatterns(scope, rootNode);
        contractImporter.importCommitments(scope,rootNode);
		contractImporter.importAssumptions(scope,rootNode);
		// these two must be called AFTER importing requirements, macros and patterns.
        patternImporter.importReferences(scope, rootNode);
        macroImporter.importReferences(scope, rootNode);

		// Removal runs after commitments are imported, so it sees every commitment attached by the
		// contract importer.
		scope.removeContractsWithoutCommitment();

        return scope;
    }

    /**
     * If the document has no Component, the list is empty and get(0) throws
     * IndexOutOfBoundsException.
     */
    private XmlNode getRootComponent(XmlNode rootNode) {
        List<XmlNode> nodes = rootNode.getNodes(XPATH_COMPONENT);
        return nodes.get(0);
    }
}

package ct.spec.internal.exporter;

import ct.spec.SpecContract;
import ct.spec.SpecPattern;
import ct.spec.SpecPatternParameter;
import ct.spec.SpecScope;
import ct.spec.SpecUniversalPattern;
import ct.xml.XmlNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exports {@link SpecContract} classes to XML structure.
 *
 */
public class SpecContractExporter {

    private static final String SUP_INTERPRETATION = "interpretation";
    private static final String SUP_ACTIVATION_MODE = "activation_mode";
    private static final String SUP_STARTUP_PHASE = "startup_phase";
    /**
     * Appended to a parameter's display name to name its infinity flag.
     */
    private static final String SUP_INFINITY_SUFFIX = "_isInf";

    String componentId;
    SpecScope scope;
    XmlNode rootNode;
    /**
     * Counters start at 1 and belong to this exporter, so ids look like componentId followed by
     * "SpecificationID1". Two exporters with the same componentId writing to one root would repeat
     * ids.
     */
    int specificationIdCounter;
    int formalSpecificationIdCounter;
    int formalAssumptionIdCounter;
    int assumptionIdCounter;

    // map assumption patterns to assumption nodes
    private Map<SpecPattern, XmlNode> patternAssumptionNodeMap;

    /**
     * A single constructor.
     * @param scope scope to be exported
     * @param componentId componentId is a string id value used as a prefix for every generated id
     * @param rootNode rootNode is a Node which specifications will be written to
     */
    public SpecContractExporter(SpecScope scope, String componentId, XmlNode rootNode) {
        this.scope = scope;
        this.componentId = componentId;
        this.rootNode = rootNode;
        this.specificationIdCounter = 1;
        this.formalSpecificationIdCounter = 1;
        this.assumptionIdCounter = 1;
        this.formalAssumptionIdCounter = 1;
        // Lets a pattern used by several contracts, or also listed in the scope, be written only
        // once.
        this.patternAssumptionNodeMap = new HashMap<>();
    }

    /**
     * Writes all contracts into the specification tree under the given root node.
     */
    public void createContracts() {
        // Create common assumptions group
        getAssumptionsGroup();
        // Export contracts
        for(SpecContract contract : this.scope.getContracts()) {
            // The assumptions group was created above, so on an empty root the Assumptions node
            // precedes the Specifications node added by the first contract.
            writeSpecification(contract);
        }
    }

    /**
     * Writes the scope's standalone assumptions; one already written for a contract is reused, not
     * duplicated.
     */
    public void createAssumptions() {
        getAssumptionsGroup();
        for(SpecPattern assumption : this.scope.getAssumptions()) {
            writeAssumption(assumption);
        }
    }

    /**
     * Writes a single specification (a contract) into the tree.
     * @param contract
     * @return newly created specification node
     */
    XmlNode writeSpecification(SpecContract contract) {
        // Get or create new specification node
        XmlNode specificationGroup = getSpecificationGroup();
        // The commitment's name and description are read below, so a contract passed here must
        // have a non-null commitment.
        XmlNode specification = specificationGroup.addChildNode("Specification");
        specification.setAttribute("id", yieldSpecificationId());
        specification.setAttribute("parent", "");
        // Write all informal parts
        writeInformalData(contract.getCommitment(), specification);
        // Write formal specification
        XmlNode formalSpec = writeFormalSpecification(contract, specification);

        // Write assumptions
        writeAssumptions(contract, formalSpec);

        return specification;
    }

    /**
     * Writes contract assumption tree.
     * @param contract contract which assumptions are to be written
     * @param specification specification (or contract) node
     */
    void writeAssumptions(SpecContract contract, XmlNode specification) {
        // writeSpecification passes the FormalSpecification node here, so FormalAssumptions end up
        // nested inside it.
        XmlNode formalAssumptions = specification.addChildNode("FormalAssumptions");

        XmlNode formalAssumptionLinkGroup = formalAssumptions.addChildNode("FormalAssumptionLinkGroup");
        formalAssumptionLinkGroup.setAttribute("name", "pattern");

        for(SpecPattern assumption : contract.getAssumptions()) {
            XmlNode assumptionNode = writeAssumption(assumption);
            // Add link
            XmlNode formalAssumptionLink = formalAssumptionLinkGroup.addChildNode("FormalAssumptionLink");
            // writeAssumption always adds exactly one FormalAssumption to a new Assumption node,
            // so its first child carries the id; a reused assumption yields the same id, linking
            // several contracts to one shared formal assumption.
            String formalAssumptionId = assumptionNode.getNodes("FormalAssumption").get(0).getAttribute("id");
            formalAssumptionLink.setAttribute("formalAssumption", formalAssumptionId);
            // Every link is written as active.
            formalAssumptionLink.setAttribute("active", "1");
        }
    }

    /**
     * Writes single assumption into the tree. If already written, only the assumption node is returned.
     * @param assumption
     * @return newly created assumption node
     */
    XmlNode writeAssumption(SpecPattern assumption) {
        // Check if already written
        XmlNode assumptionNode = patternAssumptionNodeMap.get(assumption);
        // Only the first write of a pattern creates nodes and consumes assumption ids; later calls
        // return the registered node without advancing any counter.
        if(assumptionNode == null) {
            XmlNode assumptionGroup = getAssumptionsGroup();
            assumptionNode = assumptionGroup.addChildNode("Assumption");
            assumptionNode.setAttribute("id", yieldAssumptionId());
            assumptionNode.setAttribute("parent", "");
            // Write informal data
            writeInformalData(assumption, assumptionNode);
            // Write formal assumption
            writeFormalAssumption(assumption, assumptionNode);
            // Register newly written assumption
            patternAssumptionNodeMap.put(assumption, assumptionNode);
        }
        return assumptionNode;
    }

    /**
     * Writes {@link SpecPattern} into the tree as formal assumption.
     * @param assumption assumption which is to be written to the assumption node
     * @param assumptionNode parent node for formal assumption node
     */
    void writeFormalAssumption(SpecPattern assumption, XmlNode assumptionNode) {
        XmlNode formalAssumption = assumptionNode.addChildNode("FormalAssumption");
        formalAssumption.setAttribute("id", yieldFormalAssumptionId());
        String specId = assumption.getSpecId();
        formalAssumption.setAttribute("specId", specId);
        if(assumption instanceof SpecUniversalPattern) {
            // Written as the text "true" or "false"; other pattern types get no accept_overflow
            // attribute.
            formalAssumption.setAttribute("accept_overflow", "" + ((SpecUniversalPattern) assumption).isAcceptOverflow());
        }
        // Write the assumption pattern parameters
        writeParameters(assumption, formalAssumption);
    }

    /**
     * Writes a {@link SpecContract} into a FormalSpecification node.
     * @param contract contract to be written
     * @param specification parent node
     * @return newly created formal specification node
     */
    XmlNode writeFormalSpecification(SpecContract contract, XmlNode specification) {
        XmlNode formalSpecification = specification.addChildNode("FormalSpecification");
        formalSpecification.setAttribute("id", yieldFormalSpecificationId());
        SpecPattern commitment = contract.getCommitment();
        // A contract without commitment still gets a FormalSpecification node with an id but no
        // specId, overflow flag or parameters.
        if(commitment != null) {
            String specId = commitment.getSpecId();
            formalSpecification.setAttribute("specId", specId);
            if (commitment instanceof SpecUniversalPattern) {
                formalSpecification.setAttribute("accept_overflow", "" + ((SpecUniversalPattern) commitment).isAcceptOverflow());
            }

            // Write parameters
            writeParameters(commitment, formalSpecification);
        }

        return formalSpecification;
    }

    /**
     * Writes a {@link SpecPattern} into a child node of type FormalSpecification or FormalAssumption.
     * The nodes are interpreted as parameter nodes and they are wrapped into ParameterGroup.
     * All the parameters are generated as ParameterGroup's Parameter sub-nodes.
     * @param pattern pattern which parameters will be extracted
     * @param formalSpecificationOrAssumption a node of type FormalSpecification or FormalAssumption
     */
    void writeParameters(SpecPattern pattern, XmlNode formalSpecificationOrAssumption) {
        // Create parameter group
        XmlNode paramGroup = formalSpecificationOrAssumption.addChildNode("ParameterGroup");
        // Special parameters come first in fixed order (interpretation, activation mode, startup
        // phase), each omitted when null, then the pattern's own parameters.
        paramGroup.setAttribute("name", "parameters");

        // Write special parameters
        writeSupInterpretation(pattern.getInterpretation(), paramGroup);
        writeSupActivationMode(pattern.getActivationMode(), paramGroup);
        writeSupStartupPhase(pattern.getStartupPhase(), paramGroup);

        // Write other parameters
        for(Map.Entry<String, SpecPatternParameter> entry : pattern.getParameters().entrySet()) {
            String displayName = entry.getKey();
            SpecPatternParameter param = entry.getValue();
            String definition = param.getDefinition();
            // A parameter without definition writes no value node, but its infinity flag below is
            // still written on its own.
            if(definition !=  null) {
                if(param.isTimeParameter()) {
                    String unit = param.getTimeUnit();
                    // Time parameters get the unit appended without a space, e.g. "100" and "ms"
                    // give "100ms"; step counts stay bare. getTimeUnit must be non-null for a time
                    // parameter.
                    if(!unit.equals("steps")) {
                        if(unit.equals("\u00b5s")) {
                            unit = "us"; // CT spec uses 'us' instead of the micro sign
                        }
                        definition += unit;
                    }
                }
                // Write parameter
                writeParameter(paramGroup, displayName, definition);
            }
            // Null means no flag; otherwise a second parameter named with the _isInf suffix holds
            // 1 or 0, e.g. "timeout_isInf".
            if(param.getIsInfinite() != null) {
                int infinite = param.getIsInfinite() ? 1 : 0;
                writeParameter(paramGroup, displayName + SUP_INFINITY_SUFFIX, "" + infinite );
            }
        }
    }

    /**
     * Writes single parameter into already existing parameter group.
     * @param paramGroup group to be written under
     * @param displayName unique UI parameter name
     * @param content content of the parameter
     * @return newly written parameter node
     */
    XmlNode writeParameter(XmlNode paramGroup, String displayName, String content) {
        XmlNode paramNode = paramGroup.addChildNode("Parameter");
        paramNode.setAttribute("name", displayName);
        paramNode.setContent(content);
        return paramNode;
    }

    /**
     * Writes SUP startup phase into the parameter group
     * @param supStartupPhase enum for startup phase in SUP
     * @param paramGroup parameter group node
     */
    void writeSupStartupPhase(SpecUniversalPattern.StartupPhase supStartupPhase, XmlNode paramGroup) {
        if(supStartupPhase == null) {
            return;
        }
        // Stays 0 only for a value none of the comparisons match; with the current three constants
        // the code is always 1 to 3.
        int supStartupPhaseCode = 0;
        if(SpecUniversalPattern.StartupPhase.IMMEDIATE == supStartupPhase) {
            supStartupPhaseCode = 1;
        }
        if(SpecUniversalPattern.StartupPhase.AFTER_N_STEPS == supStartupPhase) {
            supStartupPhaseCode = 2;
        }
        if(SpecUniversalPattern.StartupPhase.AFTER_REACHING_R == supStartupPhase) {
            supStartupPhaseCode = 3;
        }
        writeParameter(paramGroup, SUP_STARTUP_PHASE, "" + supStartupPhaseCode);
    }

    /**
     * Writes SUP activation mode into the parameter group
     * @param supActivationMode enum for activation mode in SUP
     * @param paramGroup parameter group node
     */
    void writeSupActivationMode(SpecUniversalPattern.ActivationMode supActivationMode, XmlNode paramGroup) {
        if(supActivationMode == null) {
            return;
        }
        // Same 1 to 3 mapping as the startup phase, following the declaration order of
        // ActivationMode.
        int supActivationModeCode = 0;
        if(SpecUniversalPattern.ActivationMode.INIT == supActivationMode) {
            supActivationModeCode = 1;
        }
        if(SpecUniversalPattern.ActivationMode.FIRST == supActivationMode) {
            supActivationModeCode = 2;
        }
        if(SpecUniversalPattern.ActivationMode.CYCLIC == supActivationMode) {
            supActivationModeCode = 3;
        }
        writeParameter(paramGroup, SUP_ACTIVATION_MODE, "" + supActivationModeCode);
    }

    /**
     * Writes SUP interpretation into the parameter group
     * @param supInterpretation enum for interpretation in SUP
     * @param paramGroup parameter group node
     */
    void writeSupInterpretation(SpecUniversalPattern.Interpretation supInterpretation, XmlNode paramGroup) {
        if(supInterpretation == null) {
            return;
        }
        // Same 1 to 3 scheme as for the startup phase.
        int supInterpretationCode = 0;
        if(SpecUniversalPattern.Interpretation.INVARIANT == supInterpretation) {
            supInterpretationCode = 1;
        }
        if(SpecUniversalPattern.Interpretation.PROGRESS == supInterpretation) {
            supInterpretationCode = 2;
        }
        if(SpecUniversalPattern.Interpretation.ORDERING == supInterpretation) {
            supInterpretationCode = 3;
        }
        writeParameter(paramGroup, SUP_INTERPRETATION, "" + supInterpretationCode);
    }

    /**
     * Generates a formal specification id.
     *
     * @return newly generated formal specification id
     */
    String yieldFormalSpecificationId() {
        // Post-increment: the first call yields counter 1, the next 2.
        return componentId + "FormalSpecificationID" + (formalSpecificationIdCounter++);
    }

    String yieldSpecificationId() {
        return componentId + "SpecificationID" + (specificationIdCounter++);
    }

    String yieldAssumptionId() {
        return componentId + "AssumptionID" + (assumptionIdCounter++);
    }

    String yieldFormalAssumptionId() {
        return componentId + "FormalAssumptionID" + (formalAssumptionIdCounter++);
    }

    /**
     * Name and description are written as given, with no null check.
     */
    XmlNode writeInformalData(String name, String description, XmlNode specificationOrAssumption) {
        // Create InfoGroup node
        XmlNode infoGroup = specificationOrAssumption.addChildNode("InfoGroup");
        infoGroup.setAttribute("name", "informal");
        // Write informal data
        XmlNode info = infoGroup.addChildNode("Info");
        info.setAttribute("name", "name");
        info.setContent(name);

        info = infoGroup.addChildNode("Info");
        info.setAttribute("name", "description");
        info.setContent(description);
        return infoGroup;
    }

    /**
     * Writes informal data for a specification.
     * @param specificationOrAssumption specification node
     */
    XmlNode writeInformalData(SpecPattern specPattern, XmlNode specificationOrAssumption) {
        // Create InfoGroup node
        XmlNode infoGroup = specificationOrAssumption.addChildNode("InfoGroup");
        infoGroup.setAttribute("name", "informal");
        // Write informal data
        XmlNode info = infoGroup.addChildNode("Info");
        info.setAttribute("name", "name");
        info.setContent(specPattern.getName());

        info = infoGroup.addChildNode("Info");
        info.setAttribute("name", "description");
        info.setContent(specPattern.getDescription());
        return infoGroup;
    }

    /**
     * Returns existing or created AssumptionGroup node for this component.
     * @return existing or created AssumptionGroup node
     */
    XmlNode getAssumptionsGroup() {
        // Get or create new Assumptions group node
        List<XmlNode> nodes = rootNode.getNodes("Assumptions");
        // Reuses the first Assumptions node under the root, creating it only if absent, so
        // repeated calls return the same group. The component lookup below puts componentId inside
        // single quotes, so it must not contain one.
        XmlNode assumptions;
        if(nodes.isEmpty()) {
            assumptions = rootNode.addChildNode("Assumptions");
        } else {
            assumptions = nodes.get(0);
        }
        // Get or create new AssumptionGroup node
        nodes = assumptions.getNodes("AssumptionGroup[@component='" + componentId + "']");
        XmlNode assumptionGroup;
        if(nodes.isEmpty()) {
            assumptionGroup = assumptions.addChildNode("AssumptionGroup");
            assumptionGroup.setAttribute("name", "assumptions");
            assumptionGroup.setAttribute("component", componentId);
        } else {
            assumptionGroup = nodes.get(0);
        }
        return assumptionGroup;
    }

    /**
     * Returns existing or created SpecificationGroup node for this component.
     * @return existing or created SpecificationGroup node
     */
    XmlNode getSpecificationGroup() {
        // Get or create new Specifications node
        List<XmlNode> nodes = rootNode.getNodes("Specifications");
        // Same per-component lookup as the assumptions group: one SpecificationGroup per
        // componentId, created on first use.
        XmlNode specifications;
        if(nodes.isEmpty()) {
            specifications = rootNode.addChildNode("Specifications");
        } else {
            specifications = nodes.get(0);
        }
        // Get or create new SpecificationGroup node
        nodes = specifications.getNodes("SpecificationGroup[@component='" + componentId + "']");
        XmlNode specificationGroup;
        if(nodes.isEmpty()) {
            specificationGroup = specifications.addChildNode("SpecificationGroup");
            specificationGroup.setAttribute("name", "specifications");
            specificationGroup.setAttribute("component", componentId);
        } else {
            specificationGroup = nodes.get(0);
        }
        return specificationGroup;
    }
}

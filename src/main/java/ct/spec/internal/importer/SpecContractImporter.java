/*
 * Reads contracts, their commitments and their assumptions for one scope from a specification XML
 * tree, and registers them on the SpecScope as SpecContract and SpecPattern objects. Each import
 * method selects the Specification nodes of the scope's SpecificationGroup, matching the group's
 * component attribute to the scope id. importContracts must run before importCommitments and
 * importAssumptions, because those look contracts up by name; when no contract is found, the
 * pattern gets setOverwrite instead of being linked. Assumption patterns are cached per formal
 * assumption id for the life of the importer. Parameter values and time units come from the
 * injected SpecPatternImporter.
 */
package ct.spec.internal.importer;

import com.google.common.base.Preconditions;

import ct.spec.Messages;
import ct.spec.SpecContract;
import ct.spec.SpecPattern;
import ct.spec.SpecPatternParameter;
import ct.spec.SpecScope;
import ct.xml.XmlNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class SpecContractImporter {

    private static final String DESCRIPTION = "description";

    private static final String NAME = "name";

    private static final String PATTERN_REF = "patternRef";

    private static final String FORMAL_ASSUMPTION = "formalAssumption";

    /**
     * makePattern creates no pattern for these specIds and only logs an INFO message. The first
     * entry is tested earlier for assumptions, so it is skipped here only for commitments.
     */
    private static final List<String> IGNORED_SPEC_IDS = Arrays.asList(
    		"SPECID:DT:PROPERTY:V1.0",
    		"SPECID:DT:RV:V1.0",
    		"SPECID:DT:STATE:V1.0",
    		"SPECID:DT:CONFIG:V1.0");
    
    /**
     * Pattern id given to simple assumptions, restriction patterns and empty patterns, each of
     * which holds its whole expression in the single parameter named by PARAM_P.
     */
    private static final String PATTERN_P = "SPECID:PTRN:001:C:I:V1.0";

	private static final String PROPERTY = "property";

	private static final String PARAM_P = "P";

	/**
	 * A commitment or assumption with this specId becomes a pattern whose P parameter has an empty
	 * definition.
	 */
	private static final String NULL_SPEC_ID = "SPECID:NULL";

    private SpecPatternImporter patternImporter;
    
    /**
     * Maps each formal assumption id to the pattern built for it, so later references to the same
     * id return the same object. A null value behaves like a missing entry, so that id is looked
     * up again next time.
     */
    private HashMap<String,SpecPattern> assumptionIdPatternMap;

    public SpecContractImporter(SpecPatternImporter patternImporter) {
        this.patternImporter = patternImporter;
        assumptionIdPatternMap = new HashMap<>();
    }

    public void importContracts(SpecScope scope, XmlNode rootNode) {
        List<XmlNode> specificationNodes = getSpecificationNodes(scope, rootNode);
        for (XmlNode specificationNode : specificationNodes) {
            // Only Info nodes named "name" or "description" fill the contract. Any other Info is
            // ignored, and a later duplicate overwrites an earlier one.
            List<XmlNode> infos = specificationNode.getNodes("InfoGroup/Info");
            String name = null;
            String description = "";
            boolean isDraft = false;
			for (XmlNode info : infos) {
                String infoName = info.getAttribute(NAME);
                switch (infoName) {
                case NAME:
                    name = info.getContent();
                    break;
                case DESCRIPTION:
                    description = info.getContent();
                    break;
                }
            }
            SpecContract contract = new SpecContract(name);
            contract.setDescription(description);
            contract.setDraft(isDraft);
            scope.addContract(contract);
        }
    }

	List<XmlNode> getSpecificationNodes(SpecScope scope, XmlNode rootNode) {
		// The scope id is placed inside the quotes, so for scope id X the query is
		// Specifications/SpecificationGroup[@component='X']/Specification.
		return rootNode.getNodes("Specifications/SpecificationGroup[@component='" + scope.getId() + "']/Specification");
	}

    public void importCommitments(SpecScope scope, XmlNode rootNode) {
        List<XmlNode> contractNodes = getSpecificationNodes(scope, rootNode);
        for (XmlNode contractNode : contractNodes) {
            List<XmlNode> infos = contractNode.getNodes("InfoGroup/Info");
            String contractName = null;
            for (XmlNode info : infos) {
                String infoName = info.getAttribute(NAME);
                // The loop stops at the first Info named "name", so that one gives the contract
                // name.
                if (infoName.equals(NAME)) {
                    contractName = info.getContent();
                    break;
                }
            }
            
            // Find contract by contract name
            SpecContract contract = getContract(scope, contractName);
            // Find reference to pattern instance in contract
            String patternRef = getPatternRef(contractNode);
            // And the name of the pattern
            String patternName = getPatternNameForRef(scope, rootNode, patternRef);
            // Lookup pattern based on the name
            SpecPattern pattern = getSpecPattern(scope, patternName);
            // No scope pattern carries the referenced name, or the ref resolved to no name, so the
            // pattern is built from the contract's own FormalSpecification node as a commitment.
            if (pattern == null) {
				pattern  = makePattern(contractNode, scope, true);
			}
            // makePattern returns null when specId is absent or listed in IGNORED_SPEC_IDS.
            if (pattern == null) {
				// pattern could not be imported, so skip this contract
				continue;
			}
            // With no matching contract the pattern is only flagged with setOverwrite and is
            // linked to nothing.
            if (contract == null) {
				pattern.setOverwrite();
			} else {
				scope.setCommitment(contract, pattern);
			}
        }
    }

    SpecPattern getSpecPattern(SpecScope scope, String patternName) {
        for (SpecPattern pattern : scope.getPatterns()) {
            // A null name matches nothing, and the first pattern with an equal name wins.
            if (patternName != null && patternName.equals(pattern.getName())) {
                return pattern;
            }
        }
        return null;
    }

    String getPatternNameForRef(SpecScope scope, XmlNode rootNode, String patternRef) {
        // Looks up the Pattern node with this uuid in the scope's PatternGroup and returns the
        // content of its first Info named "name", or null when there is none.
        List<XmlNode> infoNodes = rootNode.getNodes("Patterns/PatternGroup[@component='" + scope.getId() + "']/" + "Pattern[@uuid='"
                + patternRef + "']/InfoGroup/Info[@name='name']");
        if (!infoNodes.isEmpty()) {
            return infoNodes.get(0).getContent();
        }
        return null;
    }

    String getPatternRef(XmlNode contractNode) {
        return contractNode.getAttribute(PATTERN_REF);
    }

    SpecContract getContract(SpecScope scope, String contractName) {
        // The first contract whose name equals contractName is returned; a null contractName
        // matches none, because String.equals(null) is false.
        for (SpecContract contract : scope.getContracts()) {
            if (contract.getName().equals(contractName)) {
                return contract;
            }
        }
        return null;
    }

    public void importAssumptions(SpecScope scope, XmlNode rootNode) {
        // Collect all assumption ids
        Set<String> assumptionIds = getAllFormalAssumptionIds(rootNode, scope.getId());
        // Read all assumptions
        for (String assumptionId : assumptionIds) {
        	// This first pass builds and caches the pattern for every assumption of the component,
        	// so the per-contract pass below finds them in assumptionIdPatternMap.
        	SpecPattern assumptionPattern = getPatternForAssumptionId(scope, rootNode, assumptionId);
        	if (assumptionPattern != null) {
        		scope.addAssumption(assumptionPattern);
        	}
        }
        
        List<XmlNode> contractNodes = getSpecificationNodes(scope, rootNode);
        for (XmlNode contractNode : contractNodes) {
            List<XmlNode> infos = contractNode.getNodes("InfoGroup/Info");
            String contractName = null;
            for (XmlNode info : infos) {
                String infoName = info.getAttribute(NAME);
                if (infoName.equals(NAME)) {
                    contractName = info.getContent();
                    break;
                }
            }
            
            // Find contract by contract name
            SpecContract contract = getContract(scope, contractName);
            
            // Find references to assumptions in contract
            List<String> formalAssumptionIds = getFormalAssumptionIds(contractNode);
            // Only ids from links with active='1' appear here; see getFormalAssumptionIds.
            for (String formalAssumptionId : formalAssumptionIds) {
            	SpecPattern pattern = getPatternForAssumptionId(scope, rootNode, formalAssumptionId);
                if (pattern == null) {
    				// pattern could not be imported, so skip this assumption
    				continue;
    			}
                if (contract == null) {
    				pattern.setOverwrite();
    			} else {
    				scope.setAssumption(contract, pattern);
    			}
            }
            
            // Read interface signal restrictions
            importRestrictions(scope, rootNode, contract, contractNode);
        }

    }

    private void importRestrictions(SpecScope scope, XmlNode rootNode, SpecContract contract, XmlNode contractNode) {
    	// Read input range
        List<XmlNode> inputRestrictions = contractNode.getNodes("FormalSpecification/VarRestrictionGroups/" +
                "VarRestrictionGroup[@name='inputRange']/VarRestriction");
        // Each active input restriction becomes an equality, e.g. a variable resolving to speed
        // with content 5 gives "speed == 5".
        importVariableRestrictions(scope, rootNode, contract, inputRestrictions, "Freezing",
                (identifier, content) -> identifier + " == " + content);
        
        // Read calibration range
        List<XmlNode> calibrationRestrictions = contractNode.getNodes("FormalSpecification/VarRestrictionGroups/" +
                "VarRestrictionGroup[@name='calibationRange']/VarRestriction");
        // The content is split at commas, and each part is either a range a..b or a single value.
        // For v, "0..10,20" gives "((v >= 0 && v <= 10) || v == 20)".
        importVariableRestrictions(scope, rootNode, contract, calibrationRestrictions, "Calibration",
                (identifier, content) -> "("+
                		Arrays.asList(content.split(",")).stream().map(range -> {
                			if (range.contains("..")) {
                				String[] bounds = range.split("\\.\\.");
                				// checkState throws IllegalStateException unless the split yields
                				// exactly two bounds: "1..2..3" gives three, and "1.." gives one
                				// because String.split drops trailing empty strings.
                				Preconditions.checkState(bounds.length == 2);
                				return "(" + identifier + " >= "+bounds[0]+" && "+identifier+" <= "+bounds[1]+")";
                			} else {
                				return identifier + " == " + range;
                			}
                		}).collect(Collectors.joining(" || "))+")");
	}

    private void importVariableRestrictions(SpecScope scope, XmlNode rootNode, SpecContract contract,
	        List<XmlNode> variableRestrictions, String patternName, BiFunction<String, String, String> expressionBuilder) {
		// Only restrictions with active="1" count. Their expressions are joined with a newline and
		// " && ", so when none is active the result is empty.
		String expression = variableRestrictions.stream()
	        .filter(node -> "1".equals(node.getAttribute("active")))
	        .map(node -> expressionBuilder.apply(getSignalIdentifier(scope, rootNode, node.getAttribute("variable")), node.getContent()))
	        .collect(Collectors.joining("\n && "));
		if (!expression.isEmpty()) {
	        // Each call makes a new pattern, so a contract can get one Freezing and one
	        // Calibration pattern, each holding the joined expression in parameter P.
	        SpecPattern pattern = new SpecPattern(patternName, PATTERN_P);
	        pattern.setDescription("");
	        pattern.addParameter(PARAM_P, new SpecPatternParameter(expression));
	        if (contract == null) {
	        	pattern.setOverwrite();
	        } else {
	        	scope.setAssumption(contract, pattern);
	        }
	        scope.addPattern(pattern);
		}
	}

	private String getSignalIdentifier(SpecScope scope, XmlNode rootNode, String attribute) {
		// Lookup signal identifier from the universe
		List<XmlNode> signalNodes = rootNode.getNodes(
		        "Universe/SpecificationVariableGroups/SpecificationVariableGroup/SpecificationVariable[@id='" +
		                attribute + "']");
		// Both zero and several matching variables fall back to the raw id and add a WARNING
		// message.
		if (signalNodes.size() != 1) {
			scope.getMessages().add("Cannot find interface signal with ID " + attribute + " in SPEC file; using " + attribute + " instead.", Messages.Criticality.WARNING);
			return attribute;
		}
		return signalNodes.get(0).getAttribute("name");
	}

	SpecPattern getPatternForAssumptionId(SpecScope scope, XmlNode rootNode, String formalAssumptionId) {
		// A cached pattern is returned at once, without another XML lookup.
		SpecPattern pattern = assumptionIdPatternMap.get(formalAssumptionId);
		if (pattern == null) {
        	// Lookup assumption by assumption id
        	List<XmlNode> formalAssumptions = rootNode.getNodes("Assumptions/AssumptionGroup[@component='" +
        	        scope.getId() + "']/Assumption/FormalAssumption[@id='" + formalAssumptionId + "']");
        	if (!formalAssumptions.isEmpty()) {
        		XmlNode formalAssumption = formalAssumptions.get(0);
        		// The patternRef sits on the parent Assumption node, not on the FormalAssumption
        		// itself.
        		String patternRef = formalAssumption.getParentNode().getAttribute(PATTERN_REF);
        		
        		// First check if pattern with same name already exists
        		String patternName = getPatternNameForRef(scope, rootNode, patternRef);
        		// When the ref names no Pattern node, the assumption is built from its own
        		// Assumption node as a non-commitment. Otherwise the scope pattern with that name
        		// is used, which is null if that pattern has not been imported.
        		if(patternName == null) {
        			pattern = makePattern(formalAssumption.getParentNode(), scope, false);
        		} else {
        			pattern = getSpecPattern(scope, patternName);
        		}
        		// Set parameters of the pattern here based on assumptions info
        		if (pattern != null) {
        			List<XmlNode> infos = formalAssumption.getParentNode().getNodes("InfoGroup/Info");
                    for (XmlNode info : infos) {
                        String displayName = info.getAttribute(NAME);
                        String value=info.getContent();
                        // A named pattern that an earlier assumption holds is read again from its
                        // node before a value is set, so each assumption keeps its own values.
                        if (pattern.getParameters().containsKey(displayName) && assumptionIdPatternMap.containsValue(pattern)) {
                            // The newly imported pattern replaces the shared one for the remaining
                            // Info nodes, and it is what gets cached for this id.
                            pattern = patternImporter.importPattern(scope, rootNode.getNodes("Patterns/PatternGroup[@component='"
                                    + scope.getId() + "']/Pattern[@uuid='" + patternRef + "']").get(0));
                        }
                        SpecPatternParameter param = pattern.getParameters().get(displayName);
    					if(param!= null) {
                            // The definition comes back at index 0 and its time unit at index 1,
                            // and both are set on the parameter that matches the Info name.
                            String [] defAndUnit = patternImporter.getTimeUnitFromDefinition(scope,value);
                            param.setDefinition(defAndUnit[0]);
                            param.setTimeUnit(defAndUnit[1]);
                        }
                    }
        		}
				// Stored even when pattern is null, which the lookup above treats as absent.
				assumptionIdPatternMap.put(formalAssumptionId,pattern);
        	}

		}
		return pattern;
	}
	
	protected SpecPattern makePattern(XmlNode assumptionOrContractNode, SpecScope scope,
	        boolean commitment) {
        // Only Info nodes in the informal InfoGroup give the pattern name and description; when
        // none is named "name", patternName stays null.
        List<XmlNode> infos = assumptionOrContractNode.getNodes("InfoGroup[@name='informal']/Info");
        String patternName = null;
        String patternDescription = "";
        for (XmlNode info : infos) {
            String infoName = info.getAttribute(NAME);
            if (infoName.equals(NAME)) {
                patternName = info.getContent();
            } else if (infoName.equals(DESCRIPTION)) {
                patternDescription = info.getContent();
            }
        }
        
        // Lookup formal specification
        XmlNode formalChildNode;
        if (commitment) {
        	// The node must have at least one such child, since get(0) on an empty list throws
        	// IndexOutOfBoundsException.
        	formalChildNode = assumptionOrContractNode.getNodes("FormalSpecification").get(0);
        } else {
        	formalChildNode = assumptionOrContractNode.getNodes("FormalAssumption").get(0);
        }
        String specId = formalChildNode.getAttribute("specId");
	    if (specId == null) {
            return null;
        }
	    // This branch is tested first, so for assumptions this specId yields a simple assumption
	    // rather than an ignored spec.
	    if (!commitment && "SPECID:DT:PROPERTY:V1.0".equals(specId)) {
            // Simple assumption
            SpecPattern pattern = new SpecPattern("SimpleAssumption", PATTERN_P);
            for (XmlNode parameterNode : formalChildNode.getNodes("ParameterGroup/Parameter")) {
                String displayName = parameterNode.getAttribute(NAME);
                String expression = parameterNode.getContent();
                // Only the parameter named property is kept, stored under P; all other parameters
                // are ignored.
                if (PROPERTY.equals(displayName)) {
                    // Special handling of property parameter
                    SpecPatternParameter param = patternImporter.makePatternParam(scope, pattern, PARAM_P, expression);
                    pattern.addParameter(PARAM_P,param);
                }
            }
            pattern.setDescription("");
            scope.addPattern(pattern);
            return pattern;
        } else if (IGNORED_SPEC_IDS.contains(specId)) {
        	// Except Drive to Use Cases (DTUC)
        	scope.getMessages().add("Skipped import of specification " + specId + ". Drive to use cases are not supported.", Messages.Criticality.INFO);
        	return null;
        } else if (NULL_SPEC_ID.equals(specId)) {
            // The pattern keeps the informal name, which may be null, and the informal
            // description.
            scope.getMessages().add("Missing commitment in SPEC file. Importing " + patternName + " as empty pattern.", Messages.Criticality.INFO);

        	SpecPattern pattern = new SpecPattern(patternName, PATTERN_P);
	        pattern.addParameter(PARAM_P, new SpecPatternParameter(""));
	        pattern.setDescription(patternDescription);
	        scope.addPattern(pattern);
	        return pattern;
        } else {
            // In the general case the specId itself becomes the pattern id, and parameters for
            // which makePatternParam returns null are left out.
            SpecPattern pattern = new SpecPattern(patternName, specId);
            for (XmlNode parameterNode : formalChildNode.getNodes("ParameterGroup/Parameter")) {
                String displayName = parameterNode.getAttribute(NAME);
                String expression = parameterNode.getContent();
                SpecPatternParameter param = patternImporter.makePatternParam(scope, pattern, displayName, expression);
               	if(param != null) {
	                pattern.addParameter(displayName, param);
               	}
            }
            pattern.setDescription(patternDescription);
            scope.addPattern(pattern);
            return pattern;
        }
	}


	Set<String> getAllFormalAssumptionIds(XmlNode rootNode, String componentId) {
        // Collects the id of every FormalAssumption in the component's AssumptionGroup, in
        // document order and without duplicates.
        Set<String> assumptionIds = new LinkedHashSet<>();
        List<XmlNode> formalAssumptions = rootNode.getNodes("Assumptions/AssumptionGroup[@component='" + componentId +
                "']/Assumption/" + "FormalAssumption");
        for (XmlNode formalAssumption : formalAssumptions) {
            assumptionIds.add(formalAssumption.getAttribute("id"));
        }
        return assumptionIds;
    }

    List<String> getFormalAssumptionIds(XmlNode contractNode) {
        // A list, not a set, so an id linked twice by one contract is processed twice; the second
        // lookup hits the cache.
        List<String> assumptionIds = new ArrayList<>();
        List<XmlNode> assumptionLinks = contractNode.getNodes("FormalSpecification/FormalAssumptions/"
                + "FormalAssumptionLinkGroup/FormalAssumptionLink[@active='1']");
        for (XmlNode assumptionLink : assumptionLinks) {
            assumptionIds.add(assumptionLink.getAttribute(FORMAL_ASSUMPTION));
        }
        return assumptionIds;
    }
}

/*
 * Writes each pattern of a scope once as a Pattern element in a per-component PatternGroup, and
 * gives assumptions and specifications a patternRef attribute holding that element's generated
 * UUID. getPatternRef keeps a cache in patternRefs. The first request for a pattern writes its
 * node, and later requests reuse the same UUID. createContracts writes the scope's patterns after
 * the requirements and before the base class writes contracts.
 */
package ct.spec.internal.exporter;

import ct.spec.SpecContract;
import ct.spec.SpecPattern;
import ct.spec.SpecReference;
import ct.spec.SpecRequirement;
import ct.spec.SpecScope;
import ct.xml.XmlNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SpecContractExporterWithPatterns extends SpecContractExporter {

	/**
	 * UUID assigned to each pattern already written; filled only by getPatternRef.
	 */
	Map<SpecPattern, String> patternRefs;
	/**
	 * Number used in the next Pattern id; starts at 1 for each exporter instance.
	 */
	int patternIdCounter;
	private SpecRequirementExporter reqExporter;

    public SpecContractExporterWithPatterns(SpecScope scope, String componentId, XmlNode rootNode, SpecRequirementExporter reqExporter) {
		super(scope, componentId, rootNode);
		this.reqExporter = reqExporter;
		patternRefs = new HashMap<>();
		patternIdCounter = 1;
	}

	/**
	 * Requirements come first because writePattern adds specification links through reqExporter.
	 * Patterns from scope.getPatterns() are written before super.createContracts, so they are
	 * already cached when the overridden write methods run.
	 */
	@Override
	public void createContracts() {
		getAssumptionsGroup();
		getSpecificationGroup();
		reqExporter.createRequirements();
		writePatterns();
		super.createContracts();
	}

	private void writePatterns() {
		for (SpecPattern pattern : scope.getPatterns()) {
			getPatternRef(pattern);
		}
	}

	@Override
	XmlNode writeAssumption(SpecPattern assumption) {
		XmlNode assumptionNode = super.writeAssumption(assumption);
		String patternRef = getPatternRef(assumption);
		assumptionNode.setAttribute("patternRef", patternRef);
		return assumptionNode;
	}

	@Override
	XmlNode writeSpecification(SpecContract contract) {
		XmlNode specification = super.writeSpecification(contract);
		SpecPattern commitment = contract.getCommitment();
		if (commitment != null) {
			String patternRef = getPatternRef(commitment);
			specification.setAttribute("patternRef", patternRef);
		}
		return specification;
	}

	/**
	 * A pattern not yet in the map gets a random UUID and its Pattern node is written, then it is
	 * stored. Any later call returns the stored UUID without writing again.
	 */
	String getPatternRef(SpecPattern specPattern) {
		String patternRef = patternRefs.get(specPattern);
		if (patternRef == null) {
			patternRef = UUID.randomUUID().toString();
			writePattern(specPattern, patternRef);
			patternRefs.put(specPattern, patternRef);
		}
		return patternRef;
	}

	XmlNode writePattern(SpecPattern specPattern, String patternRef) {
		XmlNode patternGroup = getPatternGroup();
		XmlNode pattern = patternGroup.addChildNode("Pattern");
		String patternId = yieldPatternId();
		pattern.setAttribute("id", patternId);
		pattern.setAttribute("uuid", patternRef);

		String name = specPattern.getName();
		String description = specPattern.getDescription();
		XmlNode infoGroup = super.writeInformalData(name, description, pattern);
		writeReferences(specPattern, infoGroup);
		// Only the first reference's requirement is linked to the new pattern id.
		if (!specPattern.getReferences().isEmpty()){
			SpecRequirement linkedRequirement= specPattern.getReferences().get(0).getRequirement();
			reqExporter.addSpecificationLink(linkedRequirement, patternId);
		}
		
		writeFormalPattern(specPattern, pattern);

		return pattern;
	}

	/**
	 * Joins reference lengths and offsets in list order. Lengths "5","12" with offsets "0","40"
	 * give "5,12" and "0,40". With no references, both Info nodes are still written with empty
	 * content.
	 */
	void writeReferences(SpecPattern specPattern, XmlNode infoGroup)
	{
		String offsets = "";
		String lengths = "";

		for (SpecReference reference : specPattern.getReferences())
		{
			String length = reference.getLength();
			lengths += length + ",";
			String offset = reference.getOffset();
			offsets += offset + ",";
		}

		// remove last comma
		if (!lengths.isEmpty())
		{
			// offsets gains one entry for each entry in lengths, so checking lengths alone is
			// enough to trim both.
			lengths = lengths.substring(0, lengths.length() - 1);
			offsets = offsets.substring(0, offsets.length() - 1);
		}

		XmlNode info = infoGroup.addChildNode("Info");
		info.setAttribute("name", "reference_length");
		info.setContent(lengths);

		info = infoGroup.addChildNode("Info");
		info.setAttribute("name", "reference_offset");
		info.setContent(offsets);
	}
	

	XmlNode writeFormalPattern(SpecPattern specPattern, XmlNode pattern) {
		XmlNode formalPattern = pattern.addChildNode("FormalPattern");
		formalPattern.setAttribute("id", yieldFormalSpecificationId());
		String specId = specPattern.getSpecId();
		formalPattern.setAttribute("specId", specId);

		writeParameters(specPattern, formalPattern);

		return pattern;
	}

	/**
	 * Finds or creates the Patterns node under the root, then the PatternGroup whose component
	 * attribute equals componentId. Several components therefore share one Patterns node.
	 */
	XmlNode getPatternGroup() {
		List<XmlNode> nodes;
		nodes = rootNode.getNodes("Patterns");
		XmlNode patterns;
		if (nodes.isEmpty()) {
			patterns = rootNode.addChildNode("Patterns");
		} else {
			patterns = nodes.get(0);
		}

		nodes = patterns.getNodes("PatternGroup" + "[@component='" + componentId + "']");
		XmlNode patternGroup;
		if (nodes.isEmpty()) {
			patternGroup = patterns.addChildNode("PatternGroup");
			patternGroup.setAttribute("name", "patterns");
			patternGroup.setAttribute("component", componentId);
		} else {
			patternGroup = nodes.get(0);
		}

		return patternGroup;
	}

	/**
	 * For "ComponentID1", successive calls give "ComponentID1PatternId1", then
	 * "ComponentID1PatternId2".
	 */
	String yieldPatternId() {
		return componentId + "PatternId" + patternIdCounter++;
	}


}

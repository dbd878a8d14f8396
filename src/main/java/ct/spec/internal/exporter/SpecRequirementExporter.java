/*
 * Writes one scope's requirements into a RequirementsGroup tagged with the component id, under a
 * Requirements node shared by all components. It can later attach SpecificationLink entries to
 * those requirements. addSpecificationLink works only for requirements this instance has already
 * written, because its lookup uses reqUuidMap, which only writeRequirement fills.
 */
package ct.spec.internal.exporter;

import com.google.common.base.Preconditions;

import ct.spec.SpecRequirement;
import ct.spec.SpecScope;
import ct.xml.XmlNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecRequirementExporter {

	String componentId;
	SpecScope scope;
	XmlNode rootNode;
	int requirementIdCounter;
	/**
	 * This map is keyed by the requirement object, so lookups depend on SpecRequirement's equals
	 * and hashCode.
	 */
	private Map<SpecRequirement, String> reqUuidMap;

	public SpecRequirementExporter(SpecScope scope, String componentId, XmlNode rootNode) {
		this.componentId = componentId;
		this.scope = scope;
		this.rootNode = rootNode;
		this.requirementIdCounter = 1;
		this.reqUuidMap = new HashMap<>();
	}

	/**
	 * Each call appends a new RequirementsGroup, so calling it twice writes every requirement
	 * twice with fresh ids.
	 */
	public void createRequirements() {
		XmlNode reqGroup = createReqGroup(scope, rootNode);
		for (SpecRequirement req : scope.getRequirements()) {
			writeRequirement(reqGroup, req);
		}
	}

	public XmlNode addSpecificationLink(SpecRequirement requirement, String patternId) {
		String uuid = reqUuidMap.get(requirement);
		// A requirement never written by this instance fails here with Guava's
		// NullPointerException and this message.
		Preconditions.checkNotNull(uuid, "No requirement UUID found.");
		// The query is limited to this component's group, so a matching uuid in another
		// component's requirements is not found.
		List<XmlNode> requirementNodes = rootNode.getNodes("Requirements/RequirementsGroup[@component='" + componentId
				+ "']/Requirement");
		// If several nodes share the uuid, only the first is linked.
		XmlNode requirementNode = requirementNodes.stream().filter(rn -> uuid.equals(rn.getAttribute("uuid")))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException(
						"Trying to add requirement specification link for inexistant requirement."));
		XmlNode specLinks = getSpecificationLinkGroup(requirementNode);
		XmlNode specLink = specLinks.addChildNode("SpecificationLink");
		specLink.setAttribute("specification", patternId);
		return specLink;
	}

	/**
	 * The group is created on the first link and reused afterwards, so all links of one
	 * requirement sit in a single SpecificationLinkGroup named "specifications".
	 */
	XmlNode getSpecificationLinkGroup(XmlNode requirementNode) {
		List<XmlNode> specLinkNodes = requirementNode.getNodes("SpecificationLinkGroup");
		XmlNode specLinkGroup;
		if (specLinkNodes.isEmpty()) {
			specLinkGroup = requirementNode.addChildNode("SpecificationLinkGroup");
			specLinkGroup.setAttribute("name", "specifications");
		} else {
			specLinkGroup = specLinkNodes.get(0);
		}
		return specLinkGroup;
	}

	void writeRequirement(XmlNode reqGroup, SpecRequirement req) {
		XmlNode reqNode = reqGroup.addChildNode("Requirement");
		// With componentId "ComponentID2", the ids run "ComponentID2RequirementID1",
		// "ComponentID2RequirementID2", and so on. The counter starts at 1 in each instance.
		reqNode.setAttribute("id", yieldRequirementId());
		reqNode.setAttribute("parent", "");
		reqNode.setAttribute("uuid", req.getUuid());
		XmlNode infoGroup = reqNode.addChildNode("InfoGroup");
		infoGroup.setAttribute("name", "origin");
		writeInfo(infoGroup, "externalID", req.getExternalId());
		writeInfo(infoGroup, "name", req.getName());
		writeInfo(infoGroup, "description", req.getDescription());
		writeInfo(infoGroup, "externalURI", req.getExternalUri());
		writeInfo(infoGroup, "groupName", req.getGroupName());
		reqUuidMap.put(req, req.getUuid());
	}

	void writeInfo(XmlNode infoGroup, String name, String value) {
		XmlNode info = infoGroup.addChildNode("Info");
		info.setAttribute("name", name);
		info.setContent(value);
	}

	String yieldRequirementId() {
		return componentId + "RequirementID" + requirementIdCounter++;
	}

	XmlNode createReqGroup(SpecScope scope, XmlNode rootNode) {
		XmlNode requirements = getRequirementsNode();
		XmlNode group = requirements.addChildNode("RequirementsGroup");
		group.setAttribute("component", componentId);
		group.setAttribute("name", "requirement");
		return group;
	}

	/**
	 * The first exporter to run creates the node, and later components append their groups to that
	 * same node.
	 */
	XmlNode getRequirementsNode() {
		List<XmlNode> requirementsNodes = rootNode.getNodes("Requirements");
		XmlNode requirements;
		if (requirementsNodes.isEmpty()) {
			requirements = rootNode.addChildNode("Requirements");
		} else {
			requirements = requirementsNodes.get(0);
		}
		return requirements;
	}
}

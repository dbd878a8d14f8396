/*
 * Builds SpecRequirement objects from the requirements group whose component attribute equals the
 * scope id. The public importRequirements finds that group with getReqGroup and passes its
 * children to the package-private overload. That overload reads each requirement's uuid and
 * collects info values from the first child by their name attribute. Requirements with no children
 * are skipped, and info entries that are absent stay null.
 */
package ct.spec.internal.importer;

import ct.spec.SpecRequirement;
import ct.spec.SpecScope;
import ct.xml.XmlNode;

import java.util.List;

/**
 * Imports requirements from a CEM XML file into the spec.
 */
public class SpecRequirementImporter
{
	/**
	 * Open query prefix; getReqGroup appends the scope id and the closing "']".
	 */
	private final static String XPATH_REQUIREMENT_GROUP = "Requirements/RequirementsGroup[@component='";
	private static final String UUID = "uuid";
	private static final String EXTERNAL_ID = "externalID";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String EXTERNAL_URI = "externalURI";
	private static final String GROUP_NAME = "groupName";

	public SpecRequirementImporter()
	{
	}

	/**
	 * imports all requirements into the spec
	 */
	public void importRequirements(SpecScope scope, XmlNode rootNode)
	{
		XmlNode reqGroup = getReqGroup(scope, rootNode);
		if (reqGroup != null)
		{
			importRequirements(scope, reqGroup.getChildNodes());
		}
	}

	void importRequirements(SpecScope scope, List<XmlNode> requirementNodes)
	{
		for (XmlNode requirementNode : requirementNodes)
		{
			String uuid = requirementNode.getAttribute(UUID);
			if (!requirementNode.getChildNodes().isEmpty())
			{
				// Only the first child is read as the info group; any later children are ignored.
				XmlNode infoGroup = requirementNode.getChildNodes().get(0);
				String externalId = null;
				String name = null;
				String description = null;
				String externalUri = null;
				String groupName = null;
				for (XmlNode info : infoGroup.getChildNodes())
				{
					// Names that match none of the branches are ignored, and a repeated name keeps
					// the last value read.
					String infoName = info.getAttribute("name");
					if (infoName.equals(EXTERNAL_ID))
						externalId = info.getContent();
					else if (infoName.equals(NAME))
						name = info.getContent();
					else if (infoName.equals(DESCRIPTION))
						description = info.getContent();
					else if (infoName.equals(EXTERNAL_URI))
						externalUri = info.getContent();
					else if (infoName.equals(GROUP_NAME))
						groupName = info.getContent();
				}

				SpecRequirement requirement = new SpecRequirement(name, uuid, externalId, description, externalUri, groupName);
				scope.addRequirement(requirement);
			}
		}
	}

	XmlNode getReqGroup(SpecScope scope, XmlNode rootNode)
	{
		// For a scope id "C1" the query becomes Requirements/RequirementsGroup[@component='C1'];
		// only the first matching group is used.
		List<XmlNode> groups = rootNode.getNodes(XPATH_REQUIREMENT_GROUP + scope.getId() + "']");
		if (!groups.isEmpty())
		{
			return groups.get(0);
		}
		return null;
	}
}

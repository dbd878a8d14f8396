/*
 * Reads macro variables from the specification XML into a SpecScope in two passes. importMacros
 * creates one SpecMacro for each SpecificationVariable in the "macro" group, copying its name and,
 * where present, the definition, description, timeContext and timeUnit attributes found through
 * getAttribute. importReferences walks the same nodes again, finds each macro by name among those
 * already in the scope and each referenced requirement by uuid, and attaches a SpecReference with
 * the raw length and offset. Because of those lookups, importReferences must run after
 * importMacros and after requirements are imported; a name or uuid with no match is skipped.
 */
package ct.spec.internal.importer;

import ct.spec.SpecMacro;
import ct.spec.SpecReference;
import ct.spec.SpecRequirement;
import ct.spec.SpecScope;
import ct.xml.XmlNode;

import java.util.List;

/**
 * Imports macros - including their referenced requirements - as well as time macros from a CEM XML file into the spec.
 */
public class SpecMacroImporter
{
	/**
	 * Values matched against the name attribute of SpecificationVariableAttribute children, except
	 * NAME, which is read directly from the variable node.
	 */
	private static final String DEFINITION = "definition";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String TIME_CONTEXT = "timeContext";
	private static final String TIME_UNIT = "timeUnit";

	public  SpecMacroImporter()
	{
	}

	/**
	 * Imports and adds all macros to the given spec.
	 */
	public void importMacros(SpecScope scope, XmlNode rootNode)
	{
		List<XmlNode> macroNodes = getMacroNodes(scope, rootNode);
		for (XmlNode macroNode : macroNodes)
		{
			String name = macroNode.getAttribute(NAME);
			SpecMacro macro = new SpecMacro(name);

			XmlNode definitionNode = getAttribute(macroNode, DEFINITION);
			if (definitionNode != null)
			{
				String definition = definitionNode.getContent();
				macro.setDefinition(definition);
			}

			XmlNode descriptionNode = getAttribute(macroNode, DESCRIPTION);
			if (descriptionNode != null)
			{
				String description = descriptionNode.getContent();
				macro.setDescription(description);
			}

			XmlNode timeContextNode = getAttribute(macroNode, TIME_CONTEXT);
			if (timeContextNode != null)
			{
				String timeContext = timeContextNode.getContent();
				// The flag is true only for the exact content "yes"; any other text, such as "Yes"
				// or "no", sets it false.
				macro.setTimeContext(timeContext.equals("yes"));
			}

			XmlNode timeUnitNode = getAttribute(macroNode, TIME_UNIT);
			if (timeUnitNode != null)
			{
				String timeUnit = timeUnitNode.getContent();
				macro.setTimeUnit(timeUnit);
			}

			scope.addMacro(macro);
		}
	}

	/**
	 * Returns the first SpecificationVariableAttribute child whose name equals attribName, or null
	 * when there is none, so the caller leaves that macro property unset.
	 */
	XmlNode getAttribute(XmlNode macroNode, String attribName)
	{

		List<XmlNode> nodes = macroNode.getNodes("SpecificationVariableAttribute[@name='"+attribName+"']");

		if (!nodes.isEmpty()) { return nodes.get(0);}

		return null;

	}

	/**
	 * The scope argument is unused; the query selects only variables in the group named "macro".
	 */
	List<XmlNode> getMacroNodes(SpecScope scope, XmlNode rootNode) {
		return rootNode.getNodes("Universe/SpecificationVariableGroups/SpecificationVariableGroup[@name='macro']/SpecificationVariable");
	}

	/**
	 * import the macro/requirement references into the given spec. Must be called after importing the macros
	 * ({@link #importMacros(SpecScope, XmlNode)}) to work properly.
	 */
	public void importReferences(SpecScope scope, XmlNode rootNode)
	{
		List<XmlNode> macroNodes = getMacroNodes(scope, rootNode);
		for (XmlNode macroNode : macroNodes)
		{
			List<XmlNode> referenceNodes = macroNode.getNodes("SpecificationVariableAttribute[@name='reference']");
			if (!referenceNodes.isEmpty())
			{
				String name = macroNode.getAttribute(NAME);
				// The first macro in the scope with this name is returned, so with duplicate names
				// all references go to the first one.
				SpecMacro macro = getMacroForOldName(scope, name);
				if (macro == null)
				{
					// macro was not imported, skip its references
					continue;
				}

				for (XmlNode referenceNode : referenceNodes)
				{
					// Length and offset stay as raw strings and are not parsed here.
					String length = referenceNode.getAttribute("length");
					String offset = referenceNode.getAttribute("offset");
					String reqUuid = referenceNode.getContent();

					SpecRequirement requirement = getRequirementForUuid(scope, reqUuid);
					if (requirement == null)
					{
						// unknown requirement, skip this reference
						continue;
					}

					SpecReference reference = new SpecReference(requirement, length, offset);
					macro.addReference(reference);
				}
			}
		}
	}

	/**
	 * Linear search returning the first requirement whose uuid equals reqUuid; equals is called on
	 * getUuid(), so a requirement with a null uuid would throw.
	 */
	SpecRequirement getRequirementForUuid(SpecScope scope,String reqUuid)
	{
		for (SpecRequirement requirement : scope.getRequirements())
		{
			if (requirement.getUuid().equals(reqUuid))
				return requirement;
		}
		return null;
	}

	/**
	 * Linear search by exact name; as above, equals is called on the stored macro's name, not on
	 * the argument.
	 */
	SpecMacro getMacroForOldName(SpecScope scope,String name)
	{
		for (SpecMacro macro : scope.getMacros())
		{
			String macroName = macro.getName();
			if (macroName.equals(name))
				return macro;
		}
		return null;
	}
}

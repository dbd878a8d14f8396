/*
 * Writes one macro as a SpecificationVariable under the given group, with its name, the id the
 * caller supplies, and definition and description attributes. It returns the new node so a
 * subclass can append more attributes.
 */
package ct.spec.internal.exporter;

import ct.spec.SpecMacro;
import ct.xml.XmlNode;

public class SpecMacroExporter {

	public XmlNode addMacro(SpecMacro macro, XmlNode macroGroup, String variableId) {
		XmlNode macroNode = macroGroup.addChildNode("SpecificationVariable");
		macroNode.setAttribute("name", macro.getName());
		macroNode.setAttribute("id", variableId);

		XmlNode definitionNode = macroNode.addChildNode("SpecificationVariableAttribute");
		definitionNode.setAttribute("name", "definition");
		definitionNode.setContent(macro.getDefinition());

		XmlNode descriptionNode = macroNode.addChildNode("SpecificationVariableAttribute");
		descriptionNode.setAttribute("name", "description");
		descriptionNode.setContent(macro.getDescription());
		return macroNode;
	}

}

/*
 * Extends macro output for version 1.3. After the base attributes it appends one reference
 * attribute per macro reference, then timeContext and timeUnit.
 */
package ct.spec.internal.exporter;

import ct.spec.SpecMacro;
import ct.spec.SpecReference;
import ct.xml.XmlNode;

public class SpecMacroExporterWithReferences extends SpecMacroExporter {

	@Override
	public XmlNode addMacro(SpecMacro macro, XmlNode macroGroup, String variableId) {
		XmlNode macroNode = super.addMacro(macro, macroGroup, variableId);
		for (SpecReference reference : macro.getReferences()) {
			addReference(reference, macroNode);
		}
		writeTimeData(macro, macroNode);
		return macroNode;
	}

	private void writeTimeData(SpecMacro macro, XmlNode macroNode) {
		XmlNode attribute = macroNode.addChildNode("SpecificationVariableAttribute");
		// The boolean becomes the text "yes" or "no".
		String timeContext = macro.isTimeMacro() ? "yes" : "no";
		attribute.setAttribute("name", "timeContext");
		attribute.setContent(timeContext);

		attribute = macroNode.addChildNode("SpecificationVariableAttribute");
		attribute.setAttribute("name", "timeUnit");
		attribute.setContent(macro.getTimeUnit());
	}

	/**
	 * The content is the referenced requirement's uuid, the same getter value that
	 * SpecRequirementExporter writes as a Requirement's uuid attribute. The offset and length
	 * attributes go on as they come.
	 */
	XmlNode addReference(SpecReference reference, XmlNode macroNode) {
		XmlNode refAttribute = macroNode.addChildNode("SpecificationVariableAttribute");
		refAttribute.setAttribute("length", reference.getLength());
		refAttribute.setAttribute("offset", reference.getOffset());
		refAttribute.setAttribute("name", "reference");
		refAttribute.setContent(reference.getRequirement().getUuid());
		return refAttribute;
	}
}

/*
 * Adds signals and constants from the specification variable groups. importInterfaceObjects reads
 * the input, output, local and calibration groups in that order, each through importNodes, which
 * maps the group name to a SpecSignal.Kind with getKind, and then reads the constant group.
 * Variables missing a name or identifier are not added as signals.
 */
package ct.spec.internal.importer;

import ct.spec.SpecScope;
import ct.spec.SpecSignal;
import ct.xml.XmlNode;

import java.util.List;

/**
 *
 * Imports signals and constants from a CEM XML file into the spec.
 */
public class SpecSignalImporter{

	public void importInterfaceObjects(SpecScope scope, XmlNode rootNode) {
		importNodes(scope, rootNode, "input");
		importNodes(scope, rootNode, "output");
		importNodes(scope, rootNode, "local");
		importNodes(scope, rootNode, "calibration");
		importConstants(scope, rootNode);

	}

	private void importConstants(SpecScope scope, XmlNode rootNode) {
		List<XmlNode> xmlNodes = rootNode.getNodes(
				"Universe/SpecificationVariableGroups/SpecificationVariableGroup[@name='constant']/SpecificationVariable");
		for (XmlNode interfaceObject : xmlNodes) {
			String constantName = interfaceObject.getAttribute("name");
			// The constant's value is taken from the content of the variable's first child node.
			String constantValue = interfaceObject.getFirstChildNode().getContent();
			scope.addConstant(constantName, constantValue);
		}
	}

	private void importNodes(SpecScope specScope, XmlNode rootNode, String kind) {
		List<XmlNode> xmlNodes = rootNode.getNodes(
				"Universe/SpecificationVariableGroups/SpecificationVariableGroup[@name='" + kind
						+ "']/SpecificationVariable");
		for (XmlNode interfaceObject : xmlNodes) {

			String name = interfaceObject.getAttribute("name");
			String identifier = interfaceObject.getAttribute("identifier");
			// A variable without either attribute is skipped rather than creating an incomplete
			// signal.
			if (name != null && identifier != null) {
				SpecSignal signal = new SpecSignal(name, identifier, getKind(kind));
				specScope.addSignal(signal);
			}
		}
	}

	/**
	 * Returns null for any other group name; importInterfaceObjects only calls it with the four
	 * names matched here.
	 */
	private SpecSignal.Kind getKind(String kind) {
		switch (kind) {
		case "input":
			return SpecSignal.Kind.INPUT;
		case "output":
			return SpecSignal.Kind.OUTPUT;
		case "local":
			return SpecSignal.Kind.LOCAL;
		case "calibration":
			return SpecSignal.Kind.CALIBRATION;
		}
		return null;
	}

}

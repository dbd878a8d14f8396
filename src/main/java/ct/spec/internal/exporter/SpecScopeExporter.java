/*
 * Writes one scope into the shared profile tree. It adds a Component under Design/Components, then
 * a SpecificationVariableGroups block under Universe. That block holds input, output, local,
 * calibration, macro and constant groups, in that order. Contracts and assumptions are then handed
 * to the contract exporter. Variable ids come from one counter per instance, so numbering runs
 * through the groups in the order they are written.
 */
package ct.spec.internal.exporter;

import ct.spec.SpecMacro;
import ct.spec.SpecScope;
import ct.spec.SpecSignal;
import ct.xml.XmlNode;

import java.util.List;
import java.util.Map;

public class SpecScopeExporter {

	static final String NAME = "name";
	static final String ID = "id";
	SpecMacroExporter macroExporter;
	protected SpecContractExporter contractExporter;
	protected SpecScope scope;
	protected String componentId;
	protected XmlNode rootNode;
	/**
	 * The counter starts at 1 for each scope. Ids stay distinct across scopes only through the
	 * componentId prefix.
	 */
	int variableIdCounter;

	public SpecScopeExporter(SpecMacroExporter macroExporter, SpecContractExporter contractExporter, SpecScope scope,
			String componentId, XmlNode rootNode) {
		this.macroExporter = macroExporter;
		this.contractExporter = contractExporter;
		this.scope = scope;
		this.componentId = componentId;
		this.rootNode = rootNode;
		this.variableIdCounter = 1;
	}

	public void writeToDom() {
		createComponent(scope, componentId, rootNode);
		createUniverse();
		contractExporter.createContracts();
		contractExporter.createAssumptions();
	}

	XmlNode createUniverse() {
		XmlNode universe = getUniverse(rootNode);
		XmlNode varGroups = universe.addChildNode("SpecificationVariableGroups");
		varGroups.setAttribute(NAME, "variables");
		varGroups.setAttribute("component", componentId);
		writeInputs(varGroups);
		writeOutputs(varGroups);
		writeLocals(varGroups);
		writeCalibrations(varGroups);
		writeMacros(varGroups);
		writeConstants(varGroups);
		return universe;
	}

	/**
	 * The id is drawn here, so macros continue the numbering after the signals. The macro exporter
	 * chooses which attributes to write.
	 */
	void writeMacros(XmlNode varGroups) {
		XmlNode macroGroup = varGroups.addChildNode("SpecificationVariableGroup");
		macroGroup.setAttribute(NAME, "macro");
		for (SpecMacro macro : scope.getMacros()) {
			macroExporter.addMacro(macro, macroGroup, yieldVariableId());
		}
	}

	void writeConstants(XmlNode varGroups) {
		XmlNode constantsGroup = varGroups.addChildNode("SpecificationVariableGroup");
		constantsGroup.setAttribute(NAME, "constant");
		// The order of the constants, and so their ids, follows the iteration order of the map
		// that getConstants returns.
		for (Map.Entry<String, String> entry : scope.getConstants().entrySet()) {
			XmlNode constantNode = constantsGroup.addChildNode("SpecificationVariable");
			constantNode.setAttribute(ID, yieldVariableId());
			constantNode.setAttribute(NAME, entry.getKey());

			XmlNode definitionNode = constantNode.addChildNode("SpecificationVariableAttribute");
			definitionNode.setAttribute(NAME, "definition");
			definitionNode.setContent(entry.getValue());
		}
	}

	void writeInputs(XmlNode varGroups) {
		XmlNode varGroup = varGroups.addChildNode("SpecificationVariableGroup");
		varGroup.setAttribute(NAME, "input");
		// Each signal writer scans every signal and keeps one Kind. A signal of any other kind
		// appears in none of the four groups, and each signal still uses only one id.
		for (SpecSignal interfObj : scope.getSignals()) {
			if (SpecSignal.Kind.INPUT.equals(interfObj.getKind())) {
				addInterfaceObject(varGroup, interfObj);
			}
		}
	}

	void addInterfaceObject(XmlNode varGroup, SpecSignal interfObj) {
		XmlNode variable = varGroup.addChildNode("SpecificationVariable");
		variable.setAttribute(NAME, interfObj.getName());
		variable.setAttribute("identifier", interfObj.getIdentifier());
		variable.setAttribute(ID, yieldVariableId());
	}

	/**
	 * For componentId "ComponentID1", the first call returns "ComponentID1VariableID1" and the
	 * next "ComponentID1VariableID2".
	 */
	String yieldVariableId() {
		return componentId + "VariableID" + variableIdCounter++;
	}

	void writeOutputs(XmlNode varGroups) {
		XmlNode varGroup = varGroups.addChildNode("SpecificationVariableGroup");
		varGroup.setAttribute(NAME, "output");
		for (SpecSignal interfObj : scope.getSignals()) {
			if (SpecSignal.Kind.OUTPUT.equals(interfObj.getKind())) {
				addInterfaceObject(varGroup, interfObj);
			}
		}
	}

	void writeLocals(XmlNode varGroups) {
		XmlNode varGroup = varGroups.addChildNode("SpecificationVariableGroup");
		varGroup.setAttribute(NAME, "local");
		for (SpecSignal interfObj : scope.getSignals()) {
			if (SpecSignal.Kind.LOCAL.equals(interfObj.getKind())) {
				addInterfaceObject(varGroup, interfObj);
			}
		}
	}

	void writeCalibrations(XmlNode varGroups) {
		XmlNode varGroup = varGroups.addChildNode("SpecificationVariableGroup");
		varGroup.setAttribute(NAME, "calibration");
		for (SpecSignal interfObj : scope.getSignals()) {
			if (SpecSignal.Kind.CALIBRATION.equals(interfObj.getKind())) {
				addInterfaceObject(varGroup, interfObj);
			}
		}
	}

	/**
	 * The first Universe node is reused, so each scope adds its own SpecificationVariableGroups
	 * block beside the others.
	 */
	XmlNode getUniverse(XmlNode rootNode) {
		List<XmlNode> nodes = rootNode.getNodes("Universe");
		XmlNode universe;
		if (nodes.isEmpty()) {
			universe = rootNode.addChildNode("Universe");
		} else {
			universe = nodes.get(0);
		}
		return universe;
	}

	XmlNode createComponent(SpecScope scope, String componentId, XmlNode rootNode) {
		XmlNode components = getComponents(rootNode);
		XmlNode component = components.addChildNode("Component");
		component.setAttribute(NAME, scope.getName());
		component.setAttribute(ID, componentId);
		component.setAttribute("parent", scope.getParentScopeName());
		String sampleTime = scope.getSampleTime();
		// A scope with no sample time is written with "1".
		if (sampleTime == null) {
			sampleTime = "1";
		}
		component.setAttribute("sampleTime", sampleTime);
		return component;
	}

	XmlNode getComponents(XmlNode rootNode) {
		// When the path is missing, both Design and Components are created. Later scopes then find
		// them and append their Component.
		List<XmlNode> nodes = rootNode.getNodes("Design/Components");
		XmlNode components;
		if (nodes.isEmpty()) {
			XmlNode design = rootNode.addChildNode("Design");
			components = design.addChildNode("Components");
		} else {
			components = nodes.get(0);
		}
		return components;
	}
}

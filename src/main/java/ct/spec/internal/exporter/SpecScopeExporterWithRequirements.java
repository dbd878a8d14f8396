/*
 * Used by SpecExporterImpl for versions 1.2 and 1.3. Its writeToDom runs the same steps as the
 * base class, in the same order: component, universe, then contracts and assumptions.
 */
package ct.spec.internal.exporter;

import ct.spec.SpecScope;
import ct.xml.XmlNode;

public class SpecScopeExporterWithRequirements extends SpecScopeExporter {

	public SpecScopeExporterWithRequirements(SpecMacroExporter macroExporter, SpecContractExporter contractExporter,
			SpecScope scope, String componentId, XmlNode rootNode) {
		super(macroExporter, contractExporter, scope, componentId, rootNode);
	}

	@Override
	public void writeToDom() {
		super.createComponent(scope, componentId, rootNode);
		super.createUniverse();
		contractExporter.createContracts();
		contractExporter.createAssumptions();
	}
}

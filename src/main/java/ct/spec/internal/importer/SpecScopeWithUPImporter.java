/*
 * A SpecScopeImporter subclass whose constructor takes the contract and pattern importers in
 * swapped order and passes them to the superclass in its own order, adding no further behaviour.
 */
package ct.spec.internal.importer;

import ct.propertyparser.LexerService;

public class SpecScopeWithUPImporter extends SpecScopeImporter {

	public SpecScopeWithUPImporter(LexerService lexerService, SpecRequirementImporter reqImporter,
								   SpecContractImporter contractImporter, SpecPatternImporter patternImporter,
								   SpecMacroImporter macroImporter, SpecSignalImporter signalImporter) {
		super(lexerService, reqImporter, patternImporter, contractImporter, macroImporter, signalImporter);
	}
}

/*
 * A named macro whose definition is an expression string, optionally marked as a time macro with a
 * unit. It records requirement references and rewrites its own definition when SpecScope renames a
 * signal or another macro.
 */
package ct.spec;

import ct.propertyparser.LexerService;
import ct.propertyparser.TokenSTO;

import java.util.ArrayList;
import java.util.List;

public class SpecMacro extends AbstractSpecDescribed {

	private String definition;
	private boolean timeContext;
	private String timeUnit;
	
	private List<SpecReference> references;
	
	public SpecMacro(String name) {
		super(name);
		// Starts as the empty string rather than null; the rename methods below hand the
		// definition to the lexer without a null check.
		this.definition = "";
		this.references = new ArrayList<SpecReference>();
	}
	
	public void setDefinition(String definition) {
		this.definition = definition;
	}
	
	public String getDefinition() {
		return this.definition;
	}

	public void setTimeContext(boolean timeContext) {
		this.timeContext = timeContext;
	}

	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}
	
	public void addReference(SpecReference specReference) {
		this.references.add(specReference);
	}
	
	public List<SpecReference> getReferences() {
		return this.references;
	}

	public boolean isTimeMacro() {
		return this.timeContext;
	}
	
	public String getTimeUnit() {
		return this.timeUnit;
	}

	/**
	 * Equal names return early without scanning. Otherwise the definition is scanned into tokens
	 * and rebuilt by the lexer with oldIdentifier replaced, so lexerService must not be null here.
	 */
	protected void replaceIdentifier(String oldIdentifier, String newIdentifier, LexerService lexerService) {
		if(oldIdentifier.equals(newIdentifier)) {
			return;
		}
		
		List<TokenSTO> tokens = lexerService.scan(this.definition);
		this.definition = lexerService.replaceIdentifiers(tokens, oldIdentifier, newIdentifier);
	}

	/**
	 * Same flow as replaceIdentifier, but the text is rebuilt through
	 * renameIdentifiableExpression; SpecScope calls this one for macro renames.
	 */
	protected void replaceMacroName(String oldMacroName, String newMacroName, LexerService lexerService) {
		if(oldMacroName.equals(newMacroName)) {
			return;
		}
		
		List<TokenSTO> tokens = lexerService.scan(this.definition);
		this.definition = lexerService.renameIdentifiableExpression(tokens, oldMacroName, newMacroName);
	}
}

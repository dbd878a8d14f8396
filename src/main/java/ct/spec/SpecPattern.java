/*
 * A named pattern, identified by a spec id, whose parameters are expressions keyed by name; it
 * also keeps requirement references and three universal-pattern settings. SpecScope drives renames
 * by calling replaceIdentifier or replaceMacroName, which rewrite each parameter definition
 * through the lexer service. Time units reach the parameters from time macros through
 * safeTimeUnitFromMacro.
 */
package ct.spec;

import ct.propertyparser.LexerService;
import ct.propertyparser.TokenSTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecPattern extends AbstractSpecDescribed {
  public static final String SUP_SPEC_ID = "SPECID:SUP:V1.0";
  private String specId;
	/**
	 * Keyed by parameter name; addParameter with an existing key replaces the earlier parameter.
	 */
	private Map<String, SpecPatternParameter> parameters;
    private List<SpecReference> references;
    
    /**
     * These three settings are stored and returned as given; nothing in this class reads them.
     */
    private SpecUniversalPattern.StartupPhase supStartupPhase;
    private SpecUniversalPattern.ActivationMode supActivationMode;
    private SpecUniversalPattern.Interpretation supInterpretation;
    private boolean overwrite;
    
    
    public SpecPattern(String name, String specId) {
        super(name);
        this.specId = specId;
        this.parameters = new HashMap<String, SpecPatternParameter>();
        this.references = new ArrayList<SpecReference>();
    }
    
	public void addParameter(String key, SpecPatternParameter parameter) {
		this.parameters.put(key, parameter);
	}
	    
    /**
     * Matching is a substring test on the definition text, not a token comparison. For example,
     * macro "delay" and definition "delay * 2" give that parameter the macro's unit, and
     * setTimeUnit also marks it as a time parameter.
     */
    public void safeTimeUnitFromMacro(SpecMacro macro) {
		for(SpecPatternParameter parameter : this.parameters.values()) {
			if(parameter.getDefinition().contains(macro.getName())) {
				parameter.setTimeUnit(macro.getTimeUnit());
			}
		}
	}
    
    /**
     * Drops a reference whose requirement uuid, length and offset, all compared as strings, equal
     * those of an existing one. For example, uuid "r1", length "4", offset "10" added twice keeps
     * one entry, while the same uuid and length at offset "12" adds a second.
     */
    public void addReference(SpecReference specReference) {
    	for(SpecReference currentReference : this.references) {
    		if(
    			(currentReference.getRequirement().getUuid().equals(specReference.getRequirement().getUuid()))
    			&&
    			(currentReference.getLength().equals(specReference.getLength()))
    		) {
    			if(currentReference.getOffset().equals(specReference.getOffset())) {
    				return;
    			}
    		}
    	}
    	this.references.add(specReference);
    }

	public String getSpecId() {
		return specId;
	}
    
    public Map<String, SpecPatternParameter> getParameters() {
        return this.parameters;
    }
    
    public List<SpecReference> getReferences() {
		return this.references;
	}

      public void setSupStartupPhase(SpecUniversalPattern.StartupPhase supStartupPhase) {
        this.supStartupPhase = supStartupPhase;
      }

    public void setSupActivationMode(SpecUniversalPattern.ActivationMode supActivationMode) {
        this.supActivationMode = supActivationMode;
    }

    public void setSupInterpretation(SpecUniversalPattern.Interpretation supInterpretation) {
        this.supInterpretation = supInterpretation;
    }
    public SpecUniversalPattern.StartupPhase getStartupPhase() {
        return this.supStartupPhase;
    }

    public SpecUniversalPattern.ActivationMode getActivationMode() {
        return this.supActivationMode;
    }

    public SpecUniversalPattern.Interpretation getInterpretation() {
        return this.supInterpretation;
    }

    /**
     * Marks a pattern that was read for a specification no contract carries the name of.
     */
    public void setOverwrite() {
        this.overwrite = true;
    }

    public boolean isSup() {
      return SUP_SPEC_ID.equals(getSpecId());
    }
    
    /**
     * Rewrites each parameter's definition in place. Putting the same parameter back under its
     * existing key is not a structural change to the HashMap, so the entry-set loop is not
     * interrupted.
     */
    protected void replaceIdentifier(String oldIdentifier, String newIdentifier, LexerService lexerService) {
		for(Map.Entry<String, SpecPatternParameter> parameter : this.parameters.entrySet()) {
			String key = parameter.getKey();
			SpecPatternParameter patternParameter = parameter.getValue();
			String expression = patternParameter.getDefinition();
			
			String newExpression = _replaceIdentifier(expression, oldIdentifier, newIdentifier, lexerService);
			
			patternParameter.setDefinition(newExpression);
			this.parameters.put(key, patternParameter);
		}
	}
    
    /**
     * Returns the expression unchanged when it is null or the names are equal, which avoids a
     * scan. Otherwise it scans the text into tokens and lets the lexer service rebuild it with the
     * identifier replaced.
     */
    protected String _replaceIdentifier(String expression, String oldIdentifier, String newIdentifier, LexerService lexerService) {
	if((expression == null) || (oldIdentifier.equals(newIdentifier))) {
	    return expression;
	}
	
	List<TokenSTO> tokens = lexerService.scan(expression);
	return lexerService.replaceIdentifiers(tokens, oldIdentifier, newIdentifier);
    }
    
	/**
	 * Same loop as replaceIdentifier, delegating each parameter definition to _replaceMacroName.
	 */
	protected void replaceMacroName(String oldMacroName, String newMacroName, LexerService lexerService) {
		for(Map.Entry<String, SpecPatternParameter> parameter : this.parameters.entrySet()) {
			String key = parameter.getKey();
			SpecPatternParameter patternParameter = parameter.getValue();
			String expression = patternParameter.getDefinition();
			
			String newExpression = _replaceMacroName(expression, oldMacroName, newMacroName, lexerService);
			
			patternParameter.setDefinition(newExpression);
			this.parameters.put(key, patternParameter);
		}
	}

	/**
	 * Null expressions and equal names return the input; otherwise renameIdentifiableExpression
	 * builds the new text from the scanned tokens.
	 */
	protected String _replaceMacroName(String expression, String oldMacroName, String newMacroName, LexerService lexerService) {
	    if((expression == null) || (oldMacroName.equals(newMacroName))){
		return expression;
	    }
	    
	    List<TokenSTO> tokens = lexerService.scan(expression);
	    return lexerService.renameIdentifiableExpression(tokens, oldMacroName, newMacroName);
	}

}

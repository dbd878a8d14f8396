/*
 * Gathers one specification scope: macros, patterns, contracts, scope-level assumptions,
 * requirements, signals, constants and messages. Callers fill it through the add and set methods,
 * and setAssumption and setCommitment write into the contract rather than into the scope's lists.
 * Renaming a signal or a macro rewrites every macro definition first, then the patterns gathered
 * from contracts, scope assumptions and the pattern list, using the lexer service given at
 * construction. Renaming a contract changes its name and records the new-to-original mapping
 * without rewriting any expression.
 */
package ct.spec;

import com.google.common.base.Preconditions;

import ct.propertyparser.LexerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SpecScope extends AbstractSpecNamed {
	
	/**
	 * Null when the four-argument constructor is used. A rename with differing names still reaches
	 * the lexer calls in SpecMacro and SpecPattern, which need a lexer service.
	 */
	private LexerService lexerService;

    List<SpecMacro> macros;
    List<SpecPattern> patterns;
    List<SpecContract> contracts;
    List<SpecPattern> assumptions;
    List<SpecRequirement> requirements;
    List<SpecReference> references;
    private String sampleTime;
    private String id;
	Messages messages;
	private String parentScopeName;
	private Set<SpecSignal> signals;
	/**
	 * Maps each current contract name to the name it had before its first recorded rename.
	 */
	private Map<String, String> changedContractNames;
	private Map<String, String> constants;

    public SpecScope(String id, String name, String parentScopeName, String sampleTime) {
		this(null, id, name, parentScopeName, sampleTime);
	}
	
	public SpecScope(LexerService lexerService, String id, String name, String parentScopeName, String sampleTime) {
        super(name);

		// Guava's checkArgument throws IllegalArgumentException for a null id or name;
		// parentScopeName and sampleTime may be null.
		Preconditions.checkArgument(id != null);
		Preconditions.checkArgument(name != null);

		this.lexerService = lexerService;
		this.id = id;
		this.parentScopeName = parentScopeName;
        this.sampleTime = sampleTime;
		this.messages = new Messages();
        this.macros = new ArrayList<SpecMacro>();
        this.patterns = new ArrayList<SpecPattern>();
        this.contracts = new ArrayList<SpecContract>();
        this.assumptions = new ArrayList<SpecPattern>();
        this.requirements = new ArrayList<SpecRequirement>();
        
        this.references = new ArrayList<SpecReference>();
        this.changedContractNames = new HashMap<>();
        
        // Keeps signals in insertion order and drops signals equal by name, identifier and kind.
        // Lookups go by equals and iterators read a snapshot, so a signal can be renamed while the
        // caller goes through the signals.
        this.signals = new CopyOnWriteArraySet<>();
        
        this.constants = new HashMap<>();
    }

    /**
     * For every time macro that has a unit, pushes that unit into the matching parameters of every
     * pattern; other macros are skipped. When a parameter contains the names of two time macros,
     * the later macro in the list sets the final unit.
     */
    public void writeTimeUnitsOfTimeMacrosToParamters() {
		for(SpecMacro macro : this.macros) {
			if(macro.isTimeMacro() == false) {
				continue;
			}
			
			String unit = macro.getTimeUnit();
			if(unit == null) {
				continue;
			}
			
			for(SpecPattern pattern : this.patterns) {
				pattern.safeTimeUnitFromMacro(macro);
			}
		}
		
	}
	
	public void addMacro(SpecMacro macro) {
    	notNull(macro);
        this.macros.add(macro);
    }
    
    public void addPattern(SpecPattern pattern) {
    	notNull(pattern);
        this.patterns.add(pattern);
    }
    
    public void addContract(SpecContract contract) {
    	notNull(contract);
        this.contracts.add(contract);
    }
    
    /**
     * Stores the assumption on the contract only; the scope's own assumptions list is filled
     * through addAssumption.
     */
    public void setAssumption(SpecContract contract, SpecPattern assumptionPattern) {
    	notNull(contract, assumptionPattern);
        contract.addAssumption(assumptionPattern);
    }
    
    public void addAssumption(SpecPattern assumptionPattern) {
    	notNull(assumptionPattern);
        this.assumptions.add(assumptionPattern);
    }
    
    public List<SpecPattern> getAssumptions() {
		return assumptions;
	}

	public void setCommitment(SpecContract contract, SpecPattern commitmentPattern) {
    	notNull(contract, commitmentPattern);
        contract.setCommitment(commitmentPattern);
    }

    public void addRequirement(SpecRequirement requirement) {
    	notNull(requirement);
        this.requirements.add(requirement);
    }

	/**
	 * Throws IllegalArgumentException on the first null argument, before any list is changed.
	 */
	private void notNull(Object ... parameters) {
		for(Object parameter : parameters) {
			if(parameter == null) {
				throw new IllegalArgumentException("Parameter may not be null.");
			}
		}
	}

	public List<SpecPattern> getPatterns() {
        return this.patterns;
    }

    public List<SpecContract> getContracts() {
		return contracts;
	}

    public List<SpecRequirement> getRequirements() {
        return this.requirements;
    }
    
    public List<SpecMacro> getMacros() {
        return this.macros;
    }
    
    public String getSampleTime(){
        return sampleTime;
    }
    
    /**
     * Iterates over a copy so that contracts can be removed from the live list inside the loop. A
     * removed contract's assumption stays in the pattern list only if a remaining contract with a
     * commitment uses it as its commitment or as one of its assumptions. For example, with A (no
     * commitment, assumption P) and B (commitment Q, assumption P), A is removed and P stays. The
     * scope-level assumptions list is neither checked nor changed.
     */
    public void removeContractsWithoutCommitment() {
		for (SpecContract contract : new ArrayList<SpecContract>(contracts)) {
			if (contract.getCommitment() == null) {
				contracts.remove(contract);
				
				for(SpecPattern pattern : contract.getAssumptions()) {
					boolean used = false;
					for (SpecContract otherContract : new ArrayList<SpecContract>(contracts)) {
						if (contract == otherContract)
							continue;
						if (otherContract.getCommitment() == null)
							continue;
						if (pattern.equals(otherContract.getCommitment())) {
							used = true;
							break;
						}
						for (SpecPattern otherAssumption : otherContract.getAssumptions()) {
							if (pattern.equals(otherAssumption)) {
								used = true;
								break;
							}
						}
					}
					if (!used)
						patterns.remove(pattern);
				}
			}
		}
	}

	public String getId() {
		return id;
	}

	public Messages getMessages() {
		return messages;
	}

	public String getScopeName() {
		return getName();
	}

	public String getParentScopeName() {
		return parentScopeName;
	}

    /**
     * The old name is read before setName, so the rewrite still receives the name that the
     * definitions contain.
     */
    public void changeName(SpecMacro macro, String newName) {
	String oldName = macro.getName();
	macro.setName(newName);
	
	replaceMacroName(oldName, newName);
    }
    
    /**
     * Macros are rewritten before patterns. Contract commitments and assumptions come first among
     * patterns, then the scope-level assumptions, then the scope patterns not already listed.
     */
    private void replaceIdentifier(String oldIdentifier, String newIdentifier) {
    	List<SpecPattern> allPatterns = new ArrayList<>();
    	// all patterns used for commitments or assumption shall be replaced first
    	for(SpecContract specContract : getContracts()) {
    		allPatterns.add(specContract.getCommitment());
    		allPatterns.addAll(specContract.getAssumptions());
    	}
    	allPatterns.addAll(getAssumptions());
    	// remaining "unstructured formal requirements" to complete
    	for(SpecPattern pattern : this.patterns) {
    		// Uses equals to skip patterns already gathered from contracts and scope assumptions,
    		// so those are not listed a second time.
    		if(allPatterns.contains(pattern) == false) {
    			allPatterns.add(pattern);
    		}
    	}
    	
    	for(SpecMacro scopeMacro : this.macros) {
    		scopeMacro.replaceIdentifier(oldIdentifier, newIdentifier, this.lexerService);
    	}
    	
    	for(SpecPattern pattern : allPatterns) {
    		pattern.replaceIdentifier(oldIdentifier, newIdentifier, this.lexerService);
    	}
    }
    
	/**
	 * Same gathering and order as replaceIdentifier, but macros and patterns use their
	 * macro-rename rewrite.
	 */
	private void replaceMacroName(String oldMacroName, String newMacroName) {
		List<SpecPattern> allPatterns = new ArrayList<>();
    	// all patterns used for commitments or assumption shall be replaced first
    	for(SpecContract specContract : getContracts()) {
    		allPatterns.add(specContract.getCommitment());
    		allPatterns.addAll(specContract.getAssumptions());
    	}
    	// As in identifier renaming, scope-level assumptions are also included here.
    	allPatterns.addAll(getAssumptions());
    	// remaining "unstructured formal requirements" to complete
    	for(SpecPattern pattern : this.patterns) {
    		if(allPatterns.contains(pattern) == false) {
    			allPatterns.add(pattern);
    		}
    	}
		
    	for(SpecMacro scopeMacro : this.macros) {
    		scopeMacro.replaceMacroName(oldMacroName, newMacroName, this.lexerService);
    	}
    	
    	for(SpecPattern pattern : allPatterns) {
    		pattern.replaceMacroName(oldMacroName, newMacroName, this.lexerService);
    	}
	}

	public void remove(SpecMacro macro) {
		this.macros.remove(macro);
	}

	/**
	 * Stores new name to original name. Renaming A to B and then to C stores C to A, so the lookup
	 * for C returns A.
	 */
	public void changeName(SpecContract formalRequirement, String newName) {
		// Looks up the current name before setName. Only the name map and the contract's name
		// change; no pattern is rewritten.
		changedContractNames.put(newName, getOriginalFormalRequirementName(formalRequirement.getName()));
		formalRequirement.setName(newName);
	}

	/**
	 * Returns the given name itself when no rename was recorded for it.
	 */
	public String getOriginalFormalRequirementName(String newName) {
		String originalName = changedContractNames.get(newName);
		if(originalName == null)
			return newName;
		else
			return originalName;
	}

	public void remove(SpecContract formalRequirement) {
		this.contracts.remove(formalRequirement);
	}

	
	
	public void addSignal(SpecSignal signal) {
		Preconditions.checkArgument(signal != null);
		
		this.signals.add(signal);
	}
	
	/**
	 * Returns the live set, so signals added later show up in it.
	 */
	public Collection<SpecSignal> getSignals() {
		return this.signals;
	}

	/**
	 * Rewrites must run before setName because the old name is read from the signal. Reversing
	 * them would make the old and new names equal and skip the rewrite.
	 */
	public void changeName(SpecSignal signal, String newName) {
		this.replaceIdentifier(signal.getName(), newName);
		signal.setName(newName);
	}

	public void addConstant(String key, String value) {
		// A repeated key replaces the earlier value.
		this.constants.put(key, value);
	}
	
	public Map<String, String> getConstants() {
		return this.constants;
	}
}

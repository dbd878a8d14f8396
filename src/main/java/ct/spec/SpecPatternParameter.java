/*
 * Holds one pattern parameter: its expression text, an optional time unit, a time flag, a
 * three-state infinite marker and a flag raised by setNeedsOneStepRemoved.
 */
package ct.spec;

public class SpecPatternParameter {

	String definition;
	String timeUnit;
	boolean timeParam;
	/**
	 * Boxed so that null can mean not yet set, apart from true and false.
	 */
	Boolean infinite;
	private boolean needsOneStepRemovedAfterClassicConversion;

	public SpecPatternParameter(String definition) {
		this.definition = definition;
		this.timeUnit = null;
		this.timeParam = false;
		this.infinite = null;
		this.needsOneStepRemovedAfterClassicConversion = false;
	}

	public void setTimeParam(boolean timeParam) {
		this.timeParam = timeParam;
	}

	/**
	 * Setting a unit also marks the parameter as a time parameter, even when the unit is null.
	 */
	public void setTimeUnit(String timeUnit) {
		this.timeParam = true;
		this.timeUnit = timeUnit;
	}

	public String getDefinition() {
		return this.definition;
	}
	
	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public String getTimeUnit() {
		return this.timeUnit;
	}

	public boolean isTimeParameter() {
		return this.timeParam;
	}

	public void setInfinite(Boolean infinite) {
		this.infinite = infinite;
	}

	public Boolean getIsInfinite() {
		return this.infinite;
	}

	/**
	 * The flag can only be raised; no method clears it.
	 */
	public void setNeedsOneStepRemoved() {
	    this.needsOneStepRemovedAfterClassicConversion = true;	
	}

	public boolean needsOneStepRemoved() {
	    return this.needsOneStepRemovedAfterClassicConversion;
	}
}

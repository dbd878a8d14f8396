/*
 * Maps the two interpretation modes to lowercase display names and back. fromDisplayName ignores
 * case, so "Progress" yields PROGRESS, and any other text, null included, throws
 * IllegalArgumentException.
 */
package ct.spec;

public enum InterpretationMode {
    ORDERING("ordering"), PROGRESS("progress");
	
	private String displayName;
	
	InterpretationMode(String displayName) {
		this.displayName = displayName;
	}
	
	public String displayName() {
		return this.displayName;
	}
	
	public static InterpretationMode fromDisplayName(String displayName) {
      if("progress".equalsIgnoreCase(displayName)) {
      		return PROGRESS;
      } else if ("ordering".equalsIgnoreCase(displayName)) {
        	return ORDERING;
      } else {
    		throw new IllegalArgumentException("Unknown string for interpretation mode "+displayName);
      }
	}
}

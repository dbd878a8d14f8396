/*
 * Points to a span in a requirement, given as offset and length strings.
 */
package ct.spec;

public class SpecReference {

	SpecRequirement requirement;
	
	String length;
	String offset;

	public SpecReference(SpecRequirement requirement, String length, String offset) {
		this.requirement = requirement;
		this.length = length;
		this.offset = offset;
	}

	public SpecRequirement getRequirement() {
		return this.requirement;
	}
	
	public String getOffset() {
		return offset;
	}

	public String getLength() {
		return length;
	}

	public int getBeginIndex() {
		return Integer.parseInt(this.offset);
	}

	/**
	 * Parses both strings and adds them, so offset "5" and length "3" give 8. Non-numeric text
	 * throws NumberFormatException.
	 */
	public int getEndIndex() {
		int ioffset = Integer.parseInt(this.offset);
		int ilength = Integer.parseInt(this.length);
		return ioffset + ilength;
	}
}

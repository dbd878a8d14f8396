package ct.spec;

import java.util.Objects;

/**
 * A signal with a changeable name, a fixed identifier and a kind; two signals are equal when all
 * three match.
 */
public class SpecSignal {

	public enum Kind {INPUT, CALIBRATION, LOCAL, OUTPUT};

	private String name;
	private Kind kind;
	private String identifier;
	
	public SpecSignal(String name, String identifier, Kind kind) {
		this.name = name;
		this.identifier = identifier;
		this.kind = kind;
	}
	
	public Kind getKind() {
		return this.kind;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getIdentifier() {
	  return this.identifier;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Compares with Objects.equals, so null fields match null fields. Because the name can change,
	 * a renamed signal no longer equals a copy made before the rename.
	 */
	@Override
	public boolean equals(Object obj) {
		return (
			(obj instanceof SpecSignal)
			&&
			(Objects.equals(((SpecSignal)obj).getName(), this.name))
		  && (Objects.equals(((SpecSignal)obj).getIdentifier(), this.identifier))
			&&
			(Objects.equals(((SpecSignal)obj).getKind(), this.kind))
		);
	}
	
	@Override
	public int hashCode() {
	  return this.name.hashCode() + this.identifier.hashCode() + this.kind.hashCode();
	}

}

/*
 * Holds one token's kind and exact text, unchanged after construction, so joining the texts of a
 * scan rebuilds the expression.
 */
package ct.propertyparser;

/**
 * One token of a property expression.
 */
public class TokenSTO {

    public enum Kind {IDENTIFIER, MACRO_REFERENCE, OTHER}

    private final Kind kind;
    private final String text;

    public TokenSTO(Kind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public Kind getKind() {
        return this.kind;
    }

    public String getText() {
        return this.text;
    }
}

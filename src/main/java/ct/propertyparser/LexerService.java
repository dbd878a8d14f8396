package ct.propertyparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits property expressions into tokens and rewrites the names in them.
 */
public class LexerService {

    public static LexerService getInstance() {
        return new LexerService();
    }

    /**
     * Splits the expression into tokens whose texts, joined in order, give the expression back. An
     * identifier is a letter or underscore followed by letters, digits and underscores; a macro
     * reference is "$" followed by an identifier; a token that starts with a digit runs on over the
     * letters, digits and dots after it, so "200ms" is one token. Every other character is a token
     * of its own.
     */
    public List<TokenSTO> scan(String expression) {
        List<TokenSTO> tokens = new ArrayList<>();
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            int end = i + 1;
            TokenSTO.Kind kind = TokenSTO.Kind.OTHER;
            if (isIdentifierStart(c)) {
                kind = TokenSTO.Kind.IDENTIFIER;
                end = skipIdentifierPart(expression, end);
            } else if (c == '$' && end < expression.length() && isIdentifierStart(expression.charAt(end))) {
                kind = TokenSTO.Kind.MACRO_REFERENCE;
                end = skipIdentifierPart(expression, end + 1);
            } else if (Character.isDigit(c)) {
                while (end < expression.length()
                        && (Character.isLetterOrDigit(expression.charAt(end)) || expression.charAt(end) == '.')) {
                    end++;
                }
            }
            tokens.add(new TokenSTO(kind, expression.substring(i, end)));
            i = end;
        }
        return tokens;
    }

    /**
     * Joins the tokens, writing each identifier equal to oldIdentifier as newIdentifier.
     */
    public String replaceIdentifiers(List<TokenSTO> tokens, String oldIdentifier, String newIdentifier) {
        return join(tokens, TokenSTO.Kind.IDENTIFIER, oldIdentifier, newIdentifier);
    }

    /**
     * Joins the tokens, writing each reference "$oldMacroName" as "$newMacroName".
     */
    public String renameIdentifiableExpression(List<TokenSTO> tokens, String oldMacroName, String newMacroName) {
        return join(tokens, TokenSTO.Kind.MACRO_REFERENCE, "$" + oldMacroName, "$" + newMacroName);
    }

    private String join(List<TokenSTO> tokens, TokenSTO.Kind kind, String oldText, String newText) {
        StringBuilder result = new StringBuilder();
        for (TokenSTO token : tokens) {
            boolean match = token.getKind() == kind && token.getText().equals(oldText);
            result.append(match ? newText : token.getText());
        }
        return result.toString();
    }

    private static boolean isIdentifierStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static int skipIdentifierPart(String expression, int from) {
        int end = from;
        while (end < expression.length()
                && (Character.isLetterOrDigit(expression.charAt(end)) || expression.charAt(end) == '_')) {
            end++;
        }
        return end;
    }
}

package unnamed;

import java.util.function.Predicate;

/**
 * Matches records by key. Kind 0 expects a Line and any other kind a UserScript; a
 * mismatched object throws ClassCastException.
 */
public final class StringMatcher implements Predicate {
    public final byte kind;
    public final String expected;

    public StringMatcher(String expected, byte kind) {
        this.kind = kind;
        this.expected = expected;
    }

    @Override
    public final boolean test(Object object) {
        boolean b;
        switch (this.kind) {
            default:
                b = ((UserScript) object).id.equals(this.expected);
                break;
            case 0:
                b = ((Line) object).sub.equals(this.expected);
                break;
        }
        return b;
    }
}

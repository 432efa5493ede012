/*
 * Static helpers that throw NullPointerException with a message naming the null parameter or
 * expression, plus a null-safe equality test.
 */
package checks;

/**
 * Null checks and a null-safe equality used by the suppression strategies.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void checkParameterNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkExpressionNotNull(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal, and a null and a non-null are not. equals is called only on a
        // non-null first value.
        return first == null ? second == null : first.equals(second);
    }
}

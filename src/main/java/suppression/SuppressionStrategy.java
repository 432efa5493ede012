/*
 * Adds one throwable to another's suppressed list through reflection, so when Throwable lacks
 * addSuppressed the call does nothing. ThrowableMethods looks up the Throwable methods once, when
 * the holder is first touched. addSuppressed then invokes the stored method if one was found.
 * createReporter returns a new DefaultErrorReporter on each call.
 */
package suppression;

import checks.Preconditions;

import reporting.DefaultErrorReporter;
import reporting.ErrorReporter;

import java.lang.reflect.Method;

import arrays.ArrayUtils;

/**
 * Strategy that knows how to suppress one exception with another.
 */
public class SuppressionStrategy {

    private static final class ThrowableMethods {
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            Method[] throwableMethods = Throwable.class.getMethods();

            Preconditions.checkExpressionNotNull(throwableMethods, "throwableMethods");

            Method addSuppressed = null;
            for (Method it : throwableMethods) {
                if (Preconditions.areEqual(it.getName(), "addSuppressed")) {

                    Class<?>[] parameterTypes = it.getParameterTypes();
                    Preconditions.checkExpressionNotNull(parameterTypes, "it.parameterTypes");

                    // Among the methods named addSuppressed, the first whose ArrayUtils.single of
                    // parameter types equals Throwable.class is kept.
                    if (Preconditions.areEqual(ArrayUtils.single(parameterTypes),Throwable.class)) {
                        addSuppressed = it;
                        break;
                    }
                }
            }
            addSuppressedMethod = addSuppressed;

            Method getSuppressed = null;
            // getSuppressed is matched by name alone, and the first one found is taken.
            for (Method it : throwableMethods) {
                if (Preconditions.areEqual(it.getName(), "getSuppressed")) {
                    getSuppressed = it;
                    break;
                }
            }
            getSuppressedMethod = getSuppressed;
        }
    }

    public ErrorReporter createReporter() {
        return new DefaultErrorReporter();
    }

    public void addSuppressed(Throwable cause, Throwable exception) {
        Preconditions.checkParameterNotNull(cause, "cause");
        Preconditions.checkParameterNotNull(exception, "exception");

        Method addSuppressed = ThrowableMethods.addSuppressedMethod;
        try {
            if (addSuppressed != null) {
                addSuppressed.invoke(cause, exception);
            }
        } catch (Throwable t) {
            // An exception thrown inside addSuppressed arrives wrapped in
            // InvocationTargetException and is rethrown in that form, unchecked.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and checked throwables pass without a
        // throws clause. The RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}

/*
 * Adds one throwable to another's suppressed list, choosing the path by Android SDK level. SdkInt
 * reads Build.VERSION.SDK_INT by reflection once, when the holder is first touched. addSuppressed
 * calls Throwable.addSuppressed directly when the level is at least 19 or unknown, and otherwise
 * hands off to the reflective path in SuppressionStrategy.
 */
package api19;

import checks.Preconditions;

import java.lang.reflect.Field;

import suppression.SuppressionStrategy;

/**
 * Suppression strategy with support for API >= 19 Throwable extensions.
 */
public class Api19SuppressionStrategy extends SuppressionStrategy {

    private static final class SdkInt {
        public static final Integer SDK_INT;

        static {
            Integer value = null;
            try {
                Class<?> versionClass = Class.forName("android.os.Build$VERSION");
                Field field = versionClass.getField("SDK_INT");

                Object object = field.get(null);
                value = object instanceof Integer ? (Integer) object : null;
            } catch (Throwable t) {
                // SDK level not available; leave it unknown
            }

            // A failed lookup, a non-Integer value or a non-positive value all leave the level
            // unknown (null).
            SDK_INT = (value == null || value <= 0) ? null : value;
        }

    }

    private final boolean isSdkAtLeast(int sdk) {
        Integer sdkInt = SdkInt.SDK_INT;
        // An unknown level counts as new enough: 18 takes the parent path, while 19 or null call
        // Throwable directly.
        return sdkInt == null || sdkInt >= sdk;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Preconditions.checkParameterNotNull(cause, "cause");
        Preconditions.checkParameterNotNull(exception, "exception");

        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }
}

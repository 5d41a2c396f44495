/*
 * Picks the random-number source: createRandom returns a new rng.DefaultRandom when the SDK level,
 * read once by reflection, is at least 34 or unknown, and otherwise uses the inherited
 * implementation.
 */
package app.compat;

import kotlin.random.Random;

/**
 * Chooses the platform random source depending on the runtime SDK level.
 */
public class ApiGate extends platform.RandomBase {

    private boolean isApiAtLeast(int apiLevel) {
        Integer sdkInt = SdkVersion.sdkInt;
        // An unknown level counts as new enough, so off Android the DefaultRandom branch is always
        // taken.
        return sdkInt == null || sdkInt >= apiLevel;
    }

    @Override
    public Random createRandom() {
        if ( isApiAtLeast(34))
            return new rng.DefaultRandom();
        return super.createRandom();
    }

    /**
     * Reads Build.VERSION.SDK_INT reflectively; null when unavailable or not positive.
     */
    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        public static final Integer sdkInt;

        static {
            Integer parsedInt;
            try {
                Object v = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                parsedInt = (v instanceof Integer) ? (Integer) v : null;
            } catch (Throwable th) {
                parsedInt = null;
            }
            // A non-Integer, zero or negative reading is handled the same as a missing class or
            // field.
            sdkInt = (parsedInt == null || parsedInt <= 0) ? null : parsedInt;
        }
    }
}

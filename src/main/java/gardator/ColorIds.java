/*
 * Three colour ids held as compile-time constants, so callers inline them; the class cannot be
 * instantiated.
 */
package gardator;

/**
 * Android resource identifiers.
 */
public final class ColorIds {

    public static final int COLOR_7F060033 = 0x7f060033;

    public static final int COLOR_7F060034 = 0x7f060034;

    public static final int COLOR_7F060094 = 0x7f060094;

    private ColorIds() {
    }

}

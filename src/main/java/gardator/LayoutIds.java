/*
 * Three layout ids held as compile-time constants, so callers inline them; the class cannot be
 * instantiated.
 */
package gardator;

/**
 * Android resource identifiers.
 */
public final class LayoutIds {

    public static final int LAYOUT_7F0C005D = 0x7f0c005d;

    public static final int LAYOUT_7F0C005E = 0x7f0c005e;

    public static final int LAYOUT_7F0C0065 = 0x7f0c0065;

    private LayoutIds() {
    }

}

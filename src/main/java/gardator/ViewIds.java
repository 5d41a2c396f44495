/*
 * A single view id, held as a compile-time constant; the class cannot be instantiated.
 */
package gardator;

/**
 * Android resource identifiers.
 */
public final class ViewIds {

    public static final int ID_7F0A0022 = 0x7f0a0022;

    private ViewIds() {
    }

}

/*
 * A single string id, held as a compile-time constant; the class cannot be instantiated.
 */
package resids;

/**
 * Android resource identifiers.
 */
public final class StringIds {

    public static final int STRING_7F0F0358 = 0x7f0f0358;

    private StringIds() {
    }

}

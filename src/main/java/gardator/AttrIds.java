/*
 * Attribute ids held as compile-time constants, so callers embed the values and must be recompiled
 * when they change.
 */
package gardator;

/**
 * Android resource identifiers.
 */
public final class AttrIds {

    public static final int ATTR_7F040027 = 0x7f040027;

    public static final int ATTR_7F040117 = 0x7f040117;

    public static final int ATTR_7F04014C = 0x7f04014c;

    private AttrIds() {
    }

}

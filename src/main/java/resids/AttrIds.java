/*
 * A single attribute id; a separate class from gardator.AttrIds, which shares its simple name.
 */
package resids;

/**
 * Android resource identifiers.
 */
public final class AttrIds {

    public static final int ATTR_7F0400AA = 0x7f0400aa;

    private AttrIds() {
    }

}

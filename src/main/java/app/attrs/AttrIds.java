/*
 * Holds five public static int arrays of attribute identifiers, grouped by name. The code here
 * only declares them, so any caller that indexes into an array depends on the order in which the
 * values are written.
 */
package app.attrs;

public final class AttrIds {

    public static final int[] themeAttrs = {
            16843173,
            16843551,
            16844359,
            2130968631,
            2130969236,
    };

    public static final int[] colorAttrs = {
            2130969121,
            2130969122,
            2130969123,
            2130969124,
            2130969125,
            2130969126,
            2130969127,
    };

    public static final int[] dimenAttrs = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969119,
            2130969128,
            2130969129,
            2130969130,
            2130969881,
    };

    public static final int[] textAppearanceAttrs = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051,
    };

    /**
     * The first entry repeats the first entry of themeAttrs, so that identifier appears in both
     * groups and editing one array does not change the other.
     */
    public static final int[] layoutAttrs = {
            16843173,
            16844052,
    };

}

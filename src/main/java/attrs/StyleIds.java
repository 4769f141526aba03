/*
 * Holds two public, non-final static ints that name attribute resources.
 */
package attrs;

public abstract class StyleIds {
    // Android attribute resource ids
    public static int primaryAttr = 2130969118;
    public static int secondaryAttr = 2130969119;
}

/*
 * Holds one public, non-final static int for a view id.
 */
package autocapture;

public abstract class ViewIds {
    // Android view id resource
    public static int viewResId = 2131362342;
}

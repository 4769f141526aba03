/*
 * Holds one public, non-final static int for the video player's layout.
 */
package media;

public abstract class PlayerLayout {
    // Android layout resource whose root is the PlayerView
    public static int layoutId = ai.peldenor.vocay.frontend.R.layout.vocay_player_view;
}

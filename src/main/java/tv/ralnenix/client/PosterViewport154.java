/*
 * Caps a computed poster height at the frame's fixed layout height.
 */
package tv.ralnenix.client;

import android.view.View;
import android.view.ViewGroup;

/** Keeps TvUi's 2:3 poster frame inside the slot its parent gave it. */
final class PosterViewport154 {
    /**
     * A fixed layout height caps the 2:3 height, e.g. the 48×48 Live TV logo slot of the
     * favourites list stays square; wrap and match heights leave it as computed.
     */
    static int height(View frame, int height) {
        ViewGroup.LayoutParams p = frame.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative and zero is excluded, so only a positive
        // pixel height caps; 72 computed in a 48 slot gives 48.
        return p != null && p.height > 0 ? Math.min(height, p.height) : height;
    }
}

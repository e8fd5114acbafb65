/*
 * Supplies control backgrounds; surface passes its context and modal flag to
 * CrispPalette121.surface and returns that drawable unchanged.
 */
package tv.ralnenix.premium;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import tv.ralnenix.client.CrispPalette121;

final class ControlPalette {
    private static GradientDrawable box(Context c, int colour, int opacity, int stroke) {
        GradientDrawable g = StudioShell.box(c, colour, 12);
        if (stroke > 0) StudioShell.d(c, stroke);
        return g;
    }
    static StateListDrawable surface(Context context, boolean modal) { return CrispPalette121.surface(context, modal); }
}

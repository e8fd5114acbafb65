/*
 * Puts a border on a rounded GradientDrawable by setting its stroke width, already in pixels, and
 * its colour in one call.
 */
package tv.ralnenix.client;

import android.graphics.drawable.GradientDrawable;

/** The one place the app's rounded backgrounds get their border. */
public final class ButtonBorder172 {
    /**
     * The width is already in pixels (callers convert dp first); a later call replaces an earlier
     * border, e.g. a 2 dp focus ring over the 1 dp one. A width of 0 draws no border.
     */
    public static void clear(GradientDrawable d, int widthPx, int color) {
        d.setStroke(widthPx, color);
    }
}

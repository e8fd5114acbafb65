/*
 * Styles a filter panel and its controls with rounded flat fills from shape(). panel() replaces
 * the panel background, field() returns a focus-aware background, and list() hides selector and
 * divider visuals. Each call builds new drawables.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ListView;

/** Rounded filter panel, field and list styling. */
public final class Filter171 {
    public static Drawable field(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so the focused state must come before
        // the empty state set, which matches everything as the fallback.
        drawable.addState(new int[]{android.R.attr.state_focused},
                shape(context, 0xff3c3d43));
        drawable.addState(new int[0], shape(context, 0xff242529));
        return drawable;
    }

    public static void list(ListView list) {
        ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
        list.setSelector(transparent);
        list.setDrawSelectorOnTop(false);
        list.setDivider(transparent);
        // The divider is invisible, but its height still spaces rows apart.
        list.setDividerHeight(TvUi.dp(list.getContext(), 4));
        list.setCacheColorHint(Color.TRANSPARENT);
    }

    public static void panel(View panel) {
        panel.setTag("studio-filter171");
        GradientDrawable drawable = shape(panel.getContext(), 0xff18191d);
        // Tint and foreground are cleared so the new rounded fill shows without an earlier tint or
        // overlay.
        panel.setBackgroundTintList(null);
        panel.setForeground(null);
        panel.setBackground(drawable);
    }

    private static GradientDrawable shape(Context context, int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(TvUi.dp(context, 12));
        return drawable;
    }
}

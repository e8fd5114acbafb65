/*
 * Prepares a category ListView for remote control. With confirmation off it only calls
 * TvComfort117.rail. With it on, it records the list in a weak map, resets its key listener and
 * focus settings, applies the selector through style(), then calls rail, sets a Modern167 key
 * listener and calls Filter171.list. style() does nothing for a list that was not registered this
 * way.
 */
package tv.ralnenix.client;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.widget.ListView;

import tv.ralnenix.premium.TvComfort117;

public final class CategoryRemote199 {
    /**
     * Weak keys let dialog lists be garbage-collected; only a key's presence matters, not its
     * value.
     */
    private static final java.util.WeakHashMap<ListView, Boolean> rails = new java.util.WeakHashMap<ListView, Boolean>();

    public static void install(ListView list, boolean remoteConfirmation) {
        if (!remoteConfirmation) { TvComfort117.rail(list); return; }
        // The list must be registered before style() runs, because style() checks this map.
        rails.put(list, Boolean.TRUE);
        // Drop any earlier key listener before the remote handler is installed.
        list.setOnKeyListener(null);
        list.setFocusable(true); list.setItemsCanFocus(false);
        list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        style(list); TvComfort117.rail(list);
        list.setOnKeyListener(new Modern167());
        Filter171.list(list);
    }

    public static void style(ListView list) {
        if (!rails.containsKey(list)) return;
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] { android.R.attr.state_pressed }, fill(list, 0x887c659e));
        // Pressed and focused share a rounded translucent fill; every other state draws
        // transparent.
        selector.addState(new int[] { android.R.attr.state_focused }, fill(list, 0x887c659e));
        selector.addState(new int[0], new ColorDrawable(Color.TRANSPARENT)); list.setSelector(selector);
        Focus135.behind(list);
    }

    private static GradientDrawable fill(ListView list, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(9f * list.getResources().getDisplayMetrics().density);
        return drawable;
    }
}

/*
 * Keeps TV focus on the paging controls while a layout loads another page. before records the
 * focused previous or next button of the layout, read by field name through
 * ReferenceBrowseLayout.get, and after restores focus. Calls must pair in that order.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.view.View;

import java.util.WeakHashMap;

public final class CataloguePagingFocus {
    /**
     * Weak keys keep a recorded layout from being held alive by this map.
     */
    private static final WeakHashMap<Object, View> focused = new WeakHashMap<Object, View>();

    public static void before(Object layout) {
        try {
            Activity host = (Activity) ReferenceBrowseLayout.get(layout, "host");
            if (!FirestickNavigation.isTv(host)) return;
            View current = host.getCurrentFocus();
            if (current == ReferenceBrowseLayout.get(layout, "previous")
                    || current == ReferenceBrowseLayout.get(layout, "next")) focused.put(layout, current);
        } catch (Exception ignored) {}
    }

    public static void after(Object layout) {
        View busy = focused.remove(layout);
        if (busy == null) return;
        try {
            if ((Boolean) ReferenceBrowseLayout.get(layout, "busy")) {
                busy.setEnabled(true); busy.requestFocus(); return;
            }
            if (busy.isEnabled()) { busy.requestFocus(); return; }
            // If the recorded button is now disabled, focus moves to the other paging button, or
            // to search when both are disabled.
            View replacement = busy == ReferenceBrowseLayout.get(layout, "next")
                    ? (View) ReferenceBrowseLayout.get(layout, "previous")
                    : (View) ReferenceBrowseLayout.get(layout, "next");
            if (replacement.isEnabled()) replacement.requestFocus();
            else ((View) ReferenceBrowseLayout.get(layout, "search")).requestFocus();
        } catch (Exception ignored) {}
    }
}

/*
 * Walks from a view up through its parents and returns true if it or any ancestor carries a
 * navigation or header text tag, is of the F1Panel class or a class named MobileNavItem, or holds
 * one of three keyed tags.
 */
package tv.ralnenix.premium;

import android.view.View;

/** Recognises views that sit in navigation chrome or in specially tagged components. */
public final class FocusOwnership {
    public static boolean managed(View view) {
        while (view != null) {
            Object tag = view.getTag();
            String type = view.getClass().getName();
            if ("studio-tv-sidebar".equals(tag) || "studio-bottom-navigation".equals(tag)
                    || "studio-header".equals(tag) || "studio-category-visibility".equals(tag)
                    || type.equals("tv.ralnenix.client.sports.F1Panel")
                    || type.endsWith(".MobileNavItem")
                    || view.getTag(2131721410) != null
                    || view.getTag(2131721314) != null
                    || view.getTag(2131720932) != null) {
                return true;
            }
            // The walk stops with false when a parent is not a View.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }
}

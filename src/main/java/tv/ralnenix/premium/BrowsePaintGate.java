package tv.ralnenix.premium;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

/**
 * Lets the TV window skip repaints on browse pages when nothing that matters has changed.
 */
public final class BrowsePaintGate {
    private static final int KEY = 2131722102;
    public static boolean allow(View root, Activity activity) {
        try {
            // Any case it cannot judge is allowed to paint.
            if (activity == null || !PageTheme.tv(activity) || root != activity.getWindow().getDecorView()) return true;
            String page = String.valueOf(StudioShell.f(activity, "page"));
            boolean browse = page.equals("Movies") || page.equals("Series") || page.equals("Cinema");
            // Leaving a browse page drops the stored signature, so coming back always paints at
            // least once.
            if (!browse) { root.setTag(KEY, null); return true; }
            Object panel = StudioShell.f(activity, "cinemaPanel"); if (panel == null) return true;
            GridView grid = (GridView) StudioShell.f(panel, "grid"); TextView status = (TextView) StudioShell.f(panel, "status");
            // Combines the view tree's layout hash with the panel, page, status text and busy
            // flag; changing any of these normally changes the value.
            long signature = shape(root); signature = signature * 31 + System.identityHashCode(panel);
            signature = signature * 31 + page.hashCode(); signature = signature * 31 + String.valueOf(status.getText()).hashCode();
            signature = signature * 31 + (Boolean.TRUE.equals(StudioShell.f(panel, "busy")) ? 1 : 0);
            // Paints on the first check and whenever the signature differs from the last one
            // stored.
            Long previous = (Long) root.getTag(KEY); root.setTag(KEY, signature); return previous == null || previous != signature;
        } catch (Exception ignored) { return true; }
    }

    /**
     * Recursive over the whole subtree, so cost grows with the number of views.
     */
    private static long shape(View view) {
        long result = System.identityHashCode(view);
        result = result * 31 + view.getWidth(); result = result * 31 + view.getHeight(); result = result * 31 + view.getVisibility();
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; result = result * 31 + group.getChildCount();
            for (int i = 0; i < group.getChildCount(); i++) result = result * 31 + shape(group.getChildAt(i));
        }
        return result;
    }
}

/*
 * Defers a bottom-navigation click to the next animation frame and routes it through a
 * NavigationGate. open keeps one instance per window, stored as a tag on the decor view, updates
 * its route buttons and passes the request to the gate; run later asks the gate which destination
 * to use and clicks the matching enabled button. cancel, window detachment and a finishing or
 * destroyed activity clear the gate and drop any pending post.
 */
package tv.ralnenix.premium;

import tv.ralnenix.client.R;
import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.util.Map;

final class MobileNavigation implements Runnable, View.OnAttachStateChangeListener {

    private static final int KEY = R.id.select_dialog_listview;

    private final Activity host;
    private final View root;
    private final NavigationGate gate = new NavigationGate();
    private Map<String, Button> routes;
    private boolean posted;

    private MobileNavigation(final Activity host, final View root) {
        this.host = host;
        this.root = root;
        // Registered once per instance, since open reuses the instance stored on the decor view.
        root.addOnAttachStateChangeListener(this);
    }

    static void cancel(final Activity host) {
        final Object value = host.getWindow().getDecorView().getTag(KEY);
        if (!(value instanceof MobileNavigation))
            return;
        final MobileNavigation navigation = (MobileNavigation) value;
        navigation.root.removeCallbacks(navigation);
        navigation.posted = false;
        navigation.gate.clear();
    }

    static void open(final Activity host, final Map<String, Button> routes, final String destination) {
        final View root = host.getWindow().getDecorView();
        final Object current = root.getTag(KEY);
        final MobileNavigation navigation = current instanceof MobileNavigation
                ? (MobileNavigation) current
                : new MobileNavigation(host, root);
        root.setTag(KEY, navigation);
        navigation.routes = routes;
        // The gate sees the current page and whether demandTitle is unset; when it reports nothing
        // pending any queued run is removed, otherwise posted keeps at most one run queued.
        navigation.gate.request(destination, navigation.page(), navigation.retain());
        if (!navigation.gate.pending()) {
            root.removeCallbacks(navigation);
            navigation.posted = false;
        } else if (!navigation.posted) {
            navigation.posted = true;
            root.postOnAnimation(navigation);
        }
    }

    private String page() {
        try {
            return String.valueOf(StudioShell.f(host, "page"));
        } catch (final Exception ignored) {
            return null;
        }
    }

    private boolean retain() {
        try {
            // Only a successful lookup yielding null counts as retained; a lookup that throws
            // gives false.
            return StudioShell.f(host, "demandTitle") == null;
        } catch (final Exception ignored) {
            return false;
        }
    }

    @Override
    public void run() {
        posted = false;
        if (host.isFinishing() || host.isDestroyed() || !root.isAttachedToWindow()) {
            gate.clear();
            return;
        }
        final String selected = gate.take(page(), retain());
        if (selected == null)
            return;
        final Button target = routes == null ? null : routes.get(selected);
        if (target != null && target.isEnabled())
            target.performClick();
    }

    @Override
    public void onViewAttachedToWindow(final View view) {
    }

    @Override
    public void onViewDetachedFromWindow(final View view) {
        root.removeCallbacks(this);
        posted = false;
        gate.clear();
    }
}

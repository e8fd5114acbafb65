/*
 * Adapts a cinema panel object for remote-control use on television-mode devices, reading its
 * private fields by name through reflection. install checks the object's exact class name and the
 * host activity's UI mode, makes the sort spinner focusable with a key listener, then calls
 * paging. paging links focus between the grid and the previous and next buttons; it is public and
 * rechecks the same conditions, so it can also be called on its own. Any failure, such as a
 * missing field or a wrong type, is swallowed, and the panel keeps whatever state it had reached.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import tv.ralnenix.premium.PageTheme;

/** On TV devices, makes the cinema panel's paging buttons and sort spinner usable with a remote. */
public final class CinemaRemote159 {
    /**
     * Shared counter for generated view ids; ensureViewId moves past any id already present under
     * the root.
     */
    private static final AtomicInteger ids = new AtomicInteger(0x00b79000);

    /**
     * Finds only fields declared on the object's runtime class itself, private or not; an
     * inherited field raises an exception, which the callers swallow.
     */
    private static Object get(Object o, String n) throws Exception {
        Field fld = o.getClass().getDeclaredField(n);
        fld.setAccessible(true);
        return fld.get(o);
    }

    /**
     * True only when the UI mode type bits equal television; desk, car and normal modes return
     * false.
     */
    private static boolean tv(Activity h) {
        return (h.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Matches the exact runtime class name, so subclasses are rejected, and so is null.
     */
    private static boolean panel(Object o) {
        return o != null && "tv.ralnenix.client.online.CinemaPanel".equals(o.getClass().getName());
    }

    /**
     * Keeps an existing id; otherwise draws ids from the counter until one is unused in the root's
     * tree. The focus links below take ids, not views, so every view needs one.
     */
    private static int ensureViewId(View root, View v) {
        if (v.getId() == View.NO_ID) {
            int id;
            do { id = ids.getAndIncrement(); }
            while (root.findViewById(id) != null);
            v.setId(id);
        }
        return v.getId();
    }

    public static void install(Object panel) {
        try {
            if (!panel(panel)) return;
            Activity host = (Activity) get(panel, "host");
            if (!tv(host)) return;
            Spinner order = (Spinner) get(panel, "order");
            order.setFocusable(true);
            order.setOnKeyListener(new SortKeys(host, order));
            paging(panel);
        } catch (Exception ignored) { }
    }

    public static void paging(Object panel) {
        try {
            if (!panel(panel) || !tv((Activity) get(panel, "host"))) return;
            View root = (View) get(panel, "root");
            GridView grid = (GridView) get(panel, "grid");
            Button prev = (Button) get(panel, "previous"), next = (Button) get(panel, "next");
            int gridId = ensureViewId(root, grid);
            int prevId = ensureViewId(root, prev), nextId = ensureViewId(root, next);
            prev.setFocusable(true);
            next.setFocusable(true);
            prev.setNextFocusUpId(gridId);
            next.setNextFocusUpId(gridId);
            // While next is disabled, right from previous gets NO_ID, which leaves the move to
            // default focus search. The same holds for left from next.
            prev.setNextFocusRightId(next.isEnabled() ? nextId : View.NO_ID);
            next.setNextFocusLeftId(prev.isEnabled() ? prevId : View.NO_ID);
            // Down from the grid goes to previous if it is enabled, else to next if that is
            // enabled, else to default search.
            grid.setNextFocusDownId(prev.isEnabled() ? prevId : next.isEnabled() ? nextId : View.NO_ID);
        } catch (Exception ignored) { }
    }

    /**
     * Key listener on the sort spinner. A select key opens a single-choice dialog of the adapter's
     * items, but only on a key-up that follows a first key-down. armed links the down and the up,
     * and dialog keeps a second press from opening another dialog on top.
     */
    static final class SortKeys implements View.OnKeyListener {
        final Activity host;
        final Spinner sort;
        AlertDialog dialog;
        boolean armed;

        SortKeys(Activity h, Spinner s) { host = h; sort = s; }

        @Override
        public boolean onKey(View view, int code, KeyEvent event) {
            boolean select = code == KeyEvent.KEYCODE_DPAD_CENTER ||
                    code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
            // Other keys, a disabled spinner or a finishing activity return false, so default
            // handling runs.
            if (!select || !sort.isEnabled() || host.isFinishing()) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Down events are consumed so the spinner reacts only through this listener. Only
                // the first down of a press arms; repeats are consumed and change nothing.
                if (event.getRepeatCount() == 0) armed = true;
                return true;
            }
            if (event.getAction() != KeyEvent.ACTION_UP) return false;
            // An up with no armed down, for example when focus arrived mid-press, or a canceled up
            // is consumed without opening the dialog.
            boolean fire = armed && !event.isCanceled();
            armed = false;
            if (!fire) return true;
            try {
                if (dialog != null && dialog.isShowing()) return true;
                SpinnerAdapter adapter = sort.getAdapter();
                // A missing or empty adapter, or one with more than 32 items, returns false and
                // leaves the key to default handling.
                if (adapter == null || adapter.getCount() < 1 || adapter.getCount() > 32) return false;
                int count = adapter.getCount();
                CharSequence[] values = new CharSequence[count];
                for (int i = 0; i < count; i++) values[i] = String.valueOf(adapter.getItem(i));
                int checked = sort.getSelectedItemPosition();
                // -1 pre-checks no row when the spinner has no valid selection.
                if (checked < 0 || checked >= count) checked = -1;
                dialog = new AlertDialog.Builder(host).setTitle("Sort films")
                    .setSingleChoiceItems(values, checked, new CinemaRemote159$SortKeys$1(this, adapter, count))
                    .create();
                dialog.setOnDismissListener(new CinemaRemote159$SortKeys$2(this));
                PageTheme.show(dialog);
                // Focuses the list so the remote moves between rows at once.
                if (dialog.getListView() != null) dialog.getListView().requestFocus();
                return true;
            } catch (Exception ignored) { return false; }
        }
    }
}

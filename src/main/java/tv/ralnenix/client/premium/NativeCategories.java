/*
 * Builds the category picker dialog in code and wires it to package-private helpers of the client
 * package, reached through Bridge.cls and reflection. A one-element array holds the currently
 * filtered list and is shared by the row adapter, the filter watcher and the item-click handler,
 * so all three see the same list after each search. Any failure while building returns null
 * instead of a dialog.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import tv.ralnenix.premium.PageTheme;

/**
 * The category picker: a search field, the category rows and Close / Clear. The row adapter, the
 * filter and the handlers are package-private in the client package, so they are reached by name.
 */
public final class NativeCategories {
    /**
     * entries stays the unfiltered source the watcher filters from; selected goes to the row
     * adapter, and selection to CategoryPicker.itemClicked with the clicked position.
     */
    public static Dialog show(final Activity activity, String title, List entries, String selected, final Object selection) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            // 16dp in whole pixels, e.g. 40 px at density 2.5.
            int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
            root.setPadding(pad, pad, pad, pad);
            TextView heading = new TextView(activity);
            heading.setText(title); heading.setTextSize(20); heading.setTextColor(0xfff1f3f6);
            root.addView(heading);
            final EditText search = new EditText(activity);
            search.setSingleLine(true); search.setHint("Search categories");
            root.addView(search);
            final ListView list = new ListView(activity);
            // filtered[0] is the list shown; the filter replaces it on each search.
            final List[] filtered = new List[] { new ArrayList(entries) };
            // The constructor is matched by exact parameter types, so a change to
            // CategoryRowAdapter's signature makes show() return null.
            Constructor<?> rows = Bridge.cls("CategoryRowAdapter").getDeclaredConstructor(List[].class, Activity.class, String.class);
            rows.setAccessible(true);
            BaseAdapter adapter = (BaseAdapter) rows.newInstance(filtered, activity, selected);
            list.setAdapter(adapter);
            // Full width and a fixed 320dp height rather than wrapping the rows, so Close and
            // Clear sit below a list of known size.
            root.addView(list, new LinearLayout.LayoutParams(-1, Math.round(320 * activity.getResources().getDisplayMetrics().density)));
            LinearLayout actions = new LinearLayout(activity);
            Button close = new Button(activity), clear = new Button(activity);
            // Clear starts disabled; the filter watcher is the only code here handed the button.
            close.setText("Close"); clear.setText("Clear"); clear.setEnabled(false);
            actions.addView(close, new LinearLayout.LayoutParams(0, -2, 1));
            actions.addView(clear, new LinearLayout.LayoutParams(0, -2, 1));
            root.addView(actions);
            Constructor<?> watcher = Bridge.cls("CategoryFilterWatcher").getDeclaredConstructor(List[].class, List.class, BaseAdapter.class, ListView.class, Button.class);
            watcher.setAccessible(true);
            // The watcher gets the shared array, the full entries, the adapter and list to
            // refresh, and Clear to toggle.
            search.addTextChangedListener((TextWatcher) watcher.newInstance(filtered, entries, adapter, list, clear));
            final Class<?> picker = Bridge.cls("CategoryPicker");
            // The handler gets the shared array rather than a copy, so a position refers to the
            // list as currently filtered.
            list.setOnItemClickListener((parent, view, position, id) -> handler(picker, "itemClicked", filtered, dialog, selection, parent, view, position, id));
            // The editor action counts as handled only when searchAction returns Boolean.TRUE; a
            // failed call yields null and leaves it unhandled.
            search.setOnEditorActionListener((view, action, event) -> Boolean.TRUE.equals(handler(picker, "searchAction", activity, search, list, view, action, event)));
            close.setOnClickListener(v -> dialog.dismiss());
            clear.setOnClickListener(v -> handler(picker, "clear", search));
            dialog.setContentView(root);
            // CategoryPicker201.install gets the dialog and its root before the theme shows it.
            tv.ralnenix.client.CategoryPicker201.install(activity, dialog, root);
            PageTheme.show(dialog);
            return dialog;
        } catch (Exception error) { return null; }
    }

    /** Runs the named handler of CategoryPicker; a failure leaves the dialog as it is. */
    private static Object handler(Class<?> picker, String name, Object... args) {
        try {
            // Takes the first declared method with that name whatever its parameters and invokes
            // it statically; a wrong argument list or an exception inside it ends in null.
            for (Method method : picker.getDeclaredMethods()) if (method.getName().equals(name)) { method.setAccessible(true); return method.invoke(null, args); }
        } catch (Exception ignored) {}
        return null;
    }
}

/*
 * Shows the category picker by handing everything to NativeCategories.show, which gets the
 * caller's Selection callback. The private handlers hold the list-click, keyboard-Done and clear
 * behaviour of the built-in picker, and read the same one-element filtered list that the filter
 * watcher and the row adapter share.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import tv.ralnenix.client.premium.NativeCategories;

final class CategoryPicker {
    /**
     * Called with the id of the category the user picked.
     */
    interface Selection { void choose(String category); }

    static Dialog show(Activity activity, String title, List entries,
                       String selected, Selection selection) {
        return NativeCategories.show(activity, title, entries, selected, selection);
    }

    // Handlers of the built-in picker's list and search field.
    private static void itemClicked(List[] filtered, Dialog dialog, Selection selection,
                                    AdapterView parent, View view, int position, long id) {
        // position indexes the current filtered list in slot 0, so it matches the row shown; the
        // dialog closes before the callback runs.
        CategoryOptions.Entry entry = (CategoryOptions.Entry) filtered[0].get(position);
        dialog.dismiss();
        selection.choose(entry.id);
    }

    private static boolean searchAction(Activity activity, final EditText search,
                                        ListView list, TextView view, final int action, KeyEvent event) {
        // Only the Done action is consumed; other actions return false so default handling runs.
        if (action != EditorInfo.IME_ACTION_DONE) return false;
        ((InputMethodManager) activity.getSystemService("input_method"))
                .hideSoftInputFromWindow(search.getWindowToken(), 0);
        // Focus moves to the list once the keyboard is hidden, so remote navigation carries on
        // there.
        list.requestFocus();
        return true;
    }

    private static void clear(EditText search) { search.setText(""); }
}

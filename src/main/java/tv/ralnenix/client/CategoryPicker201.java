/*
 * Reworks an existing category dialog for TV only; in any other UI mode install() does nothing. It
 * walks the dialog's views breadth-first to find the list, the search field and the buttons
 * labelled Close and Clear. It moves those buttons into a new row with an added Find category
 * button, styles them, and links D-pad focus between the list, search field and buttons. It then
 * hands the list to CategoryRemote199.install, keeps the soft keyboard hidden and puts focus on
 * the first row, waiting for data if the adapter is still empty.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class CategoryPicker201 {
    /**
     * Next id for views that have none; it is static, so ids keep rising across dialogs in the
     * same process.
     */
    private static int nextId = 0x00e90100;

    private static void ensureViewId(View view) {
        // Only views without an id get one, so ids set in layouts are kept; the setNextFocus*Id
        // calls need real ids.
        if (view.getId() == View.NO_ID) view.setId(nextId++);
    }

    private static void detach(View view) {
        // A view must leave its old parent before addView, or Android throws
        // IllegalStateException.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    private static Drawable surface(Activity activity, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(toPixels(activity, 9)); return drawable;
    }

    /**
     * Converts dp to pixels, rounding half up. At density 1.5, 9 dp is 13.5, plus 0.5 is 14.0, so
     * the result is 14 px.
     */
    private static int toPixels(Activity activity, int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Gives each action button the same look. Focused and pressed share one background, so remote
     * focus looks like a press.
     */
    private static void action(final Activity activity, Button button) {
        PremiumUi122.noShadow(button); button.setFocusable(true); button.setClickable(true); button.setAllCaps(false);
        button.setTextColor(-658440); button.setTextSize(16); button.setMinHeight(0); button.setMinimumHeight(toPixels(activity, 48));
        button.setPadding(toPixels(activity, 12), toPixels(activity, 6), toPixels(activity, 12), toPixels(activity, 6));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_focused }, surface(activity, -12237235));
        background.addState(new int[] { android.R.attr.state_pressed }, surface(activity, -12237235));
        // The empty state set is the default, and it must be added last because StateListDrawable
        // uses the first state that matches.
        background.addState(new int[0], surface(activity, -14276820)); button.setBackground(background);
    }

    public static void install(final Activity activity, final Dialog dialog, LinearLayout root) {
        if ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION)
            return;
        ListView listView = null; Button close = null, clear = null; EditText search = null;
        java.util.ArrayList<View> views = new java.util.ArrayList<View>(); views.add(root);
        // Indexing a list that grows while it is read makes this a breadth-first walk. ListViews
        // are not descended into, so their rows are never scanned.
        for (int i = 0; i < views.size(); i++) {
            View child = views.get(i);
            if (child instanceof ListView) listView = (ListView) child;
            else {
                if (child instanceof EditText) search = (EditText) child;
                if (child instanceof Button) { Button button = (Button) child; String label = button.getText().toString();
                    // Buttons are matched by their exact English labels; a later match replaces an
                    // earlier one.
                    if ("Close".equals(label)) close = button; else if ("Clear".equals(label)) clear = button; }
                if (child instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) child;
                    for (int j = 0; j < group.getChildCount(); j++) views.add(group.getChildAt(j));
                }
            }
        }
        // Nothing changes unless the list and both buttons were found; the search field is
        // optional.
        if (listView == null || close == null || clear == null) return;
        detach(close); detach(clear);
        LinearLayout actions = new LinearLayout(activity); actions.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 splits the row evenly among the buttons, with an 8 dp gap after
        // each button except the last.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, toPixels(activity, 48), 1);
        actionParams.rightMargin = toPixels(activity, 8); actions.addView(close, actionParams);
        Button find = new Button(activity); find.setText("Find category"); find.setAllCaps(false);
        action(activity, close); action(activity, clear); action(activity, find);
        // Find is added to the row only when a search field exists, though it is styled either
        // way.
        if (search != null) {
            final EditText field = search; find.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    field.requestFocus(); InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (keyboard != null) keyboard.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            LinearLayout.LayoutParams findParams = new LinearLayout.LayoutParams(0, toPixels(activity, 48), 1);
            findParams.rightMargin = toPixels(activity, 8); actions.addView(find, findParams);
        }
        actions.addView(clear, new LinearLayout.LayoutParams(0, toPixels(activity, 48), 1));
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        row.topMargin = toPixels(activity, 8); root.addView(actions, row);
        ensureViewId(listView); ensureViewId(close); ensureViewId(clear); ensureViewId(find);
        if (search != null) ensureViewId(search);
        // Blocking descendant focus keeps focus on the list itself, so the D-pad moves its
        // selection instead of entering row views.
        listView.setFocusable(true); listView.setItemsCanFocus(false); listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        listView.setNextFocusLeftId(close.getId()); listView.setNextFocusDownId(close.getId()); listView.setNextFocusRightId(clear.getId());
        if (search != null) { listView.setNextFocusUpId(search.getId()); search.setNextFocusDownId(listView.getId()); }
        close.setNextFocusUpId(listView.getId()); clear.setNextFocusUpId(listView.getId());
        // The middle neighbour in the row depends on whether Find was added.
        close.setNextFocusRightId(search == null ? clear.getId() : find.getId());
        clear.setNextFocusLeftId(search == null ? close.getId() : find.getId());
        find.setNextFocusLeftId(close.getId()); find.setNextFocusRightId(clear.getId()); find.setNextFocusUpId(listView.getId());
        // The outer edges and the down direction point back to the same button, so D-pad presses
        // there stay on that button.
        close.setNextFocusLeftId(close.getId()); clear.setNextFocusRightId(clear.getId());
        close.setNextFocusDownId(close.getId()); find.setNextFocusDownId(find.getId());
        clear.setNextFocusDownId(clear.getId());
        // Called after the focus links are set, with remote confirmation on.
        CategoryRemote199.install(listView, true);
        // The keyboard stays hidden until Find asks for it.
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // When rows already exist, the first is selected and the list takes focus at once.
        if (adapter.getCount() > 0) { listView.setSelection(0); listView.requestFocus(); }
        else {
            final ListView list = listView; final EditText field = search;
            // With an empty adapter, a one-shot observer waits for the first non-empty change and
            // unregisters itself. It then selects the first row only if no search text was typed
            // and the dialog is still showing.
            adapter.registerDataSetObserver(new DataSetObserver() {
                private boolean done;
                public void onChanged() {
                    if (done || adapter.getCount() == 0) return; done = true;
                    adapter.unregisterDataSetObserver(this);
                    if (field == null || field.getText().length() == 0) {
                        if (dialog.isShowing()) { list.setSelection(0); list.requestFocus(); }
                    }
                }
            });
        }
    }
}

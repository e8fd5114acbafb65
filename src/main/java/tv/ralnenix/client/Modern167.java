/*
 * Static helpers restyle buttons, grids and list rows. tree applies the button and grid styling,
 * plus text line spacing, recursively across a whole view hierarchy. Text sizes and row
 * backgrounds depend on whether PremiumUi122.tv reports a television. An instance acts as a key
 * listener for a ListView: confirm keys click the selected item, and up or down at either end of
 * the list moves focus to the list's configured neighbour.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

/** Shared button, grid and row styling, plus D-pad handling for lists. */
public final class Modern167 implements View.OnKeyListener {
    public static void button(Button button) {
        // Null is ignored, and CompoundButton subclasses such as checkboxes and switches keep
        // their own styling.
        if (button == null || button instanceof CompoundButton) {
            return;
        }
        button.setAllCaps(false);
        button.setIncludeFontPadding(false);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setLetterSpacing(0.01f);
        // Uses 15sp on television and 14sp elsewhere. Labels that start with Play or Resume
        // (case-sensitive), or equal Watch now ignoring case, are raised to 16sp on every device.
        button.setTextSize(PremiumUi122.tv(button.getContext()) ? 15 : 14);
        CharSequence raised_text = button.getText();
        if (raised_text != null) {
            String value = raised_text.toString();
            if (value.startsWith("Play") || value.startsWith("Resume")
                || value.equalsIgnoreCase("Watch now")) {
                button.setTextSize(16);
            }
        }
    }

    public static void grid(GridView grid) {
        if (grid == null) return;
        // The focus ring is drawn over item content, and blocking descendant focus keeps focus on
        // the grid itself rather than on views inside its items.
        grid.setSelector(outline(grid.getContext()));
        grid.setDrawSelectorOnTop(true);
        grid.setDescendantFocusability(
            android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * A white 3dp rounded ring shows only when focused or pressed. Both states share one ring
     * instance, and the empty state set comes last as the catch-all.
     */
    public static StateListDrawable outline(Context context) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable ring = new GradientDrawable();
        ring.setColor(Color.TRANSPARENT);
        ring.setCornerRadius(PremiumUi122.dp(context, 10));
        ring.setStroke(PremiumUi122.dp(context, 3), 0xfff5f5f5);
        states.addState(new int[] { android.R.attr.state_focused }, ring);
        states.addState(new int[] { android.R.attr.state_pressed }, ring);
        states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    /**
     * On television, selected or pressed rows get a filled rounded background and the fallback
     * covers every other state. The row is made non-focusable and non-clickable there, so focus
     * and clicks stay with its container. Elsewhere the fallback is used as is. Tint and
     * foreground are cleared in both cases so the chosen background shows unaltered.
     */
    public static void row(View view, Drawable fallback) {
        Drawable raised_row = fallback;
        if (PremiumUi122.tv(view.getContext())) {
            view.setBackgroundTintList(null);
            view.setForeground(null);
            StateListDrawable states = new StateListDrawable();
            GradientDrawable filled = new GradientDrawable();
            filled.setColor(0xff45464d);
            filled.setCornerRadius(PremiumUi122.dp(view.getContext(), 10));
            states.addState(new int[] { android.R.attr.state_selected },
                filled);
            states.addState(new int[] { android.R.attr.state_pressed }, filled);
            states.addState(new int[0], fallback);
            raised_row = states;
            view.setFocusable(false);
            view.setClickable(false);
        }
        view.setBackgroundTintList(null);
        view.setForeground(null);
        view.setBackground(raised_row);
    }

    public static void tree(View root) {
        if (root == null) return;
        if (root instanceof Button) {
            button((Button) root);
        } else if (root instanceof TextView && !(root instanceof EditText)) {
            ((TextView) root).setLineSpacing(0, 1.1f);
        }
        if (root instanceof GridView) grid((GridView) root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                tree(group.getChildAt(index));
            }
        }
    }

    /**
     * Casts the view to ListView, so this listener works only on lists. Returning true consumes
     * the key; returning false lets the list handle it.
     */
    @Override public boolean onKey(View view, int code, KeyEvent event) {
        ListView list = (ListView) view;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // The click fires on key-up only, yet both down and up are consumed, so the list's
                // own confirm handling never sees them.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    int selected = list.getSelectedItemPosition();
                    if (selected >= 0 && selected < list.getCount()) {
                        list.performItemClick(list.getSelectedView(), selected,
                            list.getItemIdAtPosition(selected));
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Before the last item the list moves its own selection. At the last item, code is
                // reused to hold the id of the next-focus view.
                if (list.getSelectedItemPosition() < list.getCount() - 1) {
                    return false;
                }
                code = list.getNextFocusDownId();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (list.getSelectedItemPosition() > 0) return false;
                code = list.getNextFocusUpId();
                break;
            default:
                return false;
        }
        // At either end of the list, move focus to the configured neighbour.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Focus moves on key-down, and key-up at the ends is still consumed. If no view has
            // that id, focus stays where it is.
            View target = list.getRootView().findViewById(code);
            if (target != null) target.requestFocus();
        }
        return true;
    }
}

/*
 * Restyles settings action buttons as icon rows and records them in a weak set, so later passes
 * can put that look back. section() marks and styles the visible plain buttons of a known section,
 * dialog() walks a dialog's view tree and restyles every marked view, and owns() answers whether a
 * view is marked.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Settings sections (Library, Playback, Account, App, Advanced) as icon rows: a label glyph on the
 * left, an arrow on the right, on the settings control surface. Rows styled here are owned, so
 * PageTheme's walk leaves them alone.
 */
final class MemberPolish176 {
    /** Weak keys let rows of closed sheets be collected. */
    private static final Map<View, Boolean> owned = new WeakHashMap<View, Boolean>();

    /** Only the direct action rows of a known section; switches keep their own look. */
    static void section(Activity activity, String title, LinearLayout layout) {
        if (!SettingsPresentation.known(title)) return;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // CompoundButton subclasses such as switches and check boxes are skipped, as are
            // buttons that are invisible or gone.
            if (!(child instanceof Button) || child instanceof CompoundButton
                    || child.getVisibility() != View.VISIBLE) continue;
            // Once marked, a view is restyled on every later dialog pass as long as it is still
            // referenced.
            owned.put(child, Boolean.TRUE);
            row((Button) child);
        }
    }

    /**
     * Runs last among the dialog passes, after AccountSettings234 and TvComfort117 restyled every
     * button of the sheet, so owned rows get their look back.
     */
    static void dialog(Dialog dialog) {
        // A dialog without a window is skipped.
        if (dialog.getWindow() != null) restore(dialog.getWindow().getDecorView());
    }

    static boolean owns(View view) {
        return owned.containsKey(view);
    }

    private static void restore(View view) {
        // Only marked views are cast, and section() marks Buttons only.
        if (owned.containsKey(view)) row((Button) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) restore(group.getChildAt(i));
        }
    }

    private static void row(Button b) {
        Context c = b.getContext();
        String label = String.valueOf(b.getText());
        // The tint is cleared first so it does not color the new control background.
        b.setBackgroundTintList(null);
        b.setBackground(SettingsPresentation.control(c));
        // Both glyphs are drawn from the same label; false gives the left drawable and true the
        // right one.
        b.setCompoundDrawables(new SettingsPresentation.Symbol(c, label, false), null,
                new SettingsPresentation.Symbol(c, label, true), null);
        b.setCompoundDrawablePadding(StudioShell.d(c, 12));
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTextColor(0xfff5f5f7);
        // Both minimums, since measuring uses the larger of TextView's and View's.
        b.setMinHeight(StudioShell.d(c, 56));
        b.setMinimumHeight(StudioShell.d(c, 56));
        // No vertical padding, so the 56dp minimum sets the row height.
        b.setPadding(StudioShell.d(c, 16), 0, StudioShell.d(c, 16), 0);
    }
}

/*
 * Simplifies a details screen whose root carries a Window in its details_theme_applied tag. The
 * view tree is walked once, collecting buttons and other text views. Only when a "DETAILS" text
 * and the "Watch now", "Sources" and "Back" buttons are all present is Sources hidden. Watch now
 * and Back are then linked to each other for directional and forward focus.
 */
package tv.ralnenix.premium;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class DetailsActions {
    private static void collect(View view, List<Button> buttons, List<TextView> texts) {
        // Button is checked first because it extends TextView, so buttons never land in the text
        // list.
        if (view instanceof Button) buttons.add((Button) view);
        else if (view instanceof TextView) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), buttons, texts);
        }
    }

    public static void apply(View root) {
        try {
            if (root == null || !(root.getTag(tv.ralnenix.client.R.id.details_theme_applied) instanceof Window)) return;
            List<Button> buttons = new ArrayList<Button>();
            List<TextView> texts = new ArrayList<TextView>();
            collect(root, buttons, texts);
            boolean details = false;
            for (TextView text : texts) if ("DETAILS".equals(text.getText().toString())) details = true;
            if (!details) return;
            Button watch = null, source = null, back = null;
            for (Button button : buttons) {
                String label = button.getText().toString();
                if (label.equals("Watch now")) watch = button;
                else if (label.equals("Sources")) source = button;
                else if (label.equals("Back")) back = button;
            }
            if (watch == null || source == null || back == null || !(source.getParent() instanceof LinearLayout)) return;
            // Hide the Sources button and link Watch now and Back directly for focus navigation
            boolean sourceFocused = source.hasFocus();
            source.setVisibility(View.GONE);
            source.setFocusable(false);
            source.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // Next-focus links refer to view ids, so both buttons need one.
            if (watch.getId() == View.NO_ID) watch.setId(View.generateViewId());
            if (back.getId() == View.NO_ID) back.setId(View.generateViewId());
            watch.setNextFocusRightId(back.getId());
            watch.setNextFocusDownId(back.getId());
            watch.setNextFocusForwardId(back.getId());
            back.setNextFocusLeftId(watch.getId());
            back.setNextFocusUpId(watch.getId());
            back.setNextFocusForwardId(watch.getId());
            // Moves focus to Watch now when the hidden button held it, so focus is not left on a
            // view that can no longer be seen.
            if (sourceFocused) watch.requestFocus();
        } catch (Exception ignored) {}
    }
}

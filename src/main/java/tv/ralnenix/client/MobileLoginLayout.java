/*
 * On non-television devices this stretches the login form's outer column to fill its ScrollView,
 * pads it and hides a tagline held in the column's second slot. It then walks the column to
 * enlarge images and tidy checkboxes. The form must sit in a LinearLayout that is itself inside a
 * ScrollView; otherwise apply returns without changes.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Adjusts the login form layout on non-television devices. */
public final class MobileLoginLayout {
    public static void apply(LinearLayout host, LinearLayout form) {
        Context context = host.getContext();
        if (TvUi.television(context)) {
            return;
        }
        ViewParent parent = form.getParent();
        if (!(parent instanceof LinearLayout)) {
            return;
        }
        LinearLayout shell = (LinearLayout) parent;
        ViewParent scroll_parent = shell.getParent();
        if (!(scroll_parent instanceof ScrollView)) {
            return;
        }
        ((ScrollView) scroll_parent).setFillViewport(true);
        android.view.ViewGroup.LayoutParams shell_params = shell.getLayoutParams();
        shell_params.height = -1;
        shell.setLayoutParams(shell_params);
        int horizontal = dp(context, 20);
        int vertical = dp(context, 16);
        shell.setPadding(horizontal, vertical, horizontal, vertical);

        // The second child is hidden only when there are more than two children and its text
        // matches the tagline, ignoring case.
        if (shell.getChildCount() > 2) {
            View divider = shell.getChildAt(1);
            if (divider instanceof TextView && "Your viewing starts here"
                .equalsIgnoreCase(String.valueOf(((TextView) divider).getText()))) {
                divider.setVisibility(View.GONE);
            }
        }
        tidy(shell, context);
    }

    private static int dp(Context context, int value) {
        return TvUi.dp(context, value);
    }

    private static void tidy(View view, Context context) {
        if (view instanceof ImageView) {
            android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
            // Every ImageView in the column, at any depth, becomes a 56dp square.
            params.width = params.height = dp(context, 56);
            view.setLayoutParams(params);
        }
        if (view instanceof CheckBox) {
            // Clears the checkbox background and keeps a 44dp minimum height as a touch target.
            view.setBackground(null);
            view.setMinimumHeight(dp(context, 44));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                tidy(group.getChildAt(index), context);
            }
        }
    }
}

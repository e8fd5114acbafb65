/*
 * Styles primary navigation buttons and builds fill-and-border shapes for them. apply passes only
 * Buttons on to CrispPalette121.primary. shape derives a rounded shape from a button's current
 * background state, with a given fill and border.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

public final class NavigationPrimary {
    public static void apply(View view) {
        if (view instanceof Button) CrispPalette121.primary((Button) view);
    }

    private static GradientDrawable shape(Button button, Drawable background,
            int fill, int border) {
        Context context = button.getContext();
        // Off television, "Watch now" and "Watch" lose their border, which also makes the border
        // width zero below.
        if (!TvUi.television(context)) {
            String text = button.getText().toString();
            if ("Watch now".equals(text) || "Watch".equals(text)) border = 0;
        }

        GradientDrawable shape = null;
        try {
            Drawable current = background == null ? null : background.getCurrent();
            // Copies the current state's shape through its constant state and mutates it, so
            // recolouring does not touch other drawables sharing that state. Any failure here is
            // swallowed and falls back to a new 12 dp rounded shape.
            if (current instanceof GradientDrawable && current.getConstantState() != null) {
                shape = (GradientDrawable) current.getConstantState().newDrawable().mutate();
            }
        } catch (Exception ignored) {
        }
        float density = button.getResources().getDisplayMetrics().density;
        if (shape == null) {
            shape = new GradientDrawable();
            shape.setCornerRadius(12f * density);
        }
        shape.setColor(fill);
        // The width is 1 dp for any non-zero border colour and 0 for none; at density 2, that is 2
        // px or 0.
        ButtonBorder172.clear(shape, Math.round((border == 0 ? 0 : 1) * density), border);
        return shape;
    }
}

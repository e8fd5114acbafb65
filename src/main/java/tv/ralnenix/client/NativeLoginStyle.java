/*
 * Restyles the connection (sign-in) screen. apply paints the root with a diagonal gradient and
 * turns the form's parent card into a bordered panel. It then walks the whole tree through style,
 * which restyles by widget type and rewrites a few known English strings. Finally it makes the
 * connect button the filled primary action. Any exception during styling is caught and logged, and
 * NavigationPrimary.apply always runs on connect afterwards. pin rebuilds the layout so the
 * connect button sits in a fixed slot below a scrolling form.
 */
package tv.ralnenix.client;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class NativeLoginStyle {
    private static final int BG = 0xff0d0b14;
    private static final int CARD = 0xff17131f;
    private static final int LINE = 0xff292d35;
    private static final int ACCENT = 0xffdce0e6;
    private static final int TEXT = 0xfff7f5fb;
    private static final int MUTED = 0xffb0a8bf;

    private static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded 12dp panel with a 1dp border in the given line colour.
     */
    private static GradientDrawable panel(Context c, int color, int line) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(c, 12)); d.setStroke(dp(c, 1), line);
        return d;
    }

    /**
     * The focused entry comes first, so focus wins over disabled. A primary control keeps its
     * ACCENT fill in every state except disabled, while a secondary control only gains an ACCENT
     * border when focused.
     */
    private static StateListDrawable states(Context c, boolean primary) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, panel(c, primary ? ACCENT : 0xff1d2026, ACCENT));
        s.addState(new int[]{-android.R.attr.state_enabled}, panel(c, 0xff1d2026, LINE));
        s.addState(new int[]{}, panel(c, primary ? ACCENT : 0xff100d18, primary ? ACCENT : LINE));
        return s;
    }

    public static void apply(Dialog dialog, LinearLayout root, LinearLayout form, Button connect) {
        // All four views must exist to style anything, but NavigationPrimary.apply still runs on
        // connect either way.
        if (dialog != null && root != null && form != null && connect != null) {
            Context c = root.getContext();
            try {
                root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{0xff1c102d, 0xff0b0b13}));
                // The card is taken to be the form's direct parent; a parent that is not a
                // ViewGroup throws here and is caught below.
                ViewGroup card = (ViewGroup) form.getParent();
                card.setBackground(panel(c, CARD, LINE));
                card.setPadding(dp(c, 22), dp(c, 16), dp(c, 22), dp(c, 14));
                // style runs before the connect-specific lines because it also matches connect as
                // a Button, and the lines that follow overwrite that generic look.
                style(root, c);
                connect.setText("Connect library");
                connect.setTextColor(0xff140b24);
                connect.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                connect.setBackground(states(c, true));
                connect.setPadding(dp(c, 18), 0, dp(c, 18), 0);
                connect.setMinHeight(dp(c, 48));
                if (TvUi.television(c)) {}
            }
            catch (Exception ignored) { Log.w("RivalTV-UI", "Connection layout could not be applied"); }
        }
        // Runs outside the try, so it still runs when styling failed partway through.
        NavigationPrimary.apply(connect);
    }

    private static void style(View view, Context c) {
        // EditText, CheckBox and Button all extend TextView, and CheckBox extends Button, so they
        // must be tested before the plain TextView branch. Otherwise inputs and checkboxes would
        // get label styling.
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            input.setTextColor(TEXT); input.setHintTextColor(0xff81788e); input.setTextSize(16);
            input.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            input.setBackground(states(c, false)); input.setPadding(dp(c, 14), 0, dp(c, 14), 0);
        } else if (view instanceof CheckBox) {
            CheckBox remember = (CheckBox) view;
            remember.setTextColor(MUTED); remember.setTextSize(13);
            remember.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            remember.setBackground(states(c, false));
        } else if (view instanceof Button) {
            Button button = (Button) view; button.setTextSize(14); button.setTextColor(TEXT);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setBackground(states(c, false));
        } else if (view instanceof TextView) {
            // Every plain label first gets muted 13sp styling. The branches below then rewrite or
            // resize specific copy, matched exactly or by prefix against the text currently shown.
            TextView text = (TextView) view; String value = String.valueOf(text.getText());
            text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            text.setTextColor(MUTED); text.setTextSize(13);
            if (value.equals("Connect your library")) {
                text.setText("Your viewing starts here"); text.setTextSize(23);
                text.setTextColor(TEXT); text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            } else if (value.startsWith("Sign in with the account supplied")) {
                text.setText("Enter the server address and sign-in details supplied by your provider. A provider subscription is required."); text.setTextSize(12);
            } else if (value.equals("Live. Movies. Series.")) {
                text.setText("Everything you love to watch."); text.setTextSize(28);
                text.setTextColor(TEXT); text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            } else if (value.startsWith("Secure sign-in")) {
                text.setText("Your library. Your favourites.\nReady whenever you are."); text.setTextSize(14);
            } else if (value.startsWith("Encrypted on this device")) {
                text.setTextSize(11); text.setPadding(0, dp(c, 8), 0, dp(c, 8));
            } else if (value.equals("Server address") || value.equals("Username") || value.equals("Password")) {
                text.setTextSize(12); text.setPadding(0, dp(c, 5), 0, dp(c, 4));
            }
        }
        // Recurses into every ViewGroup, so the card and form children are styled in the same
        // pass.
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) style(parent.getChildAt(i), c);
        }
    }

    private static void pin(View form, Button connect, Context c) {
        try {
            // Climbs parents from the form to the nearest ScrollView; if none is found, the layout
            // is left as it is.
            View scroll = form; while (scroll.getParent() instanceof View && !(scroll instanceof ScrollView))
                scroll = (View) scroll.getParent();
            if (!(scroll instanceof ScrollView)) return;
            ScrollView view = (ScrollView) scroll; ViewGroup card = (ViewGroup) view.getParent();
            ViewGroup.LayoutParams old = view.getLayoutParams();
            // Only a ScrollView filling its card's height is rebuilt; any other height returns
            // unchanged.
            if (old.height != ViewGroup.LayoutParams.MATCH_PARENT) return;
            int index = card.indexOfChild(view);
            ((ViewGroup) connect.getParent()).removeView(connect); card.removeView(view);
            LinearLayout column = new LinearLayout(c); column.setOrientation(LinearLayout.VERTICAL);
            // Zero height with weight 1 lets the scroll area take the space the 48dp button
            // leaves, so the button stays visible without scrolling.
            column.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            LinearLayout.LayoutParams btn = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 48));
            btn.topMargin = dp(c, 12); column.addView(connect, btn);
            // The column takes the ScrollView's old index and layout params, so it fills the same
            // slot in the card.
            card.addView(column, index, old);
        } catch (Exception ignored) { Log.w("RivalTV-UI", "Connection layout could not be applied"); }
    }
}

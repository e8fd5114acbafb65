/*
 * A thin front over TvUi that hands out its shared colours and its button and text factories with
 * fixed defaults. It also applies two background resources and installs a NativeInsets listener on
 * a root view.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class NativeStyle {
    public static int background() {
        return TvUi.BG;
    }

    public static int textColor() {
        return TvUi.TEXT;
    }

    public static int muted() {
        return TvUi.MUTED;
    }

    public static int accent() {
        return TvUi.ACCENT;
    }

    public static Button button(Context context, String label) {
        return TvUi.button(context, label, null);
    }

    public static TextView text(Context context, String value, int size) {
        // Text made here always uses the main text colour.
        return TvUi.text(context, value, size, textColor());
    }

    public static void field(View view) {
        view.setBackgroundResource(R.drawable.field_panel);
    }

    public static void card(View view) {
        view.setBackgroundResource(R.drawable.card_focus);
    }

    /**
     * requestApplyInsets makes the new listener run now instead of waiting for the next insets
     * change.
     */
    public static void insets(View root) {
        root.setOnApplyWindowInsetsListener(new NativeInsets());
        root.requestApplyInsets();
    }
}

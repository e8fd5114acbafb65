/*
 * Reads a browser object's private root layout and name label by reflection. It acts on television
 * devices only, and only when the row holds a view tagged as channel quality whose private section
 * flag is true. It then gives the row a 40dp minimum height and 8dp vertical padding, centres its
 * children vertically and turns on font padding for the name. A missing field, wrong type or other
 * exception ends the call silently and keeps any changes already made.
 */
package tv.ralnenix.client;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * On TV, tightens a channel header row whose quality badge marks it as a
 * section, reading the row's fields by reflection.
 */
public final class ChannelHeaderInset {
    public static void apply(Object browser) {
        try {
            Field rootField = browser.getClass().getDeclaredField("root");
            rootField.setAccessible(true);
            LinearLayout root =
                    (LinearLayout) rootField.get(browser);
            // Masking keeps only the device-type bits of uiMode, so night-mode bits cannot upset
            // the comparison.
            int mode = root.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_TYPE_MASK;
            if (mode != Configuration.UI_MODE_TYPE_TELEVISION) return;
            View scroll = root.findViewWithTag(
                    "tv-channel-quality");
            if (scroll == null) return;
            Field sectionField = scroll.getClass().getDeclaredField("section");
            sectionField.setAccessible(true);
            // The flag is read from the tagged view's own class, so that view must declare a
            // boolean field named section.
            if (!sectionField.getBoolean(scroll)) return;
            float density = root.getResources().getDisplayMetrics().density;
            // Density converts dp to pixels: at density 2.0 the padding is 16px and the minimum
            // height 80px.
            int vertical = Math.round(8 * density);
            root.setMinimumHeight(Math.round(40 * density));
            root.setPadding(root.getPaddingLeft(), vertical,
                    root.getPaddingRight(), vertical);
            root.setGravity(Gravity.CENTER_VERTICAL);
            Field nameField = browser.getClass()
                    .getDeclaredField("name");
            nameField.setAccessible(true);
            TextView name = (TextView) nameField.get(browser);
            name.setIncludeFontPadding(true);
        } catch (Exception ignored) {}
    }
}

/*
 * Rearranges a phone activity's screen by reaching its private fields through reflection and its
 * views by tag. apply skips TV mode, then runs clock and the heading pass in separate try blocks,
 * so a failure in one leaves the other's changes in place. clock swaps the header wordmark for a
 * time and date column. The heading pass hides large non-clickable titles that MobileChromeRules
 * says repeat the page name.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;

public final class MobileChrome {

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, so a field
     * declared higher up throws NoSuchFieldException; every caller catches that.
     */
    private static Object get(final Object owner, final String name) throws Exception {
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static int dpToPx(final Activity activity, final int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    public static void apply(final Activity host) {
        if (host == null)
            return;

        // TV mode is never restructured here.
        final boolean tv = (host.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        if (tv)
            return;

        // clock — independent: survives even if anything below throws.
        try {
            clock(host);
        } catch (final Exception ignored) {
        }

        try {
            // A page field holding null becomes the text "null", which matches no rule; an absent
            // page or content field throws and skips both heading passes, though the clock has
            // already run.
            final String title = String.valueOf(get(host, "page"));
            headings((View) get(host, "content"), title, 0);
            if ("Movies".equals(title) || "Series".equals(title) || "Cinema".equals(title)) {
                final Object panel = get(host, "cinemaPanel");
                final Object heading = panel == null ? null : get(panel, "heading");
                if (heading instanceof TextView)
                    hide((TextView) heading, title);
            }
        } catch (final Exception ignored) {
        }

    }

    private static void clock(final Activity host) {
        final View toolbar = host.getWindow().getDecorView().findViewWithTag("studio-header");
        if (!(toolbar instanceof LinearLayout)) {
            return;
        }

        final LinearLayout header = (LinearLayout) toolbar;
        // An existing clock column means an earlier call already rebuilt the header, so repeated
        // calls add no second clock.
        if (header.findViewWithTag("studio-clock-header") != null) {
            return;
        }

        final View wordmark = header.findViewWithTag("studio-wordmark");
        // The wordmark must be a direct child, because its index in header is reused to put the
        // clock column in the same slot.
        if (wordmark == null || wordmark.getParent() != header) {
            return;
        }

        final int index = header.indexOfChild(wordmark);
        header.removeView(wordmark);

        final LinearLayout clockHeader = new LinearLayout(host);
        clockHeader.setTag("studio-clock-header");
        clockHeader.setOrientation(LinearLayout.VERTICAL);
        clockHeader.setGravity(Gravity.CENTER_VERTICAL);

        final TextClock time = new TextClock(host);
        time.setFormat12Hour("h:mm a");
        time.setFormat24Hour("HH:mm");
        time.setTextSize(20);
        time.setTextColor(0xFFF2F2F2);
        time.setIncludeFontPadding(false);
        time.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        time.setSingleLine(true);

        final TextClock date = new TextClock(host);
        // The skeleton asks for weekday, day and abbreviated month in the locale's preferred
        // order; the pattern has no hour field, so the same string serves both 12- and 24-hour
        // modes.
        final String format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEdMMM");
        date.setFormat12Hour(format);
        date.setFormat24Hour(format);
        date.setTextSize(11);
        date.setTextColor(0xFFA8A8A8);
        date.setIncludeFontPadding(false);
        date.setSingleLine(true);

        clockHeader.addView(time, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dateParams.topMargin = dpToPx(host, 2);
        clockHeader.addView(date, dateParams);

        header.addView(clockHeader, index,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        // The header height becomes the larger of 52dp and both line heights plus 10dp; at density
        // 2.0 the floor is 104px, which wins unless the two line heights plus 20px exceed it. It
        // is written back only when different, so an unchanged height requests no new layout.
        final int minimum = Math.max(dpToPx(host, 52),
                time.getLineHeight() + date.getLineHeight() + dpToPx(host, 10));
        final ViewGroup.LayoutParams params = header.getLayoutParams();
        if (params != null && params.height != minimum) {
            params.height = minimum;
            header.setLayoutParams(params);
        }
    }

    /**
     * Hides a large, non-clickable heading that repeats the current page's
     * section title ("Live TV" on Channels, "Movies", "Series", "Cinema").
     */
    private static void hide(final TextView label, final String page) {
        // tv is passed as false because apply has already returned in TV mode; text size divided
        // by scaledDensity gives sp, so a 60px label at scaledDensity 3.0 counts as 20sp and
        // qualifies.
        if (MobileChromeRules.heading(page, label.getText().toString().trim(), false,
                label instanceof Button || label.hasOnClickListeners(),
                label.getTextSize() / label.getResources().getDisplayMetrics().scaledDensity)
                && label.getVisibility() != View.GONE)
            label.setVisibility(View.GONE);
    }

    private static void headings(final View view, final String title, final int depth) {
        // Depth runs from 0 at content to 3, so four levels are scanned; AdapterView and WebView
        // subtrees are never entered.
        if (depth > 3 || view == null || view instanceof AdapterView || view instanceof WebView)
            return;
        if (view instanceof TextView) {
            hide((TextView) view, title);
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                headings(group.getChildAt(i), title, depth + 1);
        }
    }
}

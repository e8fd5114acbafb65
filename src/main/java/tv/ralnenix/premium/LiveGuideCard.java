/*
 * Adds a now-and-next guide block beneath a channel card's name and keeps it current. apply reads
 * the bound channel and its activity from the view holder by reflection. It tries the activity's
 * own guide cache first, when that cache belongs to the current Session provider, and otherwise
 * falls back to LiveGuideLoader, which may start a background fetch. It then builds the title,
 * time range, progress and next line, creates the block once per card under a view tag, and
 * rewrites its views only when the combined text changes. Any failure is swallowed, so the card
 * keeps its plain layout.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;

final class LiveGuideCard {
    // View tag key under which the guide block of a card is kept
    private static final int KEY = 0x7f0f7b51;

    /**
     * Formats with the device locale's short time style, so whether a time shows as 24-hour or
     * AM/PM depends on the locale.
     */
    static String clock(long ms) { return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ms)); }

    /**
     * Looks up a method declared directly on the target's runtime class with exactly one parameter
     * of the given type. Inherited methods are not found, a primitive such as long.class must
     * match exactly, and NoSuchMethodException propagates to the caller.
     */
    static Object call(Object target, String name, Class<?> type, Object value) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(target, value);
    }

    static void apply(final View card, final Object holder, boolean guideEnabled) {
        try {
            Object item = StudioShell.readField(holder, "bound");
            // Cards with nothing bound are left untouched.
            if (item == null) return;
            // this$0 is the enclosing-instance field of an inner class, so the holder's outer
            // object is taken to be the activity; a failed cast ends in the outer catch.
            Activity activity = (Activity) StudioShell.readField(holder, "this$0");
            Class<?> session = Class.forName("tv.ralnenix.client.Session");
            Field providerField = session.getDeclaredField("provider");
            providerField.setAccessible(true);
            long now = System.currentTimeMillis();
            Object current = null;
            Object next = null;
            // The activity's own guide cache is only valid for the provider that filled it
            if (StudioShell.readField(activity, "guideOwner") == providerField.get(null)) {
                // The snapshot is keyed by channel id, and current and next are taken only if
                // GuideSpeed.current accepts the schedule at this instant.
                Object schedule = call(activity, "guideCacheSnapshot", String.class, StudioShell.readField(item, "id"));
                if (schedule != null && GuideSpeed.current(schedule, now)) {
                    current = call(schedule, "current", long.class, now);
                    next = call(schedule, "next", long.class, now);
                }
            }
            // Only cards still attached to the window reach the loader, so detached cards never
            // start a fetch; the loader may return a cached schedule at once while a load runs in
            // the background.
            if (current == null && card.isAttachedToWindow()) {
                Object schedule = LiveGuideLoader.get(activity, item);
                if (schedule != null && GuideSpeed.current(schedule, now)) {
                    current = call(schedule, "current", long.class, now);
                    next = call(schedule, "next", long.class, now);
                }
            }
            // The title falls back to the loader's status text, which the on-air branch below
            // replaces when a programme covers now.
            String title = LiveGuideLoader.loading(activity, item) ? "Loading guide…" : LiveGuideLoader.status(activity, item);
            String detail = "";
            int progress = 0;
            if (current != null) {
                long start = (Long) StudioShell.readField(current, "start");
                long end = (Long) StudioShell.readField(current, "end");
                // The current entry counts only if now lies in [start, end); otherwise it is
                // dropped, so the timing line and bar stay hidden. Inside this range end is
                // greater than start, so the divisor below is positive.
                if (start <= now && now < end) {
                    title = "On now · " + StudioShell.readField(current, "title");
                    // Minutes left are rounded up with a floor of 1: with 61 seconds remaining,
                    // (61000 + 59999) / 60000 = 2; with 5 seconds remaining the result is 1.
                    long remaining = Math.max(1L, (end - now + 59_999L) / 60_000L);
                    detail = clock(start) + " – " + clock(end) + " · " + remaining + " min left";
                    // Elapsed percentage clamped to 0–100: a 60-minute slot that started 15
                    // minutes ago gives 900000 * 100 / 3600000 = 25.
                    progress = (int) Math.max(0L, Math.min(100L, (now - start) * 100L / (end - start)));
                } else current = null;
            }
            String nextText = "";
            if (next != null) {
                long start = (Long) StudioShell.readField(next, "start");
                // A next programme whose start has already passed is not shown.
                if (start >= now) nextText = "Next " + clock(start) + " · " + StudioShell.readField(next, "title");
            }

            TextView name = (TextView) StudioShell.readField(holder, "name");
            TextView group = (TextView) StudioShell.readField(holder, "group");
            // The block is inserted into the LinearLayout that holds the name; with any other
            // parent the card is left as it is.
            if (!(name.getParent() instanceof LinearLayout)) return;
            LinearLayout table = (LinearLayout) name.getParent();
            // The block is created once per card view and reused through the keyed tag, so
            // rebinding a recycled card does not stack extra blocks.
            LinearLayout wrap = (LinearLayout) card.getTag(KEY);
            if (wrap == null) {
                wrap = new LinearLayout(card.getContext());
                wrap.setOrientation(LinearLayout.VERTICAL);
                wrap.setPadding(0, StudioShell.dp(card.getContext(), 4f), 0, 0);
                // Child order is fixed as 0 title, 1 timing, 2 progress bar, 3 next line, and the
                // rebinding code below reads the children by these indices.
                TextView nowText = StudioShell.text(card.getContext(), "", 13, 0xffcccccc);
                nowText.setMaxLines(2);
                wrap.addView(nowText);
                TextView margin = StudioShell.text(card.getContext(), "", 11, 0xff999999);
                margin.setPadding(0, StudioShell.dp(card.getContext(), 4f), 0, StudioShell.dp(card.getContext(), 5f));
                wrap.addView(margin);
                ProgressBar bar = new ProgressBar(card.getContext(), null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(100);
                bar.setProgressTintList(ColorStateList.valueOf(0xffb0b0b0));
                bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff333333));
                wrap.addView(bar, new LinearLayout.LayoutParams(-1, StudioShell.dp(card.getContext(), 2f)));
                TextView nextLine = StudioShell.text(card.getContext(), "", 11, 0xff999999);
                nextLine.setPadding(0, StudioShell.dp(card.getContext(), 5f), 0, 0);
                nextLine.setMaxLines(1);
                wrap.addView(nextLine);
                table.addView(wrap, new LinearLayout.LayoutParams(-1, -2));
                card.setTag(KEY, wrap);
            }
            group.setVisibility(View.GONE);
            // Skip rebinding when nothing shown has changed
            String fingerprint = title + detail + nextText + progress;
            // The fingerprint is stored as the wrap's plain tag, separate from the keyed tag on
            // the card.
            if (!fingerprint.equals(wrap.getTag())) {
                // Timing and bar are shown only for an on-air programme, while the title is always
                // set.
                boolean visible = current != null;
                wrap.setTag(fingerprint);
                ((TextView) wrap.getChildAt(0)).setText(title);
                TextView timing = (TextView) wrap.getChildAt(1);
                timing.setText(detail);
                timing.setVisibility(visible ? View.VISIBLE : View.GONE);
                ProgressBar bar = (ProgressBar) wrap.getChildAt(2);
                bar.setVisibility(visible ? View.VISIBLE : View.GONE);
                bar.setProgress(progress);
                TextView nextView = (TextView) wrap.getChildAt(3);
                nextView.setText(nextText);
                nextView.setVisibility(nextText.isEmpty() ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }
}

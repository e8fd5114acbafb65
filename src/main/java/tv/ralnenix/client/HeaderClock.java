/*
 * Adds a small time-and-date readout to a TV header bar and keeps it current. install first offers
 * the header to TvSidebar195.place; if that returns false, installLegacy195 returns without change
 * on non-TV devices, and otherwise finds the TextView reading "Discover" and appends one tagged
 * clock to that view's parent row. Once the clock is attached, run redraws the text and re-posts
 * itself for the next minute boundary. The attach, detach and visibility callbacks stop or restart
 * that loop. sync181 hides a counter view passed in from outside, that counter's LinearLayout
 * parent, and the clock's own counter.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class HeaderClock extends LinearLayout implements Runnable {

    private final TextView time;
    private final TextView date;
private final TextView counter;

    /**
     * Set in onAttachedToWindow and cleared in onDetachedFromWindow; run checks it so that a late
     * callback does not update or re-post on a detached view.
     */
    private boolean attached;

    /**
     * Private, so clocks are created only through installLegacy195.
     */
    private HeaderClock(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        setFocusable(false);
        setClickable(false);

        time = new TextView(context);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        time.setTextColor(0xfff3f4f6);
        time.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        time.setGravity(Gravity.RIGHT);
        time.setSingleLine(true);
        date = new TextView(context);
        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        date.setTextColor(0xffaeb4bf);
        date.setGravity(Gravity.RIGHT);
        date.setSingleLine(true);
counter = new TextView(context);
counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
counter.setTextColor(0xffaeb4bf);
counter.setSingleLine(true);
counter.setGravity(Gravity.CENTER);
// The 12dp right padding keeps the counter apart from the time/date stack. The counter starts
// GONE.
counter.setPadding(0, 0, dp(12), 0);
counter.setVisibility(View.GONE);
// The counter is added before the stack, so in this horizontal row it sits to the left of the
// time.
addView(counter);

        LinearLayout stack = new LinearLayout(context);
        stack.setOrientation(VERTICAL);
        stack.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        stack.addView(time);
        stack.addView(date);
        addView(stack);
        setPadding(dp(20), 0, dp(4), 0);
}

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, at density 2.0, dp(48) returns 96.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static void installLegacy195(LinearLayout header) {
        try {
            // Masks uiMode down to its device-type bits and continues only on a television.
            if ((header.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                    != android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                return;
            }
            View discover = find(header);
            if (!(discover != null && discover.getParent() instanceof LinearLayout)) {
                return;
            }
            LinearLayout bar = (LinearLayout) discover.getParent();
            // The tag check means a repeat call on the same bar finds the existing clock and adds
            // no second one.
            if (bar.findViewWithTag("rival-header-clock") != null) {
                return;
            }
            HeaderClock clock = new HeaderClock(header.getContext());
            clock.setTag("rival-header-clock");
            // Width wraps the content, and height is fixed at 48dp.
            bar.addView(clock, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, clock.dp(48)));
        } catch (Exception ignored) {
            // Clock is advisory only; display layout paths must remain renderable.
        }
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose text equals "Discover",
     * or null. contentEquals compares the CharSequence, so styled text also matches.
     */
    private static View find(View view) {
        if (view instanceof TextView && "Discover".contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void run() {
        // Clearing any pending post first keeps at most one tick queued when attach and visibility
        // callbacks call run in quick succession.
        removeCallbacks(this);
        // While the view is detached, its window is hidden, or an ancestor is hidden, the loop
        // stops without re-posting; a later visibility callback restarts it.
        if (!attached || getWindowVisibility() != VISIBLE || !isShown()) {
            return;
        }
        Date now = new Date();
        // The 12/24-hour setting is read on every tick, so a change to it shows up at the next
        // refresh.
        boolean use24 = DateFormat.is24HourFormat(getContext());
        time.setText(new SimpleDateFormat(use24 ? "HH:mm" : "h:mm a",
                Locale.getDefault()).format(now));
        date.setText(new SimpleDateFormat("EEE, d MMM",
                Locale.getDefault()).format(now));
        // Waits until the next whole minute of System.currentTimeMillis; for example, a remainder
        // of 45,300 ms gives a delay of 14,700 ms.
        postDelayed(this, 60_000L - (System.currentTimeMillis() % 60_000L));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        run();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // If this callback runs during the superclass constructor, time is still unassigned; the
        // null check keeps run from touching it.
        if (time != null) {
            removeCallbacks(this);
            if (visibility == View.VISIBLE) {
                run();
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (time != null) {
            removeCallbacks(this);
            // Also fires when an ancestor's visibility changes; run's isShown check still decides
            // whether the clock ticks.
            if (visibility == View.VISIBLE) {
                run();
            }
        }
    }
    public static void install(LinearLayout header) {
        // When TvSidebar195.place returns true, the legacy placement is skipped.
        if (TvSidebar195.place(header)) return;
        installLegacy195(header);
    }

public static void sync181(View root, TextView hiddenCounter) {
try {
// Does nothing for a null root or on non-TV devices.
if(root == null || (root.getResources().getConfiguration().uiMode &
        Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION) return;
if(hiddenCounter != null){
hiddenCounter.setVisibility(View.GONE);
ViewParent parent = hiddenCounter.getParent();
// The counter's parent is hidden only when it is a LinearLayout.
if(parent instanceof LinearLayout) ((LinearLayout) parent).setVisibility(View.GONE);
}
View tagged = root.findViewWithTag("rival-header-clock");
// The clock is located by the same tag that installLegacy195 sets.
if(tagged instanceof HeaderClock && ((HeaderClock) tagged).counter != null) {
((HeaderClock) tagged).counter.setVisibility(View.GONE);
}
} catch(Throwable ignored) { }
}
}

/*
 * Rearranges a TV side rail. It reads the activity's private rail layout by reflection, moves or
 * creates a header clock at the rail's top, and inserts a flexible spacer and a divider above the
 * Settings button so that button sits at the bottom. place is the entry from a panel: it tags the
 * parent of the Discover text as the header, then runs ensureClock and arrange. trim later hides
 * that header when nothing visible or interactive is left in it. Each public method returns early
 * outside television mode and catches reflection failures.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public final class TvSidebar195 {
    /**
     * Tags let repeated calls find views already inserted instead of adding duplicates.
     */
    static final String HEADER = "tv195-home-header"; static final String LINE = "tv195-settings-divider"; static final String SPACE = "tv195-settings-space";
    static final String CLOCK = "rival-header-clock";

    static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    /**
     * Reads uiMode from the resources' configuration rather than asking UiModeManager.
     */
    static boolean tv(Context context) { return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION; }
    /**
     * getDeclaredField sees only fields declared on the runtime class itself; a missing field
     * throws, and callers catch it.
     */
    static Object field(Object source, String name) throws Exception { Field field = source.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(source); }
    /**
     * Unwraps ContextWrapper layers at most eight times and returns null for a non-wrapper, a
     * wrapper that returns itself, or when the limit is reached.
     */
    static Activity activity(Context context) { Context value = context; for (int i=0; i<8 && value != null; i++) { if (value instanceof Activity) return (Activity) value; if (!(value instanceof ContextWrapper)) return null; Context next = ((ContextWrapper) value).getBaseContext(); if (next == value) return null; value = next; } return null; }
    /**
     * Depth-first search returning the first TextView whose text is exactly "Discover".
     */
    static View discover(View view) { if (view instanceof TextView && "Discover".contentEquals(((TextView) view).getText())) return view; if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i=0; i<group.getChildCount(); i++) { View found = discover(group.getChildAt(i)); if (found != null) return found; } } return null; }
    /**
     * Recursively left-aligns text, and also centres LinearLayout children vertically.
     */
    static void left(View view) { if (view instanceof TextView) { TextView text = (TextView) view; text.setGravity(Gravity.LEFT); text.setIncludeFontPadding(false); } if (view instanceof LinearLayout) ((LinearLayout) view).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i=0; i<group.getChildCount(); i++) left(group.getChildAt(i)); } }
    /**
     * width is in dp and 0 means no stroke.
     */
    static GradientDrawable box(Context context, int color, int stroke, int width) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(context, 8)); if (width > 0) drawable.setStroke(dp(context, width), stroke); return drawable; }

    /**
     * Because arrange catches its own exceptions, false comes only from an unavailable activity or
     * rail, or from an exception raised before arrange.
     */
    public static boolean place(LinearLayout panel) { if (panel == null || !tv(panel.getContext())) return false; try { Activity activity = activity(panel.getContext()); if (activity == null) return false; LinearLayout rail = (LinearLayout) field(activity, "rail"); if (rail == null || rail.getParent() == null) return false; View discover = discover(panel); if (discover != null && discover.getParent() instanceof View) ((View) discover.getParent()).setTag(HEADER); ensureClock(activity, rail, panel); arrange(activity, rail); return true; } catch (Exception ignored) { return false; } }
    static void ensureClock(Activity activity, LinearLayout rail, View panel) throws Exception {
        // A clock already in the rail is left untouched, so the styling below runs only when a
        // clock is moved or created.
        View clock = rail.findViewWithTag(CLOCK);
        if (clock == null) {
            // An existing clock in the panel is reused in preference to building a new one.
            clock = panel == null ? null : panel.findViewWithTag(CLOCK);
            if (clock == null) {
                // Built by name with the activity as Context; it must be a View with TextView
                // fields named time and date, or an exception propagates to the caller.
                Constructor<?> constructor = Class.forName("tv.ralnenix.client.HeaderClock").getDeclaredConstructor(Context.class);
                constructor.setAccessible(true); clock = (View) constructor.newInstance(activity); clock.setTag(CLOCK);
            }
            // The clock is detached first because addView rejects a child that still has a parent.
            if (clock.getParent() instanceof ViewGroup) ((ViewGroup) clock.getParent()).removeView(clock);
            left(clock); clock.setPadding(dp(activity,12), dp(activity,2), dp(activity,4), dp(activity,14));
            // Not focusable, so D-pad navigation passes over it.
            clock.setFocusable(false); clock.setClickable(false);
            TextView time = (TextView) field(clock, "time");
            TextView date = (TextView) field(clock, "date");
            time.setTextSize(20f); time.setTextColor(0xfff5f6f8); time.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            date.setTextSize(11f); date.setTextColor(0xffaeb4be); date.setPadding(0, dp(activity,4), 0, 0);
            clock.setMinimumHeight(dp(activity,64));
            rail.addView(clock, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Removes any other tagged clock left in the panel so that only the rail's copy remains.
        if (panel != null) { View old = panel.findViewWithTag(CLOCK); if (old != null && old != clock && old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old); }
    }
    /**
     * The header stays shown if any visible child is a TextView or is focusable or clickable;
     * otherwise, including when it has no children, it is hidden.
     */
    public static void trim(LinearLayout panel) { if (panel == null || !tv(panel.getContext())) return; try { View tag = panel.findViewWithTag(HEADER); if (!(tag instanceof ViewGroup)) return; ViewGroup header = (ViewGroup) tag; for (int i=0; i<header.getChildCount(); i++) { View child = header.getChildAt(i); if (child.getVisibility() == View.VISIBLE && (child instanceof TextView || child.isFocusable() || child.isClickable())) return; } header.setVisibility(View.GONE); } catch (Exception ignored) {} }
    /**
     * The last Button labelled Settings wins. Fill-viewport lets the panel stretch to the scroll
     * view's height, giving the weight-1 spacer room to grow beyond its 12 dp. The spacer and then
     * the line are each inserted at Settings' current index, so the order becomes spacer, line,
     * Settings. Calls repeated after the first find both tags and insert nothing.
     */
    public static void arrange(Activity activity, LinearLayout panel) { if (activity == null || panel == null || !tv(activity)) return; try { ensureClock(activity, panel, null); Button settings = null; for (int i=0; i<panel.getChildCount(); i++) { View child = panel.getChildAt(i); if (child instanceof Button && "Settings".contentEquals(((Button) child).getText())) settings = (Button) child; } if (settings == null) return; if (panel.getParent() instanceof ScrollView) ((ScrollView) panel.getParent()).setFillViewport(true); View space = panel.findViewWithTag(SPACE); View line = panel.findViewWithTag(LINE); if (space == null) { space = new View(activity); space.setTag(SPACE); space.setFocusable(false); space.setClickable(false); space.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(activity,12), 1); panel.addView(space, panel.indexOfChild(settings), params); } if (line == null) { line = new View(activity); line.setTag(LINE); line.setBackgroundColor(0xff30343c); line.setFocusable(false); line.setClickable(false); line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(activity,1)); params.leftMargin = dp(activity,12); params.rightMargin = dp(activity,8); params.topMargin = dp(activity,8); params.bottomMargin = dp(activity,10); panel.addView(line, panel.indexOfChild(settings), params); } } catch (Exception ignored) {} }
    /**
     * StateListDrawable uses the first matching state, so focused outranks pressed and selected,
     * and the empty state set last serves as a transparent default.
     */
    public static StateListDrawable surface(Context context) { StateListDrawable drawable = new StateListDrawable(); drawable.addState(new int[]{android.R.attr.state_focused}, box(context, 0xff393e46, 0xfff5f6f8, 2)); drawable.addState(new int[]{android.R.attr.state_pressed}, box(context, 0xff393e46, 0xfff5f6f8, 2)); drawable.addState(new int[]{android.R.attr.state_selected}, box(context, 0xff20242b, 0xff353b45, 1)); drawable.addState(new int[]{}, box(context, 0, 0, 0)); return drawable; }
}

/*
 * Adapts the F1 panel for remote-control use. apply runs F1SessionFollow.install, shows the pages'
 * first row while hiding that row's first child, and on TV devices restyles every Button with a
 * state-list background and links the navigation tabs left and right, stretching them equally on
 * wide pages. dispatch intercepts an activity's key events while focus is inside an F1Panel: Enter
 * on a tab clicks on key up, Menu opens the tools view, and D-pad keys move among tabs, the first
 * target in the content, and an F1 button outside the panel. The PRESS tag carries the pressed tab
 * between key down and key up, and SKIN marks styled buttons.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Map;

public final class F1Repair {
    private static final int KEY = 0x7f0f7f31;
    /**
     * Tag on the panel holding the tab that received key down, so key up only clicks that same
     * tab.
     */
    private static final int PRESS = 0x7f0f7f33;
    /**
     * Marks buttons already restyled so later apply calls do not reset their look.
     */
    private static final int SKIN = 0x7f0f7f32;

    /**
     * True only when the page value is "Circuit" and its circuit view sits under content; any read
     * failure gives false.
     */
    public static boolean watch(View page, LinearLayout content) {
        try {
            return "Circuit".equals(StudioShell.f(page, "page"))
                    && StudioShell.f(page, "circuit") instanceof View
                    && inside((View) StudioShell.f(page, "circuit"), content);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Walks the parent chain upward; a view counts as inside itself.
     */
    public static boolean inside(View view, View page) {
        while (view != null) {
            if (view == page) return true;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    private static int dp(View view, int value) {
        return StudioShell.d(view.getContext(), value);
    }

    private static void ensureId(View view) {
        if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
    }

    /**
     * The map's value order is the tab order that left and right movement uses; tabs outside the
     * page and non-Button values are skipped.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<Button> tabs(View page) throws Exception {
        ArrayList<Button> result = new ArrayList<>();
        Object value = StudioShell.f(page, "navigation");
        if (!(value instanceof Map)) return result;
        for (Object item : ((Map<Object, Object>) value).values()) {
            if (item instanceof Button && inside((View) item, page)) result.add((Button) item);
        }
        return result;
    }

    /**
     * StateListDrawable picks the first matching entry, so the disabled state comes first and the
     * empty default state last.
     */
    private static Drawable skin(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable focused = StudioShell.box(context, 0xff303030, 5);
        StudioShell.d(context, 2.0F);
        GradientDrawable disabled = StudioShell.box(context, 0xff141414, 5);
        int suppressed = android.R.attr.state_enabled;
        // A negative attribute matches when the view is not enabled.
        drawable.addState(new int[] {-suppressed}, disabled);
        drawable.addState(new int[] {android.R.attr.state_focused}, focused);
        drawable.addState(
                new int[] {android.R.attr.state_pressed},
                StudioShell.box(context, 0xff383838, 5));
        drawable.addState(
                new int[] {android.R.attr.state_selected},
                StudioShell.box(context, 0xff282828, 5));
        drawable.addState(new int[] {}, StudioShell.box(context, 0xff191919, 5));
        return drawable;
    }

    private static void controls(View view) {
        if (view instanceof Button) {
            Button button = (Button) view;
            // Runs even for already styled buttons, because focus links below need real ids.
            ensureId(button);
            if (button.getTag(SKIN) == null) {
                button.setTag(SKIN, Boolean.TRUE);
                button.setBackgroundTintList(null);
                button.setBackground(skin(button.getContext()));
                button.setForeground(null);
                button.setStateListAnimator(null);
                button.setAllCaps(false);
                button.setMinHeight(0);
                button.setMinimumHeight(0);
                button.setMinWidth(0);
                button.setMinimumWidth(0);
                button.setPadding(dp(button, 8), 0, dp(button, 8), 0);
                button.setTextSize(13);
                button.setTextColor(0xffeeeeee);
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                ViewGroup.LayoutParams params = button.getLayoutParams();
                // Layout params are null before the button has a parent; its height is then left
                // unchanged.
                if (params != null) {
                    params.height = dp(button, 44);
                    button.setLayoutParams(params);
                }
            }
        } else if (!(view instanceof SurfaceView) && !(view instanceof TextureView)
                && view instanceof ViewGroup) {
            // Recurses into every child group, so buttons anywhere in the tree get styled.
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                controls(group.getChildAt(index));
            }
        }
    }

    public static void apply(View pages) {
        try {
            F1SessionFollow.install(pages);
            // Only the first child of the pages view is touched here.
            View ariaRow = pages instanceof ViewGroup && ((ViewGroup) pages).getChildCount() > 0
                    ? ((ViewGroup) pages).getChildAt(0) : null;
            if (ariaRow instanceof LinearLayout && ((LinearLayout) ariaRow).getChildCount() > 1) {
                if (ariaRow.getVisibility() != View.VISIBLE) ariaRow.setVisibility(View.VISIBLE);
                if (((LinearLayout) ariaRow).getChildAt(0) instanceof LinearLayout) {
                    ((LinearLayout) ariaRow).getChildAt(0).setVisibility(View.GONE);
                }
            }
            // Styling and focus links apply only on TV.
            if (!PageTheme.tv(pages.getContext())) return;
            controls(pages);
            ArrayList<Button> navigation = tabs(pages);
            if (navigation.isEmpty()) return;
            for (int index = 0; index < navigation.size(); index++) {
                Button button = navigation.get(index);
                // Example: with three tabs, the first tab's left link and the last tab's right
                // link point at themselves, so focus stops at the ends.
                button.setNextFocusLeftId(
                        navigation.get(Math.max(0, index - 1)).getId());
                button.setNextFocusRightId(
                        navigation.get(Math.min(navigation.size() - 1, index + 1)).getId());
                // Width in dp: 1920 px at density 2 is 960 dp, at least 640, so tabs share the row
                // equally.
                if (pages.getWidth() / pages.getResources().getDisplayMetrics().density
                        >= 640f
                        && button.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) button.getLayoutParams();
                    // Updates params only when they differ, avoiding a layout pass on every apply.
                    if (params.width != 0 || params.weight != 1) {
                        params.width = 0;
                        params.weight = 1;
                        button.setLayoutParams(params);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Nearest ancestor, or the view itself, whose class name is the F1 panel's; null focus gives
     * null.
     */
    private static View panel(View view) {
        while (view != null) {
            if (view.getClass().getName().equals("tv.ralnenix.client.sports.F1Panel")) {
                return view;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return null;
    }

    /**
     * A target must be shown, enabled and focusable before focus moves to it or it is clicked.
     */
    private static boolean ready(View view) {
        return view != null && view.isShown() && view.isEnabled() && view.isFocusable();
    }

    /**
     * Depth-first in child order, so the first entry is the first focus target in layout order;
     * hidden or disabled branches are skipped entirely.
     */
    private static void collect(View view, ArrayList<View> result) {
        if (!view.isShown() || !view.isEnabled()) return;
        if (view.isFocusable() && view.isClickable() && !(view instanceof ViewGroup)) {
            ensureId(view);
            result.add(view);
            return;
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        // A clickable, focusable group counts as one target instead of its children.
        if (view.isFocusable() && view.isClickable()) {
            ensureId(view);
            result.add(view);
            return;
        }
        for (int index = 0; index < group.getChildCount(); index++) {
            collect(group.getChildAt(index), result);
        }
    }

    /**
     * Returns true when the event is consumed; false lets the window's normal key handling run.
     */
    public static boolean dispatch(Activity activity, KeyEvent event) {
        try {
            if (!PageTheme.tv(activity) || !activity.hasWindowFocus()) return false;
            View focused = activity.getCurrentFocus();
            View page = panel(focused);
            if (page == null) return false;
            ArrayList<Button> navigation = tabs(page);
            // Minus one when focus is not on a tab.
            int tab = navigation.indexOf(focused);
            int key = event.getKeyCode();
            View target = null;
            if (tab >= 0 && (key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getRepeatCount() == 0) {
                        // Repeats are ignored, so holding the key records the press only once.
                        page.setTag(PRESS, focused);
                        focused.setPressed(true);
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    Object previous = page.getTag(PRESS);
                    page.setTag(PRESS, null);
                    if (previous instanceof View) ((View) previous).setPressed(false);
                    // Clicks only when key up comes for the tab that got key down, the event was
                    // not cancelled, and the tab is still ready; both key down and key up are
                    // consumed.
                    if (previous == focused && !event.isCanceled() && ready(focused)) {
                        focused.performClick();
                    }
                }
                return true;
            }
            // Menu is consumed only while the tools view is ready; otherwise normal handling runs.
            if (key == KeyEvent.KEYCODE_MENU) {
                View tools = page.findViewWithTag("studio-f1-tools");
                if (ready(tools)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        tools.performClick();
                    }
                    return true;
                }
                return false;
            }
            // The four D-pad keycodes are consecutive, so this range covers exactly up, down, left
            // and right.
            if (key < KeyEvent.KEYCODE_DPAD_UP || key > KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (tab >= 0) {
                if (key == KeyEvent.KEYCODE_DPAD_LEFT && tab > 0) {
                    target = navigation.get(tab - 1);
                } else if (key == KeyEvent.KEYCODE_DPAD_RIGHT && tab + 1 < navigation.size()) {
                    target = navigation.get(tab + 1);
                } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    ArrayList<View> content = new ArrayList<>();
                    collect((View) StudioShell.f(page, "content"), content);
                    if (!content.isEmpty()) target = content.get(0);
                } else if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    // Up from a tab climbs outward and takes the first collected Button labelled
                    // "F1" outside the panel, searching wider ancestors until one is found.
                    View ancestor = page;
                    while (ancestor.getParent() instanceof View) {
                        ancestor = (View) ancestor.getParent();
                        if (ancestor instanceof ViewGroup) {
                            ArrayList<View> candidates = new ArrayList<>();
                            collect(ancestor, candidates);
                            for (View candidate : candidates) {
                                if (!inside(candidate, page) && candidate instanceof Button
                                        && "F1".contentEquals(((Button) candidate).getText())) {
                                    target = candidate;
                                    break;
                                }
                            }
                            if (target != null) break;
                        }
                    }
                }
                // Without a target, up and left are released to normal focus search, while right
                // and down are consumed so focus stays on the tab row, for example right on the
                // last tab.
                if (target == null) {
                    return key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_LEFT;
                }
            } else {
                // Outside the tab row only explicit next-focus ids are followed.
                int next = key == KeyEvent.KEYCODE_DPAD_UP ? focused.getNextFocusUpId()
                        : key == KeyEvent.KEYCODE_DPAD_DOWN ? focused.getNextFocusDownId()
                        : key == KeyEvent.KEYCODE_DPAD_LEFT ? focused.getNextFocusLeftId()
                        : focused.getNextFocusRightId();
                if (next != View.NO_ID) target = activity.getWindow().getDecorView().findViewById(next);
                // Up from the first content target without an explicit link returns to the
                // selected tab, or to the first tab; an empty tab list ends in the catch and
                // returns false.
                if (!ready(target) && key == KeyEvent.KEYCODE_DPAD_UP) {
                    View content = (View) StudioShell.f(page, "content");
                    ArrayList<View> views = new ArrayList<>();
                    collect(content, views);
                    if (!views.isEmpty() && focused == views.get(0)) {
                        for (Button candidate : navigation) {
                            if (candidate.isSelected()) {
                                target = candidate;
                                break;
                            }
                        }
                        if (target == null) target = navigation.get(0);
                    }
                }
            }
            // An unready target, or the focused view itself, leaves the key to normal handling.
            if (!ready(target) || target == focused) return false;
            // Focus moves on key down only, but key up is consumed too so the pair stays together.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                target.requestFocus();
                // Requests 4 dp above and 8 dp below the target so scrolling parents leave a
                // margin, and scrolls immediately rather than smoothly.
                target.requestRectangleOnScreen(
                        new Rect(0, -dp(page, 4), target.getWidth(),
                                target.getHeight() + dp(page, 8)),
                        true);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}

/*
 * Routes TV remote keys: an activity's dispatch or a dialog's key listener hands each key to
 * route, which first defers to other handlers, then turns a select press into one click or long
 * click and an arrow press into a focus move to the lowest-scoring target found by collect and
 * score. install attaches listeners once per root view: one re-runs prepare after every layout,
 * and the other draws a rounded outline on the focused view. Select on a text field opens edit, a
 * modal dialog whose editor carries the KEYBOARD_MODE tag so that route leaves its keys alone. A
 * search submit then goes through FirestickSubmit225 back to finishSearch225. All shared state
 * lives in weak maps keyed by view.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import tv.ralnenix.premium.FocusOwnership;
import tv.ralnenix.premium.PageTheme;
import tv.ralnenix.premium.SearchActions;
import tv.ralnenix.premium.TvBrowse;
import tv.ralnenix.premium.TvComfort117;
import tv.ralnenix.premium.VisibilityRemote;

/**
 * Keyboard and D-pad support for Amazon Fire TV and Android TV.
 *
 * <p>Every visible focusable row, tile, editor and control is treated as an ordinary target
 * and the delivered D-pad key is routed to the best-scoring one. ListView, Spinner and
 * SeekBar continue to handle arrows internally.</p>
 */
public final class FirestickNavigation {
    /** Tag key marking the editor inside the text entry dialog. */
    private static final int KEYBOARD_MODE = 2113994753;

    /**
     * Views taken from an activity's navigation map; laneAllowed uses membership to split vertical
     * moves into two lanes. collectNavigation only adds entries.
     */
    private static final WeakHashMap<View, Boolean> navigation = new WeakHashMap<>();
    /**
     * Roots whose current select press has already fired a long click, so the matching release
     * must not also click.
     */
    private static final WeakHashMap<View, Boolean> longPressed = new WeakHashMap<>();
    /**
     * Per root, the view that had focus when select went down; activates compares it with the view
     * focused at release.
     */
    private static final WeakHashMap<View, View> pressed = new WeakHashMap<>();
    /**
     * Roots that already have listeners; dispatch calls install on every key, so without this the
     * listeners would stack.
     */
    private static final WeakHashMap<View, Boolean> installed = new WeakHashMap<>();
    /**
     * Fields whose editor dialog is open, so a repeated select cannot open a second dialog; the
     * dismiss listener clears the entry.
     */
    private static final WeakHashMap<EditText, Boolean> editing = new WeakHashMap<>();

    /**
     * The mask drops the night-mode bits of uiMode before comparing; a device that reports the
     * fire_tv feature counts as TV in any mode.
     */
    public static boolean isTv(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /** Route remote keys inside a Fire TV dialog before Android consumes them. */
    public static void dialog(Dialog dialog) {
        // Non-TV devices and windowless dialogs keep the default key handling.
        if (dialog.getWindow() == null || !isTv(dialog.getContext())) {
            return;
        }
        View root = dialog.getWindow().getDecorView();
        install(root);
        // BACK while the tagged editor has focus is swallowed on DOWN and cancels only on an
        // uncanceled UP, so one press closes the dialog once.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                View focusedView = root.findFocus();
                if (focusedView instanceof EditText
                        && Boolean.TRUE.equals(focusedView.getTag(KEYBOARD_MODE))) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        dialogInterface.cancel();
                    }
                    return true;
                }
            }
            return route(root, event);
        });
        TvComfort117.dialog(dialog);
    }

    private static void install(View root) {
        if (installed.containsKey(root)) {
            return;
        }
        installed.put(root, true);
        prepare(root);
        TvComfort117.apply(root);
        // Running prepare again after each layout makes views added later reachable too.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            prepare(root);
            TvComfort117.apply(root);
        });
        // The listener keeps the last outlined view, its original foreground and the outline that
        // was set, so it can undo its own change.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            View last;
            Drawable previous;
            Drawable installed;

            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // The old foreground is restored only if the outline is still in place, so a
                // foreground set by other code after the focus change survives.
                if (last != null && last.getForeground() == installed) {
                    last.setForeground(previous);
                }
                last = null;
                previous = null;
                if (newFocus == null || FocusOwnership.managed(newFocus) || newFocus instanceof AdapterView) {
                    return;
                }
                last = newFocus;
                previous = newFocus.getForeground();
                GradientDrawable outline = new GradientDrawable();
                outline.setColor(Color.TRANSPARENT);
                // Radius is 10dp and stroke 2dp, with at least 2 px; at density 1.5 that gives 15
                // px and round(3.0)=3 px, and at 0.75 round(1.5)=2 px.
                outline.setCornerRadius(10 * newFocus.getResources().getDisplayMetrics().density);
                outline.setStroke(Math.max(2, Math.round(2 * newFocus.getResources().getDisplayMetrics().density)), 0xffdce0e6);
                installed = outline;
                newFocus.setForeground(outline);
            }
        });
    }

    /**
     * Returns false off TV so the activity handles the key itself; otherwise it refreshes the
     * lanes and listeners before routing.
     */
    public static boolean dispatch(Activity activity, KeyEvent event) {
        if (!isTv(activity)) {
            return false;
        }
        View root = activity.getWindow().getDecorView();
        collectNavigation(activity);
        install(root);
        return route(root, event);
    }

    @SuppressWarnings("unchecked")
    private static void collectNavigation(Activity activity) {
        try {
            // getDeclaredField looks only at the activity's own class; a missing field, a null
            // value or a non-Map value all end in the catch.
            Field field = activity.getClass().getDeclaredField("navigation");
            field.setAccessible(true);
            Object value = field.get(activity);
            for (Object item : ((Map<?, ?>) value).values()) {
                if (item instanceof View) {
                    navigation.put((View) item, true);
                }
            }
        } catch (Exception ignored) {
            // Screens without a navigation map are routed without lanes.
        }
    }

    /**
     * Recursive: it turns off the platform focus highlight on API 26+ and makes enabled, clickable
     * non-adapter views focusable so the D-pad can reach them.
     */
    private static void prepare(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && view.isFocusable()) {
            view.setDefaultFocusHighlightEnabled(false);
        }
        if (view.isClickable() && view.isEnabled() && !(view instanceof AdapterView)) {
            view.setFocusable(true);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                prepare(group.getChildAt(i));
            }
        }
    }

    /**
     * Depth-first in child order, so list order is layout order. Hidden or disabled subtrees are
     * skipped, and a group that blocks descendants may be added while its children are not.
     */
    private static void collect(View parent, ArrayList<View> output) {
        if (parent.getVisibility() != View.VISIBLE || !parent.isEnabled()) {
            return;
        }
        if (parent.isFocusable() && (parent.isClickable() || parent instanceof EditText
                || parent instanceof Spinner || parent instanceof ListView || parent instanceof SeekBar)) {
            output.add(parent);
        }
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            if (group.getDescendantFocusability() == ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), output);
            }
        }
    }

    /**
     * Screen coordinates put views from different parents into one space for score.
     */
    private static Rect bounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Lower is better: distance ahead plus three times the off-axis distance, plus 10000 without
     * perpendicular overlap. Right from centre (100,100): a candidate at (300,130) that overlaps
     * scores 200+90=290; one at (150,400) without overlap scores 50+900+10000=10950.
     */
    static double score(Rect current, Rect candidate, int direction) {
        int currentX = current.centerX();
        int currentY = current.centerY();
        int targetX = candidate.centerX();
        int targetY = candidate.centerY();
        int primary;
        int secondary;
        if (direction == View.FOCUS_RIGHT) {
            primary = targetX - currentX;
            secondary = Math.abs(targetY - currentY);
        } else if (direction == View.FOCUS_LEFT) {
            primary = currentX - targetX;
            secondary = Math.abs(targetY - currentY);
        } else if (direction == View.FOCUS_DOWN) {
            primary = targetY - currentY;
            secondary = Math.abs(targetX - currentX);
        } else {
            primary = currentY - targetY;
            secondary = Math.abs(targetX - currentX);
        }
        // The candidate's centre must lie more than 1 px ahead; equal or trailing centres can
        // never win.
        if (primary <= 1) {
            return Double.MAX_VALUE;
        }
        boolean overlaps = direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT
                ? candidate.bottom > current.top && candidate.top < current.bottom
                : candidate.right > current.left && candidate.left < current.right;
        return primary + secondary * 3.0 + (overlaps ? 0 : 10000);
    }

    /** Vertical moves stay within one lane: navigation views or content views. */
    static boolean laneAllowed(boolean currentNavigation, boolean candidateNavigation, int direction) {
        // Left and right pass whatever the lanes, so only horizontal moves can cross between
        // navigation and content views.
        return direction != View.FOCUS_UP && direction != View.FOCUS_DOWN
                || currentNavigation == candidateNavigation;
    }

    /** A press activates only when released uncanceled on the view it started on. */
    static boolean activates(Object pressedView, Object focusedView, boolean canceled) {
        // Identity comparison; a release with no recorded press (null) never activates.
        return !canceled && pressedView != null && pressedView == focusedView;
    }

    /**
     * Edits a copy of the field's text in a modal dialog; the field changes only when the positive
     * button is pressed.
     */
    private static void edit(EditText source) {
        if (editing.containsKey(source)) {
            return;
        }
        editing.put(source, true);
        // A hint containing "search" or "find" in any case switches the button label to Find and
        // schedules the submit after applying.
        boolean search = source.getHint() != null && (source.getHint().toString().toLowerCase(Locale.ROOT).contains("search")
                || source.getHint().toString().toLowerCase(Locale.ROOT).contains("find"));
        // A one-element array lets the lambdas share and update the window token.
        IBinder[] token = new IBinder[1];
        EditText input = new EditText(source.getContext());
        input.setTag(KEYBOARD_MODE, true);
        input.setSingleLine(source.getMaxLines() == 1);
        input.setInputType(source.getInputType());
        input.setText(source.getText());
        input.setHint(source.getHint());
        input.setTextColor(0xfff3eff8);
        input.setHintTextColor(0xffaca3b7);
        input.setPadding(24, 20, 24, 20);
        input.setFocusableInTouchMode(true);
        input.setShowSoftInputOnFocus(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        AlertDialog.Builder builder = new AlertDialog.Builder(source.getContext())
                .setTitle(source.getHint() == null ? "Enter text" : source.getHint())
                .setView(input)
                .setPositiveButton(search ? "Find" : "Apply", (dialog, which) -> {
                    // Copies the text back and puts the caret at the end before closing.
                    source.setText(input.getText());
                    source.setSelection(source.length());
                    dialog.dismiss();
                    // Dismiss the modal before relying on the screen's existing search handler.
                    if (search) source.post(new FirestickSubmit225(source));
                })
                .setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        // Runs on apply, cancel or BACK. The saved token is tried first because the editor's own
        // token can be null once its window is gone.
        dialog.setOnDismissListener(d -> {
            try {
                input.setShowSoftInputOnFocus(false);
                input.clearFocus();
                InputMethodManager imm = (InputMethodManager) input.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                IBinder binder = token[0] != null ? token[0] : input.getWindowToken();
                if (binder != null && imm != null) {
                    imm.hideSoftInputFromWindow(binder, 0);
                }
            } catch (Exception ignored) {
            }
            // Clearing the entry lets the same field open the editor again.
            token[0] = null;
            editing.remove(source);
        });
        PageTheme.show(dialog);
        // Installs remote routing on the dialog; the flag changes let its window take focus and
        // input, and the soft input mode asks for the keyboard to show with the window resized.
        dialog(dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // PREVIOUS or BACK cancel, and actions that SearchActions.accepts press the positive
        // button; anything else returns false. A key event acts only on an uncanceled UP, while an
        // IME action with a null event acts at once; both are consumed.
        input.setOnEditorActionListener((view, actionId, event) -> {
            int keyCode = event == null ? -1 : event.getKeyCode();
            if (actionId != EditorInfo.IME_ACTION_PREVIOUS && keyCode != KeyEvent.KEYCODE_BACK
                    && !SearchActions.accepts(actionId, keyCode)) {
                return false;
            }
            if (event == null || (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())) {
                // Ignores actions that arrive after the dialog has already closed.
                if (!dialog.isShowing()) return true;
                // Previous or BACK closes the editor; any other accepted action applies it.
                if (actionId == EditorInfo.IME_ACTION_PREVIOUS || keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                } else {
                    Button apply = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (apply != null) apply.performClick();
                }
            }
            return true;
        });
        input.requestFocusFromTouch();
        input.setSelection(input.length());
        // Saved early so the dismiss listener has a token even if the delayed step below never
        // runs.
        token[0] = input.getWindowToken();
        // After 150 ms the keyboard is requested only if the dialog still shows and the editor
        // holds focus in a focused window; the token is refreshed first.
        input.postDelayed(() -> {
            if (!dialog.isShowing() || !input.isAttachedToWindow()
                    || !input.hasFocus() || !input.hasWindowFocus()) return;
            IBinder binder = input.getWindowToken();
            if (binder == null) return;
            token[0] = binder;
            InputMethodManager imm = (InputMethodManager) input.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 150);
    }

    /**
     * Clicks the first sibling Button labelled Find or Go (any case); only direct siblings are
     * searched. Failing that, it fires IME_ACTION_SEARCH on the field so its own editor-action
     * handling runs.
     */
    private static void submitOriginal(EditText source) {
        if (source.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) source.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child instanceof Button) {
                    String text = ((Button) child).getText().toString();
                    if (text.equalsIgnoreCase("Find") || text.equalsIgnoreCase("Go")) {
                        child.performClick();
                        return;
                    }
                }
            }
        }
        source.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Returns true when the key is consumed. Handlers that TvBrowse or VisibilityRemote report as
     * owners get false so default dispatch proceeds.
     */
    private static boolean route(View root, KeyEvent event) {
        if (TvComfort117.route(root, event)) {
            return true;
        }
        if (TvBrowse.owns(root, event) || VisibilityRemote.owns(root, event)) {
            return false;
        }
        int key = event.getKeyCode();
        boolean center = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        int direction = key == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : key == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : key == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : key == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        // BACK, media and other keys are never consumed here.
        if (!center && direction == 0) {
            return false;
        }
        View focused = root.findFocus();
        if (focused instanceof EditText && Boolean.TRUE.equals(focused.getTag(KEYBOARD_MODE))) {
            // Let the modal keyboard handle arrows, BACK and confirmation in its own lifecycle.
            return false;
        }
        if (center) {
            // Select sends DOWN, then optional repeats or LONG_PRESS, and finally UP or CANCEL.
            // Consume the whole sequence and fire the click exactly once.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The first DOWN records the pressed view. A later long-press DOWN fires
                // performLongClick once, only if focus has not moved and the view is
                // long-clickable, and marks the root only when the listener consumed it.
                if (event.getRepeatCount() == 0 && focused != null) {
                    pressed.put(root, focused);
                    longPressed.remove(root);
                } else if (event.isLongPress() && focused != null && focused == pressed.get(root)
                        && focused.isLongClickable() && !longPressed.containsKey(root)
                        && focused.performLongClick()) {
                    longPressed.put(root, true);
                }
                // DOWN is left unconsumed for adapters, spinners and seek bars so those widgets
                // still receive it.
                return focused != null && !(focused instanceof AdapterView)
                        && !(focused instanceof Spinner) && !(focused instanceof SeekBar);
            }
            // Any non-DOWN action ends the press, so the recorded view is always cleared here.
            View centered = pressed.remove(root);
            if (longPressed.remove(root) != null) {
                // The long-click listener already consumed the press.
                return true;
            }
            // A canceled press, or one where focus moved between DOWN and UP, is consumed without
            // a click.
            if (!activates(centered, focused, event.isCanceled())) {
                return true;
            }
            if (focused instanceof EditText) {
                // Text fields open the remote-friendly editor dialog.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    edit((EditText) focused);
                }
                return true;
            }
            if (focused != null && focused.isClickable() && !(focused instanceof AdapterView)
                    && !(focused instanceof Spinner) && !(focused instanceof SeekBar)) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    focused.performClick();
                }
                return true;
            }
            // An adapter, spinner, seek bar or non-clickable view falls through to the platform.
            return false;
        }
        // Let advanced platform controls keep their internal vertical/horizontal behaviour.
        if (focused instanceof SeekBar || focused instanceof Spinner || focused instanceof AdapterView) {
            return false;
        }
        // Candidates are gathered afresh on every arrow key, since layout may have changed.
        ArrayList<View> candidates = new ArrayList<>();
        collect(root, candidates);
        // With nothing focused, focus goes to the first text field in layout order, else the first
        // candidate. Focus moves only on DOWN, but both DOWN and UP are consumed.
        if (focused == null) {
            View target = null;
            for (View candidate : candidates) {
                if (candidate instanceof EditText) {
                    target = candidate;
                    break;
                }
            }
            if (target == null && !candidates.isEmpty()) {
                target = candidates.get(0);
            }
            if (target == null) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                target.requestFocus(direction);
                target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), false);
            }
            return true;
        }
        Rect source = bounds(focused);
        View best = null;
        double bestScore = Double.MAX_VALUE;
        boolean sourceNavigation = navigation.containsKey(focused);
        // On Right, the first text field in layout order that starts beyond the focused view's
        // right edge is preselected. The skip in the loop below then keeps it over any better
        // score, whatever its vertical distance.
        if (direction == View.FOCUS_RIGHT) {
            for (View candidate : candidates) {
                if (candidate instanceof EditText && bounds(candidate).left > source.right) {
                    best = candidate;
                    break;
                }
            }
        }
        for (View candidate : candidates) {
            // Zero-sized views are skipped because they cannot show focus.
            if (candidate == focused || candidate.getWidth() == 0 || candidate.getHeight() == 0) {
                continue;
            }
            if (!laneAllowed(sourceNavigation, navigation.containsKey(candidate), direction)) {
                continue;
            }
            double candidateScore = score(source, bounds(candidate), direction);
            if (candidateScore < bestScore) {
                if (best instanceof EditText && direction == View.FOCUS_RIGHT
                        && bounds(best).left > source.right) {
                    continue;
                }
                best = candidate;
                bestScore = candidateScore;
            }
        }
        // With no target, Up and Down are still consumed so the platform cannot move focus across
        // lanes; Left and Right go back to the platform.
        if (best == null) {
            return direction == View.FOCUS_UP || direction == View.FOCUS_DOWN;
        }
        // requestRectangleOnScreen scrolls the target into view inside scrolling parents.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            best.requestFocus(direction);
            best.requestRectangleOnScreen(new Rect(0, 0, best.getWidth(), best.getHeight()), false);
        }
        return true;
    }

    /**
     * Entry point that FirestickSubmit225 calls once the field's window has focus again.
     */
    public static void finishSearch225(EditText source) {
        submitOriginal(source);
    }

}

/*
 * Restyles an activity's sidebar rail for TV once, then keeps it in step with the window. install
 * copies out the rail's Button children, rebuilds the rail as a hidden brand header followed by
 * those buttons restyled, and gives each button D-pad up/down handling that walks only visible,
 * enabled, focusable buttons. The shell is stored as a keyed tag on the rail, so a second install
 * returns early. Decor-view attach and detach add or remove global layout and focus listeners that
 * forward to TvChrome. sync calls TvSidebar195.arrange, relinks focus ids and then calls
 * PremiumTv219.navigation.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import tv.ralnenix.client.PremiumTv219;
import tv.ralnenix.client.TvScreenFit217;
import tv.ralnenix.client.TvSidebar195;

final class TvShell implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnGlobalFocusChangeListener, View.OnAttachStateChangeListener, Runnable {
    /**
     * View-tag key under which the shell is stored on the rail; a non-null value there marks the
     * rail as already installed.
     */
    private static final int KEY = 2131720945;

    private final Activity host;
    private final LinearLayout rail;
    private final View root;
    /**
     * Identity maps key buttons by reference, so two buttons that compare equal still get separate
     * entries.
     */
    private final IdentityHashMap<Button, Drawable> surfaces = new IdentityHashMap<>();
    private final IdentityHashMap<Button, Integer> iconColors = new IdentityHashMap<>();
    /**
     * Stops the listeners from being registered twice; onViewDetachedFromWindow clears it.
     */
    private boolean observing;
    private boolean pending;

    private TvShell(Activity activity, LinearLayout sidebar) {
        host = activity;
        rail = sidebar;
        root = activity.getWindow().getDecorView();
    }

    private int dp(int value) {
        return StudioShell.dp(host, value);
    }

    /**
     * Returns without changes when not in TV mode, when the rail field is null or when the rail is
     * already tagged. Any Throwable is caught and discarded, so this method never throws to its
     * caller.
     */
    static void install(Activity activity) {
        try {
            if (!PageTheme.tv(activity)) return;
            LinearLayout sidebar = (LinearLayout) StudioShell.readField(activity, "rail");
            if (sidebar == null || sidebar.getTag(KEY) != null) return;
            TvShell shell = new TvShell(activity, sidebar);
            // The keyed tag is set before the rebuild so that re-entry returns early; the keyed
            // tag and the plain tag below are separate slots.
            sidebar.setTag(KEY, shell);
            sidebar.setTag("studio-tv-sidebar");
            // Buttons are copied out first because removeAllViews drops every child; children that
            // are not Buttons are not added back.
            ArrayList<Button> saved = new ArrayList<>();
            for (int index = 0; index < sidebar.getChildCount(); index++)
                if (sidebar.getChildAt(index) instanceof Button) saved.add((Button) sidebar.getChildAt(index));
            sidebar.removeAllViews();
            sidebar.setPadding(0, 0, shell.dp(16), 0);
            sidebar.setBackgroundColor(0xff0b0b0b);
            sidebar.setForeground(null);
            sidebar.setFocusable(false);
            sidebar.setFocusableInTouchMode(false);
            // The rail itself is not focusable, so focus entering it goes to a descendant button.
            sidebar.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            FrameLayout brand = new FrameLayout(activity);
            brand.setTag("studio-tv-wordmark");
            brand.setContentDescription("RivalTV");
            brand.addView(new BrandView(activity), new FrameLayout.LayoutParams(shell.dp(128), shell.dp(32),
                    Gravity.CENTER_VERTICAL));
            // -1 is MATCH_PARENT. The header is 60dp tall but GONE, so it takes no space unless it
            // is made visible.
            LinearLayout.LayoutParams brandLayout = new LinearLayout.LayoutParams(-1, shell.dp(60));
            brand.setVisibility(View.GONE);
            sidebar.addView(brand, brandLayout);
            // Buttons go back in their original order after the header, so the header is child 0.
            for (Button button : saved) {
                sidebar.addView(button);
                shell.decorate(button);
            }
            if (sidebar.getParent() instanceof View) {
                View frame = (View) sidebar.getParent();
                frame.setForeground(null);
                frame.setFocusable(false);
                ViewGroup.LayoutParams frameLayout = frame.getLayoutParams();
                frameLayout.width = shell.dp(152);
                frame.setLayoutParams(frameLayout);
                // The frame is set to 152dp wide in every case; its parent is fitted and
                // recoloured only when it is a LinearLayout.
                if (frame.getParent() instanceof LinearLayout) {
                    View rootView = (View) frame.getParent();
                    TvScreenFit217.apply(rootView);
                    rootView.setBackgroundColor(0xff0b0b0b);
                }
            }
            shell.organize();
            rootAttach(shell);
            shell.sync();
        } catch (Throwable original) {
        }
    }

    private static void rootAttach(TvShell shell) {
        shell.root.addOnAttachStateChangeListener(shell);
        // A decor view that is already attached gets no attach callback for its current
        // attachment, so listeners are added directly.
        if (shell.root.isAttachedToWindow()) shell.observe();
    }

    private void observe() {
        if (observing) return;
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
        observing = true;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        observe();
        // A layout pass runs at once on attach rather than waiting for the next global layout.
        onGlobalLayout();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Removing from an observer that is no longer alive throws IllegalStateException, so
        // removal runs only while it is alive.
        if (observing && root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            root.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
        }
        observing = false;
        // Cancels any posted run of this shell so it cannot fire after detach.
        root.removeCallbacks(this);
        pending = false;
    }

    @Override
    public void onGlobalLayout() {
        TvChrome.layout(this);
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        TvChrome.focus(this, oldFocus, newFocus);
    }

    @Override
    public void run() {
        pending = false;
        if (root.isAttachedToWindow()) sync();
    }

    /**
     * Minimum sizes are zeroed so the row height comes only from rowHeight. Each button also gets
     * a fresh surface drawable from states().
     */
    private void decorate(Button button) {
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), 0, dp(8), 0);
        button.setCompoundDrawablePadding(dp(10));
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        button.setForeground(null);
        LinearLayout.LayoutParams scroll = new LinearLayout.LayoutParams(-1, rowHeight(button));
        scroll.bottomMargin = dp(4);
        button.setLayoutParams(scroll);
        surfaces.put(button, states());
        button.setFocusable(true);
        // linkFocus refers to buttons by id, so a button without one gets a generated id.
        if (button.getId() == View.NO_ID) button.setId(View.generateViewId());
        button.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only up and down are handled here; other keys return false and keep their
                // default handling.
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    ArrayList<Button> order = focusOrder();
                    int current = order.indexOf(view);
                    if (current >= 0) {
                        // Clamped at both ends: with 5 buttons and focus on index 4, Down gives
                        // min(4, 5) = 4, so focus stays on the last button; Up on index 0 stays on
                        // index 0.
                        Button next = order.get(Math.max(0, Math.min(order.size() - 1,
                                current + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1))));
                        next.requestFocus();
                        // Passing true asks the parents to scroll at once so the whole button is
                        // on screen.
                        next.requestRectangleOnScreen(new Rect(0, 0, next.getWidth(), next.getHeight()), true);
                    }
                }
                // Both the down and up events of up/down keys are consumed, so default focus
                // search never sees them, even when the view is not in the focus order and focus
                // does not move.
                return true;
            }
        });
    }

    /**
     * The first match wins, so order matters: "live sports" maps to "live" because live is tested
     * before sport. "search" must match exactly, and a label with no match maps to "movie".
     */
    private String icon(Button button) {
        String label = button.getText().toString().toLowerCase(Locale.ROOT);
        if (label.startsWith("favourites")) return "list";
        if (label.equals("search")) return "search";
        if (label.contains("home")) return "home";
        if (label.contains("live")) return "live";
        if (label.contains("series")) return "series";
        if (label.contains("sport")) return "sports";
        if (label.contains("setting")) return "settings";
        if (label.contains("list")) return "list";
        return "movie";
    }

    private int gap(Button button) {
        return 0;
    }

    /**
     * Built fresh from the rail's current children on each call; the header is never included
     * because it is not a Button.
     */
    private ArrayList<Button> focusOrder() {
        ArrayList<Button> order = new ArrayList<>();
        for (int index = 0; index < rail.getChildCount(); index++) {
            View child = rail.getChildAt(index);
            if (child instanceof Button && child.getVisibility() == View.VISIBLE && child.isEnabled()
                    && child.isFocusable()) order.add((Button) child);
        }
        return order;
    }

    /**
     * Map.put replaces any value already stored under "Saved".
     */
    static void registerSaved(Map pending, Object favourites) {
        pending.put("Saved", favourites);
    }

    /**
     * The first button's up link and the last button's down link point to themselves. With buttons
     * A, B and C, A goes up to A and C goes down to C. An empty order leaves every link unchanged.
     */
    private void linkFocus() {
        ArrayList<Button> order = focusOrder();
        for (int current = 0; current < order.size(); current++) {
            Button item = order.get(current);
            item.setNextFocusUpId(order.get(Math.max(0, current - 1)).getId());
            item.setNextFocusDownId(order.get(Math.min(order.size() - 1, current + 1)).getId());
        }
    }

    static void homeShortcuts(View home) {
    }

    private void organize() {
        linkFocus();
    }

    /**
     * Example: a line height of 20px at density 2 gives max(20 + 24, 76) = 76px, so the 38dp floor
     * wins.
     */
    private int rowHeight(Button button) {
        return Math.max(button.getLineHeight() + dp(12), dp(38));
    }

    private Drawable states() {
        return TvSidebar195.surface(host);
    }

    /**
     * linkFocus runs after arrange, so the links are computed from the rail as it stands after
     * that call.
     */
    private void sync() {
        Activity hostActivity = host;
        LinearLayout shellRail = rail;
        TvSidebar195.arrange(hostActivity, shellRail);
        linkFocus();
        PremiumTv219.navigation(hostActivity, shellRail);
    }
}

/*
 * Restyles the client's generated views in a dark theme and builds the settings screen from dialog
 * sheets. The button helpers stack: spacingOnly sets geometry and re-runs space whenever the
 * button is attached, action adds the state backgrounds and text colours, and primary then
 * replaces the background again. loadingViews rebuilds a busy panel around the caller's views, and
 * feature walks the feature viewport with polishTree. settings builds four cards, and each card
 * opens a sheet. Each sheet is recorded per activity in sheets, so close, which navigate calls
 * first, can dismiss every open sheet before the page changes.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import tv.ralnenix.client.AccountSettings234;
import tv.ralnenix.client.ButtonBorder172;
import tv.ralnenix.client.CrispPalette121;
import tv.ralnenix.client.FeatureSettings193;
import tv.ralnenix.client.HeaderClock;
import tv.ralnenix.client.Modern167;
import tv.ralnenix.client.NavigationPrimary;
import tv.ralnenix.client.SetupSettings147;
import tv.ralnenix.client.TvFeatures176;
import tv.ralnenix.premium.PageTheme;
import tv.ralnenix.premium.SourcePolicy;

public final class SharpStyle {
    static final int LINE = 0xFF303030;
    static final int BG = 0xFF0B0B0B;
    static final int SURFACE = 0xFF181818;
    static final int TEXT = 0xFFF5F5F5;
    static final int ACCENT = 0xFFDCE0E6;
    static final int MUTED = 0xFFADADAD;
    /**
     * Open settings sheets for each activity. The keys are weak, and the dismiss listener in sheet
     * removes each dialog and drops a list once it is empty.
     */
    private static final Map<Activity, List<AlertDialog>> sheets = new WeakHashMap<Activity, List<AlertDialog>>();
    /**
     * Marks buttons that already have the attach listener, so repeated spacingOnly calls register
     * it only once.
     */
    private static final Map<Button, Boolean> spaced = new WeakHashMap<Button, Boolean>();

    /**
     * Builds a rounded rectangle with its radius in dp. A stroke of 0 skips the border, and any
     * other value passes a 1dp width and that colour to ButtonBorder172.clear.
     */
    static GradientDrawable surface(Context c, int fill, int stroke, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(Bridge.dp(c, radiusDp));
        if (stroke != 0) ButtonBorder172.clear(d, Bridge.dp(c, 1), stroke);
        return d;
    }

    /**
     * A StateListDrawable uses the first state set that matches, in the order added. Focus
     * therefore beats pressed and selected, and the empty set is the fallback.
     */
    static Drawable focus(Context context) {
        StateListDrawable s = new StateListDrawable();
        GradientDrawable focused = surface(context, 0xFF19191E, 0xFFF5F5F7, 12);
        // The focused layer gets a second clear call at 2dp, on top of the 1dp border that surface
        // already applied.
        ButtonBorder172.clear(focused, Bridge.dp(context, 2), 0xFFF5F5F7);
        s.addState(new int[] { android.R.attr.state_focused }, focused);
        s.addState(new int[] { android.R.attr.state_pressed }, surface(context, 0xFF292D35, 0xFFF5F5F7, 12));
        s.addState(new int[] { android.R.attr.state_selected }, surface(context, 0xFF292D35, 0, 12));
        s.addState(new int[0], surface(context, 0xFF1B1924, 0, 12));
        return s;
    }

    /**
     * Calls spacingOnly first and then forces 16dp side padding. A later window attach runs space
     * again, which may reset the padding from the button's width.
     */
    public static void action(Button button) {
        spacingOnly(button);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextSize(15f); button.setAllCaps(false);
        button.setBackground(focus(button.getContext()));
        // The negated enabled attribute matches disabled buttons, which get the dimmer grey. Every
        // other state falls through to the empty set.
        button.setTextColor(new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled }, new int[0] }, new int[] { 0xFFB8BBC3, 0xFFF5F5F7 }));
        button.setMinHeight(Bridge.dp(button.getContext(), 48));
        button.setMinimumHeight(Bridge.dp(button.getContext(), 48));
        button.setPadding(Bridge.dp(button.getContext(), 16), 0, Bridge.dp(button.getContext(), 16), 0);
        // Clearing the background tint keeps the state colours above from being recoloured. The
        // failure of this call is ignored.
        try { Bridge.call(button, "setBackgroundTintList", (Object)null); } catch (Exception ignored) {}
        CrispPalette121.style(button, false); Modern167.button(button);
    }

    /** Uniform generated button geometry without replacing its view-specific focus background. */
    public static void spacingOnly(Button button) {
        button.setIncludeFontPadding(false);
        button.setMinHeight(Bridge.dp(button.getContext(), 48));
        button.setMinimumHeight(Bridge.dp(button.getContext(), 48));
        button.setGravity(Gravity.CENTER); button.setMaxLines(2); button.setEllipsize(TextUtils.TruncateAt.END);
        // Layout params and parent may only be final after attachment, so spacing is reapplied on
        // every attach as well as now.
        if (!spaced.containsKey(button)) {
            spaced.put(button, true);
            button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) { space(button); }
                public void onViewDetachedFromWindow(View v) {}
            });
        }
        space(button);
    }

    /**
     * Side padding comes from a fixed width: 64dp or less gives 8, 96dp or less gives 12, and
     * anything else gives 16. For example, an 80dp width gets 12dp. Null params, WRAP_CONTENT and
     * MATCH_PARENT all get 16, because those constants are negative.
     */
    private static void space(Button button) {
        Context c = button.getContext();
        ViewGroup.LayoutParams raw = button.getLayoutParams();
        int pad = raw != null && raw.width > 0
                ? (raw.width <= Bridge.dp(c, 64) ? 8
                : raw.width <= Bridge.dp(c, 96) ? 12 : 16)
                : 16;
        button.setPadding(Bridge.dp(c, pad), 0, Bridge.dp(c, pad), 0);
        // Margins and the height floor apply only to a child of a LinearLayout. Any other button
        // keeps only the padding.
        if (!(raw instanceof LinearLayout.LayoutParams) || !(button.getParent() instanceof LinearLayout)) return;
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) raw; LinearLayout parent = (LinearLayout) button.getParent();
        // Fixed heights below 48dp are raised to 48dp. Negative wrap or match heights are left
        // alone.
        if (p.height > 0 && p.height < Bridge.dp(c, 48)) p.height = Bridge.dp(c, 48);
        if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
            // In a horizontal row of five or more children, a weighted button is tightened to 10dp
            // padding.
            if (parent.getChildCount() >= 5 && p.weight > 0f) {
                button.setPadding(Bridge.dp(c, 10), 0, Bridge.dp(c, 10), 0);
                // Crowded weighted rows get tighter padding and a 13sp text ceiling.
                float density = c.getResources().getDisplayMetrics().scaledDensity, ceiling = 13f;
                // getTextSize returns pixels, so dividing by scaledDensity gives sp. For example,
                // 30px at a density of 2 is 15sp, which is above 13, so the text becomes 13sp.
                if (button.getTextSize()/density > ceiling) button.setTextSize(ceiling);
            }
            // Margins only ever grow to the 4dp minimum and never shrink. Horizontal rows widen
            // the side margins, and vertical stacks widen top and bottom.
            p.leftMargin = Math.max(p.leftMargin, Bridge.dp(c, 4));
            p.rightMargin = Math.max(p.rightMargin, Bridge.dp(c, 4));
        } else {
            p.topMargin = Math.max(p.topMargin, Bridge.dp(c, 4));
            p.bottomMargin = Math.max(p.bottomMargin, Bridge.dp(c, 4));
        }
        // p was changed in place, so it is set again to trigger a new layout.
        button.setLayoutParams(p);
    }

    /**
     * Takes the shared geometry but keeps the button's own background, aligning the text left
     * instead of centred.
     */
    public static void navigation(Button button) {
        spacingOnly(button); button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    /**
     * Replaces the background set by action. The disabled state is added first, so a disabled
     * button that is focused still shows the disabled surface.
     */
    public static void primary(Button button) {
        action(button);
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[] { -android.R.attr.state_enabled }, surface(button.getContext(), 0xFF09090B, 0, 10));
        s.addState(new int[] { android.R.attr.state_focused }, surface(button.getContext(), 0xFFF5F5F7, 0xFFF5F5F7, 10));
        s.addState(new int[0], surface(button.getContext(), 0xFF292D35, 0, 10));
        button.setBackground(s); NavigationPrimary.apply(button); CrispPalette121.style(button, true);
    }

    /**
     * Rewrites a few known labels by exact match and leaves any other text unchanged. The
     * dashboard-preparing label is hidden, not reworded.
     */
    public static void text(TextView label) {
        String value = label.getText().toString(); TextView row = label;
        row.setIncludeFontPadding(false);
        if (value.equals("Your unfinished movies and episodes · enabled categories only")) row.setText("Pick up where you left off");
        else if (value.equals("Preparing your dashboard from enabled categories…")) row.setVisibility(View.GONE);
        else if (value.equals("Preparing your visible movies and series…")) row.setText("Loading your collection…");
        else if (value.equals("Your collection")) row.setText("For you");
    }

    /** Present the panel's loading text and cancel control as one styled panel. */
    public static void loading(LinearLayout panel) {
        try {
            // Reads the status, cancel and motion views from the panel by name. Any exception,
            // including a failed cast, is swallowed.
            loadingViews(panel, (TextView) Bridge.get(panel, "status"), (Button) Bridge.get(panel, "cancel"), (View) Bridge.get(panel, "motion"), "Updating your library");
        } catch (Exception ignored) {}
    }

    /** Rebuild the panel as a titled busy surface holding the caller's status, cancel and motion views. */
    public static void loadingViews(LinearLayout panel, TextView status, Button cancel, View motion, String title) {
        Context context = panel.getContext();
        // addView refuses a view that still has a parent, so each reused view is detached first.
        // motion is optional, but a null status or cancel would throw here.
        detach(status); detach(cancel); if (motion != null) detach(motion);
        panel.removeAllViews(); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.TOP);
        panel.setPadding(Bridge.dp(context, 24), Bridge.dp(context, 16), Bridge.dp(context, 24), Bridge.dp(context, 16));
        panel.setBackground(surface(context, 0xFF09090B, 0xFF1D2026, 10));
        LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout copy = new LinearLayout(context); copy.setOrientation(LinearLayout.VERTICAL);
        TextView heading = new TextView(context); heading.setText(title); heading.setTextSize(18f);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); heading.setTextColor(0xFFF5F5F7); copy.addView(heading);
        status.setTextSize(13f); status.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        status.setTextColor(0xFFB8BBC3); status.setMinHeight(0); status.setMinimumHeight(0); status.setMaxLines(2); status.setEllipsize(TextUtils.TruncateAt.END); status.setGravity(Gravity.LEFT); status.setPadding(0, Bridge.dp(context, 4), Bridge.dp(context, 16), 0); copy.addView(status);
        // A zero width with weight 1 lets the text column take whatever the fixed 88 by 48dp
        // cancel button leaves.
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // action runs before setText, and the label is always replaced with Cancel.
        action(cancel); cancel.setText("Cancel"); row.addView(cancel, new LinearLayout.LayoutParams(Bridge.dp(context, 88), Bridge.dp(context, 48)));
        panel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The optional motion view becomes a full-width 3dp strip 16dp below the row.
        if (motion != null) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Bridge.dp(context, 3)); p.topMargin = Bridge.dp(context, 16); panel.addView(motion, p); }
        // The status text as the caller set it is passed through VisualPolicy.phase.
        phaseText(status);
    }

    public static void phaseText(TextView status) { status.setText(VisualPolicy.phase(status.getText().toString())); }

    /**
     * Does nothing for a view with no parent.
     */
    private static void detach(View view) { if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view); }

    /** Enables filtering, anti-aliasing and dithering on bitmap drawables. */
    public static void image(ImageView image) {
        Drawable drawable = image.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmap = (BitmapDrawable) drawable;
            bitmap.setFilterBitmap(true); bitmap.setAntiAlias(true); drawable.setDither(true);
        }
    }

    public static String phase(String value) { return VisualPolicy.phase(value); }

    /**
     * Does the same as phaseText, but looks the status view up by name on the panel and ignores
     * any failure.
     */
    public static void phasePanel(LinearLayout panel) {
        try { TextView status = (TextView) Bridge.get(panel, "status");
            status.setText(VisualPolicy.phase(status.getText().toString())); } catch (Exception ignored) {}
    }

    /** Polish the feature viewport and overlay its paging indicator in the top-right corner. */
    public static void feature(Activity activity) {
        try {
            Object viewport = Bridge.get(activity, "featureViewport");
            if (!(viewport instanceof ViewGroup)) return;
            // The tree is polished before any early return, so this step runs even when the
            // viewport has no FrameLayout parent.
            polishTree((View) viewport);
            if (!(((View) viewport).getParent() instanceof FrameLayout)) return;
            FrameLayout stage = (FrameLayout) ((View) viewport).getParent();
            LinearLayout dots = (LinearLayout) Bridge.get(activity, "featurePaging");
            // The paging dots are moved into the stage only once. Later calls skip the move and
            // only bring the dots to the front again, above the viewport.
            if (dots.getParent() != stage) {
                detach(dots); dots.setPadding(Bridge.dp(activity, 4), 0, Bridge.dp(activity, 4), 0);
                dots.setBackground(surface(activity, 0xD90B0B0B, 0, 12));
                // The indicator is 48dp tall when the television flag is true and 30dp otherwise.
                // A missing flag throws, and that is caught below.
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Bridge.dp(activity, ((Boolean) Bridge.get(activity, "television")).booleanValue() ? 48 : 30), Gravity.TOP | Gravity.RIGHT);
                p.rightMargin = Bridge.dp(activity, 12); p.topMargin = Bridge.dp(activity, 12);
                stage.addView(dots, p);
            }
            dots.bringToFront();
            TextView count = (TextView) Bridge.get(activity, "featureIndicator");
            count.setTextSize(12f); count.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); count.setTextColor(0xFFF5F5F7);
            HeaderClock.sync181(activity.getWindow().getDecorView(), count);
        } catch (Exception ignored) {}
    }

    /**
     * Polishes the view itself, then its children depth-first, and calls NavigationPrimary.apply
     * last, so children are handled before their parent.
     */
    private static void polishTree(View view) {
        if ("featured-hero".equals(view.getTag())) {
            view.setBackground(surface(view.getContext(), 0xFF09090B, 0xFF30343C, 14));
            try { Bridge.call(view, "setClipToOutline", Boolean.TRUE); } catch (Exception ignored) {}
        }
        if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            if (image instanceof BitmapDrawable) { ((BitmapDrawable) image).setFilterBitmap(true); image.setDither(true); }
        }
        // Renaming the button to Watch now means a second pass matches neither label, so the
        // button keeps its first styling.
        if (view instanceof Button && "Watch".equals(((Button) view).getText().toString())) {
            action((Button) view); ((Button) view).setText("Watch now"); ((Button) view).setTextColor(0xFFF5F5F7);
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] { android.R.attr.state_focused }, surface(view.getContext(), 0xFFF5F5F7, 0xFFF5F5F7, 10));
            states.addState(new int[0], surface(view.getContext(), 0xFF292D35, 0, 10));
            ((Button) view).setBackground(states);
        } else if (view instanceof Button && "More info".equals(((Button) view).getText().toString())) {
            action((Button) view);
        }
        // Switches are Buttons and so are excluded here. The length check uses the text from
        // before displayTitle and text rewrote it.
        if (view instanceof TextView && !(view instanceof Button)) {
            TextView label = (TextView) view; String value = label.getText().toString();
            String cleaned = VisualPolicy.displayTitle(value); if (!cleaned.equals(value)) label.setText(cleaned);
            text(label); float density = label.getResources().getDisplayMetrics().scaledDensity; float sp = label.getTextSize()/density;
            // Text of 20sp or more gets the medium face. Otherwise, text longer than 80 characters
            // is shrunk to 14sp and clipped to two lines.
            if (sp >= 20f) label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            else if (value.length() > 80) {
                label.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                label.setTextSize(14f); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) polishTree(((ViewGroup) view).getChildAt(i));
        NavigationPrimary.apply(view);
    }

    /**
     * Clears the page and rebuilds it: a header with the title and a version line, then two rows
     * of two cards.
     */
    public static void settings(final Activity activity, final LinearLayout page) {
        page.removeAllViews(); page.setTag("settings-page");
        LinearLayout header = Bridge.box(activity); TextView title = Bridge.note(activity, "Settings");
        title.setTextColor(0xFFF5F5F7); title.setTextSize(26f); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // If the version lookup fails, the line reads RivalTV · with nothing after it.
        header.addView(title); header.addView(Bridge.note(activity, "RivalTV · " + version(activity))); page.addView(header);
        LinearLayout first = new LinearLayout(activity);
        first.addView(card(activity, "Library", "Refresh & categories", new Runnable() { public void run() { library(activity); } }), cardSize(activity));
        first.addView(card(activity, "Playback", "Picture & episodes", new Runnable() { public void run() { playback(activity); } }), cardSize(activity));
        page.addView(first);
        LinearLayout second = new LinearLayout(activity);
        second.addView(card(activity, "Account", "Playlists & connection", new Runnable() { public void run() { account(activity); } }), cardSize(activity));
        second.addView(card(activity, "App", "Updates & support", new Runnable() { public void run() { app(activity); } }), cardSize(activity));
        page.addView(second);
    }

    private static LinearLayout.LayoutParams cardSize(Activity a) {
        // A zero width with weight 1 makes the two cards in a row share it equally, at 112dp tall
        // with 6dp margins on every side.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Bridge.dp(a, 112), 1f);
        p.setMargins(Bridge.dp(a, 6), Bridge.dp(a, 6), Bridge.dp(a, 6), Bridge.dp(a, 6)); return p;
    }

    private static View card(final Activity activity, String title, String subtitle, final Runnable open) {
        LinearLayout row = Bridge.box(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(Bridge.dp(activity, 20), Bridge.dp(activity, 16), Bridge.dp(activity, 20), Bridge.dp(activity, 16));
        // The row is focusable so remote navigation can reach it, and its content description
        // joins the title and subtitle.
        row.setBackground(focus(activity)); row.setFocusable(true); row.setContentDescription(title + ", " + subtitle);
        TextView label = Bridge.note(activity, title); label.setTextColor(0xFFF5F5F7); label.setTextSize(20f); label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); row.addView(label);
        TextView detail = Bridge.note(activity, subtitle); detail.setTextSize(13f); detail.setMaxLines(2); row.addView(detail);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { open.run(); } });
        return row;
    }

    private static void sheet(Activity activity, String title, LinearLayout content) {
        // Three section hooks may add to the content before it is wrapped in the scroll view.
        SetupSettings147.sheet(content); SourcePolicy.section(activity, title, content); AccountSettings234.section(activity, title, content);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(content);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setNegativeButton("Back", null).create();
        // The dialog is registered before PageTheme.show, so close can reach it as soon as it
        // exists.
        List<AlertDialog> active = sheets.get(activity); if (active == null) { active = new ArrayList<AlertDialog>(); sheets.put(activity, active); }
        active.add(dialog);
        // On dismiss, the listener removes this dialog and drops the activity's list once it is
        // empty. If close already removed the list, it finds nothing and does nothing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) { List<AlertDialog> current = sheets.get(activity); if (current != null) { current.remove(dialog); if (current.isEmpty()) sheets.remove(activity); } } });
        PageTheme.show(dialog); AccountSettings234.window(activity, dialog);
    }

    private static void action(LinearLayout page, final Activity activity, String label, final String method) {
        // Calls Bridge.call with the method name on the activity. Every failure shows the same
        // request-running message.
        page.addView(Bridge.button(activity, label, new Runnable() { public void run() { try { Bridge.call(activity, method); } catch (Exception error) { Bridge.fail(activity, "This option is unavailable while a request is running."); } } }));
    }

    private static void toggle(LinearLayout page, final Activity activity, String label, final String key, boolean fallback) {
        Switch value = new Switch(activity); value.setText(label); value.setTextColor(0xFFF5F5F7); value.setTextSize(15f); value.setMinHeight(Bridge.dp(activity, 52)); value.setPadding(Bridge.dp(activity, 4), 0, Bridge.dp(activity, 8), 0);
        // The switch starts from the stored value or the fallback. Each change is written at once
        // with apply.
        value.setChecked(Bridge.prefs(activity).getBoolean(key, fallback));
        value.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton button, boolean checked) { Bridge.prefs(activity).edit().putBoolean(key, checked).apply(); } });
        page.addView(value);
    }

    private static void library(final Activity activity) {
        LinearLayout page = Bridge.box(activity); Button refresh = Bridge.button(activity, "Refresh library", new Runnable() { public void run() { try { Bridge.call(activity, "refreshAll"); } catch (Exception error) { Bridge.fail(activity, "Finish the current request before refreshing."); } } });
        // Refresh is enabled only when there is a session provider, the activity is not busy and
        // playback is not active. If a lookup throws, the button keeps its default enabled state.
        try { refresh.setEnabled(Bridge.session("provider") != null && !Boolean.TRUE.equals(Bridge.get(activity, "busy")) && !Boolean.TRUE.equals(Bridge.session("playbackActive"))); } catch (Exception ignored) {}
        page.addView(refresh);
        action(page, activity, "Manage categories", "settingsCategories");
        page.addView(Bridge.button(activity, "Viewing history", new Runnable() { public void run() { history(activity); } })); FeatureSettings193.library(activity, page); sheet(activity, "Library", page);
    }

    private static void playback(final Activity activity) {
        // Auto-retry defaults to on and auto-play next defaults to off when nothing is stored.
        LinearLayout page = Bridge.box(activity); page.addView(Bridge.button(activity, "Picture quality", new Runnable() { public void run() { Bridge.quality(activity); } })); toggle(page, activity, "Auto-retry playback", "recover", true); toggle(page, activity, "Auto-play next episode", "autonext", false); TvFeatures176.addScreenFit(activity, page); FeatureSettings193.playback(activity, page); sheet(activity, "Playback", page);
    }

    private static void account(final Activity activity) {
        LinearLayout page = Bridge.box(activity); page.addView(Bridge.button(activity, "Manage connection", new Runnable() { public void run() { navigate(activity, "Provider"); } })); page.addView(Bridge.button(activity, "Import playlist", new Runnable() { public void run() { navigate(activity, "Import"); } })); action(page, activity, "Privacy", "settingsPrivacy"); sheet(activity, "Account", page);
    }

    private static void app(final Activity activity) {
        LinearLayout page = Bridge.box(activity); page.addView(Bridge.button(activity, "Check for updates", new Runnable() { public void run() { AppUpdates.check(activity, true); } })); page.addView(Bridge.button(activity, "About RivalTV", new Runnable() { public void run() { navigate(activity, "About"); } })); page.addView(Bridge.button(activity, "Advanced", new Runnable() { public void run() { advanced(activity); } })); sheet(activity, "App", page);
    }

    private static void advanced(final Activity activity) {
        LinearLayout page = Bridge.box(activity); action(page, activity, "Diagnostics", "settingsDiagnostics"); action(page, activity, "Library information", "settingsLibraryInfo");
        // The credits page is still shown if storing the return target fails.
        page.addView(Bridge.button(activity, "Credits and licences", new Runnable() { public void run() { try { Bridge.put(activity, "creditsReturn", "Settings"); } catch (Exception ignored) {} navigate(activity, "Credits"); } }));
        sheet(activity, "Advanced", page);
    }

    private static void history(final Activity activity) {
        // Recent channels are stored under a key made from recent: and Bridge.scope(), so only the
        // current scope's list is removed.
        LinearLayout page = Bridge.box(activity); page.addView(Bridge.button(activity, "Clear recent channels", new Runnable() { public void run() { Bridge.prefs(activity).edit().remove("recent:" + Bridge.scope()).apply(); Bridge.fail(activity, "Recent channels cleared"); } }));
        // Calls a method on the activity by name. Any failure shows an unavailable message
        // instead.
        page.addView(Bridge.button(activity, "Clear viewing progress", new Runnable() { public void run() { try { Bridge.call(activity, "lambda$settings$30"); } catch (Exception error) { Bridge.fail(activity, "Viewing progress is unavailable at the moment."); } } })); sheet(activity, "Viewing history", page);
    }

    public static void close(Activity activity) {
        // The list is removed from the map before dismissing, so each dismiss listener finds
        // nothing to update. The loop also iterates over a copy.
        List<AlertDialog> active = sheets.remove(activity);
        if (active != null) for (AlertDialog dialog : new ArrayList<AlertDialog>(active)) if (dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Open sheets are dismissed before the new page is shown.
     */
    private static void navigate(Activity activity, String page) { close(activity); Bridge.show(activity, page); }

    /**
     * Any exception during the lookup gives an empty string.
     */
    private static String version(Activity a) { try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; } catch (Exception ignored) { return ""; } }
}

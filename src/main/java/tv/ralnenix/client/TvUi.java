/*
 * Factory helpers that build the app's themed views in code: text, buttons, headings, a brand row
 * and poster frames. Sizes pass through dp, and many choices depend on television(), which asks
 * UiModeManager for the current mode type. Each button variant starts from button() and then
 * layers its own background, gravity and padding before calling the shared styling helpers.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TvUi {
    /**
     * Opaque ARGB colours; ACCENT and BRASS hold the same value.
     */
    static final int BG = 0xff09090b, TEXT = 0xfff3f4f7, MUTED = 0xffb7bdca;
    static final int SURFACE = 0xff111114, ACCENT = 0xffc4c8d0;
    static final int BRASS = 0xffc4c8d0;

    static boolean television(Context c) {
        UiModeManager m = (UiModeManager)
                c.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager service counts as not television.
        return m != null
                && m.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static int dp(Context c, int v) {
        // For example, 48 at density 1.5 gives 72 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static void fullscreen(Activity activity) { fullscreenWindow(activity.getWindow()); }

    static void fullscreenWindow(Window window) {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sticky immersive mode hides the navigation and status bars; a swipe shows them only
        // briefly.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    static void brand(LinearLayout column, int textSize) {
        Context c = column.getContext();
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(c);
        mark.setImageResource(R.drawable.rival_brand);
        // The mark is created but hidden, so it takes no space in the row while still keeping its
        // computed size.
        mark.setVisibility(View.GONE);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // 96 dp for text size 32 or more; otherwise 64 dp on TV and 36 dp elsewhere.
        int px = dp(c, textSize >= 32 ? 96 : television(c) ? 64 : 36);
        row.addView(mark, new LinearLayout.LayoutParams(px, px));
        row.setContentDescription("RivalTV");
        // The row is exposed as one accessible element with its own description, and the mark is
        // excluded.
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        LinearLayout.LayoutParams rp =
                new LinearLayout.LayoutParams(-2, -2);
        // Only a text size of exactly 25 on TV gets the extra bottom margin.
        if (textSize == 25 && television(c)) rp.bottomMargin = dp(c, 12);
        column.addView(row, rp);
    }

    static TextView text(Context c, String s, int sp, int color) {
        TextView view = new TextView(c);
        view.setText(s);
        // Mid-range sizes get one extra sp on TV.
        view.setTextSize(television(c) && sp >= 12 && sp <= 16
                ? sp + 1 : sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(c, 2), 1f);
        view.setPadding(0, dp(c, 5), 0, dp(c, 8));
        view.setFontFeatureSettings("kern");
        // Runs after the settings above, so any property it sets replaces theirs; the paint flags
        // are added afterwards so antialiasing is kept.
        tv.ralnenix.client.premium.SharpStyle.text(view);
        view.setPaintFlags(view.getPaintFlags() | Paint.ANTI_ALIAS_FLAG
                | Paint.SUBPIXEL_TEXT_FLAG);
        return view;
    }

    static Button primary(Context c, String label, Runnable work) {
        Button button = button(c, label, work);
        button.setBackgroundResource(R.drawable.primary_button);
        // The first matching state wins: a disabled button is MUTED, and any other state is BG.
        button.setTextColor(new ColorStateList(
                new int[][] { new int[] { -android.R.attr.state_enabled },
                        new int[0] },
                new int[] { MUTED, BG }));
        tv.ralnenix.client.premium.SharpStyle.primary(button);
        PremiumUi122.button(button);
        return button;
    }

    static Button categoryAction(Context c, String label, Runnable work) {
        Button button = button(c, label, work);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setSingleLine(true);
        button.setEllipsize(android.text.TextUtils.TruncateAt.END);
        button.setContentDescription("Choose category. Current: " + label);
        tv.ralnenix.client.premium.SharpStyle.spacingOnly(button);
        PremiumUi122.button(button);
        return button;
    }

    static LinearLayout actionBar(Context c) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(c, 2), 0, dp(c, 8));
        return row;
    }

    static void toolbarAction(LinearLayout row, Button button, int width, boolean weighted) {
        Context c = row.getContext();
        float scale = c.getResources().getConfiguration().fontScale;
        // Height is the larger of 48 dp and 40 dp times the font scale; at density 2 and scale 1.3
        // that is max(96, 104) = 104 px.
        int metric = Math.max(dp(c, 48), Math.round(dp(c, 40) * scale));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                weighted ? 0 : dp(c, width), metric, weighted ? 1f : 0f);
        // The gap goes only before the second and later buttons.
        if (row.getChildCount() > 0) params.leftMargin = dp(c, 8);
        row.addView(button, params);
    }

    static Button textAction(Context c, String label, Runnable work) {
        Button button = button(c, label, work);
        button.setBackgroundResource(R.drawable.text_action);
        button.setPadding(dp(c, 8), 0, dp(c, 8), 0);
        tv.ralnenix.client.premium.SharpStyle.spacingOnly(button);
        PremiumUi122.button(button);
        return button;
    }

    /**
     * Base for every button variant; work must be non-null because the click listener calls it
     * directly.
     */
    static Button button(Context c, String label, Runnable work) {
        Button button = new Button(c);
        button.setText(label);
        button.setTextSize(television(c) ? 16 : 14);
        button.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled},
                        new int[0]}, new int[] {MUTED, TEXT}));
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-medium",
                Typeface.NORMAL));
        button.setLetterSpacing(0f);
        // Removing the state-list animator drops the default press elevation animation.
        button.setStateListAnimator(null);
        // TextView's min height and width and View's minimum height and width are separate limits,
        // so both pairs are set to keep either default from applying.
        button.setMinHeight(dp(c, 48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(dp(c, 48));
        button.setBackgroundResource(R.drawable.action_button);
        button.setOnClickListener(view -> work.run());
        button.setFocusable(true);
        // A generated id gives each button a unique identifier for focus navigation and view-state
        // saving.
        button.setId(View.generateViewId());
        button.setPadding(dp(c, 14), 0, dp(c, 14), 0);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        // These default parameters fill the width; toolbarAction and navigation replace them.
        params.bottomMargin = dp(c, 8);
        button.setLayoutParams(params);
        tv.ralnenix.client.premium.SharpStyle.action(button);
        VisualFinish149.button(button);
        PremiumUi122.button(button);
        return button;
    }

    static void heading(LinearLayout parent, String label, String description) {
        Context c = parent.getContext();
        if (television(parent.getContext())) {}
        TextView view = text(c, label, 24, TEXT);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setLetterSpacing(-0.01f);
        parent.addView(view);
        if (description != null && !description.isEmpty()) {
            parent.addView(text(parent.getContext(), description, 14, MUTED));
        }
    }

    static GradientDrawable panel(int fill, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // The value is used directly as pixels; poster converts it with dp before passing it.
        drawable.setCornerRadius(radiusDp);
        return drawable;
    }

    static void eyebrow(LinearLayout parent, String label) {
        TextView heading = text(parent.getContext(),
                label.toUpperCase(java.util.Locale.ROOT), 11, MUTED);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setLetterSpacing(0.12f);
        heading.setPadding(0, dp(parent.getContext(), 14), 0,
                dp(parent.getContext(), 8));
        parent.addView(heading);
    }

    /** Navigation button: full-width, consistent, arrow-key focus. */
    static Button navigation(Context c, String label, Runnable work) {
        Button button = button(c, label, work);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setTextSize(television(c) ? 16 : 14);
        button.setPadding(dp(c, 12), 0, dp(c, 6), 0);
        button.setBackgroundResource(television(c)
                ? R.drawable.nav_panel : R.drawable.mobile_nav);
        button.setOnFocusChangeListener(
                (view, focused) -> {
                    // Leaves colour and typeface alone whenever FocusOwnership.managed(button)
                    // reports true; otherwise focus turns the text white (-1).
                    if (tv.ralnenix.premium.FocusOwnership.managed(button)) return;
                    button.setTextColor(focused ? -1 : TvUi.TEXT);
                    button.setTypeface(Typeface.create("sans-serif-medium",
                            Typeface.NORMAL));
                });
        float scale = c.getResources().getConfiguration().fontScale;
        // 48 dp scaled by the font scale, never below 48 dp.
        int metric = Math.max(dp(c, 48), Math.round(dp(c, 48) * scale));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, metric);
        params.bottomMargin = dp(c, 4);
        button.setLayoutParams(params);
        tv.ralnenix.client.premium.SharpStyle.navigation(button);
        PremiumUi122.button(button);
        return button;
    }

    /** 2:3 artwork slot with placeholder text. */
    static FrameLayout poster(Context c, String title, String description,
                              int height) {
        // Height follows the measured width at a 2:3 ratio.
        FrameLayout frame = new FrameLayout(c) {
            @Override protected void onMeasure(int ws, int hs) {
                int w = android.view.View.MeasureSpec.getSize(ws);
                // Integer arithmetic, so a width of 201 px proposes 301 px; the value
                // PosterViewport154.height returns becomes the exact height.
                int h = PosterViewport154.height(this, w * 3 / 2);
                super.onMeasure(ws, android.view.View.MeasureSpec.makeMeasureSpec(
                        h, android.view.View.MeasureSpec.EXACTLY));
            }
        };
        frame.setBackground(panel(Color.rgb(24, 26, 30), dp(c, 8)));
        // Clipping to the outline makes the image corners follow the rounded background.
        frame.setClipToOutline(true);
        LinearLayout placeholder = new LinearLayout(c);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setOrientation(LinearLayout.VERTICAL);
        placeholder.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        TextView titleView = text(c, title, 14, MUTED);
        titleView.setTypeface(Typeface.create("sans-serif-medium",
                Typeface.NORMAL));
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxLines(3);
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        placeholder.addView(titleView);
        // The placeholder is added first, so the image sits on top and the title shows through
        // until artwork is set.
        frame.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        ImageView poster = new ImageView(c);
        poster.setContentDescription(title + " artwork");
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The tag lets other code find the image view with findViewWithTag.
        poster.setTag("poster-image");
        frame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        frame.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(c, height)));
        return frame;
    }
}

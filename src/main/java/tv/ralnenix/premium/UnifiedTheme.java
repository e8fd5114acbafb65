/*
 * Restyles the view tree of the activity class named exactly MainActivity into a dark theme. paint
 * is the entry point: it reads the private fields "page", "content" and "cinemaPanel" by
 * reflection and, on a decor-view pass, sets bar colours and page padding. It then runs walk,
 * which recurses depth-first to style buttons, toggles, text and poster cards, and afterwards
 * hands the same root to several polish helpers. Repeated passes are expected: the STYLE tag
 * limits one-time styling to a view's first visit, the SURFACE tag records installed backgrounds,
 * and padding and size write only when a value actually differs.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;

import tv.ralnenix.client.NativeFinish215;
import tv.ralnenix.client.R;

public final class UnifiedTheme {
    /**
     * Used only for the status and navigation bar colours.
     */
    private static final int BACKGROUND_COLOR = 0xff0d0d0d;
    /**
     * Text colour for enabled button states and poster captions; captions compares the current
     * colour against it before setting.
     */
    private static final int WHITE = 0xfff2f2f2;

    /**
     * Marks a view as already visited by walk, so first-visit styling runs once per view instance.
     */
    private static final int STYLE = R.id.premium_style;
    /**
     * Holds the drawable installed by background or cardSurface; background treats any Drawable
     * here as done, while cardSurface compares it by identity with the current background.
     */
    private static final int SURFACE = R.id.premium_surface;

    /**
     * Rounds dp times density; for example 16dp at density 2.75 gives 44px.
     */
    private static int toPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Masks uiMode to its type bits so the night-mode bits do not affect the result.
     */
    private static boolean isTv(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Returns a rounded rectangle filled with the given colour, with a 5dp corner radius.
     */
    private static GradientDrawable box(Context context, int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toPixels(context, 5));
        if (stroke != 0) {
            toPixels(context, stroke == -1 ? 2 : 1);
        }
        return drawable;
    }

    /**
     * The primary flag selects which ControlPalette surface variant is returned.
     */
    private static Drawable states(Context context, boolean primary) {
        return ControlPalette.surface(context, primary);
    }

    /**
     * Once SURFACE holds a Drawable, this never replaces the background again, even if other code
     * changes it later; the tint list is cleared first so the palette drawable is shown untinted.
     */
    private static void background(View view, boolean primary) {
        if (view.getTag(SURFACE) instanceof Drawable) {
            return;
        }
        Drawable normal = states(view.getContext(), primary);
        view.setBackgroundTintList(null);
        view.setBackground(normal);
        view.setTag(SURFACE, normal);
    }

    /**
     * Sets a transparent background unless it already is a ColorDrawable with colour 0, which
     * avoids a redundant set on later passes.
     */
    private static void flat(View view) {
        Drawable background = view.getBackground();
        if (!(background instanceof ColorDrawable) || ((ColorDrawable) background).getColor() != 0) {
            view.setBackgroundColor(0);
        }
    }

    /**
     * Case-insensitive exact match against five labels: "WATCH NOW" counts, "Watch later" does
     * not.
     */
    private static boolean primary(String text) {
        return "Watch now".equalsIgnoreCase(text) || "Watch".equalsIgnoreCase(text) || "Play".equalsIgnoreCase(text)
            || "Connect account".equalsIgnoreCase(text) || "Connect library".equalsIgnoreCase(text);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so an
     * inherited field throws; paint swallows that exception and ends the pass.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Writes only when some side differs, so repeated passes do not trigger redundant layout
     * requests.
     */
    private static void padding(View view, int left, int top, int right, int bottom) {
        if (view.getPaddingLeft() != left || view.getPaddingTop() != top
            || view.getPaddingRight() != right || view.getPaddingBottom() != bottom) {
            view.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Converts the current px size back to sp and resets it only when it is more than 0.1sp off;
     * for example 42px at scaledDensity 3 is 14sp, so size(view, 14) does nothing.
     */
    private static void size(TextView view, int sp) {
        float current = view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
        if (Math.abs(current - sp) > 0.1f) {
            view.setTextSize(sp);
        }
    }

    /**
     * Everything runs inside one try, so any exception, such as a reflection failure or a bad
     * cast, silently skips every step after it in this pass.
     */
    public static void paint(View root, Activity activity) {
        try {
            if (root == null || activity == null
                || !activity.getClass().getName().equals("tv.ralnenix.client.MainActivity")) {
                return;
            }
            // When VisibilityPolish recognises the root, only it and TvComfort117 run; walk and
            // the other helpers are skipped.
            if (VisibilityPolish.matches(root)) {
                VisibilityPolish.apply(root);
                TvComfort117.apply(root);
                return;
            }
            // String.valueOf turns a null page into "null", so the later equals calls cannot
            // throw.
            String page = String.valueOf(field(activity, "page"));
            // Only a pass over the decor view runs the window-wide steps: bar colours, alignPage,
            // MobileChrome, UsabilityPolish and RenderStability. Subtree passes get just walk and
            // the per-root helpers.
            boolean globalPass = root == activity.getWindow().getDecorView();
            // The more-menu window is adjusted on non-TV subtree passes only, and only when the
            // root contains the tagged menu.
            if (!globalPass && !isTv(activity) && root.findViewWithTag("studio-more-menu") != null) {
                MoreMenuPolish.window(activity);
            }
            if (globalPass) {
                activity.getWindow().setStatusBarColor(BACKGROUND_COLOR);
                activity.getWindow().setNavigationBarColor(BACKGROUND_COLOR);
                alignPage(activity, page);
            }
            // walk runs before the per-root helpers, so those helpers see views that have already
            // been styled.
            walk(root, page);
            DetailsActions.apply(root);
            Watchmode.attachDetails(root);
            PremiumFinish.apply(root, activity);
            FireTvPolish.apply(root, activity);
            TvComfort117.apply(root);
            if (globalPass && !isTv(activity)) MobileChrome.apply(activity);
            if (globalPass) {
                UsabilityPolish.apply(activity);
                RenderStability.apply(activity);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on non-TV devices only. Studio pages put the 16dp side gutter on the cinema panel root
     * and zero it on content, so the gutter is not doubled; every other page puts it on content.
     */
    private static void alignPage(Activity activity, String page) throws Exception {
        if (isTv(activity)) {
            return;
        }
        View content = (View) field(activity, "content");
        if (content == null) {
            return;
        }
        boolean studio = page.equals("Movies") || page.equals("Series") || page.equals("Cinema");
        if (studio) {
            Object panel = field(activity, "cinemaPanel");
            if (panel != null) {
                View root = (View) field(panel, "root");
                // Top and bottom padding are passed back unchanged; only the sides are set.
                padding(root, toPixels(activity, 16), root.getPaddingTop(), toPixels(activity, 16), root.getPaddingBottom());
                padding(content, 0, content.getPaddingTop(), 0, content.getPaddingBottom());
            }
        } else {
            page.equals("Library");
            padding(content, toPixels(activity, 16), content.getPaddingTop(), toPixels(activity, 16), content.getPaddingBottom());
        }
    }

    /**
     * Any early return below skips the whole subtree: children are not visited and browseControls
     * does not run.
     */
    private static void walk(View view, String page) {
        if (NativeFinish215.owns(view)) return;
        if (view.getClass().getName().equals("tv.ralnenix.client.sports.F1Panel")) {
            return;
        }
        if ("studio-tv-sidebar".equals(view.getTag())) return;
        // A Drawable under tv_polish_style marks a view as styled elsewhere, so it is left alone.
        if (view.getTag(R.id.tv_polish_style) instanceof Drawable) return;
        // GONE views are skipped, but INVISIBLE ones are still styled.
        if (view.getVisibility() == View.GONE || UsabilityPolish.featurePager(view)) {
            return;
        }

        Object tagValue = view.getTag();
        // Non-String tags become "", so the string checks below cannot throw.
        String tag = tagValue instanceof String ? (String) tagValue : "";
        if (tag.equals("studio-category-visibility")) return;
        if (tag.startsWith("studio-signin") || view.getClass().getName().contains("LoadingPanel")
            || view instanceof WebView
            || view.getClass().getName().contains("SurfaceView")
            || view.getClass().getName().contains("TextureView")) return;
        // On non-TV devices the more menu is handled entirely by MoreMenuPolish; on TV it falls
        // through and later gets the 16dp side padding.
        if (tag.equals("studio-more-menu") && !isTv(view.getContext()) && view instanceof LinearLayout) {
            MoreMenuPolish.apply((LinearLayout) view);
            return;
        }
        // The nav item is cast to LinearLayout, and navigation handles its children instead of
        // walk.
        if (view.getClass().getName().endsWith(".MobileNavItem")) {
            navigation((LinearLayout) view);
            return;
        }

        Context context = view.getContext();
        boolean tv = isTv(context);
        // STYLE is set immediately, so any later pass sees first as false.
        boolean first = view.getTag(STYLE) == null;
        if (first) view.setTag(STYLE, true);

        // Checkboxes and switches are CompoundButtons and take the next branch instead.
        if (view instanceof Button && !(view instanceof CompoundButton)) {
            Button button = (Button) view;
            String text = button.getText().toString();
            // This runs on every pass but does nothing once SURFACE is set.
            background(button, primary(text));
            if (first) {
                // The first matching state set wins, in order: disabled is grey, and any other
                // state is white because the empty set matches everything.
                button.setTextColor(new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_pressed}, new int[0]},
                    new int[]{0xff858585, WHITE, WHITE, WHITE}
                ));
                button.setAllCaps(false);
                button.setStateListAnimator(null);
                button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                // Raises the minimum touch height to at least 44dp and never lowers it.
                if (button.getMinimumHeight() < toPixels(context, 44)) {
                    button.setMinimumHeight(toPixels(context, 44));
                }
            }
            float sp = button.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;
            // Resizing happens only on the first visit. A label of two or fewer characters that is
            // already 18sp or more keeps its size, so "OK" at 20sp stays while "Play" at 20sp
            // becomes 14sp, or 15sp on TV.
            if (first && (text.length() > 2 || !(sp >= 18f))) {
                size(button, tv ? 15 : 14);
            }
        } else if (view instanceof CompoundButton) {
            if (first) {
                CompoundButton toggle = (CompoundButton) view;
                // Checked toggles use the light tint and unchecked ones the darker grey.
                toggle.setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{0xffdddddd, 0xff888888}));
                if (toggle instanceof Switch) {
                    Switch value = (Switch) toggle;
                    value.setThumbTintList(ColorStateList.valueOf(0xffeeeeee));
                    value.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{0xff777777, 0xff333333}));
                }
                size(toggle, 14);
            }
        } else if (view instanceof TextView && !(view instanceof EditText)) {
            TextView text = (TextView) view;
            String value = text.getText().toString();
            float sp = text.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;

            // Hides this heading on the Channels page and returns before the tag-based padding
            // below.
            if (page.equals("Channels") && value.equalsIgnoreCase("YOUR COLLECTION")) {
                text.setVisibility(View.GONE);
                return;
            }

            // Clickable, focusable text gets the secondary surface and at least 14sp.
            if (text.hasOnClickListeners() && text.isFocusable()) {
                background(text, false);
                if (sp < 14f) size(text, 14);
            }
            // Both size rules require the current size to be at least 18sp, so only headline
            // labels grow; small labels with the same words are untouched.
            if (value.equals("More") && sp >= 18f) size(text, 22);
            if (sp >= 18f && (value.equals("Movies") || value.equals("Series") || value.equals("Live TV")
                || value.equals("Sports") || value.equals("Settings") || value.equals("My List"))) {
                size(text, tv ? 26 : 24);
            }
            // Library section headings get a 16dp left indent and at least 19sp.
            if (page.equals("Library") && (value.equals("Popular movies") || value.equals("Popular series")
                || value.equals("Continue watching"))) {
                padding(text, toPixels(context, 16), text.getPaddingTop(), text.getPaddingRight(), text.getPaddingBottom());
                if (sp < 19f) size(text, 19);
            }
        }

        // These tag checks apply to any view type, after the type-specific styling above.
        if (tag.equals("studio-more-menu")) {
            padding(view, toPixels(context, 16), view.getPaddingTop(), toPixels(context, 16), view.getPaddingBottom());
        }
        if (tag.equals("studio-header")) {
            padding(view, toPixels(context, 16), view.getPaddingTop(), toPixels(context, 16), view.getPaddingBottom());
        }
        // Set only on the first visit, so later changes to this background are not overwritten.
        if (first && tag.equals("studio-bottom-navigation")) view.setBackgroundColor(0xff111111);
        // On phones, Library horizontal rows get the same 16dp side gutter.
        if (view instanceof HorizontalScrollView && page.equals("Library") && !tv) {
            padding(view, toPixels(context, 16), view.getPaddingTop(), toPixels(context, 16), view.getPaddingBottom());
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            Object cardTag = group.getTag();
            // A group counts as a card if its tag is a PosterCard instance or if the poster
            // heuristic accepts it.
            if ((cardTag != null && "tv.ralnenix.client.MainActivity$PosterCard".equals(cardTag.getClass().getName())) || poster(group)) {
                cardSurface(group);
                captions(group, tv);
            }
            // Children are walked after captions, so walk's TextView rules can still adjust the
            // caption views.
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), page);
            }
        }
        // Runs after the children are walked and returns at once unless the view is the tagged
        // controls row.
        browseControls(view);
    }

    /**
     * Centres the row, sets icons to 30dp tall, and makes labels single-line, centred, 13sp,
     * ellipsized at the end, with a 4dp top gap.
     */
    private static void navigation(LinearLayout row) {
        Context context = row.getContext();
        int gap = toPixels(context, 4);
        if (row.getGravity() != Gravity.CENTER) {
            row.setGravity(Gravity.CENTER);
        }
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof ImageView) {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params != null && params.height != toPixels(context, 30)) {
                    params.height = toPixels(context, 30);
                    child.setLayoutParams(params);
                }
            } else if (child instanceof TextView) {
                TextView label = (TextView) child;
                size(label, 13);
                if (label.getMinLines() != 1) label.setMinLines(1);
                if (label.getMaxLines() != 1) label.setMaxLines(1);
                label.setGravity(Gravity.CENTER);
                label.setEllipsize(TextUtils.TruncateAt.END);
                ViewGroup.LayoutParams layout = label.getLayoutParams();
                if (layout instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout;
                    if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT
                        || params.topMargin != gap || params.bottomMargin != 0) {
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.topMargin = gap;
                        params.bottomMargin = 0;
                        label.setLayoutParams(params);
                    }
                }
            }
        }
    }

    /**
     * Climbs from the view itself through its View parents, stopping at a non-View parent. It
     * returns true if any of them is a nav item, the bottom navigation, or has a tag starting with
     * "studio-tab-".
     */
    private static boolean navigationTree(View view) {
        View cursor = view;
        while (cursor != null) {
            Object tag = cursor.getTag();
            if (cursor.getClass().getName().endsWith(".MobileNavItem")
                || "studio-bottom-navigation".equals(tag)
                || tag instanceof String && ((String) tag).startsWith("studio-tab-")) return true;
            cursor = cursor.getParent() instanceof View ? (View) cursor.getParent() : null;
        }
        return false;
    }

    /**
     * The height must exceed the width by more than 15%: at 200px wide, 231px tall qualifies and
     * 230px does not. An unmeasured width of 0 gives false.
     */
    private static boolean portrait(ImageView image) {
        return image.getWidth() > 0 && image.getHeight() > image.getWidth() * 1.15f;
    }

    /**
     * Collects evidence from direct children and from ImageViews one level inside FrameLayouts,
     * then leaves the decision to UiRoles.poster. Before layout, widthDp is 0.
     */
    private static boolean poster(ViewGroup group) {
        boolean artWork = false;
        boolean captions = false;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView) {
                artWork |= portrait((ImageView) child);
            } else if (child instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) child;
                for (int j = 0; j < frame.getChildCount(); j++) {
                    if (frame.getChildAt(j) instanceof ImageView) {
                        artWork |= portrait((ImageView) frame.getChildAt(j));
                    }
                }
            } else if (child instanceof TextView && !(child instanceof Button)) {
                captions = true;
            }
        }
        float density = group.getResources().getDisplayMetrics().density;
        int widthDp = Math.round(group.getWidth() / density);
        boolean vertical = group instanceof LinearLayout && ((LinearLayout) group).getOrientation() == LinearLayout.VERTICAL;
        // The arguments are the class name, whether the group sits in navigation, its rounded dp
        // width, whether it is vertical, whether it is clickable, its child count, portrait art
        // and caption presence.
        return UiRoles.poster(
            group.getClass().getName(),
            navigationTree(group),
            widthDp,
            vertical,
            group.isClickable(),
            group.getChildCount(),
            artWork,
            captions
        );
    }

    private static void captions(ViewGroup group, boolean tv) {
        // Returns immediately if the group carries the premium_caption_measured tag.
        if (group.getTag(R.id.premium_caption_measured) != null) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (!(group.getChildAt(i) instanceof TextView) || group.getChildAt(i) instanceof Button) continue;
            TextView text = (TextView) group.getChildAt(i);
            if (text.getVisibility() == View.GONE) continue;
            // Each visible non-button text child becomes white, 14sp (15sp on TV) and exactly two
            // lines tall.
            size(text, tv ? 15 : 14);
            if (text.getCurrentTextColor() != WHITE) text.setTextColor(WHITE);
            if (text.getMinLines() != 2) text.setMinLines(2);
            if (text.getMaxLines() != 2) text.setMaxLines(2);
            // The height is the larger of 44dp and two lines plus padding; for example a 50px line
            // height with 4px padding each side gives 108px, which beats 88px at density 2.
            int height = Math.max(toPixels(text.getContext(), 44),
                text.getLineHeight() * 2 + text.getPaddingTop() + text.getPaddingBottom());
            ViewGroup.LayoutParams params = text.getLayoutParams();
            if (params != null && params.height != height) {
                params.height = height;
                text.setLayoutParams(params);
            }
        }
    }

    private static void browseControls(View view) {
        if (!"discovery-controls".equals(view.getTag()) || !(view instanceof LinearLayout)) return;
        Context context = view.getContext();
        // Phones only.
        if (isTv(context)) return;
        LinearLayout controls = (LinearLayout) view;
        flat(controls);
        padding(controls, 0, 0, 0, 0);
        if (controls.getMinimumHeight() != 0) controls.setMinimumHeight(0);
        float scale = context.getResources().getConfiguration().fontScale;
        // Control height grows with fontScale but never goes below 48dp: a scale of 1.0 gives 44
        // and is raised to 48, 1.3 gives 50, and 2.0 gives 64.
        int control = toPixels(context, Math.max(Math.round(scale * 20f + 24f), 48));
        int side = toPixels(context, 12);
        int row = toPixels(context, 8);
        for (int i = 0; i < controls.getChildCount(); i++) {
            View child = controls.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout horizontal = (LinearLayout) child;
            // Every row after the first is separated from the previous one by 8dp of top padding.
            if (i != 0) {
                padding(horizontal, 0, row, 0, 0);
            } else {
                padding(horizontal, 0, 0, 0, 0);
            }
            for (int j = 0; j < horizontal.getChildCount(); j++) {
                View button = horizontal.getChildAt(j);
                if (!(button instanceof Button)) continue;
                padding(button, side, 0, side, 0);
                if (button.getMinimumHeight() != control) button.setMinimumHeight(control);
                ViewGroup.LayoutParams params = button.getLayoutParams();
                if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) params;
                    // Horizontal margins are cleared only in rows after the first; buttons in the
                    // first row keep theirs.
                    if (i != 0 && (layout.leftMargin != 0 || layout.rightMargin != 0)) {
                        layout.leftMargin = 0;
                        layout.rightMargin = 0;
                        button.setLayoutParams(layout);
                    }
                    // Forces an exact height equal to the control size with no vertical margins,
                    // so every button in every row aligns.
                    if (layout.height != control || layout.topMargin != 0 || layout.bottomMargin != 0) {
                        layout.height = control;
                        layout.topMargin = 0;
                        layout.bottomMargin = 0;
                        button.setLayoutParams(layout);
                    }
                }
            }
        }
    }

    /**
     * Installs card_focus only when the recorded SURFACE drawable is not the current background,
     * by identity. This happens on the first pass or after other code replaced the background;
     * otherwise the card is left untouched.
     */
    private static void cardSurface(ViewGroup group) {
        Object surface = group.getTag(SURFACE);
        Drawable current = group.getBackground();
        if (surface == null || surface != current) {
            Drawable focus = group.getContext().getDrawable(R.drawable.card_focus);
            group.setBackground(focus);
            group.setTag(SURFACE, focus);
        }
    }
}

/*
 * Restyles a series activity's views in place, reading the activity's private state through
 * reflection. detail reworks a show's detail layout when a series is open and no episode is
 * picked. screen, list and row restyle the episode list shown once a season is picked, with screen
 * calling list itself. Each public entry point first checks the activity's demandTitle,
 * demandSeason and demandEpisode fields and swallows any exception, so a failure partway leaves
 * earlier changes in place. detail and screen mark their layout with the KEY tag, so later calls
 * on it return early.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Series188 {
    // View tag marking layouts that have already been restyled
    static final int KEY = 0x7f0f7188;
    static final int WHITE = 0xfff5f6f8, MUTED = 0xffaeb4be, SURFACE = 0xff15171c;

    /**
     * True only when demandTitle is set and its series field holds Boolean.TRUE; a boxed false, a
     * null or a non-Boolean value all give false.
     */
    static boolean series(Activity activity) throws Exception {
        Object title = readField(activity, "demandTitle");
        return title != null && Boolean.TRUE.equals(readField(title, "series"));
    }

    /**
     * True for the episode list state: a series is open, a season is chosen and no episode is
     * chosen yet.
     */
    static boolean episodes(Activity activity) throws Exception {
        return series(activity) && readField(activity, "demandSeason") != null && readField(activity, "demandEpisode") == null;
    }

    /**
     * Scales by the display density and rounds to the nearest pixel, e.g. 44 dp at density 2.0
     * gives 88 and 8 dp at 1.5 gives 12.
     */
    static int toPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Masks uiMode down to its type bits, so night mode and other flags in the same int do not
     * affect the result.
     */
    static boolean isTvMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Same result as toPixels.
     */
    static int dp(Context context, int dp) { return toPixels(context, dp); }

    /**
     * Same result as isTvMode.
     */
    static boolean tv(Context context) { return isTvMode(context); }

    /**
     * Rounded 8 dp rectangle; a stroke colour of 0 means no border at all, so a fully transparent
     * border cannot be asked for.
     */
    static GradientDrawable box(Context context, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(toPixels(context, 8));
        if (stroke != 0) drawable.setStroke(toPixels(context, 1), stroke);
        return drawable;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the empty catch-all state must
     * be added last; added first, it would hide the focused and pressed looks.
     */
    static StateListDrawable control(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, box(context, WHITE, WHITE));
        drawable.addState(new int[]{android.R.attr.state_pressed}, box(context, WHITE, WHITE));
        drawable.addState(new int[]{}, box(context, 0xff202329, 0xff343942));
        return drawable;
    }

    static void text(TextView view, int sp, int color, boolean bold) {
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
    }

    /**
     * setMinHeight and setMinWidth clear the TextView minimums from the button style, so the 44 dp
     * View minimum set here is the one that applies.
     */
    static void button(Button button) {
        Context context = button.getContext();
        text(button, 14, WHITE, true);
        button.setAllCaps(false);
        button.setMinHeight(0);
        button.setMinimumHeight(toPixels(context, 44));
        button.setMinWidth(0);
        button.setPadding(toPixels(context, 18), toPixels(context, 8), toPixels(context, 18), toPixels(context, 8));
        button.setBackgroundDrawable(control(context));
        // Text colours mirror the background: dark text on the white focused or pressed box, white
        // text on the dark idle box.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{}}, new int[]{0xff111318, 0xff111318, WHITE}));
    }

    /**
     * Drops one leading language tag with a separator and one trailing country tag in brackets,
     * case-insensitively; "EN - The Show (US)" becomes "The Show".
     */
    static String clean(String value) {
        return value.replaceFirst("(?i)^(?:EN|ENG|ENGLISH|UK|US)\\s*[-:|]\\s*", "")
                .replaceFirst("(?i)\\s*\\((?:US|UK|GB|EN)\\)\\s*$", "").trim();
    }

    /**
     * After clean, also removes a trailing year in brackets from 1900 to 2099, so "UK: Show
     * (2019)" becomes "Show".
     */
    static String name(String value) {
        return clean(value).replaceFirst("\\s*\\((?:19|20)\\d{2}\\)\\s*$", "").trim();
    }

    /**
     * Returns the first bracketed year found anywhere in the text without its brackets, e.g. "Show
     * (2019)" gives "2019", or "" when there is none.
     */
    static String year(String value) {
        Matcher matcher = Pattern.compile("\\(((?:19|20)\\d{2})\\)").matcher(value);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Collects depth-first in layout order, including the starting view itself; Button extends
     * TextView, so it is excluded explicitly. detail relies on this order when it treats the first
     * leaf as the title and the second as metadata.
     */
    static void leaves(View view, List<TextView> out) {
        if (view instanceof TextView && !(view instanceof Button)) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) leaves(group.getChildAt(i), out);
        }
    }

    /**
     * Walks the whole subtree, giving every Button the shared button style and every
     * HorizontalScrollView padding without a scroll bar.
     */
    static void controls(View view) {
        if (view instanceof Button) button((Button) view);
        if (view instanceof HorizontalScrollView) {
            HorizontalScrollView scroll = (HorizontalScrollView) view;
            scroll.setClipToPadding(false);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setPadding(toPixels(view.getContext(), 2), toPixels(view.getContext(), 6),
                    toPixels(view.getContext(), 18), toPixels(view.getContext(), 8));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) controls(group.getChildAt(i));
        }
    }

    public static void detail(final Activity activity, LinearLayout detail) {
        try {
            // The tag is set right after this guard and before any restyling, so even a run that
            // throws halfway is never repeated on the same layout.
            if (!series(activity) || readField(activity, "demandEpisode") != null || detail.getTag(KEY) != null) return;
            detail.setTag(KEY, Boolean.TRUE);
            Context context = detail.getContext();
            // Runs before the moves below, so the favourite button is already styled when it is
            // moved, and season buttons get the base style before their sizes are replaced.
            controls(detail);
            detail.setPadding(toPixels(context, 4), toPixels(context, 6), toPixels(context, 14), toPixels(context, 20));

            // findViewWithTag searches all descendants; a non-FrameLayout with this tag throws
            // ClassCastException, which the outer catch absorbs.
            FrameLayout hero = (FrameLayout) detail.findViewWithTag("detail-hero");
            if (hero != null) {
                hero.setBackgroundDrawable(box(context, SURFACE, 0xff292d35));
                LinearLayout infoColumn = null;
                for (int i = 0; i < hero.getChildCount(); i++) {
                    View child = hero.getChildAt(i);
                    if (child instanceof LinearLayout) {
                        LinearLayout row = (LinearLayout) child;
                        // Matches a poster-plus-info row: exactly two children, a FrameLayout then
                        // a LinearLayout. If several rows match, the last one becomes infoColumn.
                        if (row.getChildCount() == 2 && row.getChildAt(0) instanceof FrameLayout && row.getChildAt(1) instanceof LinearLayout) {
                            row.setOrientation(LinearLayout.HORIZONTAL);
                            row.setGravity(Gravity.CENTER_VERTICAL);
                            row.setPadding(toPixels(context, 18), toPixels(context, 16), toPixels(context, 18), toPixels(context, 16));
                            View poster = row.getChildAt(0);
                            LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(
                                    toPixels(context, isTvMode(context) ? 100 : 84), toPixels(context, isTvMode(context) ? 150 : 126));
                            posterParams.setMargins(0, 0, toPixels(context, 22), 0);
                            poster.setLayoutParams(posterParams);
                            infoColumn = (LinearLayout) row.getChildAt(1);
                            infoColumn.setGravity(Gravity.CENTER_VERTICAL);
                            // Zero width with weight 1 lets the info column take all width left
                            // after the poster and its 22 dp margin.
                            infoColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        }
                    }
                }

                if (infoColumn != null) {
                    List<TextView> texts = new ArrayList<>();
                    leaves(infoColumn, texts);
                    // The raw show name is kept so that name() can shorten it for display while
                    // year() still finds the year in it.
                    String title = String.valueOf(readField(readField(activity, "demandTitle"), "name"));
                    if (!texts.isEmpty()) {
                        TextView name = texts.get(0);
                        name.setText(name(title));
                        text(name, isTvMode(context) ? 28 : 24, WHITE, true);
                        name.setMaxLines(2);
                        name.setEllipsize(TextUtils.TruncateAt.END);
                        name.setPadding(0, 0, 0, toPixels(context, 10));
                    }
                    if (texts.size() > 1) {
                        TextView meta = texts.get(1);
                        String date = year(title);
                        // Prefixes the existing metadata with the year, e.g. "2019  ·  " followed
                        // by the old text; with no year the text is unchanged.
                        meta.setText((date.length() > 0 ? date + "  ·  " : "") + meta.getText());
                        text(meta, 14, MUTED, false);
                        meta.setPadding(0, 0, 0, toPixels(context, 14));
                    }
                    // Move the favourite button next to the title
                    for (int i = 0; i < detail.getChildCount(); i++) {
                        View child = detail.getChildAt(i);
                        // Locale.US keeps lower-casing independent of the device language; the
                        // first matching direct child is taken.
                        if (child instanceof Button && ((Button) child).getText().toString().toLowerCase(Locale.US).contains("favourite")) {
                            detail.removeView(child);
                            infoColumn.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(context, 44)));
                            // Stops right after removal because removing a child shifts the
                            // indices this loop walks.
                            break;
                        }
                    }
                }

                TextView description = null;
                // Only direct children of detail are checked here, not nested views.
                for (int i = 0; i < detail.getChildCount(); i++) {
                    View child = detail.getChildAt(i);
                    if (child instanceof TextView && !(child instanceof Button)) {
                        TextView text = (TextView) child;
                        String value = text.getText().toString();
                        // The first plain text longer than 100 characters is taken as the
                        // description; it is still restyled here and restyled again once it is
                        // moved.
                        if (value.length() > 100 && description == null) description = text;
                        // Only an exact "Seasons" heading gets the larger white bold style; every
                        // other direct text becomes muted body text.
                        boolean season = value.equals("Seasons");
                        text(text, season ? 16 : 15, season ? WHITE : MUTED, season);
                        text.setPadding(0, toPixels(context, 12), 0, toPixels(context, 10));
                    }
                    if (child instanceof HorizontalScrollView) {
                        View inner = ((HorizontalScrollView) child).getChildAt(0);
                        if (inner instanceof LinearLayout) {
                            LinearLayout seasonStrip = (LinearLayout) inner;
                            for (int j = 0; j < seasonStrip.getChildCount(); j++) {
                                View seasonButton = seasonStrip.getChildAt(j);
                                if (!(seasonButton instanceof Button)) continue;
                                Button button = (Button) seasonButton;
                                String label = button.getText().toString();
                                // Season tiles get two lines by replacing " · " with a line break,
                                // e.g. "Season 1 · 10 episodes" shows "10 episodes" under "Season
                                // 1", at a fixed size so the strip lines up.
                                if (label.startsWith("Season ") || label.startsWith("Specials")) {
                                    button.setText(label.replace(" · ", "\n"));
                                    button.setSingleLine(false);
                                    button.setMaxLines(2);
                                    button.setGravity(Gravity.CENTER);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            toPixels(context, isTvMode(context) ? 142 : 132), toPixels(context, 60));
                                    params.setMargins(0, 0, toPixels(context, 10), 0);
                                    button.setLayoutParams(params);
                                } else {
                                    // Any other button in the strip keeps its own width with the
                                    // standard 44 dp height.
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(context, 44));
                                    params.setMargins(0, 0, toPixels(context, 10), 0);
                                    button.setLayoutParams(params);
                                }
                            }
                        }
                    }
                }
                // Place the long description directly below the hero
                if (description != null) {
                    detail.removeView(description);
                    // The index is read after removal, so it is right. If hero is nested deeper
                    // than a direct child, indexOfChild gives -1 and the description goes to the
                    // top.
                    detail.addView(description, detail.indexOfChild(hero) + 1);
                    description.setMaxLines(3);
                    description.setEllipsize(TextUtils.TruncateAt.END);
                    text(description, 15, 0xffc4c8d0, false);
                    description.setPadding(toPixels(context, 2), toPixels(context, 16), toPixels(context, 8), toPixels(context, 10));
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void row(Activity activity, View view) {
        try {
            // Runs only on the episode list screen and only for LinearLayout rows.
            if (!episodes(activity) || !(view instanceof LinearLayout)) return;
            LinearLayout row = (LinearLayout) view;
            // Needs exactly two TextViews. Once restyled, a row holds either a number TextView and
            // a LinearLayout or only the LinearLayout, so a second call on the same row stops
            // here.
            if (row.getChildCount() != 2 || !(row.getChildAt(0) instanceof TextView) || !(row.getChildAt(1) instanceof TextView)) return;
            Context context = row.getContext();
            TextView titleView = (TextView) row.getChildAt(0);
            TextView infoView = (TextView) row.getChildAt(1);
            String original = titleView.getText().toString();
            // Splits "Episode 3 · Pilot" into number "3" and title "Pilot", accepting a middle
            // dot, colon, dash or hyphen; without a match the whole text stays the title and no
            // number badge is drawn.
            Matcher matcher = Pattern.compile("(?i)^Episode\\s+(\\d+)\\s*[·:—-]\\s*(.*)$").matcher(original);
            String number = "";
            String title = original;
            if (matcher.matches()) {
                number = matcher.group(1);
                title = matcher.group(2);
            }
            // The longer phrase is removed first; removing "Select for details" first would leave
            // " and playback" behind. Trailing separators are then removed, so "8.1 · Select for
            // details" ends as "8.1".
            String rating = infoView.getText().toString().replace("Select for details and playback", "")
                    .replace("Select for details", "").replace("In favourites", "Favourite")
                    .replaceAll("(?:\\s*·\\s*)+$", "").trim();
            // Detaches both text views, since a view that still has a parent cannot be added to
            // the new inner column.
            row.removeAllViews();
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(toPixels(context, 16), toPixels(context, 10), toPixels(context, 18), toPixels(context, 10));
            row.setMinimumHeight(toPixels(context, 66));
            row.setBackgroundDrawable(box(context, SURFACE, 0));
            // Keeps focus on the row itself rather than on its text views, so the list selector
            // outlines the whole row.
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (number.length() > 0) {
                TextView episodeNumber = new TextView(context);
                episodeNumber.setText(number);
                text(episodeNumber, 16, WHITE, true);
                episodeNumber.setGravity(Gravity.CENTER);
                episodeNumber.setBackgroundDrawable(box(context, 0xff272b33, 0));
                LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(toPixels(context, 36), toPixels(context, 36));
                numberParams.setMargins(0, 0, toPixels(context, 16), 0);
                row.addView(episodeNumber, numberParams);
            }
            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setText(title);
            text(titleView, 18, WHITE, true);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setPadding(0, 0, 0, toPixels(context, 5));
            text.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            infoView.setText(rating);
            text(infoView, 13, MUTED, false);
            infoView.setPadding(0, 0, 0, 0);
            // The info line is left out when nothing remains after cleanup, so the title centres
            // alone.
            if (rating.length() > 0) text.addView(infoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The spoken description uses the original title text, so the episode number is still
            // read even when it is shown as a badge.
            row.setContentDescription(original + (rating.length() > 0 ? ", " + rating : "") + ", View episode details");
        } catch (Exception ignored) {
        }
    }

    public static void list(Activity activity, ListView list) {
        try {
            if (!episodes(activity)) return;
            Context context = list.getContext();
            // A transparent divider 6 dp tall acts as spacing between the row boxes.
            list.setDivider(new ColorDrawable(Color.TRANSPARENT));
            list.setDividerHeight(toPixels(context, 6));
            list.setPadding(toPixels(context, 3), toPixels(context, 3), toPixels(context, 14), toPixels(context, 12));
            // With clipping off and the selector drawn on top, the focus outline is not cut off at
            // the list padding edges.
            list.setClipToPadding(false);
            list.setDrawSelectorOnTop(true);
            StateListDrawable selector = new StateListDrawable();
            GradientDrawable selected = box(context, Color.TRANSPARENT, WHITE);
            // Replaces the 1 dp border set by box with a 2 dp white outline for the focused row.
            selected.setStroke(toPixels(context, 2), WHITE);
            selector.addState(new int[]{android.R.attr.state_focused}, selected);
            selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            list.setSelector(selector);
            list.setVerticalScrollBarEnabled(false);
        } catch (Exception ignored) {
        }
    }

    public static void screen(final Activity activity) {
        try {
            if (!episodes(activity)) return;
            // Needs a LinearLayout in the activity's content field; a different type or a missing
            // field throws and the screen is left as is.
            LinearLayout content = (LinearLayout) readField(activity, "content");
            Context context = content.getContext();
            ListView list = (ListView) content.findViewWithTag("demand-focus");
            // The KEY tag on the list keeps a repeat call from restyling again and from adding a
            // second back button.
            if (list == null || list.getTag(KEY) != null) return;
            list.setTag(KEY, Boolean.TRUE);
            list(activity, list);
            List<TextView> texts = new ArrayList<>();
            for (int i = 0; i < content.getChildCount(); i++) {
                View child = content.getChildAt(i);
                // Skips ListView children so that only the header texts above or below the list
                // are collected.
                if (!(child instanceof ListView)) leaves(child, texts);
            }
            String showName = name(String.valueOf(readField(readField(activity, "demandTitle"), "name")));
            for (TextView text : texts) {
                String value = text.getText().toString();
                // A "Series / ..." breadcrumb is replaced by the cleaned show name in upper case.
                if (value.startsWith("Series / ") || value.startsWith("SERIES / ")) {
                    text.setText(showName.toUpperCase(Locale.US));
                    text(text, 12, MUTED, true);
                    text.setPadding(0, toPixels(context, 8), 0, toPixels(context, 8));
                } else if (value.startsWith("Season ") || value.equals("Specials")) {
                    text(text, 27, WHITE, true);
                    text.setPadding(0, 0, 0, toPixels(context, 8));
                } else if (value.contains("Select an episode")) {
                    // The count comes from the list at this moment, so it reflects whatever items
                    // the adapter holds when screen runs.
                    text.setText(list.getCount() + " episodes");
                    text(text, 13, MUTED, false);
                    text.setPadding(0, 0, 0, toPixels(context, 14));
                }
            }

            Button back = new Button(context);
            back.setText("All seasons");
            button(back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // getDeclaredMethod looks only at the activity's own runtime class; if
                        // demandBack is missing or fails, the click does nothing.
                        Method method = activity.getClass().getDeclaredMethod("demandBack");
                        method.setAccessible(true);
                        method.invoke(activity);
                    } catch (Exception ignored) {
                    }
                }
            });
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(context, 44));
            backParams.topMargin = toPixels(context, 8);
            backParams.bottomMargin = toPixels(context, 6);
            // Appended as the last child of content, after the list.
            content.addView(back, backParams);
        } catch (Exception ignored) {
        }
    }

    // Reads a declared (possibly private) field via reflection
    static Object readField(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class and not its superclasses, so a field
        // declared higher up throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        // Needed for private fields, which field.get would otherwise refuse with
        // IllegalAccessException.
        field.setAccessible(true);
        return field.get(target);
    }
}

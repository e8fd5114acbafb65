/*
 * Restyles the player screen's existing views in place. drawer styles the channel panel and list,
 * then calls info to reformat the now-playing text; row styles one channel row; controls styles
 * the playback bar; info and controls act only on television devices. Views are read from the
 * activity by reflection, and each public method catches every exception, so a missing field or
 * unexpected type just stops the remaining steps. A STYLED view tag marks one-time styling as
 * done, so repeat calls refresh only text, icons and state.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import tv.ralnenix.client.Focus135;
import tv.ralnenix.client.PremiumUi122;

// Restyles the player activity's existing views, which are located by field name.
public final class PlayerPolish {
    private static final int GREEN = 0xFF8BDBB2;
    private static final int ACCENT = 0xFFEEEEEE;
    private static final int WHITE = 0xFFF4F4F4;
    private static final int MUTED = 0xFFAAAAAA;
    /**
     * Tag key: row and controls put Boolean.TRUE under it on styled views, and controls keeps the
     * toggle's last label under it on the toggle itself.
     */
    private static final int STYLED = 0x7F0F7CE9;

    /**
     * At density 1.5, dp(ctx, 7) is Math.round(10.5) = 11.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * getDeclaredField sees only the runtime class, not superclasses; a missing field throws, and
     * a field holding null returns null.
     */
    private static Object field(Object instance, String name) throws Exception {
        Field field = instance.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    private static boolean television(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * A stroke of exactly 0 means no border; otherwise a 1 dp border in that colour.
     */
    private static GradientDrawable box(Context context, int fill, int stroke,
                                        int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        if (stroke != 0) {
            drawable.setStroke(dp(context, 1), stroke);
        }
        return drawable;
    }

    /**
     * The first matching entry wins, so a disabled button keeps the dim surface even when focused,
     * focus beats pressed and selected, and the empty set catches every other state.
     */
    private static StateListDrawable buttonSurface(Context context) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled},
                box(context, 0x801C1C23, 0, 9));
        states.addState(new int[]{android.R.attr.state_focused},
                box(context, 0xFF2B2B2B, ACCENT, 9));
        states.addState(new int[]{android.R.attr.state_pressed},
                box(context, 0xFF303030, ACCENT, 9));
        states.addState(new int[]{android.R.attr.state_selected},
                box(context, 0xFF242424, 0xFF454545, 9));
        states.addState(new int[0], box(context, 0xD0181818, 0x282828, 9));
        return states;
    }

    /**
     * Activated, which row uses for favourites, shows only when the row is not pressed, focused or
     * selected; other rows are transparent.
     */
    private static StateListDrawable rowSurface(Context context) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                box(context, 0xFF30343C, ACCENT, 10));
        states.addState(new int[]{android.R.attr.state_focused},
                box(context, 0xFF30343C, ACCENT, 10));
        states.addState(new int[]{android.R.attr.state_selected},
                box(context, 0xFF30343C, ACCENT, 10));
        states.addState(new int[]{android.R.attr.state_activated},
                box(context, 0xFF1D2026, 0xFF3A3A3A, 10));
        states.addState(new int[0], box(context, 0x00000000, 0x00000000, 10));
        return states;
    }

    /**
     * bold picks the medium family, not a bold style.
     */
    private static void type(TextView view, int sp, int color, boolean bold) {
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(
                bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
    }

    private static void button(Button button, String icon) {
        PremiumUi122.noShadow(button);
        if (button == null) {
            return;
        }
        Context context = button.getContext();
        button.setBackgroundTintList(null);
        button.setBackground(buttonSurface(context));
        // Disabled text gets the first, grey colour; every other state falls through to WHITE.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[0]
        }, new int[]{0xFF74707C, WHITE}));
        button.setAllCaps(false);
        button.setTextSize(13f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setStateListAnimator(null);
        // Both minimums are cleared so the heights set by size are not raised to a default.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        if (icon != null) {
            button.setCompoundDrawablePadding(dp(context, 7));
            button.setCompoundDrawables(new Glyph(context, icon), null, null, null);
        }
        PremiumUi122.heroButton(button);
    }

    /**
     * Sizes are in dp and a width or height of 0 or less is kept; margins are replaced by a right
     * margin of end dp only. At density 2, size(v, 56, 44, 6) gives 112 × 88 px and a 12 px right
     * margin.
     */
    private static void size(View view, int width, int height, int end) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        ViewGroup.LayoutParams raw = view.getLayoutParams();
        // A view with no layout params yet is left unchanged.
        if (raw == null) {
            return;
        }
        if (width > 0) {
            raw.width = dp(context, width);
        }
        if (height > 0) {
            raw.height = dp(context, height);
        }
        if (raw instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) raw).setMargins(0, 0, dp(context, end), 0);
        }
        view.setLayoutParams(raw);
    }

    /**
     * Styles the channel browser panel, its heading, buttons, filters and list, then calls info; a
     * field holding another view type throws ClassCastException and ends the remaining steps.
     */
    public static void drawer(Activity activity) {
        try {
            television(activity);
            LinearLayout panel = (LinearLayout) field(activity, "channelPanel");
            if (panel == null) {
                return;
            }
            panel.setBackground(box(activity, 0xFF16171D, 0xFF252525, 16));
            int horizontal = dp(activity, 16), vertical = dp(activity, 16);
            panel.setPadding(horizontal, vertical, horizontal, dp(activity, 12));
            dp(activity, 12);
            PremiumUi122.noShadow(panel);
            ViewGroup.LayoutParams rawLayout = panel.getLayoutParams();
            // Width, placement and margins change only under a FrameLayout parent.
            if (rawLayout instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) rawLayout;
                // Screen width goes to PlayerLabels.panelWidth in dp and comes back in pixels;
                // 1920 px at density 2 passes 960.
                int width = activity.getResources().getDisplayMetrics()
                        .widthPixels;
                float screenWidth = width / activity.getResources()
                        .getDisplayMetrics().density;
                layout.width = dp(activity, PlayerLabels.panelWidth(screenWidth));
                layout.gravity = Gravity.RIGHT;
                layout.setMargins(dp(activity, 16), dp(activity, 24),
                        dp(activity, 24), dp(activity, 24));
                panel.setLayoutParams(layout);
            }
            TextView heading = (TextView) field(activity, "browserHeading");
            if (heading != null) {
                type(heading, 19, WHITE, true);
                // contentEquals compares characters, so only the exact text Live channels is
                // renamed, spanned or not.
                if ("Live channels".contentEquals(heading.getText())) {
                    heading.setText("Live TV");
                }
            }
            // Only direct Button children of the panel's first child row are styled.
            if (panel.getChildCount() > 0
                    && panel.getChildAt(0) instanceof ViewGroup) {
                ViewGroup controls = (ViewGroup) panel.getChildAt(0);
                for (int i = 0; i < controls.getChildCount(); i++) {
                    if (controls.getChildAt(i) instanceof Button) {
                        Button child = (Button) controls.getChildAt(i);
                        // Read before styling: a button labelled exactly Stop gets 56 dp width,
                        // all others 100 dp, each 44 dp tall.
                        boolean stop = child.getText().toString().equals("Stop");
                        button(child, null);
                        size(child, stop ? 56 : 100, 44, 6);
                    }
                }
            }
            Button category = (Button) field(activity, "browserCategory");
            button(category, null);
            if (category != null) {
                // The chevron goes on the right side and replaces every compound drawable.
                category.setText(PlayerLabels.name(category.getText().toString()));
                category.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                category.setCompoundDrawables(null, null,
                        new Glyph(activity, "chevron"), null);
                // Width 0 keeps the current width.
                size(category, 0, 44, 8);
            }
            Button favourites = (Button) field(activity, "browserFavourites");
            button(favourites, null);
            size(favourites, 104, 44, 0);
            LinearLayout filters = (LinearLayout) field(activity, "browserFilters");
            if (filters != null) {
                filters.setPadding(0, dp(activity, 8), 0, dp(activity, 12));
            }
            ListView list = (ListView) field(activity, "channelList");
            if (list != null) {
                list.setDivider(new ColorDrawable(0x00000000));
                dp(activity, 6);
                // Must follow setDivider, which resets the height from the new drawable; the value
                // is in pixels.
                list.setDividerHeight(4);
                list.setPadding(0, 0, 0, dp(activity, 4));
                // Rows scroll through the bottom padding instead of being cut off at it.
                list.setClipToPadding(false);
                list.setSelector(new ColorDrawable(0x00000000));
                Focus135.behind(list);
            }
            TextView empty = (TextView) field(activity, "browserEmpty");
            if (empty != null) {
                type(empty, 14, MUTED, false);
            }
            // info checks for television itself, so elsewhere this changes nothing.
            info(activity);
        } catch (Exception exception) {
            // Styling is best effort; failures are ignored.
        }
    }

    /**
     * On television only, shows the first line of the now-playing text as a bold channel name and
     * the rest muted at 86% size.
     */
    public static void info(Activity activity) {
        try {
            if (!television(activity)) {
                return;
            }
            TextView now = (TextView) field(activity, "browserNow");
            if (now == null) {
                return;
            }
            // The caret anchors the regex, so the prefix is removed only at the start.
            String text = now.getText().toString().replaceFirst("^Watching · ", "");
            // For Watching · News\nEvening bulletin, channel is built from News and programme is
            // \nEvening bulletin, keeping its newline so it begins at channel.length(); with no
            // newline programme is empty.
            int break_ = text.indexOf('\n');
            String channel = PlayerLabels.name(break_ < 0 ? text : text.substring(0, break_));
            String programme = break_ < 0 ? "" : text.substring(break_);
            text = channel + programme;
            SpannableString value = new SpannableString(text);
            if (!channel.isEmpty()) {
                value.setSpan(new StyleSpan(Typeface.BOLD),
                        0, channel.length(),
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (break_ >= 0) {
                value.setSpan(new ForegroundColorSpan(MUTED),
                        channel.length(), text.length(),
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                value.setSpan(new RelativeSizeSpan(.86f),
                        channel.length(), text.length(),
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // type() sets only the base style, so the spans still override their ranges.
            now.setText(value);
            type(now, 14, WHITE, false);
            now.setMaxLines(3);
            now.setEllipsize(TextUtils.TruncateAt.END);
            now.setPadding(0, dp(activity, 14), 0, dp(activity, 8));
        } catch (Exception exception) {
            // Styling is best effort; failures are ignored.
        }
    }

    /**
     * Styles one row whose first two children are TextViews (title, meta) and ignores other
     * shapes. Layout and fonts are set once under the STYLED tag; title text, states and meta
     * colour are redone on every call.
     */
    public static void row(LinearLayout row) {
        try {
            television(row.getContext());
            if (row.getChildCount() < 2
                    || !(row.getChildAt(0) instanceof TextView)
                    || !(row.getChildAt(1) instanceof TextView)) {
                return;
            }
            Context context = row.getContext();
            TextView title = (TextView) row.getChildAt(0);
            TextView meta = (TextView) row.getChildAt(1);
            String visible = PlayerLabels.name(title.getText().toString());
            if (!visible.contentEquals(title.getText())) {
                title.setText(visible);
            }
            if (row.getTag(STYLED) == null) {
                row.setTag(STYLED, Boolean.TRUE);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(context, 52));
                row.setPadding(dp(context, 14), dp(context, 9), dp(context, 14),
                        dp(context, 9));
                row.setBackground(rowSurface(context));
                type(title, 14, WHITE, true);
                title.setMaxLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                type(meta, 11, MUTED, false);
                meta.setPadding(0, dp(context, 4), 0, 0);
            }
            // selected is read as the favourite marker before setSelected reuses it for list
            // focus; activated then carries the favourite for rowSurface and the GREEN meta text.
            boolean favourite = row.isSelected();
            // True only when the parent is a focused ListView whose selected view is this row.
            boolean focused = row.getParent() instanceof ListView
                    && ((ListView) row.getParent()).hasFocus()
                    && ((ListView) row.getParent()).getSelectedView() == row;
            row.setActivated(favourite);
            row.setSelected(focused);
            meta.setTextColor(favourite ? GREEN : MUTED);
        } catch (Exception exception) {
            // Styling is best effort; failures are ignored.
        }
    }

    /**
     * On television only, styles the playback bar once per view under STYLED, rebuilds the toggle
     * icon when its label changes, and reformats the status line on every call.
     */
    public static void controls(Activity activity) {
        try {
            if (!television(activity)) {
            return;
            }
            LinearLayout controls = (LinearLayout) field(activity, "controls");
            if (controls == null) {
                return;
            }
            if (controls.getTag(STYLED) == null) {
                controls.setTag(STYLED, Boolean.TRUE);
                // Raises each side to a minimum but keeps larger padding: at density 2, 20 px left
                // becomes 72 px and 100 px stays.
                controls.setPadding(Math.max(controls.getPaddingLeft(), dp(activity, 36)),
                        Math.max(controls.getPaddingTop(), dp(activity, 28)),
                        Math.max(controls.getPaddingRight(), dp(activity, 36)),
                        Math.max(controls.getPaddingBottom(), dp(activity, 22)));
                controls.setBackground(new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0x000B0B0B, 0xC00B0B0B, 0xF50B0B0B}));
                styleButtons(controls);
                TextView programme = (TextView) field(activity, "programmeInfo");
                if (programme != null) {
                    type(programme, 13, MUTED, false);
                    programme.setPadding(0, dp(activity, 7), 0, dp(activity, 3));
                    programme.setMaxLines(2);
                    programme.setEllipsize(TextUtils.TruncateAt.END);
                }
                SeekBar timeline = (SeekBar) field(activity, "timeline");
                if (timeline != null) {
                    timeline.setProgressTintList(ColorStateList.valueOf(ACCENT));
                    timeline.setProgressBackgroundTintList(
                            ColorStateList.valueOf(0xFF343434));
                    timeline.setThumbTintList(ColorStateList.valueOf(WHITE));
                    // Draws the track unbroken under the thumb.
                    timeline.setSplitTrack(false);
                    size(timeline, 0, 32, 0);
                }
            }
            Button toggle = (Button) field(activity, "toggle");
            if (toggle != null) {
                String label = toggle.getText().toString();
                // A label containing Pause gets the pause glyph, any other the play glyph; the
                // icon is rebuilt only when the label differs from the cached one.
                if (!label.equals(toggle.getTag(STYLED))) {
                    toggle.setTag(STYLED, label);
                    toggle.setCompoundDrawablePadding(dp(activity, 7));
                    toggle.setCompoundDrawables(new Glyph(activity,
                            label.contains("Pause") ? "pause" : "play"), null, null, null);
                }
            }
            TextView status = (TextView) field(activity, "status");
            // With no live channel the raw status is kept; otherwise PlayerLabels.status gets the
            // title field via String.valueOf, which gives the text null for a null field.
            Object liveChannel = field(activity, "liveChannel");
            if (status != null) {
                String raw = status.getText().toString();
                String value = liveChannel == null ? raw
                        : PlayerLabels.status(raw, String.valueOf(field(activity, "title")));
                if (!value.equals(raw)) {
                    SpannableString text =
                            new SpannableString(value);
                    // For LIVE  News  ·  Film, LIVE (0 to 4) turns GREEN at 64% and the separator
                    // at 10 through the end, 19, turns MUTED at 64%.
                    if (value.startsWith("LIVE  ")) {
                        text.setSpan(new ForegroundColorSpan(GREEN), 0, 4,
                                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        text.setSpan(new RelativeSizeSpan(.64f), 0, 4,
                                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        int mark = value.indexOf("  ·  ");
                        if (mark >= 0) {
                            text.setSpan(new RelativeSizeSpan(.64f), mark,
                                    value.length(),
                                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new ForegroundColorSpan(MUTED), mark,
                                    value.length(),
                                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    status.setText(text);
                }
                type(status, liveChannel == null ? 14 : 19, WHITE, true);
                status.setMaxLines(2);
                status.setEllipsize(TextUtils.TruncateAt.END);
            }
        } catch (Exception exception) {
            // Styling is best effort; failures are ignored.
        }
    }

    /**
     * Recursively styles every Button; the icon is picked in order for exactly Channels, any label
     * with Fit, exactly More, else none, and each gets 40 dp height with width kept.
     */
    private static void styleButtons(View view) {
        if (view instanceof Button) {
            Button button = (Button) view;
            String text = button.getText().toString();
            button(button, text.equals("Channels") ? "channels"
                    : text.contains("Fit") ? "aspect"
                    : text.equals("More") ? "more" : null);
            size(button, 0, 40, 8);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                styleButtons(group.getChildAt(i));
            }
        }
    }

    /**
     * White stroked icon on a 24-unit grid scaled into a 16 dp square; names other than play,
     * pause, channels, aspect and chevron, more included, draw three filled dots.
     */
    private static final class Glyph extends Drawable {
        private final String name;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);

        Glyph(Context context, String name) {
            this.name = name;
            // setCompoundDrawables uses these bounds as they are.
            setBounds(0, 0, dp(context, 16), dp(context, 16));
            paint.setColor(WHITE);
            paint.setStyle(Paint.Style.STROKE);
            // In grid units, so it scales: at 16 dp on density 2 the lines are 1.6 × 32/24 ≈ 2.1
            // px.
            paint.setStrokeWidth(1.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public int getOpacity() {
            // Translucent, since the icon covers only part of its bounds.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public void draw(Canvas canvas) {
            // Moves to the bounds' corner and scales so coordinates run 0 to 24; restoreToCount
            // undoes both.
            int save = canvas.save();
            Rect bounds = getBounds();
            canvas.translate(bounds.left, bounds.top);
            float scale = bounds.width() / 24f;
            canvas.scale(scale, bounds.height() / 24f);
            if (name.equals("play")) {
                Path path = new Path();
                path.moveTo(8, 5);
                path.lineTo(19, 12);
                path.lineTo(8, 19);
                path.close();
                canvas.drawPath(path, paint);
            } else if (name.equals("pause")) {
                canvas.drawLine(9, 5, 9, 19, paint);
                canvas.drawLine(15, 5, 15, 19, paint);
            } else if (name.equals("channels")) {
                // Three rows at y 6, 12 and 18, each a line from x 8 to 21 with a small circle
                // bullet at x 3.
                for (int i = 0; i < 3; i++) {
                    float y = 6 + i * 6;
                    canvas.drawLine(8, y, 21, y, paint);
                    canvas.drawCircle(3, y, .7f, paint);
                }
            } else if (name.equals("aspect")) {
                canvas.drawRoundRect(3, 5, 21, 19, 2, 2, paint);
            } else if (name.equals("chevron")) {
                canvas.drawLine(7, 10, 12, 15, paint);
                canvas.drawLine(12, 15, 17, 10, paint);
            } else {
                // STROKE is restored because the same paint draws the outlined icons on later
                // calls.
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 3; i++) {
                    canvas.drawCircle(5 + i * 7, 12, 1.2f, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.restoreToCount(save);
        }
    }
}

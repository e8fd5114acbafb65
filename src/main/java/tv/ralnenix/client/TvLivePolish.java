/*
 * Restyles the live-channel screen for television by reading private fields of its holder and
 * activity objects through reflection. row styles a bound channel row. It adds a tagged Badge to
 * the row once and reuses it to cache the raw name, the initials tile and the section flag, and it
 * shows section headings smaller with no artwork. pending hides an existing badge and restores the
 * channel height. page wraps every ListView under content in a HeaderAwareSelector and inserts,
 * once, a row holding the list heading and a Find channel button. The selector reads each row's
 * Badge so that no focus highlight is drawn on headings, and every public entry point returns
 * early off television and ignores any exception.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

public final class TvLivePolish {
    /**
     * Looks only at fields declared on the object's own class, not inherited ones, whatever their
     * access; a missing field throws, and every caller catches that.
     */
    static Object field(Object o, String n) throws Exception {
        Field f =
                o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }

    static boolean tv(Context c) {
        return (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Example: 44dp at density 1.5 rounds to 66 px.
     */
    static int dp(Context c, int value) {
        return Math.round(value * c.getResources()
                .getDisplayMetrics().density);
    }

    /**
     * A stroke colour of 0 means no border; corners are 6dp and the border is 2dp.
     */
    static GradientDrawable shape(Context c, int fill,
                                int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 6));
        if (stroke != 0)
            d.setStroke(dp(c, 2), stroke);
        return d;
    }

    /**
     * A StateListDrawable uses the first matching entry, so focused wins over pressed when both
     * hold; the empty state set matches everything else and draws nothing.
     */
    static Drawable selector(Context c) {
        StateListDrawable s =
                new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused},
                shape(c, 0x103F4959, 0xFFEDF0F5));
        s.addState(new int[]{android.R.attr.state_pressed},
                shape(c, 0x203F4959, 0xFFEDF0F5));
        s.addState(new int[0],
                new ColorDrawable(Color.TRANSPARENT));
        return s;
    }

    public static void row(Object holder) {
        try {
            LinearLayout root =
                    (LinearLayout) field(holder, "root");
            // This return, like the others inside the try, leaves the method, so the trailing
            // ChannelHeaderInset call is skipped.
            if (!tv(root.getContext())) return;
            final Object bound =
                    field(holder, "bound");
            if (bound == null) return;
            TextView nameText =
                    (TextView) field(holder, "name");
            TextView groupText =
                    (TextView) field(holder, "group");
            ImageView image =
                    (ImageView) field(holder, "image");
            String name = (String) field(bound, "name");
            String image_url = (String) field(bound, "logoUrl");
            String category = (String) field(bound, "group");
            Context c = root.getContext();

            // The badge is created once per row and found again by tag when the row is reused, so
            // it also stores per-row values between binds.
            Badge badge =
                    (Badge) root.findViewWithTag("tv-channel-quality");
            if (badge == null) {
                badge = new Badge(c);
                badge.setTag("tv-channel-quality");
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = dp(c, 10);
                root.addView(badge, lp);
            }

            final boolean section =
                    PlaylistDisplay.heading(name);
            badge.section = section;
            // Quality text is recomputed only when the name differs from the one last seen by this
            // badge; a null name always recomputes.
            if (name == null || !name.equals(badge.raw)) {
                badge.raw = name;
                nameText.setText(PlaylistDisplay.name(name));
                badge.setText(PlaylistDisplay.quality(name));
            } else {
                nameText.setText(PlaylistDisplay.name(name));
            }

            // Headings get a 34dp minimum and the darker header background, and channels get 52dp
            // and the normal one.
            root.setMinimumHeight(dp(c, section ? 34 : 52));
            root.setPadding(dp(c, 12), dp(c, 6), dp(c, 12), dp(c, 6));
            root.setBackground(section ? badge.header : badge.normal);
            root.setContentDescription(name);
            nameText.setTextColor(section ? 0xFFB7BFCC : 0xFFF1F3F6);
            nameText.setTextSize(section ? 12 : 16);
            nameText.setSingleLine(true);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            // Shown only on channels whose quality text is not empty.
            badge.setVisibility(!section && badge.length() != 0
                    ? View.VISIBLE
                    : View.GONE);

            groupText.setTextSize(11);
            groupText.setTextColor(0xFFA4AEBB);
            Object outer = field(holder, "this$0");
            String group =
                    (String) field(outer, "liveGroup");
            CharSequence text = groupText.getText();
            // Hide the group label when it only repeats the group being browsed
            boolean redundant =
                    group != null && group.equals(category) &&
                            text.toString().equals(category);
            // The group label is also hidden on headings and when it is empty.
            groupText.setVisibility(section || redundant ||
                    text.length() == 0 ? View.GONE : View.VISIBLE);

            LinearLayout.LayoutParams ip =
                    (LinearLayout.LayoutParams) image.getLayoutParams();
            // Params are rewritten only when the size differs, so rebinding does not request a
            // layout each time.
            if (ip.width != dp(c, 44) ||
                    ip.height != dp(c, 34)) {
                ip.width = dp(c, 44);
                ip.height = dp(c, 34);
                ip.rightMargin = dp(c, 12);
                image.setLayoutParams(ip);
            }
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Headings show no image. Channels without a logo URL get an initials tile, rebuilt
            // only when the display name changes, and channels with a URL keep whatever drawable
            // the image already has.
            if (section) {
                image.setVisibility(View.GONE);
            } else if (image_url == null ||
                    image_url.length() == 0) {
                image.setVisibility(View.VISIBLE);
                String label =
                        PlaylistDisplay.name(name);
                if (!label.equals(badge.initialsName)) {
                    badge.initialsName = label;
                    badge.initials =
                            new Initials(label);
                }
                image.setImageDrawable(badge.initials);
            } else {
                image.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
        // Runs after normal completion or a caught exception, but not after the early returns
        // above.
        ChannelHeaderInset.apply(holder);
    }

    /**
     * Hides the quality badge if the row already has one and puts back the 52dp channel minimum,
     * undoing a heading's 34dp.
     */
    public static void pending(Object holder) {
        try {
            LinearLayout root =
                    (LinearLayout) field(holder, "root");
            if (!tv(root.getContext())) return;
            View old =
                    root.findViewWithTag("tv-channel-quality");
            if (old != null) old.setVisibility(View.GONE);
            root.setMinimumHeight(dp(root.getContext(), 52));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns unless the list and rows exist and the list lies somewhere under content; a null
     * content fails that test.
     */
    public static void page(final Activity a) {
        try {
            if (!tv(a)) return;
            ListView list = (ListView) field(a, "liveList");
            List<?> rows = (List<?>) field(a, "liveRows");
            LinearLayout content = (LinearLayout) field(a, "content");
            if (list == null || rows == null ||
                    !contains(content, list)) return;
            // Lists are restyled on every call, before the check for the button, so repeat calls
            // still restyle them.
            styleLists(content);
            // A parent that is not a LinearLayout throws here, and nothing is inserted.
            LinearLayout parent = (LinearLayout) list.getParent();
            // The tag makes the find row a one-time insertion per parent.
            if (parent.findViewWithTag("tv-find-channel") != null) return;

            Button find = new Button(a);
            find.setTag("tv-find-channel");
            find.setText("Find channel");
            find.setTextColor(0xFFEDF0F5);
            find.setTextSize(13);
            find.setAllCaps(false);
            find.setSingleLine(true);
            find.setPadding(dp(a, 14), 0, dp(a, 14), 0);
            // Focused, the button has a lighter fill with a light border; otherwise it has a
            // darker fill and no border.
            StateListDrawable focus = new StateListDrawable();
            focus.addState(new int[]{android.R.attr.state_focused}, shape(a, 0xFF343C4A, 0xFFEDF0F5));
            focus.addState(new int[0], shape(a, 0xFF252C37, 0));
            find.setBackground(focus);
            find.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Passes the list and rows as they were read when the button was created.
                    LiveChannelFinder.open(a, list, rows);
                }
            });

            int list_index = parent.indexOfChild(list);
            TextView heading = null;
            // A TextView just above the list is taken as the heading, unless it is a Button, which
            // is also a TextView.
            if (list_index > 0 &&
                    parent.getChildAt(list_index - 1) instanceof TextView &&
                    !(parent.getChildAt(list_index - 1) instanceof Button)) {
                heading = (TextView) parent.getChildAt(list_index - 1);
            }

            LinearLayout search = new LinearLayout(a);
            search.setGravity(Gravity.CENTER_VERTICAL);
            if (heading != null) {
                parent.removeView(heading);
                heading.setSingleLine(true);
                heading.setEllipsize(TextUtils.TruncateAt.END);
                search.addView(heading, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
            } else {
                // With no heading, a weighted empty view pushes the button to the right.
                search.addView(new View(a),
                        new LinearLayout.LayoutParams(0, 1, 1F));
            }
            // Both the TextView and the View minimums are cleared so the button keeps its fixed
            // 116x34dp size.
            find.setMinWidth(0);
            find.setMinimumWidth(0);
            find.setMinHeight(0);
            find.setMinimumHeight(0);
            LinearLayout.LayoutParams button =
                    new LinearLayout.LayoutParams(dp(a, 116), dp(a, 34));
            button.leftMargin = dp(a, 12);
            search.addView(find, button);
            LinearLayout.LayoutParams row =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 40));
            row.bottomMargin = dp(a, 4);
            // Example: heading at index 2 and list at 3; once the heading is removed the list is
            // at 2, and the new row goes in at 2, above the list. Without a heading the row goes
            // directly before the list.
            parent.addView(search, heading == null ? list_index : list_index - 1, row);
        } catch (Exception ignored) {
        }
    }

    /**
     * Depth-first search that matches by identity.
     */
    private static boolean contains(View root, View child) {
        if (root == child) return true;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++)
                if (contains(g.getChildAt(i), child)) return true;
        }
        return false;
    }

    /**
     * Recurses through the whole tree, so nested lists also get the selector and Focus135.behind.
     */
    private static void styleLists(View v) {
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            list.setSelector(new HeaderAwareSelector(list, selector(v.getContext())));
            Focus135.behind(list);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
                styleLists(group.getChildAt(i));
        }
    }

    /**
     * Shows a channel's quality text and also stores per-row values: raw is the last name
     * processed, initialsName and initials cache the tile, section marks headings for
     * HeaderAwareSelector, and normal and header are the row backgrounds reused on every bind.
     */
    static final class Badge extends TextView {
        String raw;
        String initialsName;
        Drawable initials;
        boolean section;
        final Drawable normal;
        final Drawable header;

        Badge(Context c) {
            super(c);
            setTextSize(10);
            setTextColor(0xFFD6DBE4);
            setSingleLine(true);
            setMaxWidth(dp(c, 142));
            setEllipsize(TextUtils.TruncateAt.END);
            setPadding(dp(c, 8), dp(c, 4), dp(c, 8), dp(c, 4));
            setBackground(shape(c, 0xFF2A303B, 0));
            normal = shape(c, 0xFF1D222B, 0);
            header = shape(c, 0xFF141922, 0);
        }
    }

    static final class Initials extends Drawable {
        final String text;
        final Paint paint =
                new Paint(Paint.ANTI_ALIAS_FLAG |
                        Paint.FILTER_BITMAP_FLAG);

        Initials(String name) {
            text = PlaylistDisplay.initials(name);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF303846);
            // The corner radius is 18% of the height. Text starts at 46% of the height and shrinks
            // to fit 78% of the width; for example, on a 66x51 tile, size 23.46 text measuring 60
            // px becomes 23.46 * 51.48 / 60 ≈ 20.1.
            float r = b.height() * 0.18F;
            canvas.drawRoundRect(new RectF(b), r, r, paint);
            paint.setColor(0xFFE2E7EF);
            paint.setTextSize(b.height() * 0.46F);
            paint.setTypeface(Typeface.create(
                    "sans-serif-medium", Typeface.NORMAL));
            float width = paint.measureText(text);
            if (width > b.width() * 0.78F) {
                paint.setTextSize(paint.getTextSize()
                        * b.width() * 0.78F / width);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // enough to centre the glyphs vertically.
            canvas.drawText(text, b.exactCenterX(),
                    b.exactCenterY() -
                            (paint.ascent() + paint.descent()) / 2F,
                    paint);
        }

        @Override public void setAlpha(int a) {
            paint.setAlpha(a);
        }

        @Override public void setColorFilter(ColorFilter f) {
            paint.setColorFilter(f);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Draws nothing when the selected row, or the visible row holding the selector's vertical
     * centre, is a section heading, and otherwise delegates drawing and state to the inner
     * drawable. As the inner drawable's callback, it passes invalidation and scheduling on to its
     * own host.
     */
    static final class HeaderAwareSelector
            extends Drawable
            implements Drawable.Callback {
        final Drawable inner;
        final ListView list;

        HeaderAwareSelector(ListView list, Drawable inner) {
            this.list = list;
            this.inner = inner;
            inner.setCallback(this);
        }

        @Override public void draw(Canvas canvas) {
            View selected = list.getSelectedView();
            if (isHeading(selected)) return;
            Rect b = getBounds();
            // Also checks the row under the selector bounds, which may not be the selected view.
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                if (b.centerY() >= v.getTop() &&
                        b.centerY() < v.getBottom() &&
                        isHeading(v)) return;
            }
            inner.setBounds(b);
            inner.draw(canvas);
        }

        /**
         * Being stateful lets focus and pressed states reach onStateChange, which passes them to
         * the inner selector.
         */
        @Override public boolean isStateful() {
            return true;
        }

        @Override protected boolean onStateChange(int[] s) {
            boolean changed = inner.setState(s);
            invalidateSelf();
            return changed;
        }

        @Override public void setAlpha(int a) {
            inner.setAlpha(a);
        }

        @Override public void setColorFilter(ColorFilter f) {
            inner.setColorFilter(f);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override public void invalidateDrawable(Drawable d) {
            invalidateSelf();
        }

        @Override public void scheduleDrawable(
                Drawable d, Runnable r, long t) {
            scheduleSelf(r, t);
        }

        @Override public void unscheduleDrawable(
                Drawable d, Runnable r) {
            unscheduleSelf(r);
        }

        /**
         * A row is a heading only if it holds a Badge, found by tag, whose section flag is set;
         * rows that row() never styled count as channels.
         */
        private boolean isHeading(View row) {
            if (row == null) return false;
            View badge = row.findViewWithTag("tv-channel-quality");
            return badge instanceof Badge && ((Badge) badge).section;
        }
    }
}

/*
 * Restyles the live Channels page after the host builds it. apply confirms the activity's page
 * through reflection, then walk visits the content tree and styles channel rows, list views,
 * category rows and buttons. Channel rows are read through reflected fields of the host row object
 * and get bundled logos and a guide card; refreshRow restyles one row on its own. Tags at KEY
 * offsets mark one-time setup, so repeated passes only reassert sizes and colours, and any
 * exception stops styling and leaves views as they are at that point.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;

import tv.ralnenix.client.Focus135;

public final class LivePresentation {
    /**
     * Base tag id holding the installed row background; offsets 1, 4 and 8 mark list setup, logo
     * backdrop and button background, and KEY + 16 is read as a row's live view.
     */
    private static final int KEY = 2131721025;

    private static int dp(Context c, int value) {
        return StudioShell.d(c, value);
    }

    private static GradientDrawable panel(Context c, int fill, int stroke) {
        GradientDrawable out = StudioShell.box(c, fill, 8);
        if (stroke != 0) out.setStroke(dp(c, 1), stroke);
        return out;
    }

    /**
     * The first matching state wins, so pressed beats activated, selected and focused, and the
     * empty state set is the fallback.
     */
    private static Drawable surface(Context c) {
        StateListDrawable out = new StateListDrawable();
        out.addState(new int[] { android.R.attr.state_pressed },
                panel(c, 0xff292929, 0xffffffff));
        out.addState(new int[] { android.R.attr.state_activated },
                panel(c, 0xff242424, 0));
        out.addState(new int[] { android.R.attr.state_selected },
                panel(c, 0xff242424, 0));
        out.addState(new int[] { android.R.attr.state_focused },
                panel(c, 0xff292929, 0xffaeb4be));
        out.addState(new int[0], panel(c, 0xff191919, 0));
        return out;
    }

    /** Installs the row surface unless the tagged one is still in place. */
    private static void background(View view) {
        // Only a background replaced by other code triggers a new surface, so passes over
        // unchanged rows allocate nothing.
        if (view.getTag(KEY) != view.getBackground()) {
            Drawable next = surface(view.getContext());
            // Tint is cleared so it does not recolour the state surfaces.
            view.setBackgroundTintList(null);
            view.setBackground(next);
            view.setTag(KEY, next);
        }
    }

    static void apply(Activity activity) {
        try {
            // Runs before the page check, so it happens on every call, whatever page is showing.
            LiveGuideLoader.leave(activity);
            if (activity == null
                    || !"Channels".equals(StudioShell.f(activity, "page"))) return;
            View content = (View) StudioShell.f(activity, "content");
            content.setForeground(null);
            boolean television = PageTheme.tv(activity);
            walk(content, television);
        } catch (Exception ignored) {
            // Leave the page unstyled on failure.
        }
    }

    /**
     * Depth-first: a view tagged with the host ChannelRow is styled as a channel and not descended
     * into, lists get one-time setup and then their attached children, buttons are styled as
     * leaves, and other groups are recursed.
     */
    private static void walk(View view, boolean television) {
        Context c = view.getContext();
        Object tag = view.getTag();
        if (tag != null && tag.getClass().getName()
                .equals("tv.ralnenix.client.MainActivity$ChannelRow")) {
            channel(view, tag, television);
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Selector, divider and padding persist on the list, so they are set once and marked
            // with KEY + 1.
            if (list.getTag(KEY + 1) == null) {
                list.setTag(KEY + 1, Boolean.TRUE);
                StateListDrawable selector = new StateListDrawable();
                selector.addState(new int[] { android.R.attr.state_focused },
                        panel(c, 0x18333333, 0xffffffff));
                selector.addState(new int[0], panel(c, 0x0, 0));
                list.setSelector(selector);
                Focus135.behind(list);
                // Only a list tagged "channel-focus" gets the dark divider and background; other
                // lists stay transparent.
                boolean quiet = !"channel-focus".equals(list.getTag());
                list.setDivider(new ColorDrawable(
                        quiet ? 0x0 : 0xff0b0b0b));
                list.setDividerHeight(dp(c, 6));
                list.setPadding(0, dp(c, 2), 0, dp(c, 8));
                list.setClipToPadding(false);
                list.setVerticalScrollBarEnabled(false);
                list.setCacheColorHint(0);
                list.setBackgroundColor(quiet ? 0x0 : 0xff0b0b0b);
                list.setScrollingCacheEnabled(false);
            }
            // Only children currently attached to the list are styled; rows that scroll in later
            // are covered by a later pass or refreshRow.
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // Inside lists any class ending in $ChannelRow matches, while the tree check above
                // needs the exact host class name.
                if (child.getTag() != null && child.getTag().getClass().getName()
                        .endsWith("$ChannelRow")) {
                    channel(child, child.getTag(), television);
                } else if (child instanceof LinearLayout) {
                    category((LinearLayout) child, television);
                }
            }
            return;
        }
        if (view instanceof Button) {
            Button button = (Button) view;
            button.setBackgroundTintList(null);
            // The shared background is installed once per button; tint and foreground are cleared
            // on every pass.
            if (button.getTag(KEY + 8) == null) {
                button.setBackground(ControlPalette.surface(view.getContext(), false));
                button.setTag(KEY + 8, Boolean.TRUE);
            }
            button.setForeground(null);
            if (television) {
                button.setAllCaps(false);
                button.setTextSize(13);
                button.setTypeface(Typeface.create("sans-serif-medium",
                        Typeface.NORMAL));
                button.setTextColor(0xffefeff2);
                button.setStateListAnimator(null);
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                walk(group.getChildAt(i), television);
        }
    }

    private static void category(LinearLayout row, boolean television) {
        // Only rows of exactly two TextViews, a label and a count, are styled. The UK library's category rows (of that
        // shape on a phone) are PremiumFinish's, as on TV: styling them here too fought its skin on every pass.
        if (row.getChildCount() != 2 || !(row.getChildAt(0) instanceof TextView)
                || !(row.getChildAt(1) instanceof TextView) || row.getClass().getName().endsWith("UkLivePage$CategoryRow")) return;
        Context c = row.getContext();
        background(row);
        row.setPadding(dp(c, 12), dp(c, 7), dp(c, 10), dp(c, 7));
        // Setting only when different avoids a layout request on every pass.
        if (row.getMinimumHeight() != dp(c, television ? 44 : 48)) row.setMinimumHeight(dp(c, television ? 44 : 48));
        TextView label = (TextView) row.getChildAt(0);
        TextView count = (TextView) row.getChildAt(1);
        String value = LiveLabelRules.name(label.getText().toString());
        // Text is reset only when the cleaned label differs, for the same reason.
        if (!value.equals(label.getText().toString())) label.setText(value);
        label.setTextSize(television ? 13 : 14);
        label.setTypeface(Typeface.create("sans-serif-medium",
                Typeface.NORMAL));
        label.setTextColor(0xffdedfe4);
        if (label.getMaxLines() != 2) label.setMaxLines(2);
        count.setTextSize(11);
        count.setTextColor(0xffaba0b5);
        count.setBackgroundColor(0x0);
        count.setPadding(dp(c, 8), 0, 0, 0);
    }

    /** Restyles a single channel row. */
    public static void refreshRow(Object row) {
        try {
            // Uses the row's "root" view and picks the TV or phone sizes from that view's context.
            View view = (View) StudioShell.f(row, "root");
            channel(view, row, PageTheme.tv(view.getContext()));
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the row's bound channel and asks PlaylistDisplay.heading, through reflection, whether
     * its name is a section heading. It then styles the row as a slim divider or as a full channel
     * row with logo and guide card; a row with no bound channel is left alone.
     */
    private static void channel(View view, Object row, boolean television) {
        try {
            Context c = view.getContext();
            Object tv = StudioShell.f(row, "bound");
            if (tv == null) return;
            String name = (String) StudioShell.f(tv, "name");
            Class<?> display =
                    Class.forName("tv.ralnenix.client.PlaylistDisplay");
            Method heading = display.getDeclaredMethod("heading", String.class);
            heading.setAccessible(true);
            // Boolean.TRUE.equals also treats a null result as not a heading.
            if (Boolean.TRUE.equals(heading.invoke(null, name))) {
                // Heading rows are drawn as compact dividers.
                view.setBackgroundColor(0x0);
                view.setForeground(null);
                TextView label = (TextView) StudioShell.f(row, "name");
                String value = LiveLabelRules.name(name);
                if (!value.equals(label.getText().toString())) label.setText(value);
                label.setTextColor(0xffaaa0b3);
                label.setTextSize(11);
                ((ImageView) StudioShell.f(row, "image"))
                        .setVisibility(View.GONE);
                if (view.getMinimumHeight() != dp(c, 26)) view.setMinimumHeight(dp(c, 26));
                view.setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3));
                // The live view is hidden on heading rows and shown again on channel rows, since
                // the same row view may later show either kind.
                View live = (View) view.getTag(KEY + 16);
                if (live != null) live.setVisibility(View.GONE);
                return;
            }
            View live = (View) view.getTag(KEY + 16);
            if (live != null) live.setVisibility(View.VISIBLE);
            background(view);
            view.setForeground(null);
            view.setPadding(dp(c, 14), dp(c, 7), dp(c, 14), dp(c, 7));
            // Channel rows are 78 dp tall on TV and 90 dp on phones.
            if (view.getMinimumHeight() != dp(c, television ? 78 : 90)) view.setMinimumHeight(dp(c, television ? 78 : 90));
            TextView label = (TextView) StudioShell.f(row, "name");
            TextView group = (TextView) StudioShell.f(row, "group");
            String displayName = LiveLabelRules.name(name);
            if (!label.getText().toString().equals(displayName)) {
                label.setText(displayName);
            }
            label.setTextSize(television ? 14 : 16);
            label.setTypeface(Typeface.create("sans-serif-medium",
                    Typeface.NORMAL));
            label.setTextColor(0xffefeff2);
            label.setIncludeFontPadding(false);
            group.setTextSize(12);
            group.setTextColor(0xff999999);
            group.setIncludeFontPadding(false);
            ImageView image =
                    (ImageView) StudioShell.f(row, "image");
            String logo = (String) StudioShell.f(tv, "logoUrl");
            // Called on every pass; the logo tags inside bind make repeats with an unchanged name
            // cheap.
            LiveLogos.bind(image, name);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The logo backdrop is installed once and marked with KEY + 4.
            if (image.getTag(KEY + 4) == null) {
                image.setBackground(panel(c, 0xff242424, 0));
                image.setTag(KEY + 4, Boolean.TRUE);
            }
            ViewGroup.LayoutParams layout = image.getLayoutParams();
            int paddedWidth = dp(c, television ? 96 : 80);
            int paddedHeight = dp(c, television ? 48 : 42);
            // Layout params are reassigned only when the size differs, since setLayoutParams
            // requests a new layout.
            if (layout.width != paddedWidth || layout.height != paddedHeight) {
                layout.width = paddedWidth;
                layout.height = paddedHeight;
                image.setLayoutParams(layout);
            }
            // The guide card is applied last, after padding, height and logo size are set.
            LiveGuideCard.apply(view, row, television);
        } catch (Exception ignored) {
        }
    }
}

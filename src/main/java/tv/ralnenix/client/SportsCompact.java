/*
 * Adapts an already built sports screen for phones and other non-TV devices by finding its views
 * by their visible text or by reflected private fields, then restyling, hiding or regrouping them.
 * panel replaces the league strip with a dropdown and compacts the date row, rendered shortens the
 * notice and empty-state texts after content is drawn, and hub restyles the sport switcher before
 * handing off to SportsMatchday133.install. Views added here carry tags so a repeated call does
 * not add them twice. Each entry point swallows any exception, so a failure midway leaves whatever
 * changes were already applied.
 */
package tv.ralnenix.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.ralnenix.premium.PageTheme;

public final class SportsCompact {
    /**
     * Reads a private field declared on the owner's own runtime class; getDeclaredField does not
     * search superclasses, and a missing field throws, which every caller catches.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
    // Anything that is not a TV counts as a mobile layout.
    private static boolean mobile(Context c) {
        return (c.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK) != android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }
    private static int dp(Context c, int v) {
        // Converts dp to pixels with rounding; at density 2.0, 44 dp becomes 88 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
    private static GradientDrawable bg(Context c, int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        return d;
    }
    /**
     * Depth-first search in child order that returns the first Button whose text equals the given
     * string exactly, or null; the text argument must not be null.
     */
    static Button button(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = button(g.getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
    private static TextView label(View v, String text) {
        // Buttons are excluded because Button extends TextView, so a button with the same caption
        // would otherwise match first.
        if (v instanceof TextView && !(v instanceof Button) && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = label(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
    static void click(View v) {
        // A null or disabled target makes this a no-op, so callers can pass lookups that may have
        // failed.
        if (v != null && v.isEnabled()) v.performClick();
    }
    private static void detach(View v) {
        // A view must leave its old parent before addView puts it elsewhere; Android throws if the
        // child still has a parent.
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }
    /**
     * Clears minimum sizes so padding and the given height decide the size; the height is only
     * applied when layout params exist, so call this after the button has been added to a layout.
     */
    private static void style(Button b, int height) {
        Context c = b.getContext();
        b.setAllCaps(false);
        b.setSingleLine(true);
        b.setTextColor(0xffeeeeef);
        b.setTextSize(14f);
        b.setMinimumWidth(0);
        b.setMinWidth(0);
        b.setMinimumHeight(0);
        b.setMinHeight(0);
        b.setPadding(dp(c, 10), 0, dp(c, 10), 0);
        ViewGroup.LayoutParams lp = b.getLayoutParams();
        if (lp != null) {
            lp.height = dp(c, height);
            b.setLayoutParams(lp);
        }
    }
    /**
     * Only direct children of the panel are checked, not nested ones.
     */
    private static HorizontalScrollView leagues(ViewGroup panel) {
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child instanceof HorizontalScrollView) return (HorizontalScrollView) child;
        }
        return null;
    }
    /**
     * Order here is depth-first, and it fixes both the dialog's item order and the index used to
     * click back into this list.
     */
    private static void collectButtons(View view, ArrayList<Button> out) {
        if (view instanceof Button) out.add((Button) view);
        else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collectButtons(g.getChildAt(i), out);
        }
    }

    /**
     * The owner must be the panel LinearLayout; the tag lookup makes a second call return without
     * changes.
     */
    public static void panel(Object owner) {
        try {
            final LinearLayout panel = (LinearLayout) owner;
            final Context c = panel.getContext();
            if (!mobile(c) || panel.findViewWithTag("sports-league-dropdown") != null) return;
            final HorizontalScrollView strip = leagues(panel);
            final Button selected = (Button) field(owner, "selectedLeague");
            final Button previous = button(panel, "‹");
            final Button next = button(panel, "›");
            final Button today = button(panel, "Today");
            final Button refresh = button(panel, "Refresh");
            // Nothing has been changed yet, so a missing piece leaves the panel untouched.
            if (strip == null || selected == null || previous == null || next == null || today == null || refresh == null) return;
            final ArrayList<Button> leagues = new ArrayList<>();
            collectButtons(strip, leagues);
            if (leagues.isEmpty()) return;
            // Replace the horizontal league strip with a single dropdown button.
            final Button dropdown = new Button(c);
            dropdown.setTag("sports-league-dropdown");
            // The caption is copied from the selected-league button as it reads at this moment.
            dropdown.setText(selected.getText() + "  ▾");
            dropdown.setContentDescription("Choose football league");
            dropdown.setBackground(bg(c, 0xff202126, 8));
            // Inserting at the strip's index puts the dropdown where the strip was, pushing the
            // strip one slot down before it is hidden.
            panel.addView(dropdown, panel.indexOfChild(strip), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 44)));
            style(dropdown, 44);
            strip.setVisibility(View.GONE);
            dropdown.setOnClickListener(new View.OnClickListener() {
                public void onClick(View unused) {
                    String[] names = new String[leagues.size()];
                    // The preselected row is found by identity with the selected-league button;
                    // with no match, the first row stays checked.
                    int checked = 0;
                    for (int i = 0; i < names.length; i++) {
                        names[i] = leagues.get(i).getText().toString();
                        if (leagues.get(i) == selected) checked = i;
                    }
                    PageTheme.show(new AlertDialog.Builder(c)
                        .setTitle("Football league")
                        .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which indexes the same list the names came from, so picking row
                                // 2 clicks the third strip button and its own handler does the
                                // switch.
                                click(leagues.get(which));
                            }
                        })
                        .setNegativeButton("Cancel", null));
                }
            });
            TextView segment = label(panel, "Football");
            if (segment != null) segment.setVisibility(View.GONE);
            TextView clock = label(panel, "Scores may be delayed");
            if (clock != null) {
                clock.setTextSize(11f);
                clock.setPadding(0, dp(c, 4), 0, dp(c, 8));
            }
            // Move the refresh button into the date row as an icon.
            LinearLayout dateRow = (LinearLayout) previous.getParent();
            ViewGroup originalRefreshParent = (ViewGroup) refresh.getParent();
            detach(refresh);
            // The old container is hidden only when refresh was its last child and it is not the
            // date row itself.
            if (originalRefreshParent != dateRow && originalRefreshParent.getChildCount() == 0) {
                originalRefreshParent.setVisibility(View.GONE);
            }
            refresh.setText("↻");
            refresh.setContentDescription("Refresh football scores");
            style(refresh, 48);
            refresh.setTextSize(23f);
            refresh.setBackgroundColor(0);
            // Appended at the end of the date row with a fixed 44 by 48 dp box.
            dateRow.addView(refresh, new LinearLayout.LayoutParams(dp(c, 44), dp(c, 48)));
            Button[] iconButtons = {previous, next, today};
            for (Button icon : iconButtons) {
                style(icon, 48);
                icon.setBackgroundColor(0);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) icon.getLayoutParams();
                // Today gets 56 dp and the arrows 44 dp; weight 0 stops them sharing spare width
                // so the sizes stay fixed. The cast needs a LinearLayout parent, otherwise the
                // catch ends the rest of the setup.
                lp.width = dp(c, icon == today ? 56 : 44);
                lp.weight = 0f;
                icon.setLayoutParams(lp);
            }
            // Every plain TextView directly in the date row, taken to be the date label, becomes
            // tappable and opens a date menu.
            for (int i = 0; i < dateRow.getChildCount(); i++) {
                View child = dateRow.getChildAt(i);
                if (child instanceof TextView && !(child instanceof Button)) {
                    final TextView dateLabel = (TextView) child;
                    dateLabel.setTextSize(14f);
                    dateLabel.setGravity(android.view.Gravity.CENTER);
                    dateLabel.setPadding(0, 0, 0, 0);
                    dateLabel.setClickable(true);
                    dateLabel.setFocusable(true);
                    dateLabel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View unused) {
                            android.widget.PopupMenu menu = new android.widget.PopupMenu(c, dateLabel);
                            menu.getMenu().add(0, 0, 0, "Today");
                            // Looked up from the root view at tap time, so the Saturday choice
                            // appears only while that button exists.
                            final Button saturday = button(panel.getRootView(), "Next Saturday");
                            if (saturday != null) menu.getMenu().add(0, 1, 1, "Next Saturday");
                            menu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(android.view.MenuItem item) {
                                    // Item id 0 maps to Today and id 1 to Next Saturday; id 1 is
                                    // only added when saturday was found.
                                    click(item.getItemId() == 0 ? today : saturday);
                                    return true;
                                }
                            });
                            menu.show();
                        }
                    });
                }
            }
            dateRow.setPadding(0, dp(c, 4), 0, dp(c, 4));
            Button back = button(panel, "Back");
            if (back != null) back.setVisibility(View.GONE);
        } catch (Exception ignored) { }
    }

    /**
     * The owner must be the body LinearLayout holding a private notice field; call after content
     * is rendered so the texts to match exist.
     */
    public static void rendered(Object owner) {
        try {
            LinearLayout body = (LinearLayout) owner;
            if (!mobile(body.getContext())) return;
            TextView notice = (TextView) field(owner, "notice");
            String value = notice.getText().toString();
            if (value.startsWith("No supplied fixtures for this league and local date.")) {
                // Drop the first line and keep only what follows it.
                int separator = value.indexOf('\n');
                // For "No supplied fixtures for this league and local date.\nTry later" the notice
                // becomes "Try later" and stays visible; with no newline it becomes empty and is
                // hidden.
                value = separator >= 0 ? value.substring(separator + 1) : "";
                notice.setText(value);
                notice.setVisibility(separator >= 0 ? View.VISIBLE : View.GONE);
            } else {
                // Any other notice is shown only when it has text.
                notice.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
            }
            // Matches only this exact sentence; a differently worded message is left alone.
            TextView empty = label(body, "This league has no matches for the selected day. Choose Next Saturday, another date or another league.");
            if (empty != null) empty.setText("Choose another date or league to see available fixtures.");
        } catch (Exception ignored) { }
    }

    /**
     * Reads the football, formula and body fields from the owner; body's parent is treated as the
     * whole sports page when searching for My sports.
     */
    private static void originalHub(Object owner) {
        try {
            Button football = (Button) field(owner, "football");
            Button formula = (Button) field(owner, "formula");
            final Context c = football.getContext();
            if (!mobile(c)) return;
            LinearLayout row = (LinearLayout) football.getParent();
            LinearLayout body = (LinearLayout) field(owner, "body");
            View sportsPage = (View) body.getParent();
            row.setPadding(dp(c, 2), dp(c, 4), dp(c, 2), dp(c, 6));
            Button[] segments = {football, formula};
            for (Button b : segments) {
                style(b, 44);
                // Colour is picked from each button's selected state at call time, so it does not
                // follow later selection changes made elsewhere.
                b.setBackground(bg(c, b.isSelected() ? 0xff30293f : 0xff1b1c20, 7));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
                lp.leftMargin = dp(c, 3);
                lp.rightMargin = dp(c, 3);
                b.setLayoutParams(lp);
            }
            Button saturday = button(body, "Next Saturday");
            // Hides the whole container holding Next Saturday, not just the button.
            if (saturday != null && saturday.getParent() instanceof View) ((View) saturday.getParent()).setVisibility(View.GONE);
            final Button mySports = button(sportsPage, "My sports");
            if (mySports == null) return;
            mySports.setVisibility(View.GONE);
            // My sports is hidden on every call, but the tag check means the overflow button is
            // added only once.
            if (row.findViewWithTag("sports-options") != null) return;
            // Overflow button that opens the hidden "My sports" page.
            Button options = new Button(c);
            options.setTag("sports-options");
            options.setText("⋮");
            options.setContentDescription("Sports preferences");
            row.addView(options, new LinearLayout.LayoutParams(dp(c, 44), dp(c, 44)));
            style(options, 44);
            options.setTextSize(23f);
            options.setPadding(0, 0, 0, 0);
            options.setBackgroundColor(0);
            options.setOnClickListener(new View.OnClickListener() {
                // Clicking the hidden My sports button runs its own handler, even though it is no
                // longer visible.
                public void onClick(View unused) { click(mySports); }
            });
        } catch (Exception ignored) { }
    }

    public static void hub(Object owner) {
        // originalHub catches its own exceptions, so install still runs after a failed restyle.
        originalHub(owner);
        SportsMatchday133.install(owner);
    }

}

/*
 * Restyles an already-built sports view in place. On television it hands off entirely to
 * F1TvPresentation. Otherwise it walks the view tree, styles cards and timing rows, rebuilds the
 * circuit dashboard header and colours the live-status label. Each step tags the views it changes,
 * so apply can run again and only new views or changed status text get reworked. Fields of the
 * sports view are read by name through StudioShell.f. Any exception stops the styling, after which
 * F1Repair.apply still runs.
 */
package tv.ralnenix.premium;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class SportsPresentation {
    /**
     * View tag key marking views that walk has already restyled.
     */
    private static final int KEY = 2131721121;
    /**
     * Tag key set on the circuit header once dashboard has rearranged it.
     */
    private static final int LAYOUT = 2131721123;
    /**
     * Tag key set on timing rows that rows has already styled.
     */
    private static final int ROW = 2131721124;
    private static final int TEXT = 0xffefeff2;
    private static final int MUTED = 0xffa5a6b0;
    /**
     * Tag key holding Boolean.TRUE on styled cards and the "state:..." string on the live label.
     */
    private static final int STATUS = 2131721122;

    static void apply(View sports) {
        if (PageTheme.tv(sports.getContext())) { F1TvPresentation.apply(sports); return; }
        try {
            Context c = sports.getContext();
            boolean television = PageTheme.tv(c);
            walk(sports, c, television);
            // Vertical LinearLayout children of the content field are treated as cards.
            Object content = StudioShell.f(sports, "content");
            if (content instanceof LinearLayout) {
                LinearLayout root = (LinearLayout) content;
                for (int i = 0; i < root.getChildCount(); i++) {
                    View child = root.getChildAt(i);
                    if (child instanceof LinearLayout && ((LinearLayout) child).getOrientation() == LinearLayout.VERTICAL) card((LinearLayout) child, c, television);
                }
                dashboard(sports, root, c, television);
                F1Watch.apply(sports, root);
            }
            Object label = StudioShell.f(sports, "liveLabel");
            if (label instanceof TextView) status((TextView) label, c);
        } catch (Exception ignored) { }
        // Runs even when the styling above threw, and also after none of it ran.
        F1Repair.apply(sports);
    }

    private static int dp(Context c, float v) { return StudioShell.d(c, v); }
    private static GradientDrawable box(Context c, int fill, int stroke, int radius) { GradientDrawable d = StudioShell.box(c, fill, radius); if (stroke != 0) dp(c,1); return d; }
    private static Drawable pressed(Context c) { return SettingsPresentation.control(c); }

    /**
     * Marks each view once so buttons and text are styled a single time, but always descends into
     * children, so views added after an earlier pass are still picked up.
     */
    private static void walk(View view, Context c, boolean television) {
        boolean marked = view.getTag(KEY) != null;
        if (!marked) {
            view.setTag(KEY, Boolean.TRUE);
            if (view instanceof Button) {
                Button b = (Button) view;
                b.setBackgroundTintList(null);
                b.setBackground(pressed(c));
                b.setStateListAnimator(null); b.setAllCaps(false); b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); b.setTextSize(television?14:13);
                // The first state applies when the button is disabled and the empty state matches
                // everything else, so disabled buttons show the dimmer colour.
                b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{}}, new int[]{0xff79717f,TEXT}));
                b.setMinHeight(dp(c,46)); b.setMinimumHeight(dp(c,46)); b.setPadding(dp(c,12),dp(c,7),dp(c,12),dp(c,7));
            } else if (view instanceof TextView) {
                // Dividing pixel size by scaledDensity gives sp, e.g. 60px at density 3 is 20sp,
                // which counts as a heading (19 or more).
                TextView t = (TextView) view; float scaled = t.getTextSize()/c.getResources().getDisplayMetrics().scaledDensity;
                t.setIncludeFontPadding(false); t.setLineSpacing(dp(c,2),1f);
                if (scaled >= 19) { t.setTextColor(TEXT); t.setTextSize(television?21:20); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); if (Build.VERSION.SDK_INT >= 28) t.setAccessibilityHeading(true); }
                else if (scaled <= 13) { t.setTextSize(television?13:12); if ((t.getCurrentTextColor() & 0xffffff) == 0xadaaed || (t.getCurrentTextColor() & 0xffffff) == 0xa999af) t.setTextColor(MUTED); }
            }
            // Matched by class-name suffix, so any class ending in CircuitView gets the dark frame
            // and fixed height.
            if (view.getClass().getName().endsWith(".CircuitView")) {
                view.setBackground(box(c, 0xff0d0e13, 0xff302936, 10));
                ViewGroup.LayoutParams lp = view.getLayoutParams(); if (lp != null) { lp.height = dp(c,television?210:230); view.setLayoutParams(lp); }
                view.setContentDescription("Circuit map. Approximate car locations; live or recorded status appears above.");
            }
            if (view instanceof HorizontalScrollView) { HorizontalScrollView h=(HorizontalScrollView)view; h.setHorizontalScrollBarEnabled(false); h.setClipToPadding(false); }
        }
        if (view instanceof ViewGroup) { ViewGroup g = (ViewGroup) view; for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), c, television); }
    }

    /**
     * A card seen before only has its rows re-checked, so rows added later still get styled.
     */
    private static void card(LinearLayout card, Context c, boolean television) {
        if (card.getTag(STATUS) != null) { rows(card,c); return; }
        card.setTag(STATUS, Boolean.TRUE);
        card.setBackground(box(c, 0xff141619, 0, 8));
        card.setPadding(dp(c, television?20:16), dp(c,16), dp(c, television?20:16), dp(c,16));
        ViewGroup.LayoutParams lp = card.getLayoutParams(); if (lp instanceof ViewGroup.MarginLayoutParams) { ((ViewGroup.MarginLayoutParams)lp).bottomMargin = dp(c,14); card.setLayoutParams(lp); }
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            // Only a first child of 19sp or more, treated as the card title, gets padding beneath
            // it.
            if (child instanceof TextView && !(child instanceof Button)) { TextView t=(TextView)child; if (i == 0 && t.getTextSize()/c.getResources().getDisplayMetrics().scaledDensity >= 19) t.setPadding(0,0,0,dp(c,12)); }
        }
        rows(card,c);
    }
    private static void rows(LinearLayout card, Context c) {
        int rowNumber=0;
        // A row qualifies if it is horizontal, has at least three children and starts with a
        // non-Button TextView; the first such row is the heading. rowNumber is counted before the
        // ROW check, so stripes stay aligned when earlier rows are already styled: the row after
        // the heading reaches 2 and gets the lighter fill, the next reaches 3 and gets the darker
        // one. Cell 0 is start-aligned, cells from 2 on are end-aligned, and cell 1 keeps its
        // gravity.
        for(int i=0;i<card.getChildCount();i++){View maybe=card.getChildAt(i);if(!(maybe instanceof LinearLayout))continue;LinearLayout row=(LinearLayout)maybe;if(row.getOrientation()!=LinearLayout.HORIZONTAL||row.getChildCount()<3||!(row.getChildAt(0) instanceof TextView)||row.getChildAt(0) instanceof Button)continue;boolean heading=rowNumber++==0;if(row.getTag(ROW)!=null)continue;row.setTag(ROW,Boolean.TRUE);row.setBackground(box(c,heading?0xff24282e:rowNumber%2==0?0xff1b1e23:0xff141619,0,4));row.setPadding(dp(c,10),dp(c,10),dp(c,10),dp(c,10));for(int j=0;j<row.getChildCount();j++){View cell=row.getChildAt(j);if(cell instanceof TextView){TextView t=(TextView)cell;t.setTextSize(heading?11:13);t.setTypeface(Typeface.create(heading?"sans-serif-medium":"sans-serif",Typeface.NORMAL));if(j==0||j>1){t.setGravity(j==0?Gravity.START:Gravity.END);t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));}if(heading){t.setTextColor(0xffb4bac4);t.setLetterSpacing(.045f);}}}}
    }


    /**
     * Runs only once the layout is as expected: a circuit view whose parent sits directly in root,
     * and root children 1 and 2 that are LinearLayouts, used as legend and session panels.
     * Otherwise it returns without changes.
     */
    private static void dashboard(View view, LinearLayout root, Context c, boolean television)
            throws Exception {
        Object circuit = StudioShell.f(view, "circuit");
        if (!(circuit instanceof View) || !(((View) circuit).getParent() instanceof LinearLayout))
            return;
        LinearLayout header = (LinearLayout) ((View) circuit).getParent();
        if (header.getTag(LAYOUT) != null) return;
        if (header.getParent() != root || root.getChildCount() < 3) return;
        View left = root.getChildAt(1), right = root.getChildAt(2);
        if (!(left instanceof LinearLayout) || !(right instanceof LinearLayout)) return;
        header.setTag(LAYOUT, Boolean.TRUE);
        TextView kicker = StudioShell.text(c, "CIRCUIT TRACKER", 10, 0xffaeb4bf);
        kicker.setLetterSpacing(.16f); kicker.setPadding(0,0,0,dp(c,8));
        // Inserting at index 0 shifts the original title to index 1, which the next check styles.
        header.addView(kicker, 0);
        if (header.getChildAt(1) instanceof TextView) {
            TextView heading = (TextView) header.getChildAt(1);
            heading.setTextSize(television ? 24 : 23); heading.setMaxLines(2); heading.setPadding(0,0,0,dp(c,8));
        }
        for (int i=0; i<header.getChildCount(); i++) {
            View child = header.getChildAt(i);
            if (child != circuit && child != kicker) {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).topMargin = dp(c, 5); child.setLayoutParams(lp);
                }
            }
        }
        // These casts throw if the fields are not Buttons; apply's catch then ends the styling.
        Button replay = (Button) StudioShell.f(view, "replayButton"),
               speed = (Button) StudioShell.f(view, "speedButton");
        if (replay != null) replay.setBackground(SettingsPresentation.control(c));
        if (television && replay != null && speed != null && replay.getParent() == header && speed.getParent() instanceof LinearLayout) {
            LinearLayout speedRow = (LinearLayout) speed.getParent();
            if (speedRow.getParent() == header) {
                header.removeView(replay);
                // Replay moves into the speed row as its first, wider cell (weight 1.4 against 1
                // for the others).
                speedRow.addView(replay, 0, new LinearLayout.LayoutParams(0, dp(c,44),1.4f));
                for (int i=0;i<speedRow.getChildCount();i++) {
                    View child=speedRow.getChildAt(i); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(c,44),i==0?1.4f:1f); lp.leftMargin=i==0?0:dp(c,8); child.setLayoutParams(lp);
                    if (child instanceof Button) { Button b=(Button)child; b.setMinHeight(dp(c,44)); b.setMinimumHeight(dp(c,44)); }
                }
            }
        }
        LinearLayout legend = (LinearLayout) left;
        // Starts at 1 so the legend title is handled separately below.
        for (int i=1; i<legend.getChildCount(); i++) {
            View child = legend.getChildAt(i);
            if (child instanceof TextView) { TextView t=(TextView)child; t.setTextSize(12); t.setPadding(0,dp(c,3),0,dp(c,3)); }
        }
        if (legend.getChildCount() > 0 && legend.getChildAt(0) instanceof TextView) {
            TextView title=(TextView)legend.getChildAt(0); title.setText("Team colours"); title.setTextSize(16);
        }
        TextView hint = StudioShell.text(c, "Select a driver in the timing table to highlight", 11, MUTED);
        // Appended only once, because the LAYOUT tag stops dashboard from running again.
        hint.setPadding(0,dp(c,8),0,0); legend.addView(hint);
        LinearLayout session = (LinearLayout) right;
        TextView sessionTitle = StudioShell.text(c, "SESSION CONDITIONS", 10, 0xffaeb4bf); sessionTitle.setLetterSpacing(.12f);
        session.addView(sessionTitle, 0);
        Object weather = StudioShell.f(view, "weatherLabel");
        if (weather instanceof TextView) { TextView t=(TextView)weather; t.setTextSize(television?16:17); t.setPadding(0,dp(c,10),0,dp(c,8)); }
        if (television) { int width=c.getResources().getConfiguration().screenWidthDp; }
    }

    private static void status(TextView label, Context c) {
        String text = label.getText().toString();
        // Classifies the text, e.g. "LIVE · Lap 12" is live, anything containing "replay" or
        // starting with "Recorded" is replay, and everything else is waiting.
        String state = text.startsWith("LIVE") ? "live" : (text.toLowerCase(Locale.ROOT).contains("replay") || text.startsWith("Recorded")) ? "replay" : "waiting";
        // Restyling is skipped when the state matches the last one stored, so repeated calls with
        // unchanged text do no work.
        String tag = "state:" + state; if (tag.equals(label.getTag(STATUS))) return; label.setTag(STATUS, tag);
        label.setTextColor(state.equals("live") ? 0xffb9dacb : state.equals("replay") ? 0xffb4bac4 : MUTED);
        label.setTextSize(PageTheme.tv(c)?10:12);
        if (PageTheme.tv(c)) {
            label.setMaxLines(1); label.setEllipsize(TextUtils.TruncateAt.END);
        }
        // Only the live state gets a filled background; other states get a zero fill colour.
        label.setBackground(box(c, state.equals("live") ? 0xff192b26 : 0, 0, 6));
        label.setPadding(dp(c,10),dp(c,PageTheme.tv(c)?5:7),dp(c,10),dp(c,PageTheme.tv(c)?5:7));
    }
}

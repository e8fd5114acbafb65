/*
 * Restyles an Activity's settings page, its option sheets and its sign-in form in place, reaching
 * the Activity's private fields and the "television" flag by reflection. Each public entry point
 * first checks that the views have the expected shape and returns early on any mismatch,
 * swallowing every exception so a failed restyle never reaches the caller. The box and surface
 * helpers build the rounded backgrounds, decorative turns inner views into passive content so the
 * enclosing card keeps focus and clicks, and Mark draws the card icons and chevron as strokes on a
 * 24-unit grid.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

public final class SetupSettings147 {
    /**
     * Tag written on each restyled card; finding it on a card makes a repeated settings call
     * return before touching anything.
     */
    private static final String DONE = "rival-settings147";
    private static final int BG = 0xFF0B0B0D, CARD = 0xFF171719, LINE = 0xFF303034;
    private static final int TEXT = 0xFFF3F3F5, MUTED = 0xFFAFAFB7;

    /**
     * Converts dp to whole pixels with the screen density, for example 16dp at density 2.75 gives
     * 44px.
     */
    private static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    /**
     * getDeclaredField only searches the exact runtime class, not its superclasses, so a missing
     * field throws NoSuchFieldException; the callers' catch blocks then abandon the restyle.
     */
    private static Object f(Object o, String n) throws Exception { Field x = o.getClass().getDeclaredField(n); x.setAccessible(true); return x.get(o); }
    /**
     * A null in the "television" field fails the unboxing with an exception, which the callers
     * also swallow.
     */
    private static boolean tv(Activity a) throws Exception { return ((Boolean) f(a, "television")).booleanValue(); }

    /**
     * The radius is in dp, and a stroke colour of 0 means no border; otherwise the colour and a
     * 1dp width go to ButtonBorder172.clear.
     */
    private static GradientDrawable box(Context c, int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        if (stroke != 0) ButtonBorder172.clear(d, dp(c, 1), stroke);
        return d;
    }

    /**
     * A StateListDrawable uses the first state set that matches, so the disabled look must come
     * first and the empty default set last, since the empty set matches every state; selected only
     * changes the resting fill and border.
     */
    private static Drawable surface(Context c, boolean selected) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{-android.R.attr.state_enabled}, box(c, 0xFF202024, LINE, 12));
        for (int st : new int[]{android.R.attr.state_pressed, android.R.attr.state_focused})
            s.addState(new int[]{st}, box(c, 0xFF292D35, 0xFFDCE0E6, 12));
        s.addState(new int[0], box(c, selected ? 0xFF1D2026 : CARD,
                selected ? 0xFFDCE0E6 : LINE, 12));
        return s;
    }

    /**
     * The call is made by reflection and any failure is ignored, so a missing method leaves the
     * view as it was; clearing the tint lets the custom background show its own colours.
     */
    private static void noTint(View v) {
        try { View.class.getMethod("setBackgroundTintList", ColorStateList.class)
                .invoke(v, new Object[]{null}); } catch (Exception ignored) {}
    }

    /**
     * Inner views get no focus, clicks or accessibility node, so the card alone receives D-pad
     * focus and clicks and speaks its own content description.
     */
    private static void decorative(View v) {
        v.setFocusable(false); v.setClickable(false);
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    // Restyles the four settings cards once; leaves the page alone unless it has the expected layout.
    public static void settings(Activity a, LinearLayout page) {
        try {
            // The page must carry the "settings-page" tag and exactly three children: the first is
            // left alone and the next two are rows of two cards.
            if (page == null || !"settings-page".equals(page.getTag())
                    || page.getChildCount() != 3) return;
            String[] names = {"Library", "Playback", "Account", "App"};
            String[] subs = {"Refresh, categories & history", "Picture & episodes",
                    "Playlists & privacy", "Updates & support"};
            LinearLayout[] cards = new LinearLayout[4];
            TextView[] labels = new TextView[4], details = new TextView[4];
            // Every card is checked in this pass before any view is changed, so a page that fails
            // any check stays exactly as it was.
            for (int row = 0; row < 2; row++) {
                if (!(page.getChildAt(row + 1) instanceof LinearLayout)) return;
                LinearLayout r = (LinearLayout) page.getChildAt(row + 1);
                if (r.getChildCount() != 2) return;
                for (int col = 0; col < 2; col++) {
                    // Row and column map to indexes 0 to 3, so the top row holds names[0] and
                    // names[1] and the second row names[2] and names[3].
                    int i = row * 2 + col;
                    if (!(r.getChildAt(col) instanceof LinearLayout)) return;
                    LinearLayout old = (LinearLayout) r.getChildAt(col);
                    // A card must not be tagged yet, must hold exactly a title and a detail, and
                    // must already have a click handler, because the restyle keeps the card's own
                    // listener while replacing its children.
                    if (DONE.equals(old.getTag()) || old.getChildCount() != 2
                            || !old.hasOnClickListeners()) return;
                    if (!(old.getChildAt(0) instanceof TextView)
                            || !(old.getChildAt(1) instanceof TextView)) return;
                    TextView name = (TextView) old.getChildAt(0);
                    // The title must match the expected name exactly, which rejects pages whose
                    // cards come in another order.
                    if (!names[i].contentEquals(name.getText())) return;
                    cards[i] = old; labels[i] = name;
                    details[i] = (TextView) old.getChildAt(1);
                }
            }
            boolean tvMode = tv(a);
            // Font scales below 1 count as 1, so small text never tightens the layout.
            float scale = Math.max(1f, a.getResources().getConfiguration().fontScale);
            // Cards sit side by side only on TV with a font scale up to 1.3; at 1.5, or on a
            // phone, each row stacks its two cards vertically.
            boolean side = tvMode && scale <= 1.3f;
            for (int i = 1; i < 3; i++)
                ((LinearLayout) page.getChildAt(i)).setOrientation(side ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            for (int i = 0; i < 4; i++) {
                LinearLayout card = cards[i]; TextView label = labels[i], detail = details[i];
                LinearLayout text = new LinearLayout(a); text.setOrientation(LinearLayout.VERTICAL);
                text.setGravity(Gravity.CENTER_VERTICAL); decorative(text);
                label.setTextSize(tvMode ? 19 : 18); label.setTextColor(TEXT);
                label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                label.setMaxLines(Integer.MAX_VALUE);
                label.setPadding(0, 0, 0, dp(a, 4)); decorative(label);
                // The original detail view is reused, but its text is replaced with the fixed
                // subtitle for this card.
                detail.setText(subs[i]); detail.setTextSize(13); detail.setTextColor(MUTED);
                detail.setMaxLines(Integer.MAX_VALUE); detail.setPadding(0, 0, 0, 0); decorative(detail);
                ImageView icon = new ImageView(a); icon.setImageDrawable(new Mark(i));
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE); decorative(icon);
                ImageView chevron = new ImageView(a); chevron.setImageDrawable(new Mark(4));
                chevron.setScaleType(ImageView.ScaleType.CENTER_INSIDE); decorative(chevron);
                // Clearing the card detaches the old title and detail; a view that still has a
                // parent cannot be added to the new text column.
                card.removeAllViews(); card.setOrientation(LinearLayout.HORIZONTAL);
                card.setGravity(Gravity.CENTER_VERTICAL);
                // With descendants blocked, D-pad focus lands on the card itself, which owns the
                // click handler.
                card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                // TV cards get a taller 96dp minimum, against 82dp elsewhere.
                card.setMinimumHeight(dp(a, tvMode ? 96 : 82));
                card.setPadding(dp(a, 16), dp(a, 16), dp(a, 16), dp(a, 16));
                noTint(card); card.setBackgroundDrawable(surface(a, false));
                // The children are hidden from accessibility, so this description carries both the
                // name and the subtitle.
                card.setContentDescription(names[i] + ", " + subs[i]);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(a, 28), dp(a, 28));
                ip.rightMargin = dp(a, 16); card.addView(icon, ip);
                text.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                text.addView(detail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // Zero width with weight 1 lets the text column take all the space left between
                // the 28dp icon and the 16dp chevron.
                card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(a, 16), dp(a, 20));
                cp.leftMargin = dp(a, 12); card.addView(chevron, cp);
                // Side by side, each card gets zero width and weight 1 so the two split the row
                // evenly; stacked, each fills the width.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(side ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, side ? 1 : 0);
                p.bottomMargin = dp(a, 10);
                if (side) {
                    // The left card takes a 6dp right margin and the right card a 6dp left margin,
                    // leaving a 12dp gap between them.
                    p.leftMargin = dp(a, i % 2 == 0 ? 0 : 6);
                    p.rightMargin = dp(a, i % 2 == 0 ? 6 : 0);
                }
                card.setLayoutParams(p); card.setTag(DONE);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Only the sheet's direct children are visited, and CompoundButton subclasses such as
     * checkboxes and switches are skipped although they extend Button.
     */
    public static void sheet(LinearLayout sheet) {
        if (sheet == null) return;
        try {
            for (int i = 0; i < sheet.getChildCount(); i++) {
                View v = sheet.getChildAt(i);
                if (!(v instanceof Button) || v instanceof android.widget.CompoundButton) continue;
                Button b = (Button) v; noTint(b); b.setBackgroundDrawable(surface(sheet.getContext(), false));
                b.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); b.setTextSize(15);
                // Disabled buttons take the muted colour, and the empty state set supplies the
                // normal text colour for every other state.
                b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[0]},
                        new int[]{MUTED, TEXT})); b.setSingleLine(false);
                b.setMaxLines(Integer.MAX_VALUE);
                b.setPadding(dp(sheet.getContext(), 16), dp(sheet.getContext(), 14),
                        dp(sheet.getContext(), 16), dp(sheet.getContext(), 14));
                // Both TextView's and View's minimum heights are set to 52dp, so the button is
                // never measured below that.
                b.setMinHeight(dp(sheet.getContext(), 52)); b.setMinimumHeight(dp(sheet.getContext(), 52));
                b.setLayoutParams(p(sheet.getContext(), ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 8));
            }
        } catch (Exception ignored) {}
    }

    public static void setup(Activity a) {
        try {
            // Reads the form's four views by reflection; a missing field throws and ends the
            // restyle before any change is made.
            LinearLayout shell = (LinearLayout) f(a, "loginFormShell");
            LinearLayout fields = (LinearLayout) f(a, "loginFields");
            Button connect = (Button) f(a, "loginConnect");
            TextView old = (TextView) f(a, "loginFormStatus");
            // The status text may be null; it is only passed along as the view that the copy
            // rewrite skips.
            if (shell == null || fields == null || connect == null
                    || !(fields.getParent() instanceof LinearLayout)
                    || !connect.hasOnClickListeners()) return;
            LinearLayout panel = (LinearLayout) fields.getParent();
            int inputs = 0;
            for (int i = 0; i < fields.getChildCount(); i++)
                if (fields.getChildAt(i) instanceof android.widget.EditText) inputs++;
            // Exactly three EditText fields are required, and the connect button must sit in a
            // LinearLayout row.
            if (inputs != 3 || !(connect.getParent() instanceof LinearLayout)) return;
            boolean tvMode = tv(a);
            float scale = Math.max(1f, a.getResources().getConfiguration().fontScale);
            shell.setBackgroundColor(BG); panel.setBackgroundDrawable(box(a, CARD, LINE, 16));
            // Walks the whole shell to hide or reword the known marketing texts, leaving the
            // status text untouched.
            setupCopy(shell, old, tvMode);
            for (int i = 0; i < fields.getChildCount(); i++) {
                View v = fields.getChildAt(i);
                if (v instanceof android.widget.EditText) {
                    android.widget.EditText e = (android.widget.EditText) v;
                    e.setTextSize(16); e.setTextColor(TEXT); e.setHintTextColor(MUTED);
                    e.setBackgroundDrawable(surface(a, false));
                    e.setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 10));
                    // Field height is max(50, 34 × scale + 16) dp, so scale 1 gives 50dp and scale
                    // 1.5 gives 67dp.
                    e.setLayoutParams(p(a, ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(a, Math.max(50, 34f * scale + 16)), 12));
                } else if (v instanceof android.widget.CheckBox) {
                    ((android.widget.CheckBox) v).setTextSize(14);
                    v.setMinimumHeight(dp(a, 48));
                } else if (v instanceof TextView) {
                    TextView t = (TextView) v; t.setTextSize(13); t.setTextColor(MUTED);
                    t.setPadding(0, dp(a, 4), 0, dp(a, 6));
                }
            }
            LinearLayout row = (LinearLayout) connect.getParent();
            // Every Button in the connect row gets wrapping text and a 52dp minimum height.
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < row.getChildCount(); i++)
                if (row.getChildAt(i) instanceof Button) {
                    Button b = (Button) row.getChildAt(i); b.setSingleLine(false);
                    b.setMaxLines(Integer.MAX_VALUE); b.setTextSize(15);
                    b.setMinHeight(dp(a, 52)); b.setMinimumHeight(dp(a, 52));
                    b.setPadding(dp(a, 12), dp(a, 12), dp(a, 12), dp(a, 12));
                    ViewGroup.LayoutParams lp = b.getLayoutParams();
                    // Wrap-content height lets a button grow when its wrapped text needs more than
                    // one line.
                    if (lp != null) { lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; b.setLayoutParams(lp); }
                    // The connect button keeps its own background and colours; only the other
                    // buttons in the row get the neutral surface.
                    if (b != connect) { noTint(b); b.setBackgroundDrawable(surface(a, false)); b.setTextColor(TEXT); }
                }
            // On TV, a LinearLayout in the shell's first position, when it is not the form panel,
            // is centred vertically.
            if (tvMode && shell.getChildCount() > 0 && shell.getChildAt(0) instanceof LinearLayout
                    && shell.getChildAt(0) != panel)
                ((LinearLayout) shell.getChildAt(0)).setGravity(Gravity.CENTER_VERTICAL);
        } catch (Exception ignored) {}
    }

    // Hides or rewrites the known sign-in texts found anywhere below v.
    private static void setupCopy(View v, TextView selected, boolean tvMode) {
        // Edit fields, buttons and compound buttons are TextView subclasses, so they must be ruled
        // out before the TextView branch would rewrite them.
        if (v == selected || v instanceof android.widget.EditText
                || v instanceof android.widget.CompoundButton || v instanceof Button) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v; String s = t.getText().toString();
            // Texts are compared exactly, so any other wording, even one that differs only by
            // whitespace, is left unchanged.
            if ("Your viewing starts here".equals(s)
                    || "Your television library".equals(s)
                    || ("Secure sign-in\nRemember your account on this device.\nAlways in control of what you see.").equals(s))
                t.setVisibility(View.GONE);
            else if ("Live. Movies. Series.".equals(s)) {
                t.setText("Live TV, films\nand series."); t.setTextSize(28); t.setTextColor(TEXT);
            } else if ("Your channels, films and series. One place to watch.".equals(s))
                t.setVisibility(View.GONE);
            else if ("Connect your library".equals(s)) {
                t.setTextSize(24); t.setTextColor(TEXT);
                t.setPadding(0, dp(t.getContext(), 8), 0, dp(t.getContext(), 6));
            } else if ("Sign in with the account supplied by your provider. RivalTV does not create accounts or include a subscription.".equals(s)) {
                t.setText("Enter your provider details. A subscription is required.");
                t.setTextSize(14); t.setTextColor(MUTED);
                t.setPadding(0, 0, 0, dp(t.getContext(), 16));
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // The walk recurses into ViewGroups only; a TextView is never a ViewGroup, so each
            // view is either rewritten or searched, not both.
            for (int i = 0; i < g.getChildCount(); i++) setupCopy(g.getChildAt(i), selected, tvMode);
        }
    }

    /**
     * Builds layout params of the given size with a bottom margin given in dp.
     */
    private static LinearLayout.LayoutParams p(Context c, int w, int h, int bottomDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.bottomMargin = dp(c, bottomDp); return p;
    }

    /**
     * Kinds 0 to 3 draw the icons for the four cards in order, and any other kind draws the
     * right-pointing chevron.
     */
    public static final class Mark extends Drawable {
        private final int k; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Mark(int kind) { k = kind; paint.setColor(TEXT); paint.setStyle(Paint.Style.STROKE);
            // The stroke width is in the 24-unit grid, so lines thicken in proportion as the icon
            // grows.
            paint.setStrokeWidth(1.7f); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND); }
        @Override public void draw(Canvas canvas) {
            // The glyph is fitted to the centred square of the shorter side; a 56px box gives a
            // scale of 56/24, about 2.33.
            Rect r = getBounds(); float s = Math.min(r.width(), r.height());
            // Saving and restoring the canvas keeps this translate and scale from leaking into
            // later drawing.
            int save = canvas.save(); canvas.translate(r.centerX() - s / 2f, r.centerY() - s / 2f);
            canvas.scale(s / 24f, s / 24f); Path p = new Path();
            if (k == 0) { canvas.drawRect(3, 5, 17, 20, paint); canvas.drawLine(7, 5, 7, 20, paint);
                canvas.drawLine(20, 4, 22, 19, paint); }
            else if (k == 1) { canvas.drawRoundRect(new RectF(2, 4, 22, 18), 2, 2, paint);
                p.moveTo(10, 8); p.lineTo(15, 11); p.lineTo(10, 14); p.close(); canvas.drawPath(p, paint);
                canvas.drawLine(8, 22, 16, 22, paint); canvas.drawLine(12, 18, 12, 22, paint); }
            else if (k == 2) { canvas.drawCircle(12, 7, 4, paint); p.moveTo(4, 21);
                p.cubicTo(4, 12, 20, 12, 20, 21); canvas.drawPath(p, paint); }
            else if (k == 3) { canvas.drawRoundRect(new RectF(3, 3, 21, 21), 4, 4, paint);
                // A circle of radius 0.2 drawn with round caps shows as a single dot.
                canvas.drawCircle(12, 7, .2f, paint); canvas.drawLine(12, 11, 12, 17, paint); }
            else { p.moveTo(9, 5); p.lineTo(16, 12); p.lineTo(9, 19); canvas.drawPath(p, paint); }
            canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int a) { paint.setAlpha(a); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
        /**
         * Strokes leave most of the bounds transparent, so the drawable reports itself as
         * translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}

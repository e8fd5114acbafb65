/*
 * Restyles an existing Android TV screen in place, finding its views through reflected activity
 * fields, view tags and button labels. The public entry points navigation, poster, page, hero and
 * signIn each return early unless UiModeManager reports television mode. page styles the rail,
 * then walks the new content tree, sending tagged hero frames and poster cards to their own
 * stylers and restyling section headers on the way. signIn walks the login form the same way.
 * Three weak-keyed maps record which views have already been handled, so repeated passes skip work
 * or only refresh what changed.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

public final class PremiumTv219 {
    static final int BLACK = 0xff080b10;
    static final int PANEL = 0xff141922;
    static final int MUTED = 0xffa5adbb;
    static final int WHITE = 0xfff6f7fb;
    static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * Views restyled here, exposed through owns(); weak keys let detached views be garbage
     * collected.
     */
    private static final WeakHashMap<View, Boolean> owned = new WeakHashMap<>();
    /**
     * Background drawable this class installed per view; button and poster rebuild only when the
     * view's current background is no longer that exact instance.
     */
    private static final WeakHashMap<View, Drawable> surfaces = new WeakHashMap<>();

    /**
     * Hero frames already styled, so heroFrame runs once per frame and never adds a second layout
     * listener.
     */
    private static final WeakHashMap<View, Boolean> heroes = new WeakHashMap<>();

    private PremiumTv219() { }

    /**
     * Converts dp to pixels, rounded; at density 2.0, dp(c,21) gives 42.
     */
    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    static boolean tv(Context c) { UiModeManager m = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE); return m != null && m.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION; }

    public static boolean owns(View v) { return v != null && owned.containsKey(v); }

    /**
     * Looks only at fields declared on the runtime class itself, not superclasses; any failure
     * yields null, which callers reject with instanceof checks.
     */
    static Object field(Object o, String n) { try { Field f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); } catch (Exception ignored) { return null; } }

    // Calls a single-argument method reflectively, skipping it where the platform lacks it.
    static void optional(Object target, String method, Class<?> type, Object value) {
        try { target.getClass().getMethod(method, type).invoke(target, value); } catch (Exception ignored) { }
    }

    static void own(View v) { owned.put(v, true); }

    /**
     * Compares before setting, so an unchanged colour does not replace the drawable on every pass;
     * any non-ColorDrawable background is always replaced.
     */
    static void background(View v, int color) { Drawable d = v.getBackground(); if (!(d instanceof ColorDrawable) || ((ColorDrawable) d).getColor() != color) v.setBackgroundColor(color); }

    /**
     * A stroke of 0 means no border, otherwise the border is 1dp; the corner radius is given in
     * dp.
     */
    static GradientDrawable box(Context c, int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(c, radius));
        if (stroke != 0) d.setStroke(dp(c, 1), stroke); return d;
    }

    /**
     * Each property is set only when it differs. Size is compared in pixels: 14sp at scaledDensity
     * 2.0 is 28px, and the 0.1 tolerance absorbs float rounding.
     */
    static void font(TextView t, int sp, int colour, boolean medium) {
        Typeface wanted = medium ? MEDIUM : REGULAR;
        if (t.getTypeface() != wanted) t.setTypeface(wanted);
        float pixels = sp * t.getResources().getDisplayMetrics().scaledDensity;
        if (Math.abs(t.getTextSize() - pixels) > 0.1F) t.setTextSize(sp);
        if (t.getCurrentTextColor() != colour) t.setTextColor(colour);
        t.setIncludeFontPadding(false); t.setTextScaleX(1F);
    }

    /**
     * StateListDrawable uses the first entry that matches, so order decides precedence: disabled,
     * then pressed, then focused, then selected; the empty array is the default. textStates relies
     * on the same order.
     */
    private static final int[][] STATES = {{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {android.R.attr.state_focused}, {android.R.attr.state_selected}, new int[0]};
    /**
     * For a non-primary nav button the default fill is 0, which is fully transparent, so the rail
     * colour shows through until the button is selected, focused or pressed.
     */
    static StateListDrawable control(Context c, boolean primary, boolean nav) {
        StateListDrawable d = new StateListDrawable();
        d.addState(STATES[0], box(c, 0xff191e28, 0, 7));
        d.addState(STATES[1], box(c, 0xffd8dde6, 0, 7));
        d.addState(STATES[2], box(c, WHITE, 0, 7));
        d.addState(STATES[3], box(c, nav ? 0xff252c38 : PANEL, 0, 7));
        d.addState(STATES[4], box(c, primary ? WHITE : (nav ? 0 : PANEL), 0, 7));
        return d;
    }

    /**
     * The five colours line up index by index with STATES. Text is BLACK when pressed or focused,
     * over the light fills, and in the default state when primary, over the WHITE fill.
     */
    static ColorStateList textStates(boolean primary) {
        int[][] states = STATES;
        return new ColorStateList(states, new int[]{0xff737d8f, BLACK, BLACK, WHITE, primary ? BLACK : WHITE});
    }

    /**
     * Rebuilds the whole surface only when the stored drawable is missing or was replaced;
     * otherwise only the nav icon check below runs.
     */
    static void button(Button b, boolean primary, boolean nav) {
        own(b);
        Drawable current = surfaces.get(b);
        if (current == null || current != b.getBackground()) {
            // Clears any background tint, so it cannot recolour the state-list fills installed
            // next.
            optional(b, "setBackgroundTintList", ColorStateList.class, null);
            StateListDrawable d = control(b.getContext(), primary, nav);
            b.setBackground(d); surfaces.put(b, d);
            // Both minimum heights are zeroed because TextView and View track them separately;
            // horizontal padding is 12dp for nav buttons and 20dp otherwise.
            b.setTextColor(textStates(primary)); b.setTypeface(MEDIUM); b.setAllCaps(false); b.setIncludeFontPadding(false); b.setTextSize(nav ? 15 : 14); b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(b.getContext(), nav ? 12 : 20), 0, dp(b.getContext(), nav ? 12 : 20), 0);
            optional(b, "setForeground", Drawable.class, null); optional(b, "setLetterSpacing", float.class, 0F);
            if (nav) { b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); b.setCompoundDrawablePadding(dp(b.getContext(), 10)); }
        }
        // Adds the icon once, keyed on the left compound drawable. The icon shape is chosen from
        // the button text at this moment, and bounds must be set because setCompoundDrawables uses
        // them as given.
        if (nav && !(b.getCompoundDrawables()[0] instanceof Glyph)) {
            final Glyph g = new Glyph(String.valueOf(b.getText()));
            int s = dp(b.getContext(), 19); g.setBounds(0,0,s,s); b.setCompoundDrawables(g,null,null,null);
        }
    }

    /**
     * Draws outline icons on a 24×24 grid scaled to the bounds, switching stroke colour with the
     * host button's state.
     */
    private static final class Glyph extends Drawable {
        final String name; int color = WHITE; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Glyph(String n) { name=n; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8F); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        @Override public boolean isStateful() { return true; }
        /**
         * Uses BLACK when focused or pressed, because control() paints those states with light
         * fills. It returns true only when the colour actually changed, which triggers a redraw.
         */
        @Override protected boolean onStateChange(int[] s) { int c=WHITE; for (int i:s) if (i==android.R.attr.state_focused || i==android.R.attr.state_pressed) c=BLACK; if (c!=color) { color=c; invalidateSelf(); return true; } return false; }
        /**
         * The canvas is scaled by bounds/24, so 38px bounds scale by about 1.58; the 1.8 stroke
         * width scales with it.
         */
        @Override public void draw(Canvas cvs) { int save=cvs.save(); cvs.translate(getBounds().left,getBounds().top); cvs.scale(getBounds().width()/24F, getBounds().height()/24F); paint.setColor(color); Path p=new Path();
            if (name.equals("Home")) { p.moveTo(3,11); p.lineTo(12,3); p.lineTo(21,11); p.moveTo(5,10); p.lineTo(5,21); p.lineTo(10,21); p.lineTo(10,15); p.lineTo(14,15); p.lineTo(14,21); p.lineTo(19,21); p.lineTo(19,10); cvs.drawPath(p,paint); }
            else if (name.equals("Search")) { cvs.drawCircle(10,10,6,paint); cvs.drawLine(15,15,21,21,paint); }
            else if (name.equals("Favourites")) { p.moveTo(12,21); p.cubicTo(9,18,2,13,2,8); p.cubicTo(2,2,9,1,12,7); p.cubicTo(15,1,22,2,22,8); p.cubicTo(22,13,15,18,12,21); cvs.drawPath(p,paint); }
            else if (name.equals("Settings")) { cvs.drawCircle(12,12,5,paint); cvs.drawCircle(12,12,1.5F,paint); for(int i=0;i<8;i++){double a=Math.PI*i/4; cvs.drawLine(12+(float)Math.cos(a)*7,12+(float)Math.sin(a)*7,12+(float)Math.cos(a)*9,12+(float)Math.sin(a)*9,paint);} }
            else { int y=name.equals("Series")?8:5; cvs.drawRoundRect(new RectF(3,y,21,21),2,2,paint); if(name.equals("Movies")) { cvs.drawLine(3,10,21,10,paint); for(int x=4;x<20;x+=6) cvs.drawLine(x,5,x+3,10,paint); } else { p.moveTo(10,y+4); p.lineTo(15,y+7); p.lineTo(10,y+10); p.close(); cvs.drawPath(p,paint); if(name.equals("Series")){cvs.drawLine(5,5,19,5,paint); cvs.drawLine(7,2,17,2,paint);} } }
            // Restores the canvas to the saved count, undoing the translate and scale.
            cvs.restoreToCount(save); }
        @Override public void setAlpha(int a){paint.setAlpha(a);invalidateSelf();} @Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);invalidateSelf();} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }

    /**
     * Skips setText when the content matches, so repeated passes do not request layout again.
     */
    static void text(TextView t, String value) { if (!value.contentEquals(t.getText())) t.setText(value); }

    /**
     * A layout counts as a section header only if a child button reads Browse or View all. It is
     * marked owned only after that match, so rows that fail are rechecked on later walks.
     */
    static void header(LinearLayout root) {
        if (owns(root)) return;
        boolean browse = false;
        for (int i=0;i<root.getChildCount();i++) if (root.getChildAt(i) instanceof Button) { String v=String.valueOf(((Button)root.getChildAt(i)).getText()); browse |= v.equals("Browse")||v.equals("View all"); }
        if (!browse) return; own(root);
        for (int i=0;i<root.getChildCount();i++) if (root.getChildAt(i) instanceof TextView) {
            TextView t = (TextView) root.getChildAt(i);
            // Header buttons get a fixed 82×36dp size and the label View all; every other text
            // child becomes a 20sp medium title.
            if (t instanceof Button) { Button b=(Button)t; button(b,false,false); text(b,"View all"); b.setPadding(dp(root.getContext(),12),0,dp(root.getContext(),12),0); ViewGroup.LayoutParams lp=b.getLayoutParams(); if (lp!=null) { lp.width=dp(root.getContext(),82); lp.height=dp(root.getContext(),36); b.setLayoutParams(lp); } }
            else font(t,20,WHITE,true);
        }
    }

    static boolean navLabel(String v) { return v.equals("Home")||v.equals("Live TV")||v.equals("Movies")||v.equals("Series")||v.equals("Favourites")||v.equals("Search")||v.equals("Settings"); }

    /**
     * Runs on every call, apart from the one-time clock styling, but changes only values that
     * differ. The wordmark is found by its tag before it is inserted at index 0, so it is never
     * added twice.
     */
    public static void navigation(Activity a, LinearLayout rail) {
        if (a==null || rail==null || !tv(a)) return; own(rail); background(rail, BLACK);
        View clock = rail.findViewWithTag("rival-header-clock");
        if (clock instanceof ViewGroup && !owns(clock)) {
            // The first clock child gets 17sp white text, and later children get 10sp muted text.
            own(clock); ViewGroup g=(ViewGroup)clock; for(int i=0;i<g.getChildCount();i++) if (g.getChildAt(i) instanceof TextView) font((TextView)g.getChildAt(i), i==0?17:10, i==0?WHITE:MUTED, false); clock.setMinimumHeight(dp(a,54)); clock.setPadding(dp(a,12), dp(a,8), 0, dp(a,12));
        }
        if (rail.findViewWithTag("native219-wordmark")==null) { final TextView w=new TextView(a); w.setTag("native219-wordmark"); w.setText("RIVALTV"); font(w,21,WHITE,true); optional(w,"setLetterSpacing",float.class,0.08F); w.setPadding(dp(a,12),dp(a,6),0,dp(a,9)); w.setFocusable(false); w.setContentDescription("RivalTV"); own(w); rail.addView(w,0,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); }
        // Nav button height is max(42dp, line height + 12dp); at density 2 with a 40px line height
        // this is max(84, 64) = 84px. Params are reapplied only when the height or margins
        // changed, which avoids relayout churn.
        for(int i=0;i<rail.getChildCount();i++) { View child=rail.getChildAt(i); if (child instanceof Button && navLabel(String.valueOf(((Button)child).getText()))) { Button b=(Button)child; button(b,false,true); ViewGroup.LayoutParams lp=b.getLayoutParams(); if (lp instanceof LinearLayout.LayoutParams) { LinearLayout.LayoutParams ll=(LinearLayout.LayoutParams)lp; int h=Math.max(dp(a,42), b.getLineHeight()+dp(a,12)); if (ll.height!=h || ll.topMargin!=dp(a,3) || ll.bottomMargin!=dp(a,3)) { ll.height=h; ll.topMargin=dp(a,3); ll.bottomMargin=dp(a,3); b.setLayoutParams(ll); } } } if ("tv195-settings-divider".equals(child.getTag())) background(child,0xff242a34); }
        // Paints the rail's parent and grandparent too, so no lighter background shows around the
        // rail.
        if (rail.getParent() instanceof View) { View panel=(View)rail.getParent(); background(panel,BLACK); if (panel.getParent() instanceof View) background((View)panel.getParent(),BLACK); }
    }

    public static void poster(LinearLayout card) {
        // Requires a FrameLayout media view at index 0 and a title TextView at index 1; other
        // layouts are left alone.
        if (card==null || !tv(card.getContext()) || card.getChildCount()<2 || !(card.getChildAt(0) instanceof FrameLayout) || !(card.getChildAt(1) instanceof TextView)) return; own(card); Context c=card.getContext();
        Drawable current = surfaces.get(card);
        if (current == null || current != card.getBackground()) {
            // Only the focused state gets the stroked box; the default box has fill 0, so it is
            // transparent.
            StateListDrawable poster=new StateListDrawable(); poster.addState(new int[]{android.R.attr.state_focused}, box(c,0x182b3445,WHITE,9)); poster.addState(new int[0], box(c,0,0,9)); card.setBackground(poster); surfaces.put(card,poster); optional(card,"setForeground",Drawable.class,null); card.setPadding(dp(c,4),dp(c,4),dp(c,4),dp(c,6)); FrameLayout media=(FrameLayout)card.getChildAt(0); media.setBackground(box(c,PANEL,0,6)); optional(media,"setClipToOutline",boolean.class,true);
        }
        // The title is refreshed on every call, even when the surface is reused.
        TextView t=(TextView)card.getChildAt(1); text(t, FinishPolicy215.title(String.valueOf(t.getText()))); font(t,14,WHITE,false); if (t.getMaxLines()!=2) t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END); t.setPadding(0,dp(c,8),0,0);
    }

    /**
     * Skips hidden subtrees and web or surface views. Hero frames and poster cards are styled
     * without descending into them.
     */
    static void walk(View v) {
        if (v==null || v.getVisibility()==View.GONE || v instanceof WebView || v instanceof SurfaceView) return;
        if ("featured-hero".equals(v.getTag()) && v instanceof FrameLayout) { heroFrame((FrameLayout)v); return; }
        // Poster cards are recognised by the class name of their tag object, not the tag's value;
        // an untagged view yields an empty string.
        String tag=v.getTag()==null?"":v.getTag().getClass().getName(); if (tag.endsWith("MainActivity$PosterCard") && v instanceof LinearLayout) { poster((LinearLayout)v); return; }
        if (v instanceof LinearLayout) header((LinearLayout)v);
        if (v instanceof ViewGroup) { ViewGroup g=(ViewGroup)v; for(int i=0;i<g.getChildCount();i++) walk(g.getChildAt(i)); }
    }

    public static void page(View replacement, Activity a) {
        // Requires the exact activity class name, so subclasses are excluded.
        if (a==null || !tv(a) || !a.getClass().getName().equals("tv.ralnenix.client.MainActivity")) return;
        Object rail=field(a,"rail"); if (rail instanceof LinearLayout) navigation(a,(LinearLayout)rail);
        Object content=field(a,"content"); if (content instanceof View) background((View)content,BLACK);
        walk(replacement);
    }

    public static void hero(Activity a) {
        if (a==null || !tv(a)) return; Object viewport=field(a,"featureViewport"); if (!(viewport instanceof View)) return;
        View found=((View)viewport).findViewWithTag("featured-hero"); if (found instanceof FrameLayout) heroFrame((FrameLayout)found);
    }

    /**
     * Copy width is min(frame, max(330dp, 58% of frame)). At density 2: a 1600px frame gives 928,
     * a 1000px frame gives 660, and a 500px frame gives 500. Before first layout the width is 0,
     * so it returns and the listener retries.
     */
    static void fitHero(final FrameLayout frame, final LinearLayout copy) {
        int frameWidth=frame.getWidth(); if (frameWidth<=0) return;
        int width=Math.min(frameWidth, Math.max(dp(frame.getContext(),330), Math.round(frameWidth*0.58F)));
        ViewGroup.LayoutParams copyParams=copy.getLayoutParams(); if (copyParams.width!=width) { copyParams.width=width; copy.setLayoutParams(copyParams); }
        boolean showText=frame.getHeight()>=dp(frame.getContext(),230);
        // Children from index 2, after the eyebrow and title, are hidden when the frame is under
        // 230dp tall; buttons are never hidden.
        for(int i=2;i<copy.getChildCount();i++) { View child=copy.getChildAt(i); if (child instanceof TextView && !(child instanceof Button)) { int state=showText?View.VISIBLE:View.GONE; if (child.getVisibility()!=state) child.setVisibility(state); } }
    }

    static void heroFrame(FrameLayout frame) {
        if (heroes.containsKey(frame)) return; Context c=frame.getContext(); own(frame); heroes.put(frame,true); frame.setBackground(box(c,BLACK,0,10)); optional(frame,"setClipToOutline",boolean.class,true);
        ImageView art=null; LinearLayout copy=null;
        // Takes the first ImageView as the artwork and the first LinearLayout starting with two
        // TextViews as the copy block. Plain View instances get a left-to-right scrim gradient.
        for(int i=0;i<frame.getChildCount();i++) { View child=frame.getChildAt(i); if (child instanceof ImageView && art==null) art=(ImageView)child; else if (child instanceof LinearLayout && copy==null && ((LinearLayout)child).getChildCount()>=2 && ((LinearLayout)child).getChildAt(0) instanceof TextView && ((LinearLayout)child).getChildAt(1) instanceof TextView) copy=(LinearLayout)child; else if (child.getClass()==View.class) child.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{BLACK,0xf5080b10,0x80080b10,0x08080b10})); }
        // Only centre-cropped artwork is stretched to fill the frame.
        if (art!=null && art.getScaleType()==ImageView.ScaleType.CENTER_CROP) { FrameLayout.LayoutParams ip=(FrameLayout.LayoutParams)art.getLayoutParams(); ip.width=-1; ip.height=-1; ip.gravity=Gravity.FILL; ip.setMargins(0,0,0,0); art.setLayoutParams(ip); }
        if (copy==null) return; final LinearLayout textBlock=copy;
        copy.setGravity(Gravity.CENTER_VERTICAL); copy.setPadding(dp(c,24),dp(c,18),dp(c,18),dp(c,18));
        TextView eyebrow=(TextView)copy.getChildAt(0); text(eyebrow, "FEATURED THIS WEEK"); font(eyebrow,10,MUTED,true); optional(eyebrow,"setLetterSpacing",float.class,0.12F); eyebrow.setPadding(0,0,0,dp(c,9));
        // The title drops from 32sp to 26sp when the system font scale exceeds 1.15.
        TextView title=(TextView)copy.getChildAt(1); text(title, FinishPolicy215.title(String.valueOf(title.getText()))); font(title,c.getResources().getConfiguration().fontScale>1.15F?26:32,WHITE,true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setLineSpacing(0,1.04F);
        // In each button row the first button is primary. Every button gets a fresh 126×44dp
        // params object with a 10dp gap after the first, which replaces any weights it had.
        for(int i=2;i<copy.getChildCount();i++) { View child=copy.getChildAt(i); if (child instanceof TextView) { TextView t=(TextView)child; font(t,13,MUTED,false); t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END); t.setPadding(0,dp(c,10),0,0); } if (child instanceof LinearLayout) { LinearLayout row=(LinearLayout)child; row.setPadding(0,dp(c,16),0,0); row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); row.setLayoutParams(new LinearLayout.LayoutParams(-1,-2)); for(int j=0;j<row.getChildCount();j++) if (row.getChildAt(j) instanceof Button) { Button b=(Button)row.getChildAt(j); button(b,j==0,false); String v=String.valueOf(b.getText()); if (v.equals("Watch")) text(b,"Watch now"); if (v.equals("View details")||v.equals("More info")) text(b,"More info"); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(c,126),dp(c,44)); if (j>0) lp.leftMargin=dp(c,10); b.setLayoutParams(lp); } } }
        FrameLayout.LayoutParams cp=(FrameLayout.LayoutParams)copy.getLayoutParams(); cp.height=-1; cp.gravity=Gravity.CENTER_VERTICAL | Gravity.LEFT; copy.setLayoutParams(cp);
        // Fits once now, then again only when the frame's width or height changes; a change of
        // position alone is ignored.
        fitHero(frame,textBlock);
        frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){ @Override public void onLayoutChange(View v,int l,int t,int r,int b,int ol,int ot,int or,int ob){ if (r-l!=or-ol || b-t!=ob-ot) fitHero(frame,textBlock); } });
    }

    public static void signIn(Activity a) {
        // Works only while the activity's loginFormShell field holds a LinearLayout.
        if (a==null || !tv(a)) return; Object shell=field(a,"loginFormShell"); if (!(shell instanceof LinearLayout)) return; LinearLayout root=(LinearLayout)shell;
        // The owned check lets this run once per shell.
        if (owns(root)) return; own(root); background(root,BLACK); Object form=field(a,"loginFields"); Object connect=field(a,"loginConnect");
        // The panel is the parent of the fields view, given a bordered box and 28/24dp padding.
        if (form instanceof View && ((View)form).getParent() instanceof LinearLayout) { LinearLayout panel=(LinearLayout)((View)form).getParent(); panel.setBackground(box(a,PANEL,0xff29313e,14)); panel.setPadding(dp(a,28),dp(a,24),dp(a,28),dp(a,24)); }
        // The connect button gets a 52dp height, but only when it already has layout params.
        loginWalk(root); if (connect instanceof Button) { Button b=(Button)connect; button(b,true,false); ViewGroup.LayoutParams lp=b.getLayoutParams(); if (lp!=null) { lp.height=dp(a,52); b.setLayoutParams(lp); } }
    }

    /**
     * Styles inputs and known texts by exact label and recurses through children. The
     * CompoundButton exclusion leaves checkboxes and switches unchanged.
     */
    static void loginWalk(View v) {
        Context c=v.getContext();
        // Inputs get a stroked box that brightens when focused; the tint is cleared so it cannot
        // recolour that box.
        if (v instanceof EditText) { EditText e=(EditText)v; StateListDrawable d=new StateListDrawable(); d.addState(new int[]{android.R.attr.state_focused}, box(c,0xff202733,WHITE,7)); d.addState(new int[0], box(c,0xff0e131c,0xff303949,7)); optional(e,"setBackgroundTintList",ColorStateList.class,null); e.setBackground(d); e.setTextColor(WHITE); e.setHintTextColor(MUTED); e.setTextSize(17); e.setPadding(dp(c,16),dp(c,14),dp(c,16),dp(c,14)); } 
        else if (v instanceof Button) { Button b=(Button)v; String t=String.valueOf(b.getText()); if (t.equals("Back to library")) b.setVisibility(View.GONE); else button(b,t.equals("Sign in"),false); }
        else if (v instanceof TextView && !(v instanceof CompoundButton)) { TextView t=(TextView)v; String s=String.valueOf(t.getText()); if (s.equals("RIVALTV")) { text(t,"RIVALTV"); font(t,32,WHITE,true); } else if (s.startsWith("Your next")) { text(t,"Everything you love.\nOne place."); font(t,36,WHITE,true); } else if (s.equals("Welcome back.")) font(t,29,WHITE,true); else if (s.equals("Sign in with your RivalTV member account.")) { text(t,"Sign in to your RivalTV account."); font(t,14,MUTED,false); } else if (s.equals("Live TV, movies and series.")) font(t,16,MUTED,false); }
        if (v instanceof ViewGroup) { ViewGroup g=(ViewGroup)v; for(int i=0;i<g.getChildCount();i++) loginWalk(g.getChildAt(i)); }
    }
}

/*
 * Rebuilds a phone activity's chrome around a private `navigation` map of buttons, and hands
 * television devices to `TvShell` instead. `install` hides a tagged header slot. It adds a top bar
 * with search and settings icons and a five-tab bottom bar to the slot's parent, and every tap
 * ends in a reflective call or a click on one of the map's buttons. A layout listener reads the
 * activity's private `page` field to highlight the matching tab. `more` shows a bottom-sheet
 * dialog of extra destinations. `Glyph` draws every icon as strokes on a 24-unit grid scaled to
 * its bounds.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import tv.ralnenix.client.VisualFinish149;

public final class StudioShell {
    static final int BG = 0xff0b0b0d, WHITE = 0xfff2f2f4, MUTED = 0xff939098, PLUM = 0xff30343c;

    StudioShell() { }

    /**
     * Converts dp to whole pixels by rounding density times value, e.g. density 2.75 and 20dp give
     * 55px.
     */
    static int d(Context c, float v) { return Math.round(c.getResources().getDisplayMetrics().density * v); }
    static int dp(Context c, float v) { return d(c, v); }
    /**
     * Looks the field up only on the object's runtime class, so a field declared in a superclass
     * throws `NoSuchFieldException`; `setAccessible` lets private fields be read.
     */
    static Object f(Object o, String n) throws Exception { Field f=o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); }
    static Object readField(Object target, String name) throws Exception { return f(target, name); }
    /**
     * The radius is in dp and is converted through `d`; a radius of 0 gives square corners.
     */
    static GradientDrawable box(Context c, int color, int radius) { GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(d(c,radius)); return g; }
    /**
     * `setTextSize(int)` uses scaled pixels, so the size follows the user's font scale.
     */
    static TextView text(Context c,String value,int size,int color){TextView t=new TextView(c);t.setText(value);t.setTextSize(size);t.setTextColor(color);t.setIncludeFontPadding(false);t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));return t;}

    /**
     * Every failure, from a cast or a missing field, is swallowed, so the shell is either added or
     * the screen is left as it was before the failing step.
     */
    static void install(final Activity activity) {
        try {
            // Television UI mode takes the separate TV path and returns before any phone chrome is
            // built.
            if ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
                TvShell.install(activity); return;
            }
            // The bottom bar's tag marks a finished install, so a repeated call returns without
            // adding a second header and tab bar.
            View decor = activity.getWindow().getDecorView(); if(decor.findViewWithTag("studio-bottom-navigation")!=null)return;
            // Requires the tagged header slot to be a `LinearLayout` whose parent is also a
            // `LinearLayout`; the parent becomes the container for the new bars.
            View headerSlot = decor.findViewWithTag("rival-mobile-header145"); if(!(headerSlot instanceof LinearLayout)|| !(headerSlot.getParent() instanceof LinearLayout))return;
            // Without a "Library" button the Home tab would have nothing to open, so install stops
            // here.
            final LinearLayout original = (LinearLayout) headerSlot.getParent(); @SuppressWarnings("unchecked") final Map<String,Button> nav = (Map<String,Button>) f(activity,"navigation"); if(nav==null||nav.get("Library")==null)return;
            headerSlot.setVisibility(View.GONE);

            // The container pads itself by the system window insets and consumes them, so the bars
            // sit clear of the status and navigation bars and children do not pad again.
            original.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                public WindowInsets onApplyWindowInsets(View v, WindowInsets in) { v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(), in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom()); return in.consumeSystemWindowInsets(); }
            });
            original.setBackgroundColor(0xff09090b); original.setPadding(0,original.getPaddingTop(),0,original.getPaddingBottom());
            LinearLayout header = new LinearLayout(activity); header.setTag("studio-header"); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(d(activity,20),0,d(activity,12),0); header.setBackgroundColor(0xff09090b);
            // The wordmark is invisible but not gone, so its weight of 1 still fills the row and
            // pushes the two icons to the right edge.
            BrandView brand=new BrandView(activity); brand.setContentDescription("RivalTV"); brand.setTag("studio-wordmark"); brand.setVisibility(View.INVISIBLE); header.addView(brand,new LinearLayout.LayoutParams(0,d(activity,32),1)); // hidden on mobile
            ImageButton search=icon(activity,"search","Search"); search.setTag("studio-search"); search.setOnClickListener(new View.OnClickListener(){public void onClick(View x){ search(activity);} }); header.addView(search,new LinearLayout.LayoutParams(d(activity,44),d(activity,48)));
            // Inserted at index 0 so the new header sits above everything already in the
            // container.
            ImageButton settings=icon(activity,"profile","Settings"); settings.setOnClickListener(new View.OnClickListener(){public void onClick(View x){MobileNavigation.open(activity,nav,"Settings");}}); header.addView(settings,new LinearLayout.LayoutParams(d(activity,44),d(activity,48))); original.addView(header,0,new LinearLayout.LayoutParams(-1,d(activity,52)));

            LinearLayout tabs=new LinearLayout(activity); tabs.setTag("studio-bottom-navigation"); tabs.setBackgroundColor(0xff14161a); tabs.setPadding(d(activity,6),d(activity,5),d(activity,6),d(activity,5));
            // The three arrays are index-aligned: `cats` holds navigation keys, `names` the
            // labels, `ic` the glyph names. Index 4 ("More") has no navigation key and opens the
            // sheet instead.
            String[] cats={"Library","Channels","Movies","Series","More"}; String[] names={"Home","Live TV","Movies","Series","More"}; String[] ic=new String[]{"home","live","movie","series","more"}; final MobileNavItem[] tabViews=new MobileNavItem[cats.length];
            for(int i=0;i<cats.length;i++){final int index=i; final String c=cats[i]; MobileNavItem t=new MobileNavItem(activity,names[i],ic[i]); t.setTag("studio-tab-"+c);
                // The bar's height comes from `MobileNavRules` for the current font scale. The
                // layout listener runs on every pass but only recomputes selection when the `page`
                // string differs from the last one seen. Any reflection error is ignored for that
                // pass.
                t.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(index==4){MobileNavigation.cancel(activity); more(activity,nav);} else MobileNavigation.open(activity,nav,c);}}); tabs.addView(t,new LinearLayout.LayoutParams(0,-1,1)); tabViews[i]=t; } original.addView(tabs,new LinearLayout.LayoutParams(-1,d(activity,MobileNavRules.height(activity.getResources().getConfiguration().fontScale)))); original.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){ String last=""; public void onGlobalLayout(){try{String p=String.valueOf(f(activity,"page")); if(p.equals(last))return; last=p; int selected=MobileNavRules.selected(p); for(int i=0;i<tabViews.length;i++) tabViews[i].setSelected(i==selected);}catch(Throwable ignored){}}});
        } catch(Throwable ignored) {}
    }
    /**
     * Pressed and focused states get a rounded dark fill; the empty state set matches everything
     * else and draws a transparent box.
     */
    static Drawable selectable(Context c){StateListDrawable s=new StateListDrawable(); s.addState(new int[]{android.R.attr.state_pressed},box(c,0xff292d35,10)); s.addState(new int[]{android.R.attr.state_focused},box(c,0xff292d35,10)); s.addState(new int[0],box(c,0,0)); return s;}
    /**
     * The 11dp padding on each side insets the 22dp glyph inside the 44×48dp slots used in the
     * header.
     */
    static ImageButton icon(Context c,String name,String description){ImageButton b=new ImageButton(c);b.setImageDrawable(new Glyph(c,name,0xfff5f5f7));b.setBackground(selectable(c));b.setPadding(d(c,11),d(c,11),d(c,11),d(c,11));b.setContentDescription(description);return b;}
    /**
     * First tries the static `open(Activity, String)` on `LibrarySearch` by reflection with an
     * empty query. If that class or method cannot be used, it falls back to clicking the "Movies"
     * navigation button.
     */
    public static void search(Activity a){try{Class<?> ls=Class.forName("tv.ralnenix.client.premium.LibrarySearch");Method m=ls.getDeclaredMethod("open",Activity.class,String.class);m.setAccessible(true);m.invoke(null,a,"");return;}catch(Throwable ignored){}try{@SuppressWarnings("unchecked")Map<String,Button> n=(Map<String,Button>)f(a,"navigation");n.get("Movies").performClick();}catch(Throwable ignored){}}
    static void more(final Activity activity, Map<String,Button> nav) {
        // The decor view holds the open sheet under a tag key, so a second tap while it is showing
        // does nothing.
        final View decor=activity.getWindow().getDecorView(); Object existing=decor.getTag(2131721458); if(existing instanceof Dialog && ((Dialog)existing).isShowing()) return;
        // The dismiss listener clears the tag only if it still points at this dialog, so a newer
        // sheet's entry is not wiped.
        final Dialog dialog=new Dialog(activity); decor.setTag(2131721458,dialog); dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface x){if(decor.getTag(2131721458)==dialog)decor.setTag(2131721458,null);}});
        LinearLayout sheet=new LinearLayout(activity);sheet.setTag("studio-more-menu");sheet.setOrientation(LinearLayout.VERTICAL);sheet.setPadding(d(activity,24),d(activity,14),d(activity,24),d(activity,24));sheet.setBackground(box(activity,0xff14161a,20));View grip=new View(activity);grip.setBackground(box(activity,0xff55585f,2));LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(d(activity,32),d(activity,3));gp.gravity=Gravity.CENTER_HORIZONTAL;gp.bottomMargin=d(activity,22);sheet.addView(grip,gp);sheet.addView(text(activity,"More",24,0xfff5f5f7));
        String[] keys={"Cinema","Saved","Search","Settings"};String[] names={"Cinema","Favourites","Search","Settings"};String[] ic=new String[]{"movie","list","search","settings"};
        // Rows whose navigation button is missing are skipped, except "Search" and "Saved", which
        // are still shown and reach their page through the reflective `show` call.
        for(int i=0;i<keys.length;i++){final String key=keys[i];final Button original=nav.get(key); if(original==null&&!key.equals("Search")&&!key.equals("Saved"))continue;TextView row=text(activity,names[i],16,0xfff5f5f7);row.setGravity(Gravity.CENTER_VERTICAL);row.setCompoundDrawablePadding(d(activity,16));row.setCompoundDrawablesWithIntrinsicBounds(new Glyph(activity,ic[i],0xffb8bbc3),null,null,null);row.setPadding(d(activity,4),0,d(activity,4),0);
            StateListDrawable states=new StateListDrawable();states.addState(new int[]{android.R.attr.state_pressed},box(activity,0xff42454e,10));states.addState(new int[]{android.R.attr.state_focused},box(activity,0xff42454e,10));states.addState(new int[0],box(activity,0,10));row.setBackground(states);row.setClickable(true);row.setFocusable(true);row.setContentDescription(names[i]);row.setTag("studio-more-"+key);
            // The sheet is dismissed before acting. Without a navigation button the activity's
            // private `show(String)` is invoked with the key and errors are ignored; otherwise the
            // original button is clicked.
            row.setOnClickListener(new View.OnClickListener(){public void onClick(View x){dialog.dismiss(); if(key.equals("Football") && decor.findViewWithTag("studio-original-shortcuts") instanceof LinearLayout){LinearLayout s=(LinearLayout)decor.findViewWithTag("studio-original-shortcuts"); if(s.getChildCount()>1){s.getChildAt(1).performClick();return;} if(original==null)return;} else if(original==null){try{Method m=activity.getClass().getDeclaredMethod("show",String.class);m.setAccessible(true);m.invoke(activity,key);}catch(Throwable ignored){}return;}original.performClick();}});sheet.addView(row,new LinearLayout.LayoutParams(-1,d(activity,58)));}
        // A transparent window background lets the sheet's rounded box show, and bottom gravity
        // with full width makes it a bottom sheet. Full width and wrap height are set again after
        // `show` and `PageTheme.dialog`, so the sheet keeps that layout after both calls.
        dialog.setContentView(sheet);Window window=dialog.getWindow();if(window!=null){window.setBackgroundDrawableResource(android.R.color.transparent);window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);WindowManager.LayoutParams p=window.getAttributes();p.width=-1;p.height=-2;p.gravity=Gravity.BOTTOM;p.dimAmount=0.65f;window.setAttributes(p);}dialog.show();PageTheme.dialog(dialog);if(window!=null)window.setLayout(-1,-2);
    }
    /**
     * The glyph is 22dp square and sets its own bounds, so it can be drawn or used as a compound
     * drawable without an outside `setBounds`. Alpha and color filter go to the shared paint.
     */
    static final class Glyph extends Drawable{final String name;final int color;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final int size;Glyph(Context c,String n,int col){name=n;color=col;size=d(c,22);this.setBounds(0,0,size,size);}public int getIntrinsicWidth(){return size;}public int getIntrinsicHeight(){return size;}public int getOpacity(){return PixelFormat.TRANSLUCENT;}public void setAlpha(int a){p.setAlpha(a);}public void setColorFilter(ColorFilter f){p.setColorFilter(f);}
        /**
         * The canvas is scaled from a 24-unit grid to the bounds, e.g. 44px bounds give a 44/24 ≈
         * 1.83 scale, so the 1.7 stroke width scales too. Names that match no branch, such as
         * "more", fall through to three filled dots. Save and restore undo the translate and
         * scale.
         */
        @Override public void draw(Canvas c){int save=c.save();Rect b=getBounds();c.translate(b.left,b.top);c.scale(b.width()/24f,b.height()/24f);p.setColor(color);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.7f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);Path path=new Path();if(name.equals("home")){path.moveTo(3,10);path.lineTo(12,3);path.lineTo(21,10);path.lineTo(21,21);path.lineTo(15,21);path.lineTo(15,14);path.lineTo(9,14);path.lineTo(9,21);path.lineTo(3,21);path.close();c.drawPath(path,p);}else if(name.equals("chevron")){path.moveTo(6,9);path.lineTo(12,15);path.lineTo(18,9);c.drawPath(path,p);}else if(name.equals("search")){c.drawCircle(10.5f,10.5f,6.5f,p);c.drawLine(16,16,21,21,p);}else if(name.equals("profile")){c.drawCircle(12,8,3.3f,p);c.drawArc(4,13,20,26,190,160,false,p);c.drawCircle(12,12,10,p);}else if(name.equals("live")){c.drawRoundRect(2,5,22,19,3,3,p);p.setStyle(Paint.Style.FILL);path.moveTo(10,9);path.lineTo(15,12);path.lineTo(10,15);path.close();c.drawPath(path,p);}else if(name.equals("movie")){c.drawRoundRect(3,3,21,21,2,2,p);c.drawLine(3,8,21,8,p);c.drawLine(8,3,8,8,p);c.drawLine(16,3,16,8,p);}else if(name.equals("series")){c.drawRoundRect(3,7,21,22,2,2,p);c.drawLine(6,3,18,3,p);c.drawLine(4,5,20,5,p);c.drawLine(10,12,15,15,p);c.drawLine(15,15,10,18,p);}else if(name.equals("list")){c.drawPath(VisualFinish149.HEART,p);}else if(name.equals("sports")){c.drawCircle(12,12,9,p);c.drawArc(4,3,14,21,-80,160,false,p);c.drawArc(10,3,20,21,100,160,false,p);c.drawLine(3,12,21,12,p);}else if(name.equals("settings")){c.drawCircle(12,12,4,p);for(int i=0;i<8;i++){double a=i*Math.PI/4;c.drawLine(12+(float)Math.cos(a)*8,12+(float)Math.sin(a)*8,12+(float)Math.cos(a)*10,12+(float)Math.sin(a)*10,p);}c.drawCircle(12,12,8,p);}else if(name.equals("brand")){p.setStyle(Paint.Style.FILL);path.moveTo(3,2);path.lineTo(14,2);path.cubicTo(24,2,24,14,15,15);path.lineTo(22,23);path.lineTo(14,23);path.lineTo(7,14);path.lineTo(7,23);path.lineTo(2,23);path.lineTo(2,8);path.lineTo(13,8);path.cubicTo(17,8,17,5,13,5);path.lineTo(3,5);path.close();c.drawPath(path,p);}else if(name.equals("play")){p.setStyle(Paint.Style.FILL);path.moveTo(8,4);path.lineTo(20,12);path.lineTo(8,20);path.close();c.drawPath(path,p);}else if(name.equals("info")){c.drawCircle(12,12,9,p);c.drawLine(12,11,12,17,p);c.drawPoint(12,7,p);}else{p.setStyle(Paint.Style.FILL);for(int i=0;i<3;i++)c.drawCircle(5+i*7,12,1.5f,p);}c.restoreToCount(save);} }
}

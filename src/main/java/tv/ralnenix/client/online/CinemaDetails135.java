/*
 * Turns an already showing AlertDialog into a details panel for one film described by a JSON
 * object. The panel has a poster and title header, a year and rating line, a capped scrolling
 * synopsis, and three restyled buttons. The dialog's own positive, neutral and negative buttons
 * stay the real click targets, and the new buttons forward to them. apply must run after the
 * dialog is shown, because only then do those buttons exist. The poster is read from the owner's
 * image cache, never fetched, and any exception in apply is swallowed, leaving the dialog however
 * far the rebuild got.
 */
package tv.ralnenix.client.online;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONObject;

import tv.ralnenix.client.ButtonBorder172;
import tv.ralnenix.client.NavigationPrimary;

public final class CinemaDetails135 {
    static final int PANEL = 0xFF191A1F;
    static final int WHITE = 0xFFF3F3F5;
    static final int MUTED = 0xFFA7A8B0;
    public static void apply(Object owner, AlertDialog d, JSONObject m){
        try{
            if(d==null||!d.isShowing()||m==null) return;
            // If any of the three dialog buttons is missing, the method returns before building
            // anything, so each proxy button always has a source to forward to.
            final Button watch=d.getButton(AlertDialog.BUTTON_POSITIVE), src=d.getButton(AlertDialog.BUTTON_NEUTRAL), back=d.getButton(AlertDialog.BUTTON_NEGATIVE); if(watch==null||src==null||back==null) return;
            Context c=d.getContext(); LinearLayout root=new LinearLayout(c); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(c,20),dp(c,20),dp(c,20),dp(c,16));
            // Caps the scrollable body so the action buttons stay on screen.
            int maxSynopsis=Math.max(dp(c,64), Math.min(dp(c,400), c.getResources().getDisplayMetrics().heightPixels-dp(c,200)));
            // Measuring with AT_MOST lets the scroll area shrink to short content but caps it at
            // maxSynopsis. For example, at density 2 on a 1920 px tall screen the cap is max(128,
            // min(800, 1920-400)) = 800 px.
            ScrollView sv=new ScrollView(c){@Override protected void onMeasure(int w,int h){super.onMeasure(w,MeasureSpec.makeMeasureSpec(maxSynopsis,MeasureSpec.AT_MOST));}}; sv.setFillViewport(false); LinearLayout body=new LinearLayout(c); body.setOrientation(LinearLayout.VERTICAL); sv.addView(body,new FrameLayout.LayoutParams(-1,-2));
            LinearLayout head=new LinearLayout(c); head.setGravity(Gravity.CENTER_VERTICAL);
            // The poster appears only if the cache already holds a bitmap for this exact URL that
            // has not been recycled; otherwise the header shows the text column alone.
            Bitmap poster=cachedPoster(owner, posterUrl(m.optString("poster_path",""), m.optString("poster",""))); if(poster!=null&&!poster.isRecycled()){ImageView iv=new ImageView(c); iv.setImageBitmap(poster); iv.setScaleType(ImageView.ScaleType.FIT_CENTER); iv.setContentDescription(m.optString("title","")+" poster"); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(c,80),dp(c,120)); lp.rightMargin=dp(c,16); head.addView(iv,lp);}
            LinearLayout info=new LinearLayout(c); info.setOrientation(LinearLayout.VERTICAL); info.addView(text(c,"DETAILS",11,0xFFBCB5C5,false)); TextView title=text(c,m.optString("title","Film details"),26,0xFFF6F4FA,true); title.setMaxLines(4); title.setEllipsize(TextUtils.TruncateAt.END); info.addView(title);
            // The date falls back from release_date to first_air_date to year, and the rating from
            // rating to vote_average to NaN, which metadata treats as no rating.
            String meta=metadata(m.optString("release_date",m.optString("first_air_date",m.optString("year",""))),m.optDouble("rating",m.optDouble("vote_average",Double.NaN))); if(!meta.isEmpty()) info.addView(text(c,meta,14,0xFFBCB5C5,false));
            head.addView(info,new LinearLayout.LayoutParams(0,-2,1)); body.addView(head);
            TextView rule=new TextView(c); rule.setBackgroundColor(0xFF1D2026); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,dp(c,1)); rp.setMargins(0,dp(c,19),0,dp(c,14)); body.addView(rule,rp);
            String synopsis=m.optString("overview","").trim(); body.addView(text(c,"Overview",14,0xFFBCB5C5,true)); TextView ov=text(c,synopsis.isEmpty()?"A synopsis is not available for this title.":synopsis,16,0xFFF6F4FA,false); ov.setLineSpacing(dp(c,3),1f); body.addView(ov);
            root.addView(sv,new LinearLayout.LayoutParams(-1,-2));
            Button watchButton=action(c,"Watch now",watch); NavigationPrimary.apply(watchButton); LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(-1,dp(c,52)); wp.topMargin=dp(c,18); root.addView(watchButton,wp);
            LinearLayout actions=new LinearLayout(c); LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(-1,dp(c,52)); ap.topMargin=dp(c,8); root.addView(actions,ap);
            Button sourceButton=action(c,"Sources",src); Button backButton=action(c,"Back",back);
            LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,-1,1); sp.rightMargin=dp(c,4); LinearLayout.LayoutParams bpPair=new LinearLayout.LayoutParams(0,-1,1); bpPair.leftMargin=dp(c,4);
            actions.addView(sourceButton,sp); actions.addView(backButton,bpPair);
            // setContentView replaces the dialog body, so the original buttons stay alive but are
            // no longer shown. The width is the screen minus 32 dp, capped at 620 dp and floored
            // at 200 dp. For example, 1080 px at density 3 gives min(984, 1860) = 984 px.
            Window w=d.getWindow(); if(w==null)return; d.setContentView(root); w.setBackgroundDrawable(shape(c,0xFF1B1924,0xFF292D35,14)); WindowManager.LayoutParams wl=w.getAttributes(); wl.dimAmount=.68f; w.setAttributes(wl); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); int width=Math.min(c.getResources().getDisplayMetrics().widthPixels-dp(c,32),dp(c,620)); w.setLayout(Math.max(dp(c,200),width),-2);
            // On television UI mode the primary action takes initial focus so a remote can press
            // it at once.
            if((c.getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK)==Configuration.UI_MODE_TYPE_TELEVISION) watchButton.requestFocus();
        }catch(Exception ignored){}
    }
    /**
     * The enabled state is copied once at creation. A click does nothing if the source is
     * disabled; otherwise it disables the new button before performClick so repeated taps cannot
     * fire the source twice.
     */
    static Button action(Context c,String label,final Button source){Button b=new Button(c);b.setText(label);b.setTextColor(0xFFF6F4FA);b.setTextSize(14);b.setAllCaps(false);b.setSingleLine(true);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(dp(c,48));b.setMinimumHeight(dp(c,48));b.setPadding(dp(c,12),0,dp(c,12),0);b.setEnabled(source.isEnabled());b.setBackground(states(c));b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(!source.isEnabled())return;v.setEnabled(false);source.performClick();}});return b;}
    /**
     * A path with one leading slash gets the w500 base, for example "/abc.jpg" becomes the w500
     * URL for abc.jpg. A "//" prefix is not treated as a path. A full image URL on that host has
     * /w185/ swapped for /w500/, and anything else yields "", which makes cachedPoster return
     * null.
     */
    static String posterUrl(String posterPath,String poster){if(posterPath!=null&&posterPath.startsWith("/")&&!posterPath.startsWith("//"))return"https://image.tmdb.org/t/p/w500"+posterPath;return poster!=null&&poster.startsWith("https://image.tmdb.org/t/p/")?poster.replace("/w185/","/w500/"):"";}
    // Reads the owner's "images" LruCache by reflection to reuse an already loaded poster.
    @SuppressWarnings("unchecked")static Bitmap cachedPoster(Object owner,String url){if(owner==null||url.isEmpty())return null;try{Field f=owner.getClass().getDeclaredField("images");f.setAccessible(true);Object cache=f.get(owner);return cache instanceof LruCache?(Bitmap)((LruCache<String,Bitmap>)cache).get(url):null;}catch(Exception e){return null;}}
    /**
     * The year is kept only for an exact YYYY or YYYY-MM-DD string. A rating outside (0, 10] is
     * dropped, so "2019-05-03" with 7.46 gives "2019 · ★ 7.5". The decimal separator follows the
     * default locale.
     */
    static String metadata(String date,double rating){String y=date!=null&&date.matches("[0-9]{4}(?:-[0-9]{2}-[0-9]{2})?")?date.substring(0,4):"";if(Double.isNaN(rating)||Double.isInfinite(rating)||rating<=0||rating>10)return y;return y+(y.isEmpty()?"":" · ")+String.format(Locale.getDefault(),"★ %.1f",rating);}
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values, so 20 dp at
     * density 2.625 gives 53 px.
     */
    static int dp(Context c,int v){return(int)(v*c.getResources().getDisplayMetrics().density+.5f);}
    static TextView text(Context c,String s,int sp,int color,boolean bold){TextView t=new TextView(c);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setPadding(0,dp(c,3),0,dp(c,3));if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    /**
     * A stroke of 0 means no border is drawn.
     */
    static GradientDrawable shape(Context c,int fill,int stroke,int r){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(c,r));if(stroke!=0)ButtonBorder172.clear(d,dp(c,1),stroke);return d;}
    /**
     * StateListDrawable uses the first state set that matches, so the empty set, which matches
     * every state, must come last as the default.
     */
    static StateListDrawable states(Context c){StateListDrawable s=new StateListDrawable();s.addState(new int[]{android.R.attr.state_focused},shape(c,0xFF292D35,0xFFDCE0E6,8));s.addState(new int[]{android.R.attr.state_pressed},shape(c,0xFF292D35,0xFFDCE0E6,8));s.addState(new int[]{},shape(c,0xFF1D2026,0xFF30343C,8));return s;}
}

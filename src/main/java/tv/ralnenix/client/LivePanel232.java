/*
 * Restyles the Live channel panel of a host activity on television devices, reaching its views and
 * state through private fields read by reflection, and hands off to PlayerPolish on other devices.
 * apply sizes and skins the panel, top bar, filters and list, then calls info. info rebuilds the
 * now-playing text each time it runs, using the activity's schedule, channel and player. row
 * restyles one channel list row and maps its favourite and focus flags onto drawable states. Track
 * draws the programme progress bar under the info text and is reused between info calls through a
 * view tag.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.ralnenix.premium.PlayerLabels;
import tv.ralnenix.premium.PlayerPolish;

/** Television-only focus chrome and schedule progress for the Live guide. */
public final class LivePanel232 {
    /**
     * Colours are opaque ARGB; INFO_TAG and ROW_TAG are view tag keys whose 0x7f high byte
     * satisfies setTag(int,Object), which requires keys shaped like application resource ids.
     */
    private static final int PANEL = 0xFF101823, SURFACE = 0xFF1D2937,
            TEXT = 0xFFF5F7FA, MUTED = 0xFFB6C0CE,
            BORDER = 0xFF334252, ACCENT = 0xFF80DDC4,
            INFO_TAG = 0x7f0f7ceb, ROW_TAG = 0x7f0f7cea;
    private LivePanel232() {}

    /**
     * Reads a field declared directly on the object's runtime class, bypassing access checks;
     * inherited fields are not found and throw NoSuchFieldException, which every caller here
     * swallows.
     */
    private static Object field(Object o,String n)throws Exception{Field f=o.getClass()
        .getDeclaredField(n);f.setAccessible(true);return f.get(o);}
    /**
     * Converts density-independent pixels to whole pixels, e.g. 14 dp at density 2.0 gives 28 px.
     */
    private static int dp(Context c,float d){return Math.round(d*c.getResources()
        .getDisplayMetrics().density);}
    private static GradientDrawable box(Context c,int fill,int stroke){
        GradientDrawable d=new GradientDrawable();d.setColor(fill);
        // A stroke of 0 means no border; only the TEXT colour gets the thicker 2 dp border, which
        // marks pressed, focused and selected states.
        d.setCornerRadius(dp(c,8));if(stroke!=0)d.setStroke(dp(c,stroke==TEXT?2:1),stroke);
        return d;}
    /**
     * StateListDrawable uses the first entry whose states match, so pressed outranks focused,
     * selected and activated, and the empty set must stay last as the fallback. The panel variant
     * falls back to a borderless PANEL fill, otherwise to a bordered SURFACE fill.
     */
    private static StateListDrawable states(Context c,boolean panel){
        StateListDrawable s=new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed},box(c,0xFF34485C,TEXT));
        s.addState(new int[]{android.R.attr.state_focused},box(c,0xFF26384B,TEXT));
        s.addState(new int[]{android.R.attr.state_selected},box(c,0xFF26384B,TEXT));
        s.addState(new int[]{android.R.attr.state_activated},box(c,0xFF16372F,0xFF2E6355));
        s.addState(new int[0],box(c,panel?PANEL:SURFACE,panel?0:BORDER));
        return s;}
    private static void type(TextView v,int sp,int colour,boolean bold){
        v.setTextSize(sp);v.setTextColor(colour);v.setIncludeFontPadding(false);
        v.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));
        v.setEllipsize(TextUtils.TruncateAt.END);}
    /**
     * A minWidth of 0 gives a zero width so weight alone sizes the button in its row; otherwise
     * the width is fixed at minWidth dp. Height is always 36 dp and left is the leading margin in
     * dp. Minimum sizes and compound drawables are cleared so theme defaults cannot enlarge the
     * button.
     */
    private static void button(Button b,int minWidth,float weight,int left){
        Context c=b.getContext();type(b,13,TEXT,true);b.setAllCaps(false);
        b.setSingleLine(true);b.setMinHeight(0);b.setMinimumHeight(0);
        b.setMinWidth(0);b.setMinimumWidth(0);b.setPadding(dp(c,8),0,dp(c,8),0);
        b.setGravity(Gravity.CENTER);b.setCompoundDrawables(null,null,null,null);
        b.setBackground(states(c,false));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(minWidth==0?0:dp(c,minWidth),
            dp(c,36),weight);p.leftMargin=dp(c,left);b.setLayoutParams(p);}

    public static void apply(Activity a){
        // The drawer styling runs on every device; the rest only on television. Any missing field
        // or failed cast ends the method silently, leaving later steps unapplied.
        PlayerPolish.drawer(a);if(!TvUi.television(a))return;try{
            LinearLayout panel=(LinearLayout)field(a,"channelPanel");if(panel==null)return;
            panel.setBackground(box(a,PANEL,BORDER));
            panel.setPadding(dp(a,14),dp(a,14),dp(a,14),dp(a,10));
            // Width is worked out in dp: pixels divided by density, passed to the policy, then
            // converted back. A 960 dp screen gives round(332.16) = 332 dp, inside both the
            // 288–360 clamp and the 920 dp viewport.
            FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)panel.getLayoutParams();lp.width=dp(a,
                LivePanelPolicy232.panelWidth(a.getResources().getDisplayMetrics().widthPixels/
                    a.getResources().getDisplayMetrics().density));panel.setLayoutParams(lp);
            TextView heading=(TextView)field(a,"browserHeading");type(heading,17,TEXT,true);
            heading.setSingleLine(true);LinearLayout topbar=(LinearLayout)heading.getParent();
            topbar.setGravity(Gravity.CENTER_VERTICAL);
            Button visibleAction=(Button)field(a,"browserWatch");
            // Every Button in the heading's row gets a 36 dp height and a 6 dp margin; the watch
            // button is 64 dp wide, the others 48.
            for(int i=0;i<topbar.getChildCount();i++){
                View child=topbar.getChildAt(i);if(child instanceof Button)
                    button((Button)child,child==visibleAction?64:48,0,6);}
            // The category button takes the leftover width of its row through weight 1, with its
            // label left-aligned.
            Button category=(Button)field(a,"browserCategory");button(category,0,1,0);
            category.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
            Button favourites=(Button)field(a,"browserFavourites");button(favourites,60,0,6);
            ((LinearLayout)field(a,"browserFilters")).setPadding(0,dp(a,10),0,dp(a,10));
            ListView list=(ListView)field(a,"channelList");list.setDivider(null);
            list.setDividerHeight(dp(a,3));list.setPadding(0,0,0,dp(a,2));
            info(a);
        }catch(Exception ignored){}}

    /**
     * Appends value on its own line after a newline and styles only that range; exclusive flags
     * keep later lines from inheriting its size, colour or weight. The true flag makes sp a dp
     * size.
     */
    private static void line(SpannableStringBuilder b,String value,int sp,int colour,boolean bold){
        if(b.length()>0)b.append('\n');int start=b.length();b.append(value);
        b.setSpan(new AbsoluteSizeSpan(sp,true),start,b.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setSpan(new ForegroundColorSpan(colour),start,b.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(bold)b.setSpan(new StyleSpan(Typeface.BOLD),start,b.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);}

    public static void info(Activity a){
        // now is declared outside the try so the catch can clear a progress bar left from an
        // earlier call.
        if(!TvUi.television(a)){PlayerPolish.info(a);return;}TextView now=null;
        try{now=(TextView)field(a,"browserNow");if(now==null)return;
            View tools=(View)field(a,"categoryTools");
            // The category picker counts as open while its tool view is visible; then only the
            // watch button changes and the info text keeps its previous content.
            boolean picker=tools!=null&&tools.getVisibility()==View.VISIBLE;
            Button watch=(Button)field(a,"browserWatch");watch.setText(picker?"Back":"Close");
            watch.setContentDescription(picker?"Return to channels":"Close panel and return to full screen");
            if(!picker){
                ((TextView)field(a,"browserHeading")).setText("Live TV");
                // When browserSaved is true, favourites are showing, so the button offers the
                // opposite view and is drawn activated.
                boolean saved=(Boolean)field(a,"browserSaved");
                Button favourite=(Button)field(a,"browserFavourites");favourite.setText(saved?"All":"Saved");
                favourite.setContentDescription(saved?"Show all channels":"Show favourite channels");
                favourite.setActivated(saved);
                long wall=System.currentTimeMillis();Epg.Schedule guide=(Epg.Schedule)field(a,"liveSchedule");
                // Current and next programmes are looked up only when the schedule is usable at
                // the same wall time that later drives progress.
                boolean valid=GuidePolicy126.usable(guide,wall);
                Epg.Programme current=valid?guide.current(wall):null;
                Epg.Programme later=valid?guide.next(wall):null;
                Playlist.Channel channel=(Playlist.Channel)field(a,"liveChannel");
                boolean failed=field(a,"failureMessage")!=null;ExoPlayer p=(ExoPlayer)field(a,"player");
                // A null player gives false flags and state 0, which the policy reports as
                // Connecting.
                String state=LivePanelPolicy232.playback(failed,p!=null,
                    p!=null&&p.getPlayWhenReady(),p!=null&&p.isPlaying(),
                    p==null?0:p.getPlaybackState());
                SpannableStringBuilder b=new SpannableStringBuilder();
                String name=channel==null?"Live channel":PlayerLabels.name(channel.name);
                // decorate is called with an empty message only to learn whether a cached guide is
                // in use; if so, the channel line is marked.
                String source=GuideRecovery126.decorate(a,"");if(source.startsWith("Cached guide"))
                    name+=" · Cached guide";line(b,name,13,MUTED,true);
                // The state line is left out while on air. percent stays -1, hiding the bar,
                // unless a current programme exists.
                if(!"On air".equals(state))line(b,state,12,0xFFEFC77A,false);int percent=-1;
                if(current!=null){line(b,current.title,18,TEXT,true);
                    SimpleDateFormat clock=new SimpleDateFormat("HH:mm",Locale.UK);
                    // For a 20:00–21:30 programme at 20:15:30 this gives "20:00–21:30  ·  1h 15m
                    // left" and percent 172, since 15.5 of 90 minutes have passed.
                    String range=clock.format(new Date(current.start))+"–"+clock.format(new Date(
                        current.end));String left=LivePanelPolicy232.remaining(current.start,
                        current.end,wall);line(b,left.length()>0?range+"  ·  "+left:range,
                        12,MUTED,false);percent=LivePanelPolicy232.progress(current.start,
                        current.end,wall);}
                else{boolean loadFailed=(Boolean)field(a,"liveInfoFailed");
                    // Without a current programme the headline gives the reason: a failed load
                    // wins, then a running load while the guide is unusable, else an empty
                    // listing.
                    boolean loading=field(a,"liveInfoTask")!=null;
                    line(b,GuideRecovery126.decorate(a,loadFailed?"Guide unavailable":
                        loading&&!valid?"Checking programme times…":
                        "No current programme listed"),15,TEXT,true);}
                if(later!=null)line(b,"Next "+new SimpleDateFormat("HH:mm",Locale.UK)
                    .format(new Date(later.start))+"  ·  "+later.title,12,MUTED,false);
                type(now,13,TEXT,false);now.setMaxLines(7);now.setLineSpacing(dp(a,4),1f);
                now.setPadding(0,dp(a,12),0,0);now.setText(b);
                Track track=(Track)now.getTag(INFO_TAG);
                // One Track is kept per TextView under INFO_TAG, so repeated calls update the same
                // drawable.
                if(track==null){track=new Track(a);now.setTag(INFO_TAG,track);}
                if(percent>=0){LinearLayout panel=(LinearLayout)field(a,"channelPanel");
                    // setCompoundDrawables uses bounds as given, so they are set here: the panel
                    // width from apply less horizontal padding, at least 1 px, by 2 dp. The level
                    // is in thousandths, matching Track's scale of 1000.
                    track.setBounds(0,0,Math.max(1,panel.getLayoutParams().width-
                        panel.getPaddingLeft()-panel.getPaddingRight()),dp(a,2));
                    track.setLevel(percent);now.setCompoundDrawablePadding(dp(a,9));
                    now.setCompoundDrawables(null,null,null,track);
                }else now.setCompoundDrawables(null,null,null,null);
            }
        }catch(Exception ignored){if(now!=null)now.setCompoundDrawables(null,null,null,null);
            // On any failure the bar is removed and PlayerPolish renders the info instead.
            PlayerPolish.info(a);}}

    public static void row(LinearLayout row){
        if(!TvUi.television(row.getContext())){PlayerPolish.row(row);return;}
        // Only rows whose first two children are TextViews, name then number, are restyled; any
        // other row is left untouched.
        if(row.getChildCount()<2||!(row.getChildAt(0)instanceof TextView)||
            !(row.getChildAt(1)instanceof TextView))return;
        TextView name=(TextView)row.getChildAt(0),number=(TextView)row.getChildAt(1);
        String clean=PlayerLabels.name(name.getText().toString());
        if(!clean.contentEquals(name.getText()))name.setText(clean);
        // ROW_TAG marks a row as already styled, so a recycled row gets its layout, background and
        // type only once.
        if(row.getTag(ROW_TAG)==null){Context c=row.getContext();row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(c,48));row.setPadding(dp(c,12),dp(c,8),dp(c,12),dp(c,8));
            row.setBackground(states(c,true));type(name,14,TEXT,true);name.setMaxLines(2);
            type(number,11,MUTED,false);number.setMaxLines(1);number.setPadding(0,dp(c,4),0,0);
            row.setTag(ROW_TAG,Boolean.TRUE);}
        // The incoming selected flag is read as the favourite marker before it is overwritten. It
        // moves to activated, and selected is reset to mean the row is the focused list's selected
        // view; swapping these steps would lose the favourite state.
        boolean favourite=row.isSelected(),focused=row.getParent()instanceof ListView&&
            ((ListView)row.getParent()).hasFocus()&&((ListView)row.getParent())
                .getSelectedView()==row;row.setActivated(favourite);row.setSelected(focused);
        number.setTextColor(favourite?ACCENT:MUTED);}

    private static final class Track extends Drawable{
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        Track(Context c){}
        @Override public void draw(Canvas canvas){int width=getBounds().width(),
            height=getBounds().height();float progress=width*getLevel()/1000f;
            paint.setColor(BORDER);canvas.drawRect(0,0,width,height,paint);
            paint.setColor(ACCENT);canvas.drawRect(0,0,progress,height,paint);}
        /**
         * invalidateSelf asks the host view to redraw whenever info sets a new level.
         */
        @Override protected boolean onLevelChange(int level){invalidateSelf();return true;}
        @Override public void setAlpha(int alpha){paint.setAlpha(alpha);}
        @Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);}
        @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
}

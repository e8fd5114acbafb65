/*
 * Builds the settings page and its dialogs in code, and restyles existing buttons, switches and
 * text to one dark theme. render lays out four cards and an advanced button, and their clicks open
 * dialogs built by dialog(). dialog() records each dialog against its activity so destroy can
 * dismiss them all later. Account and device details are fetched on a background thread and posted
 * back to the UI thread only if the dialog is still relevant. Actions outside this class are
 * reached by reflection through invoke, and any failure there shows the same error toast. decorate
 * adds nothing until init has set app; render calls init for this.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Settings page and dialogs; optional classes and activity actions are invoked reflectively and show an error toast if absent. */
public final class AccountSettings234 {
    /**
     * ARGB palette. BG and LINE also serve as the disabled fill and stroke in states, and CARD is
     * the default fill.
     */
    static final int BG = 0xFF111820, CARD = 0xFF1B2530, LINE = 0xFF35424F, TEXT = 0xFFF5F7FA, MUTED = 0xFFB6C1CD;
    /**
     * Application context set by init; decorate returns early while it is null.
     */
    static Context app;
    /**
     * Lets only one account request run at a time: load sets it with compareAndSet, and the worker
     * clears it in its finally block.
     */
    static final AtomicBoolean loading = new AtomicBoolean();
    /**
     * Dialogs shown per activity. Weak keys and weak values let finished activities and collected
     * dialogs drop out without explicit removal.
     */
    private static final Map<Activity, List<WeakReference<Dialog>>> dialogs = new WeakHashMap<Activity, List<WeakReference<Dialog>>>();

    /**
     * Converts dp to pixels with rounding; for example 12 dp at density 2.0 gives 24 px, and at
     * density 1.5 gives 18 px.
     */
    static int dp(Context c, int v) { return Math.round(v*c.getResources().getDisplayMetrics().density); }

    /**
     * Any lookup failure yields "Unknown" rather than an exception.
     */
    static String version(Context c) { try { return c.getPackageManager().getPackageInfo(c.getPackageName(),0).versionName; } catch (Exception ignored) { return "Unknown"; } }

    public static void init(Activity activity) { app=activity.getApplicationContext(); PinLock234.init(activity); }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("account234", Context.MODE_PRIVATE); }

    /**
     * Creates a random UUID when the stored value is missing or does not match the 36-character
     * lowercase hex-and-hyphen form that UUID.toString produces. synchronized so two threads
     * cannot each store a different id. commit writes synchronously, and a failed write throws
     * instead of returning an id that was never saved.
     */
    static synchronized String deviceId(Context c) {
        SharedPreferences p=prefs(c); String id=p.getString("installation","");
        if (!id.matches("[a-f0-9-]{36}")) {
            id=UUID.randomUUID().toString();
            if (!p.edit().putString("installation",id).commit()) throw new IllegalStateException("Device registration unavailable");
        }
        return id;
    }

    public static void decorate(String path, JSONObject body) {
        // Only the bootstrap, validate and account paths get device details; every other body
        // passes through unchanged.
        if (app == null || (!"bootstrap".equals(path) && !"validate".equals(path) && !"account".equals(path))) return;
        // Any exception, including deviceId's IllegalStateException, is swallowed, leaving the
        // body without a device entry.
        try { body.put("device", new JSONObject().put("id",deviceId(app))
            .put("name",Build.MANUFACTURER+" "+Build.MODEL)
            .put("platform",TvUi.television(app)?"TV":"Mobile")
            .put("version",version(app))); } catch (Exception ignored) { }
    }

    static GradientDrawable surface(Context c,int fill,int stroke) { GradientDrawable g=new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(c,12)); g.setStroke(dp(c,1),stroke); return g; }

    /**
     * StateListDrawable uses the first matching entry, so disabled wins over pressed and pressed
     * over focused, and the empty state set is the fallback. A focused view gets the light TEXT
     * fill.
     */
    static StateListDrawable states(Context c) { StateListDrawable s=new StateListDrawable(); s.addState(new int[]{-android.R.attr.state_enabled},surface(c,BG,LINE)); s.addState(new int[]{android.R.attr.state_pressed},surface(c,0xFFC8D8E8,0xFFC8D8E8)); s.addState(new int[]{android.R.attr.state_focused},surface(c,TEXT,TEXT)); s.addState(new int[]{},surface(c,CARD,LINE)); return s; }

    /**
     * Matches the order in states: dark BG text on the light pressed and focused fills, grey when
     * disabled, and TEXT otherwise.
     */
    static ColorStateList colors() { return new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{android.R.attr.state_pressed},{android.R.attr.state_focused},{}},new int[]{0xFF6F7D8A,BG,BG,TEXT}); }

    static LinearLayout box(Context c) { LinearLayout b=new LinearLayout(c); b.setOrientation(LinearLayout.VERTICAL); return b; }

    /**
     * Font padding is turned off so the explicit 5 dp top and 7 dp bottom padding alone sets the
     * spacing.
     */
    static TextView text(Context c,String s,int size,int color){TextView t=new TextView(c);t.setText(s);t.setTextSize(size);t.setTextColor(color);t.setIncludeFontPadding(false);t.setPadding(0,dp(c,5),0,dp(c,7));return t;}

    static void note(LinearLayout parent,String s){parent.addView(text(parent.getContext(),s,14,MUTED));}

    static void label(LinearLayout parent,String s){TextView t=text(parent.getContext(),s,16,TEXT);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setPadding(0,dp(parent.getContext(),14),0,dp(parent.getContext(),7));parent.addView(t);}

    /**
     * Left-aligned, at least 52 dp tall, up to three wrapped lines with no ellipsis. Text is one
     * size larger when TvUi.television reports true.
     */
    static void styleButton(TextView b){
        Context c=b.getContext(); b.setAllCaps(false); b.setTextColor(colors()); b.setTextSize(TvUi.television(c)?17:16);
        b.setMinHeight(dp(c,52)); b.setMinimumHeight(dp(c,52));
        b.setPadding(dp(c,16),dp(c,12),dp(c,16),dp(c,12));
        b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); b.setBackgroundDrawable(states(c)); b.setFocusable(true);
        b.setMaxLines(3); b.setEllipsize(null);
    }

    static Button button(LinearLayout parent,String title,final Runnable action){
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width button with a 4 dp
        // margin above and below.
        Button b=new Button(parent.getContext()); b.setText(title); styleButton(b); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(parent.getContext(),4),0,dp(parent.getContext(),4)); parent.addView(b,p);
        b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){action.run();}});
        return b;
    }

    static void error(Context c){Toast.makeText(c,"This option is unavailable. Open Help for support.",Toast.LENGTH_LONG).show();}

    /**
     * A Class target is invoked with a null receiver, so it must name a static method; any other
     * target is invoked on the instance. getDeclaredMethod only finds methods declared on that
     * exact class, and setAccessible allows private ones. Any failure, including an exception
     * thrown by the called method, returns false.
     */
    static boolean invoke(Object target,String name,Class<?>[] types,Object[] args){
        try{Class<?> type=target instanceof Class?(Class<?>)target:target.getClass(); Method m=type.getDeclaredMethod(name,types); m.setAccessible(true); m.invoke(target instanceof Class?null:target,args); return true;}catch(Exception ignored){return false;}
    }

    static void nativeAction(Activity a,String method){if(!invoke(a,method,new Class<?>[0],new Object[0]))error(a);}

    /**
     * The entry is removed before dismissing, so nothing for the activity stays in the map.
     */
    public static void destroy(Activity activity){List<WeakReference<Dialog>> v=dialogs.remove(activity);if(v==null)return;for(WeakReference<Dialog> r:v){Dialog d=r.get();if(d!=null)d.dismiss();}}

    /**
     * Each call first prunes references whose dialog was collected or is no longer showing, so the
     * list holds only dialogs that are still open.
     */
    static void track(Activity activity,Dialog dialog){List<WeakReference<Dialog>> v=dialogs.get(activity);if(v==null){v=new ArrayList<WeakReference<Dialog>>();dialogs.put(activity,v);}for(Iterator<WeakReference<Dialog>> i=v.iterator();i.hasNext();){Dialog d=i.next().get();if(d==null||!d.isShowing())i.remove();}v.add(new WeakReference<Dialog>(dialog));}

    /**
     * Dismisses every tracked dialog, then calls SharpStyle.close if that class exists, ignoring
     * its absence. Only a failed call to the activity's show(String) raises the toast.
     */
    static void navigate(Activity a,String destination){destroy(a);try{invoke(Class.forName("tv.ralnenix.client.premium.SharpStyle"),"close",new Class<?>[]{Activity.class},new Object[]{a});}catch(Exception ignored){}if(!invoke(a,"show",new Class<?>[]{String.class},new Object[]{destination}))error(a);}

    /**
     * destination is used as a static method name, so "playback" calls
     * SharpStyle.playback(Activity); a missing class or method shows the toast.
     */
    static void legacy(Activity a,String destination){try{Class<?> s=Class.forName("tv.ralnenix.client.premium.SharpStyle");if(!invoke(s,destination,new Class<?>[]{Activity.class},new Object[]{a}))error(a);}catch(Exception e){error(a);}}

    /**
     * check is called with true as its boolean argument.
     */
    static void updates(Activity a){try{Class<?> c=Class.forName("tv.ralnenix.client.premium.AppUpdates");if(!invoke(c,"check",new Class<?>[]{Activity.class,boolean.class},new Object[]{a,true}))error(a);}catch(Exception e){error(a);}}

    /** Restyles an existing section layout to match the settings page. */
    public static void section(final Activity a,String pin,final LinearLayout parent){parent.setPadding(dp(a,20),dp(a,8),dp(a,20),dp(a,16));parent.setBackgroundColor(BG);polish(parent);}

    /**
     * Width is the screen width minus 32 dp, capped at 600 dp, with the height wrapping content.
     * For example, a 1080 px screen at density 3 gives min(1800, 984) = 984 px. -1, -2 and -3 are
     * the positive, negative and neutral button ids; only visible buttons are restyled.
     */
    public static void window(final Activity a,AlertDialog dialog){
        dialog.getWindow().setBackgroundDrawable(surface(a,BG,LINE));int max=dp(a,600);dialog.getWindow().setLayout(Math.min(max,a.getResources().getDisplayMetrics().widthPixels-dp(a,32)),-2);
        int[] ids={-1,-2,-3};for(int id:ids){Button b=dialog.getButton(id);if(b!=null&&b.getVisibility()==View.VISIBLE)styleButton(b);}
    }

    /**
     * Depth-first walk that skips invisible views together with their children. Switch is a
     * subclass of Button, so the first branch excludes it and the second handles it. Any other
     * TextView becomes muted 14 sp text with unlimited lines. A button inside a LinearLayout has
     * its height forced to wrap content.
     */
    private static void polish(View view){if(view.getVisibility()!=View.VISIBLE)return;if(view instanceof Button&&!(view instanceof Switch)){Button b=(Button)view;styleButton(b);ViewGroup.LayoutParams p=b.getLayoutParams();if(p instanceof LinearLayout.LayoutParams){p.height=-2;((LinearLayout.LayoutParams)p).setMargins(0,dp(b.getContext(),4),0,dp(b.getContext(),4));b.setLayoutParams(p);}}else if(view instanceof Switch){Switch t=(Switch)view;t.setTextColor(colors());t.setTextSize(16);t.setMinHeight(dp(t.getContext(),56));t.setPadding(dp(t.getContext(),12),dp(t.getContext(),10),dp(t.getContext(),12),dp(t.getContext(),10));t.setBackgroundDrawable(states(t.getContext()));t.setMaxLines(3);t.setEllipsize(null);}else if(view instanceof TextView){TextView t=(TextView)view;t.setTextColor(MUTED);t.setTextSize(14);t.setMaxLines(Integer.MAX_VALUE);t.setEllipsize(null);}if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++)polish(((ViewGroup)view).getChildAt(i));}

    static AlertDialog dialog(final Activity a,String title,LinearLayout body){
        // Captured before the dialog takes focus. On dismiss, focus goes back to this view only if
        // it is still attached, which is checked by its non-null window token.
        final View previous = a.getCurrentFocus();
        body.setPadding(dp(a,22),dp(a,8),dp(a,22),dp(a,14));ScrollView s=new ScrollView(a);s.setFillViewport(false);s.addView(body);TextView t=text(a,title,23,TEXT);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setPadding(dp(a,22),dp(a,20),dp(a,22),dp(a,12));
        // The Back button has no listener, so it only dismisses. The dialog is tracked before show
        // so destroy can close it.
        AlertDialog d=new AlertDialog.Builder(a).setCustomTitle(t).setView(s).setNegativeButton("Back",null).create();track(a,d);
        d.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface dialog){if(previous!=null&&previous.getWindowToken()!=null)previous.requestFocus();}});
        // window runs after show, when the dialog's window and buttons exist.
        d.show();window(a,d);return d;
    }

    public static void render(final Activity a,LinearLayout page){
        // The page is cleared and rebuilt on every call, so repeated calls do not duplicate
        // content.
        init(a);page.removeAllViews();page.setTag("settings-page");page.setOrientation(LinearLayout.VERTICAL);page.setPadding(dp(a,16),dp(a,10),dp(a,16),dp(a,16));
        TextView title=text(a,"Settings",26,TEXT);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);page.addView(title);note(page,"Make RivalTV yours");
        final String[] titles=new String[]{"Account","Playback","Library","Help & app"};
        final String[] details=new String[]{"Subscription, devices & PIN","Picture, sound & episodes","Refresh, categories & history","Support, updates & app information"};
        // A width of at least 600 dp switches to two cards per row.
        boolean tablet=a.getResources().getConfiguration().screenWidthDp>=600;
        // The step is 2 on wide screens, giving rows {0,1} and {2,3}; otherwise it is 1, giving
        // four single-card rows.
        for(int i=0;i<4;i+=tablet?2:1){LinearLayout row=new LinearLayout(a);row.setOrientation(LinearLayout.HORIZONTAL);page.addView(row,new LinearLayout.LayoutParams(-1,-2));
            // Cards get fixed ids 2310400 to 2310403. On wide screens width 0 with weight 1 splits
            // a row evenly, and the second card in a row (index > i) gets a 10 dp left margin.
            for(int c=i;c<Math.min(4,i+(tablet?2:1));c++){final int index=c;LinearLayout card=box(a);card.setFocusable(true);card.setClickable(true);card.setId(2310400+index);card.setMinimumHeight(dp(a,88));card.setPadding(dp(a,18),dp(a,12),dp(a,18),dp(a,12));card.setBackgroundDrawable(states(a));card.setContentDescription(titles[index]+". "+details[index]);final TextView heading=text(a,titles[index],20,TEXT);final TextView description=text(a,details[index],14,MUTED);heading.setTypeface(Typeface.DEFAULT,Typeface.BOLD);card.addView(heading);card.addView(description);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(tablet?0:-1,-2,tablet?1:0);p.setMargins(index>i?dp(a,10):0,dp(a,5),0,dp(a,5));row.addView(card,p);
                // A focused card takes the light TEXT fill from states, so both texts switch to
                // dark colours to stay readable.
                card.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View v,boolean focused){heading.setTextColor(focused?BG:TEXT);description.setTextColor(focused?0xFF384552:MUTED);}});
                // Index 0 opens account, 1 and 2 call the SharpStyle methods playback and library,
                // and 3 opens help.
                card.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(index==0)account(a);else if(index==1)legacy(a,"playback");else if(index==2)legacy(a,"library");else help(a);}});
            }
        }
    Button advancedButton=button(page,"Advanced settings",new Runnable(){public void run(){advanced(a);}});advancedButton.setId(2310404);advancedButton.setTextSize(15);note(page,"RivalTV  ·  "+version(a));
    }

    /**
     * content holds the placeholder that load replaces, and the buttons stay below it.
     */
    static void account(final Activity a){
        final LinearLayout body=box(a);final LinearLayout content=box(a);body.addView(content);note(content,"Checking your subscription…");label(body,"Your account");
        button(body,"Devices",new Runnable(){public void run(){devices(a);}});button(body,"Parental controls",new Runnable(){public void run(){PinLock234.settings(a);}});button(body,"Help with your account",new Runnable(){public void run(){help(a);}});
        // The dialog is shown before load starts, because load's UI callback discards the result
        // unless d.isShowing() is true.
        final AlertDialog d=dialog(a,"Account",body);load(a,d,content,false);
    }

    static void devices(final Activity a){
        // Same flow as account, with devices set to true; the loaded rows sit between the two
        // notes.
        final LinearLayout body=box(a);note(body,"Devices that have recently signed in. This is not a list of active streams.");final LinearLayout content=box(a);body.addView(content);note(content,"Loading devices…");
        note(body,"Older app versions appear here after they are updated and signed in. Up to 20 recent devices are shown.");final AlertDialog d=dialog(a,"Devices",body);load(a,d,content,true);
    }

    /**
     * Non-lenient parsing accepts only the UTC form with milliseconds and a trailing Z. A missing
     * field arrives as "" from optString and yields "Unavailable". The output formatter sets no
     * time zone, so it uses the device default, which the "Checked" line states.
     */
    static String date(String raw,boolean time){try{SimpleDateFormat in=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);in.setTimeZone(TimeZone.getTimeZone("UTC"));in.setLenient(false);Date parsed=in.parse(raw);return new SimpleDateFormat(time?"d MMM yyyy, HH:mm":"d MMM yyyy",Locale.UK).format(parsed);}catch(Exception e){return "Unavailable";}}

    static void load(final Activity a,final AlertDialog d,final LinearLayout content,final boolean devices){
        // With no provider or no hybrid198 session, load shows a sign-in prompt whose button
        // dismisses the dialog and navigates to Provider.
        final Xtream.Connection provider=Session.provider;if(provider==null||provider.hybrid198==null){content.removeAllViews();note(content,"Sign in to RivalTV to see your subscription and devices.");button(content,"Sign in",new Runnable(){public void run(){d.dismiss();navigate(a,"Provider");}});return;}
        // While another check is running, load shows a retry button instead of queueing; the retry
        // calls load again with the same arguments.
        if(!loading.compareAndSet(false,true)){content.removeAllViews();note(content,"Another account check is finishing.");button(content,"Try again",new Runnable(){public void run(){content.removeAllViews();note(content,"Checking…");load(a,d,content,devices);}});return;}
        // A reply whose schema is not 1 is handled like a failure. loading is cleared in finally,
        // before the UI post, so a retry may start while this result is still pending.
        new Thread(new Runnable(){public void run(){JSONObject reply=null;try{Hybrid198.check(provider);reply=Hybrid198.post("account",new JSONObject().put("session",provider.hybrid198.token));if(reply.optInt("schema")!=1)reply=null;}catch(Exception ignored){}finally{loading.set(false);}final JSONObject result=reply;
            // The result is dropped if the dialog has closed, the activity is finishing, or
            // Session.provider is no longer the same object the request used.
            a.runOnUiThread(new Runnable(){public void run(){if(!d.isShowing()||a.isFinishing()||Session.provider!=provider)return;content.removeAllViews();if(result==null){note(content,"Account information is unavailable right now. Your saved settings have not changed.");button(content,"Try again",new Runnable(){public void run(){content.removeAllViews();note(content,"Checking…");load(a,d,content,devices);}});return;}
                // Device entries that are not objects are skipped, and a missing name shows
                // "Device". In account mode the plural follows the stream count: 1 gives "1
                // simultaneous stream", 3 gives "3 simultaneous streams", and 0 or a missing value
                // hides the line.
                if(devices){JSONArray rows=result.optJSONArray("devices");if(rows==null||rows.length()==0){note(content,"No registered devices yet.");}else for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row==null)continue;label(content,row.optString("name","Device")+(row.optBoolean("thisDevice")?"  ·  This device":""));note(content,row.optString("platform")+"  ·  RivalTV "+row.optString("version"));note(content,"Last seen "+date(row.optString("lastSeen"),true));}}
                else{label(content,result.optString("username","Your subscription"));note(content,"active".equals(result.optString("status"))?"Subscription active":"Status unavailable");label(content,"Expires "+date(result.optString("expiresAt"),false));if(!result.isNull("plan"))note(content,result.optString("plan"));int streams=result.optInt("streamLimit",0);if(streams>0)note(content,streams+" simultaneous stream"+(streams==1?"":"s"));}
                // The checked time appears in both modes, below the device list or the
                // subscription details.
                note(content,"Checked "+date(result.optString("checkedAt"),true)+" (device time zone)");}});}},"RivalTV-account").start();
    }

    static void help(final Activity a){
        LinearLayout body=box(a);note(body,"Quick answers and useful information, all in one place.");
        // The quick-help dialog is built again on each click and tracked like any other dialog.
        button(body,"Playback or connection help",new Runnable(){public void run(){LinearLayout b=box(a);label(b,"If playback stops");note(b,"Try another title or channel. If only one fails, note its name and the time of the problem.");label(b,"If everything is affected");note(b,"Check the device connection, then reopen RivalTV. Use Diagnostics below when contacting the person who supplied your subscription.");label(b,"Account or renewal help");note(b,"Contact your subscription provider. Share your app version and the displayed error code; never share your password or PIN.");dialog(a,"Quick help",b);}});
        // Diagnostics calls the activity's no-argument settingsDiagnostics through nativeAction.
        button(body,"Diagnostics",new Runnable(){public void run(){nativeAction(a,"settingsDiagnostics");}});button(body,"Check for updates",new Runnable(){public void run(){updates(a);}});button(body,"About RivalTV",new Runnable(){public void run(){navigate(a,"About");}});
        dialog(a,"Help & app",body);
    }

    static void advanced(final Activity a){
        // Privacy dismisses tracked dialogs before calling settingsPrivacy. Credits sets the
        // activity's creditsReturn field to "Settings" by reflection, ignoring failure, and
        // navigate then closes the dialogs.
        LinearLayout body=box(a);note(body,"Connection and maintenance options. Use these when setting up the app or getting support.");button(body,"Manage connection",new Runnable(){public void run(){navigate(a,"Provider");}});button(body,"Import playlist",new Runnable(){public void run(){navigate(a,"Import");}});button(body,"Privacy & saved account",new Runnable(){public void run(){destroy(a);nativeAction(a,"settingsPrivacy");}});button(body,"Library information",new Runnable(){public void run(){nativeAction(a,"settingsLibraryInfo");}});button(body,"Credits & licences",new Runnable(){public void run(){try{a.getClass().getDeclaredField("creditsReturn").set(a,"Settings");}catch(Exception ignored){}navigate(a,"Credits");}});dialog(a,"Advanced settings",body);
    }

}

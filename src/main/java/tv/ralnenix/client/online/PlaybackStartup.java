/*
 * Times how long a source page takes to reach the native player and then the first video frame,
 * shows a live counter in the source's status text, and saves a readable summary in shared
 * preferences. sample and checking read a state object's flags and status view by reflection and
 * keep one Watch per state. handoff finds the owner's state in NativeCinema's static states map
 * and records the source-stage time, then firstFrame completes the record. diagnostics and append
 * read the last saved summary back.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import tv.ralnenix.premium.SourceLoad;

/** Local startup measurement. */
public final class PlaybackStartup {
    /**
     * Weak keys let a watch disappear once its state object is no longer referenced elsewhere.
     */
    private static final Map<Object, Watch> watches = new WeakHashMap<Object, Watch>();
    private static long pendingSource, pendingHandoff;
    private static boolean awaitingFrame;
    private static final class Watch { final long start=SystemClock.elapsedRealtime();
        long pausedAt, paused; String phase="Loading source page";
        /**
         * Elapsed time leaves out paused spans and stays frozen while paused; for example, start
         * 0, 3000 ms paused and now 10000 give 7000, shown as 7.0s.
         */
        long elapsed(){long now=pausedAt==0L?SystemClock.elapsedRealtime():pausedAt;
            return Math.max(0L,now-start-paused);}}
    private static Object field(Object s,String n)throws Exception{Field f=s.getClass().getDeclaredField(n);f.setAccessible(true);return f.get(s);}
    private static boolean bool(Object s,String n)throws Exception{return(Boolean)field(s,n);}
    private static String seconds(long ms){return String.format(Locale.UK,"%.1fs",ms/1000.0);}
    private static void save(Context c,String v){c.getSharedPreferences("playback_startup_v1",0).edit().putString("last",v).putLong("recorded_at",System.currentTimeMillis()).apply();}
    public static void sample(Object state){try{
        // Updates stop once the state is closed, launched, in web fallback or showing a dialog.
        if(bool(state,"closed")||bool(state,"launched")||bool(state,"webFallback")||bool(state,"dialogShown"))return;
        Watch w=watches.get(state); if(w==null){w=new Watch();watches.put(state,w);}
        if(bool(state,"paused")){if(w.pausedAt==0L)w.pausedAt=SystemClock.elapsedRealtime();return;}
        // On resume, the pause length is added to paused so elapsed continues from where it
        // stopped.
        if(w.pausedAt!=0L){w.paused+=SystemClock.elapsedRealtime()-w.pausedAt;w.pausedAt=0L;}
        Object ref=field(state,"status"); TextView status=((WeakReference<TextView>)ref).get();
        // A status already reporting busy is left alone; after ten seconds a hint about trying
        // another source is appended.
        if(status!=null&&!status.getText().toString().contains("busy"))
            status.setText(w.phase+" \u00b7 "+seconds(w.elapsed())+
                (w.elapsed()>=10000L?" \u00b7 Sources can try another source":""));
    }catch(Exception ignored){}}
    /**
     * The first sample creates the watch if needed so the phase change has somewhere to land; the
     * second shows the new phase at once.
     */
    public static void checking(Object state){sample(state);Watch w=watches.get(state);
        if(w!=null)w.phase="Checking media";sample(state);}
    public static void handoff(Activity owner,Intent intent){try{
        Object state=getStatic().get(owner);Watch w=state==null?null:watches.get(state);
        pendingSource=w==null?-1L:w.elapsed();pendingHandoff=SystemClock.elapsedRealtime();
        // Only intents carrying the cinema context bundle arm the first-frame measurement; -1 in
        // pendingSource marks an unmeasured source stage.
        awaitingFrame=intent!=null&&intent.getBundleExtra("rivaltv_cinema_context")!=null;
        if(awaitingFrame)save(owner,"Source to native-player handoff: "+
            (pendingSource<0?"not measured":seconds(pendingSource))+"\nFirst video frame: not recorded yet");
    }catch(Exception ignored){}}
    private static Map<Object,Object>getStatic()throws Exception{
        Class<?> c=Class.forName("tv.ralnenix.client.online.NativeCinema");
        Field f=c.getDeclaredField("states");f.setAccessible(true);return(Map<Object,Object>)f.get(null);}
    public static void failed(Object state){try{Watch w=watches.get(state);
        Activity owner=((WeakReference<Activity>)field(state,"owner")).get();
        if(w!=null&&owner!=null&&!bool(state,"launched")&&!bool(state,"paused"))
            save(owner,"Source did not reach native-player handoff after "+seconds(w.elapsed())+
                "\nLast stage: "+w.phase+"\nPlayback availability is not verified.");
    }catch(Exception ignored){}}
    /**
     * SourceLoad.success runs on every call, before any of the checks that decide whether a timing
     * is saved.
     */
    public static void firstFrame(Activity owner){SourceLoad.success(owner);if(!awaitingFrame||
        owner.getIntent().getBundleExtra("rivaltv_cinema_context")==null)return;long ms=
        SystemClock.elapsedRealtime()-pendingHandoff;if(ms<0||ms>600000L)return;awaitingFrame=false;
        save(owner,"Source to native-player handoff: "+(pendingSource<0?"not measured":seconds(pendingSource))+
            "\nNative handoff to first video frame: "+seconds(ms)+
            "\nTotal recorded startup: "+(pendingSource<0?"source stage not measured":seconds(pendingSource+ms))+
            "\nMeasured on this device for the last attempt. A rendered frame does not verify channel identity or distribution rights.");}
    public static void append(Context c,LinearLayout layout){TextView t=new TextView(c);
        t.setText(diagnostics(c,""));t.setTextColor(0xffddd6e7);t.setTextSize(12);
        t.setPadding(0,16,0,12);layout.addView(t);}
    public static String diagnostics(Context c,String base){return VideoPreload041.summary(base+
        "\n\nPlayback loading\n"+c.getSharedPreferences("playback_startup_v1",0).getString("last",
        "No playback startup measurement recorded yet."));}
}

/*
 * Warms up one hidden media3 player for a direct HLS stream, so that a later player screen can
 * adopt it instead of building a new one. begin posts start to the main thread. start picks the
 * best-scoring candidate and checks it, then builds a paused, prepared player whose loading is
 * gated by a PreloadLease041, and keeps it in the single shared slot for up to 20 seconds. claim,
 * cancel and assign act through that lease. takeOrBuild hands the slot's player to the asking
 * Activity when its state and request match, and otherwise discards it and builds a fresh player.
 * Media3 and app classes are reached only through reflection.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class VideoPreload041 {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Leases of players already handed out, keyed by player. Weak keys let entries go once a
     * player is unreachable, and assign uses them to avoid reloading the same URI.
     */
    private static final Map<Object, PreloadLease041> adopted = new WeakHashMap<>();
    /**
     * Diagnostic counters read only by summary: preloads started, preloads adopted, and cinema
     * launches that built a fresh player.
     */
    private static volatile int started;
    private static volatile int reused;
    private static volatile int cold;
    /**
     * Milliseconds buffered ahead of the playback position at the last adoption.
     */
    private static volatile long lastBuffered;
    /**
     * The single active preload. It is replaced or cleared through releaseSlot so that the old
     * player is always released.
     */
    private static Slot slot;

    private static final String MEDIA_ITEM = "androidx.media3.common.MediaItem";
    private static final String PLAYER = "androidx.media3.common.Player";
    private static final String BUILDER = "androidx.media3.exoplayer.ExoPlayer$Builder";

    /**
     * Posts even when already on the main thread, so start always runs later on the main looper
     * and builds the player there.
     */
    public static void begin(Object owner, String key, List candidates) { MAIN.post(new StartPreload(owner, key, candidates)); }

    /**
     * A candidate qualifies only as a plain https .m3u8 on the default port or port 443, with no
     * per-request headers or credentials, and with a recent probe. Example: probed at 100000 and
     * now 125000 gives 25000, which is under 30000 and passes; at 131000 it fails. A missing
     * timestamp defaults to -30000, which makes the difference at least 30000, so it always fails.
     */
    public static boolean eligible(JSONObject candidate) {
        try {
            URI uri = new URI(candidate.optString("url"));
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getHost() == null ||
                    uri.getPort() != -1 && uri.getPort() != 443 ||
                    uri.getPath() == null || !uri.getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8") ||
                    "embed".equals(candidate.optString("type"))) return false;
            // "headers" and "options" may be present only as empty objects. A non-object value or
            // any entry rejects the candidate.
            for (String key : new String[]{"headers", "options"}) {
                if (candidate.has(key) && (!(candidate.opt(key) instanceof JSONObject) || candidate.optJSONObject(key).length() != 0)) return false;
            }
            // Any of these keys rejects the candidate, whatever its value, because the preload
            // data source sends only a user agent.
            for (String key : new String[]{"referer", "origin", "user_agent", "drm", "license_url", "cookie", "authorization"})
                if (candidate.has(key)) return false;
            return candidate.optInt("rival_probe040") == 1 &&
                    now() - candidate.optLong("rival_probe_at040", -30_000L) >= 0 &&
                    now() - candidate.optLong("rival_probe_at040", -30_000L) < 30_000;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Builds the preload only while SourceWarm040.isPreparing still reports this owner and key.
     * Any exception abandons the attempt and releases a partly built player.
     */
    static void start(final Object owner, final String key, List<JSONObject> candidates) {
        if (!current(owner, key)) return;
        // The previous slot is dropped first, so even a start that fails or returns early leaves
        // no older preload running.
        releaseSlot();
        Object player = null;
        try {
            // The owner must have a field "host" holding an Activity. Otherwise the cast fails
            // into the catch.
            final Activity host = (Activity) field(owner, "host");
            if (host.isFinishing() || (Boolean)invoke("tv.ralnenix.client.online.CinemaFlow",null,"webMode",
                    new Class[]{Context.class},host)) return;
            // Keeps the first strictly highest score, so scores [3, 7, 7] select index 1. An empty
            // list leaves -1. Only the chosen candidate is checked for eligibility, and there is
            // no fallback to the next one.
            int selected = -1, best = Integer.MIN_VALUE;
            for (int i = 0; i < candidates.size(); i++) {
                int score = (Integer)invoke("tv.ralnenix.client.online.CinemaAuto",null,"score",
                        new Class[]{JSONObject.class},candidates.get(i));
                if (score > best) { best = score; selected = i; }
            }
            if (selected < 0 || !eligible(candidates.get(selected))) return;
            final String uri = candidates.get(selected).optString("url");
            if (!(Boolean)invoke("tv.ralnenix.client.online.NativePolicy",null,"media",
                    new Class[]{String.class},uri)) return;
            Context context = host.getApplicationContext();
            Method prefs = Class.forName("tv.ralnenix.client.FeatureSettings193")
                    .getDeclaredMethod("prefs", Context.class);
            prefs.setAccessible(true);
            // A buffer_profile of 2 turns preloading off.
            if (((SharedPreferences)prefs.invoke(null, context))
                    .getInt("buffer_profile",0)==2) return;
            // The user-agent string set here must match what NativeCinema.agent returns in
            // takeOrBuildChecked, or the player is never adopted.
            Object factory = construct("androidx.media3.datasource.DefaultHttpDataSource$Factory", new Class[0]);
            invoke("androidx.media3.datasource.DefaultHttpDataSource$Factory",factory,"setUserAgent",new Class[]{String.class},"RivalTV/0.5");
            invoke("androidx.media3.datasource.DefaultHttpDataSource$Factory",factory,"setConnectTimeoutMs",new Class[]{int.class},5000);
            invoke("androidx.media3.datasource.DefaultHttpDataSource$Factory",factory,"setReadTimeoutMs",new Class[]{int.class},5000);
            Object mediaFactory = construct("androidx.media3.exoplayer.source.DefaultMediaSourceFactory",
                    new Class[]{Class.forName("androidx.media3.datasource.DataSource$Factory")}, factory);
            Object builder = construct(BUILDER, new Class[]{Context.class}, context);
            invoke(BUILDER, builder, "setMediaSourceFactory",
                    new Class[]{Class.forName("androidx.media3.exoplayer.source.MediaSource$Factory")}, mediaFactory);
            // Runs before loadControlSupplier is read below, so the wrapped control is the one the
            // builder holds at that point.
            invoke("tv.ralnenix.client.FeatureSettings193",null,"player",
                    new Class[]{Context.class,Object.class},context,builder);
            final PreloadLease041 lease = new PreloadLease041(uri, now());
            // Reads the builder's private field loadControlSupplier. This depends on that internal
            // field name existing in the media3 version in use.
            final Object control = invoke("com.google.common.base.Supplier",field(builder,"loadControlSupplier"),"get",new Class[0]);
            final Class<?> loadClass = Class.forName("androidx.media3.exoplayer.LoadControl");
            // Wraps the builder's load control so the lease can stop further buffering.
            Object loadProxy = Proxy.newProxyInstance(loadClass.getClassLoader(), new Class[]{loadClass},
                    new InvocationHandler(){public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
                        if("shouldContinueLoading".equals(method.getName())) {
                            // Supports both call shapes: a single parameters object with
                            // bufferedDurationUs, or separate arguments with the buffered duration
                            // second. Both are in microseconds, and any other shape counts as 0.
                            long buffered = (arguments!=null&&arguments.length==1)
                                    ?((Number)field(arguments[0],"bufferedDurationUs")).longValue()
                                    :(arguments!=null&&arguments.length>=2?((Number)arguments[1]).longValue():0L);
                            Object allocator = loadClass.getMethod("getAllocator").invoke(control);
                            int allocated = (Integer)Class.forName("androidx.media3.exoplayer.upstream.Allocator")
                                    .getMethod("getTotalBytesAllocated").invoke(allocator);
                            // The lease can only veto loading. When it allows loading, the real
                            // control still decides, and every other method passes straight
                            // through.
                            if(!lease.load(buffered,allocated)) return false;
                        }
                        // Unwraps the reflective wrapper so that callers see the load control's
                        // own exception.
                        try{return method.invoke(control, arguments);}catch(InvocationTargetException error){throw error.getCause();}
                    }});
            invoke(BUILDER, builder, "setLoadControl", new Class[]{loadClass}, loadProxy);
            player = invoke(BUILDER, builder, "build", new Class[0]);
            Object item = construct(MEDIA_ITEM + "$Builder", new Class[0]);
            invoke(MEDIA_ITEM + "$Builder", item, "setUri", new Class[]{String.class}, uri);
            invoke(MEDIA_ITEM + "$Builder", item, "setMimeType", new Class[]{String.class}, "application/x-mpegURL");
            Object media = invoke(MEDIA_ITEM + "$Builder", item, "build", new Class[0]);
            // Play-when-ready is false, so prepare buffers without starting playback.
            invoke(PLAYER, player, "setPlayWhenReady", new Class[]{boolean.class}, false);
            invoke(PLAYER, player, "setMediaItem", new Class[]{Class.forName(MEDIA_ITEM)}, media);
            invoke(PLAYER, player, "prepare", new Class[0]);
            // The slot is set only after prepare succeeds, so started counts only complete
            // preloads.
            final Slot created = slot = new Slot(owner, key, player, lease); started++;
            // After 20 s the player is released only if it is still this slot. Once it has been
            // adopted or replaced, slot differs and the timer does nothing.
            MAIN.postDelayed(new Runnable(){public void run(){if(slot==created)releaseSlot();}}, 20_000);
        } catch (Exception ignored) {
            if (player != null) release(player);
        }
    }

    /**
     * Forwards the claim only when the slot belongs to the same owner object, compared by
     * identity, and the same key.
     */
    public static void claim(Object owner, String key) {
        if (slot != null && slot.owner.get() == owner && slot.key.equals(key)) slot.lease.claim(now());
    }

    /**
     * For an adopted player, skips setMediaItem when the item's URI string equals the lease URI,
     * which keeps the buffer already loaded. If the lookup fails, it falls through to a normal
     * setMediaItem.
     */
    public static void assign(Object player, Object item) {
        PreloadLease041 lease = adopted.get(player);
        if (lease != null) try {
            Object configuration = field(item, "localConfiguration");
            if (configuration != null && lease.uri().equals(String.valueOf(field(configuration, "uri")))) return;
        } catch (Exception ignored) {}
        try {
            invoke(PLAYER, player, "setMediaItem", new Class[]{Class.forName(MEDIA_ITEM)}, item);
        } catch (RuntimeException error) { throw error; }
        catch (Exception error) { throw new IllegalStateException("Media item could not initialise", cause(error)); }
    }

    /**
     * Runs at once on the main thread and is otherwise posted there. The slot is released only
     * when lease.cancel returns true.
     */
    public static void cancel(final Object owner, final String key, final boolean preserveClaim) {
        Runnable run = new Runnable(){public void run(){
            if (slot != null && slot.owner.get() == owner && slot.key.equals(key)
                    && slot.lease.cancel(preserveClaim)) releaseSlot();
        }};
        if (Looper.myLooper() == Looper.getMainLooper()) run.run();
        else MAIN.post(run);
    }

    /**
     * Checked reflection errors become IllegalStateException, carrying the underlying cause.
     */
    public static Object takeOrBuild(Context context, Object builder) {
        try { return takeOrBuildChecked(context, builder); }
        catch (RuntimeException error) { throw error; }
        catch (Exception error) { throw new IllegalStateException("Player could not initialise", cause(error)); }
    }

    /**
     * Returns the target's own exception for reflective calls, and otherwise the error itself.
     */
    private static Throwable cause(Exception error) {
        return error instanceof InvocationTargetException && ((InvocationTargetException)error).getCause()!=null
                ?((InvocationTargetException)error).getCause():error;
    }

    /**
     * Expects the context to be an Activity with "uri" and "resumePosition" fields. Any failure
     * while checking falls through to a normal build.
     */
    private static Object takeOrBuildChecked(Context context, Object builder) throws Exception {
        final Slot taken = slot;
        if (taken != null) try {
            Activity activity = (Activity) context;
            String uri = (String) field(activity, "uri");
            long resume = ((Number)field(activity, "resumePosition")).longValue();
            boolean fresh = activity.getIntent().hasExtra("rivaltv_cinema_context");
            boolean userAgent = "RivalTV/0.5".equals(invoke("tv.ralnenix.client.online.NativeCinema",
                    null,"agent",new Class[]{String.class},uri));
            Map<?,?> headers = (Map<?,?>)invoke("tv.ralnenix.client.online.NativeCinema",
                    null,"headers",new Class[]{String.class,String.class},uri,uri);
            int state = (Integer)invoke(PLAYER, taken.player, "getPlaybackState", new Class[0]);
            // States 2 and 3 are media3's buffering and ready states.
            boolean prepared = state == 2 || state == 3;
            boolean failed = invoke(PLAYER, taken.player, "getPlayerError", new Class[0]) != null;
            boolean live = (Boolean)invoke(PLAYER, taken.player, "isCurrentMediaItemLive", new Class[0]);
            // Adoption needs a cinema intent, the same user agent, no extra headers, no error,
            // non-live media, and the lease's agreement on URI and resume position.
            if (fresh && userAgent && headers.isEmpty() && !failed && !live &&
                    taken.lease.adopt(uri, resume, prepared, now())) {
                // The slot is cleared before returning, so releaseSlot and the 20 s timer no
                // longer touch a player now owned by the activity.
                slot = null; adopted.put(taken.player, taken.lease); reused++;
                try {
                    long buffered = ((Number)invoke(PLAYER, taken.player, "getBufferedPosition", new Class[0])).longValue();
                    long position = ((Number)invoke(PLAYER, taken.player, "getCurrentPosition", new Class[0])).longValue();
                    // Example: buffered 18000 and position 2000 record 16000 ms, and a negative
                    // difference is clamped to 0.
                    lastBuffered = Math.max(0, buffered - position);
                } catch (Exception ignored) {}
                return taken.player;
            }
        } catch (Exception ignored) {}
        // Counts only cinema launches that end in a fresh build.
        if (context instanceof Activity && ((Activity)context).getIntent().hasExtra("rivaltv_cinema_context")) cold++;
        // Any preload that was not adopted is discarded before the new player is built.
        releaseSlot();
        return invoke(BUILDER, builder, "build", new Class[0]);
    }

    private static void releaseSlot() {
        // The field is cleared before releasing, so nothing can reach the old slot during or after
        // release.
        Slot old = slot; slot = null;
        if (old != null) { old.lease.cancel(false); release(old.player); }
    }

    private static void release(Object player) {
        // Release errors are ignored so that cleanup never throws.
        try { invoke(PLAYER, player, "release", new Class[0]); } catch (Exception ignored) {}
    }

    /**
     * Any reflection failure returns false, so start then does nothing.
     */
    private static boolean current(Object owner, String key) {
        try { return (Boolean)invoke("tv.ralnenix.client.online.SourceWarm040",null,"isPreparing",
                new Class[]{Object.class,String.class},owner,key); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Appends a diagnostics block. For example, counts 4, 3 and 1 read "Started: 4 · reused: 3 ·
     * normal starts: 1".
     */
    public static String summary(String existing) {
        return existing + "\n\nDirect HLS preload (this process)\nStarted: " + started +
                " · reused: " + reused + " · normal starts: " + cold +
                "\nLast buffered at reuse: " + lastBuffered + " ms\nPreloading applies only to eligible " +
                "direct HLS. Buffered data is not a rendered first frame.";
    }

    /**
     * Monotonic milliseconds since boot, the clock used for lease and probe-age checks here.
     */
    private static long now() { return SystemClock.elapsedRealtime(); }
    /**
     * getDeclaredField looks only at the exact runtime class, not at superclasses.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(object);
    }
    /**
     * Looks up a public method on the named type. A null object makes it a static call.
     */
    private static Object invoke(String type, Object object, String name, Class[] types, Object... values) throws Exception {
        return Class.forName(type).getMethod(name, types).invoke(object, values);
    }
    private static Object construct(String type, Class[] types, Object... values) throws Exception {
        return Class.forName(type).getConstructor(types).newInstance(values);
    }

    /**
     * Holds the owner weakly, so the preload does not keep it alive. Matching compares owner.get()
     * by identity.
     */
    private static final class Slot {
        final WeakReference<Object> owner; final String key; final Object player; final PreloadLease041 lease;
        Slot(Object owner, String key, Object player, PreloadLease041 lease) {
            this.owner=new WeakReference<>(owner); this.key=key; this.player=player; this.lease=lease;
        }
    }
}

/*
 * Runs a hidden web view on a watch page, checks it every 700 ms for a player frame or a media
 * address, watches its requests, and hands the first eligible media URL to a native player through
 * reflection. Each activity has a State in a weak map, holding weak view references, a per-page
 * deadline, an overall deadline and stop flags; every callback checks these flags first, so a
 * closed, launched, paused or fallen-back session does nothing. The chosen URL, agent, MIME type
 * and filtered headers are kept in static fields, and mime, headers and agent answer only for that
 * exact URL. When time runs out, a dialog offers other sources, the page itself, or leaving.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.premium.PageTheme;
import tv.ralnenix.premium.SourceLoad;

/** Chromeless Cinema runtime. The web watch page is used to discover media,
 * which is handed to RivalTV's native player; the page itself is the fallback. */
public final class NativeCinema {

    /**
     * Weak references keep the static map from holding the activity's views alive, and the handler
     * posts to the main looper so every tick touches views on the UI thread.
     */
    static class State {
        final WeakReference<Activity> owner;
        final WeakReference<WebView> view;
        final WeakReference<TextView> status;
        final WeakReference<View> loading;
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * deadline and overall are absolute elapsedRealtime stamps, while remaining and
         * overallRemaining hold the milliseconds left during a pause. For example, pausing with
         * 10000 ms left and resuming at time T gives a new deadline of T+10000.
         */
        long deadline, overall, remaining = 25000, overallRemaining = 45000;
        boolean launched = false, webFallback = false, closed = false, dialogShown = false, paused = false;
        State(Activity activity, WebView web, TextView text, View busy) {
            owner = new WeakReference<Activity>(activity);
            view = new WeakReference<WebView>(web);
            status = new WeakReference<TextView>(text);
            loading = new WeakReference<View>(busy);
            deadline = SystemClock.elapsedRealtime() + 25000;
            overall = SystemClock.elapsedRealtime() + 45000;
        }
    }

    /**
     * Weak keys let a destroyed activity and its State be collected, and the synchronized wrapper
     * guards concurrent access.
     */
    private static final Map<Activity, State> states =
            Collections.synchronizedMap(new WeakHashMap<Activity, State>());
    /**
     * These four fields describe the media last handed to the native player, and volatile makes
     * each write visible across threads. launch and direct replace all four together and restore
     * all four together if play does not start.
     */
    private static volatile String mediaRoot = "", mediaAgent = "RivalTV/0.8.32", mediaMime = "";
    private static volatile Map<String, String> mediaHeaders = Collections.emptyMap();

    public static void start(Activity activity, WebView web, TextView text, View busy) {
        // Restarting for the same activity first closes the old State and drops its pending ticks,
        // so an earlier loop cannot run beside the new one.
        State old = states.remove(activity); if (old != null) { old.closed = true; old.handler.removeCallbacksAndMessages(null); }
        State state = new State(activity, web, text, busy); states.put(activity, state);
        // In web mode, or when the intent forces it, the page is shown as it is and no polling
        // starts.
        if (CinemaFlow.webMode(activity) || activity.getIntent().getBooleanExtra("cinema_force_web", false)) {
            state.webFallback = true; web.setAlpha(1f); web.setFocusable(true); web.setFocusableInTouchMode(true); text.setVisibility(View.GONE); busy.setVisibility(View.GONE); return;
        }
        // Otherwise the page loads invisible and unfocusable behind the status text and spinner.
        web.setAlpha(0f); web.clearFocus(); web.setFocusable(false); web.setFocusableInTouchMode(false);
        text.setText("Preparing RivalTV player…"); text.setVisibility(View.VISIBLE); busy.setVisibility(View.VISIBLE);
        SourceLoad.startView(web); tick(state);
    }

    /**
     * Reports progress to PlaybackStartup and SourceLoad, then schedules one check 700 ms later.
     * That check inspects the page and calls tick again. The loop ends silently once a view is
     * gone or any stop flag is set, and it calls unavailable after the earlier deadline. For
     * example, with a deadline of 25000 and an overall limit of 45000, the check at 25200 ms fails
     * the session.
     */
    private static void tick(final State state) {
        PlaybackStartup.sample(state);
        SourceLoad.tick(state);
        state.handler.postDelayed(new Runnable() { public void run() {
            Activity activity = state.owner.get(); WebView web = state.view.get();
            if (activity == null || web == null || activity.isFinishing() || state.closed || state.launched || state.webFallback || state.paused || state.dialogShown) return;
            if (SystemClock.elapsedRealtime() > Math.min(state.deadline, state.overall)) { unavailable(state); return; }
            inspect(state, web); tick(state);
        }}, 700);
    }

    /**
     * Gives the newly started page a fresh budget from SourceLoad, never past the overall
     * deadline, and clears dialogShown. Pending ticks are removed before tick restarts, so only
     * one loop runs.
     */
    public static void started(Activity activity) {
        final State state = states.get(activity); if (state == null || state.closed || state.launched || state.webFallback || state.paused) return;
        state.deadline = Math.min(SystemClock.elapsedRealtime() + SourceLoad.pageBudgetState(state), state.overall); state.dialogShown = false;
        state.handler.removeCallbacksAndMessages(null);
        TextView text = state.status.get(); if (text != null) { text.setText("Preparing RivalTV player…"); text.setVisibility(View.VISIBLE); }
        View busy = state.loading.get(); if (busy != null) busy.setVisibility(View.VISIBLE); tick(state);
    }

    /**
     * Fails the attempt at once, unless the session has already stopped.
     */
    public static void error(Activity activity) {
        State state = states.get(activity); if (state != null && !state.closed && !state.launched && !state.webFallback && !state.paused) unavailable(state);
    }

    public static void finished(Activity activity, WebView web, String loadedUrl) {
        State state = states.get(activity); if (state == null || state.closed || state.webFallback) return; inspect(state, web);
    }

    /**
     * Runs a script in the page that returns JSON with the first player iframe's address and a
     * media address taken from the page's player or video element, also nudging playback to start.
     * A public HTTPS media address goes to resolve as trusted. Otherwise an approved frame is
     * loaded into the same view with the current page as referrer, so later inspections read the
     * frame itself.
     */
    private static void inspect(final State state, final WebView web) {
        final Activity activity = state.owner.get(); if (activity == null || activity.isFinishing() || state.launched || state.closed || state.paused || state.dialogShown) return;
        try {
            // evaluateJavascript is looked up by reflection, so if the lookup or call fails the
            // exception is swallowed and only observed requests can find media.
            WebView.class.getMethod("evaluateJavascript", String.class, ValueCallback.class).invoke(web,
                "(function(){try{var f='',m='';var i=document.querySelector('#myplayer iframe,iframe[src*=\"/embed/\"],iframe[src*=\"/embedtv/\"]');if(i)f=i.src;try{if(typeof jwplayer==='function'){var p=jwplayer();var item=p.getPlaylistItem();if(item){m=item.file||'';if(!m&&item.sources&&item.sources.length)m=item.sources[0].file||'';}if(!m&&p.play)p.play(true);}}catch(e){}if(!m){var v=document.querySelector('video');if(v){m=v.currentSrc||v.src||'';if(v.paused){var promise=v.play();if(promise&&promise.catch)promise.catch(function(){});}}}return JSON.stringify({frame:f,media:m});}catch(e){return '{}';}})()",
                new ValueCallback<String>() { public void onReceiveValue(String result) {
                    // The result arrives asynchronously, so the stop flags are checked again here.
                    if (!state.closed && !state.launched && !state.paused && !state.dialogShown && !activity.isFinishing()) {
                        // The callback delivers the script's string as a JSON string literal.
                        // Wrapping it in brackets lets JSONArray decode it, and optString(0)
                        // yields the inner JSON text, or "{}" when nothing is there.
                        try { JSONArray values = new JSONArray("[" + result + "]"); String text = values.optString(0, "{}");
                            JSONObject object = new JSONObject(text); String media = object.optString("media");
                            if (NativePolicy.publicHttps(media)) { resolve(activity, web, media, Collections.<String,String>emptyMap(), true); return; }
                            // approved stays false when WebSources cannot be reached or rejects
                            // the frame; the one fixed page-and-frame pattern below is accepted
                            // even so.
                            String frame = object.optString("frame"), current = web.getUrl(); boolean approved = false;
                            if (NativePolicy.publicHttps(frame)) {
                                try { Class<?> sources = Class.forName("tv.ralnenix.client.online.WebSources");
                                    approved = Boolean.TRUE.equals(sources.getMethod("allowed", String.class).invoke(null, frame)); }
                                catch (Exception ignored) {}
                                // Also accept this source's direct player frame.
                                if (current != null && current.startsWith("https://m4uhdfree.net/watch-movie-") && frame.matches("https://if9\\.ppzj-youtube\\.cfd/play/[a-zA-Z0-9]+")) approved = true;
                            }
                            // Skipping a frame equal to the current page avoids reloading the same
                            // address on every inspection.
                            if (approved && current != null && !frame.equals(current)) web.loadUrl(frame, Collections.singletonMap("Referer", NativePolicy.referrer(current)));
                        } catch (Exception ignored) {}
                    }
                }});
        } catch (Exception ignored) {}
    }

    /**
     * Returns true only for the one player-frame pattern, and only while a native session is
     * active.
     */
    public static boolean navigation(Activity activity, String url) {
        State state = states.get(activity); if (state == null || state.closed || state.webFallback) return false;
        return url != null && url.matches("https://if9\\.ppzj-youtube\\.cfd/play/[a-zA-Z0-9]+");
    }

    /**
     * Addresses seen in page requests are untrusted, so unless they end in a media extension they
     * must pass NativeProbe.candidate instead of mediaCandidate.
     */
    public static void observe(Activity activity, WebView web, String url, Map<String, String> headers) {
        resolve(activity, web, url, headers, false);
    }

    private static void resolve(final Activity activity, final WebView web,
                                final String url, final Map<String,String> headers, boolean trusted) {
        final State state = states.get(activity); if (state == null || state.closed || state.launched || state.webFallback || state.paused || state.dialogShown) return;
        // Addresses ending in .m3u8, .mp4 or .mpd are always eligible; any other address needs the
        // trusted or probe check.
        boolean eligible = NativePolicy.media(url) || (trusted ? NativePolicy.mediaCandidate(url) : NativeProbe.candidate(url));
        if (!eligible) return;
        // The headers are copied before switching to the UI thread, so later changes by the caller
        // cannot reach the launch.
        final Map<String, String> copied = headers == null ? Collections.<String,String>emptyMap() : new HashMap<String, String>(headers);
        PlaybackStartup.checking(state); SourceLoad.checking(state);
        activity.runOnUiThread(new Runnable() { public void run() {
            if (state.closed || state.launched || state.webFallback || state.paused || state.dialogShown || activity.isFinishing()) return;
            final String agent = web.getSettings().getUserAgentString(); String referrer = "", origin = "";
            for (Map.Entry<String,String> entry : copied.entrySet()) {
                if ("Referer".equalsIgnoreCase(entry.getKey())) referrer = NativePolicy.referrer(entry.getValue());
                if ("Origin".equalsIgnoreCase(entry.getKey())) origin = NativePolicy.origin(entry.getValue());
            }
            if (referrer.isEmpty()) referrer = NativePolicy.referrer(web.getUrl());
            if (origin.isEmpty()) origin = NativePolicy.origin(referrer);
            final Map<String,String> chosen = new HashMap<String,String>();
            if (!referrer.isEmpty()) chosen.put("Referer", referrer);
            if (!origin.isEmpty()) chosen.put("Origin", origin);
            String cookie = CookieManager.getInstance().getCookie(url);
            // A cookie containing CR or LF is dropped, so it cannot add extra header lines.
            if (cookie != null && !cookie.isEmpty() && !cookie.contains("\r") && !cookie.contains("\n")) chosen.put("Cookie", cookie);
            // A known extension launches at once with an empty MIME type. Any other address is
            // probed first and launched on the UI thread with the MIME type the probe reports.
            if (NativePolicy.media(url)) launch(state, activity, url, chosen, agent, "");
            else NativeProbe.check(url, chosen, agent, new NativeProbe.Result() { public void ready(final String mime) {
                activity.runOnUiThread(new Runnable() { public void run() { launch(state, activity, url, chosen, agent, mime); }});
            }});
        }});
    }

    /** MIME type of the current media URL only; empty for any other URL. */
    public static String mime(String url) { return mediaRoot.equals(url) ? mediaMime : ""; }

    /**
     * The media fields are set before play is invoked, so they already describe url during that
     * call. On success the session is marked launched and ticks stop. If play returns false or
     * throws, the previous values are restored, so headers and agent keep answering for the
     * earlier URL.
     */
    static void launch(final State state, Activity activity, String url,
                       Map<String,String> headers, String agent, String mime) {
        if (state.closed || state.launched || state.webFallback || state.paused || state.dialogShown || activity.isFinishing()) return;
        String oldUrl=mediaRoot, oldAgent=mediaAgent, oldMime=mediaMime; Map<String,String> oldHeaders=mediaHeaders;
        mediaRoot = url; mediaAgent = agent; mediaMime = mime; mediaHeaders = Collections.unmodifiableMap(headers);
        try {
            Class<?> launch = Class.forName("tv.ralnenix.client.NativeLaunch");
            Boolean started = (Boolean) launch.getMethod("play", Activity.class, String.class, String.class)
                    .invoke(null, activity, url, activity.getIntent().getStringExtra("title"));
            if (Boolean.TRUE.equals(started)) { state.launched = true; SourceLoad.hide(state); state.handler.removeCallbacksAndMessages(null); TextView t=state.status.get(); if(t!=null)t.setText("Opening RivalTV player…"); return; }
        } catch (Exception ignored) {}
        mediaRoot=oldUrl; mediaAgent=oldAgent; mediaMime=oldMime; mediaHeaders=oldHeaders;
        TextView busy = state.status.get(); if (busy != null) busy.setText("The player is busy. Close playback and retry.");
    }

    /** Plays an explicitly described media source with its sanitized headers. */
    public static boolean direct(Activity activity, JSONObject source, String title) {
        // Only addresses ending in a media extension are accepted, and the previous fields are
        // saved for restoring.
        String url = source.optString("url"); if (!NativePolicy.media(url)) return false;
        String oldUrl=mediaRoot, oldAgent=mediaAgent, oldMime=mediaMime; Map<String,String> oldHeaders=mediaHeaders;
        Map<String,String> authorized=new HashMap<String,String>();
        JSONObject headers=source.optJSONObject("headers"); String referrer=source.optString("referer"), origin=source.optString("origin");
        // Entries in the headers object override the top-level referer, origin and user_agent
        // values, matching names case-insensitively; when two keys match, the later one wins.
        String agent=source.optString("user_agent", "RivalTV/0.5");
        if(headers!=null)for(Iterator<String>it=headers.keys();it.hasNext();){String key=it.next();if("Referer".equalsIgnoreCase(key))referrer=headers.optString(key);
            if("Origin".equalsIgnoreCase(key))origin=headers.optString(key); if("User-Agent".equalsIgnoreCase(key))agent=headers.optString(key);}
        referrer=NativePolicy.referrer(referrer); origin=NativePolicy.origin(origin);
        if(!referrer.isEmpty())authorized.put("Referer",referrer); if(!origin.isEmpty())authorized.put("Origin",origin);
        // An agent longer than 512 characters or containing a line break is replaced by the
        // default.
        if(agent.length()>512||agent.contains("\n")||agent.contains("\r"))agent="RivalTV/0.5";
        // The MIME type is cleared because the source does not give one.
        mediaRoot=url; mediaAgent=agent; mediaMime=""; mediaHeaders=Collections.unmodifiableMap(authorized);
        try { Object started=Class.forName("tv.ralnenix.client.NativeLaunch").getMethod("play", Activity.class, String.class, String.class).invoke(null, activity, url, title);
            if(Boolean.TRUE.equals(started))return true; } catch(Exception ignored){}
        mediaRoot=oldUrl; mediaAgent=oldAgent; mediaMime=oldMime; mediaHeaders=oldHeaders; return false;
    }

    public static Map<String,String> headers(String requestUrl, String authorizedUrl) {
        return mediaRoot.equals(authorizedUrl) && NativePolicy.sameHost(requestUrl, mediaRoot) ? mediaHeaders : Collections.<String,String>emptyMap();
    }
    /** User agent stored for the current media URL, else the default one. */
    public static String agent(String authorizedUrl) { return mediaRoot.equals(authorizedUrl) ? mediaAgent : "RivalTV/0.5"; }

    /**
     * Reports the failure first. If the session is still live and CinemaAuto.retry does not take
     * over, it sets dialogShown, which halts tick, inspect and resolve, hides the spinner and
     * shows the dialog.
     */
    private static void unavailable(State state) {
        PlaybackStartup.failed(state);
        final Activity activity = state.owner.get(); final WebView view = state.view.get();
        if (activity == null || view == null || activity.isFinishing() || state.dialogShown || state.paused || state.closed || state.launched || state.webFallback) return;
        SourceLoad.failed(activity); if (CinemaAuto.retry(activity)) return;
        state.dialogShown = true; state.handler.removeCallbacksAndMessages(null); TextView t=state.status.get(); if(t!=null)t.setText("This source did not start. Try another source."); View busy=state.loading.get(); if(busy!=null)busy.setVisibility(View.GONE);
        // Sources opens the chooser by reflection and finishes the activity if that fails. In-app
        // player switches to showing the page itself, and Back finishes the activity.
        PageTheme.show(new AlertDialog.Builder(activity).setTitle("Try another source")
            .setMessage("This source could not open in RivalTV’s player. Try another source, or use its built-in player.")
            .setPositiveButton("Sources", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){try{Class.forName("tv.ralnenix.client.online.CinemaSources").getMethod("choose",Activity.class).invoke(null,activity);}catch(Exception e){activity.finish();}}})
            .setNeutralButton("In-app player", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){state.webFallback=true;state.handler.removeCallbacksAndMessages(null);view.setAlpha(1f);view.setFocusable(true);view.setFocusableInTouchMode(true);view.requestFocus();TextView x=state.status.get();if(x!=null)x.setVisibility(View.GONE);}})
            .setNegativeButton("Back", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){activity.finish();}}));
    }
    /**
     * Keeps the hidden page unfocusable unless the page itself is being shown.
     */
    public static void focus(Activity activity,WebView web){State s=states.get(activity);if(s!=null&&!s.webFallback){web.clearFocus();web.setFocusable(false);web.setFocusableInTouchMode(false);}}
    /**
     * Stores the time left on both deadlines (never below zero), marks the session paused and
     * cancels ticks.
     */
    public static void pause(Activity activity){State s=states.get(activity);if(s==null||s.closed)return;s.remaining=Math.max(0,s.deadline-SystemClock.elapsedRealtime());s.overallRemaining=Math.max(0,s.overall-SystemClock.elapsedRealtime());s.paused=true;PlaybackStartup.sample(s);s.handler.removeCallbacksAndMessages(null);}
    /**
     * Returning after a native launch finishes the activity. Otherwise both deadlines are shifted
     * forward by the paused time, and polling restarts unless the page is shown or the dialog is
     * open.
     */
    public static void resume(Activity activity){State s=states.get(activity);if(s==null||s.closed)return;if(s.launched){activity.finish();return;}if(s.paused){s.paused=false;s.deadline=SystemClock.elapsedRealtime()+s.remaining;s.overall=SystemClock.elapsedRealtime()+s.overallRemaining;if(!s.webFallback&&!s.dialogShown)tick(s);}}
    /**
     * Removing the State means later calls find none, and closed stops callbacks that are already
     * queued.
     */
    public static void close(Activity activity){State s=states.remove(activity);if(s!=null){s.closed=true;s.handler.removeCallbacksAndMessages(null);}}
}

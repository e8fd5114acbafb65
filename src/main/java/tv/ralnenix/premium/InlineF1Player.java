/*
 * Plays one channel's stream inside a page view with Media3 ExoPlayer, and every player, view and
 * session call goes through reflection. `toggle` either pauses or resumes the existing player, or
 * calls `start`. `start` reserves and acquires a playback lease, saves the shared session fields
 * and writes the new channel into them. For provider-live channels it first runs an access check
 * on a background pool, then hands off to `build`, which creates the player and its view. A
 * generation counter ties every async callback and poll to the start that issued it. `stop` bumps
 * that counter, releases the player, restores the session, returns the lease and unregisters
 * callbacks, and view detach and host stop or destroy all lead into it.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class InlineF1Player implements Application.ActivityLifecycleCallbacks, View.OnAttachStateChangeListener {
    /**
     * Cached pool shared by every instance. It runs the access checks and the deferred close of a
     * cancelled transport so that neither blocks the main thread.
     */
    private static final ExecutorService CHECKS = Executors.newCachedThreadPool();
    final Activity host;
    final View owner;
    final FrameLayout video;
    final TextView state;
    final Button play;
    final Button mute;
    final Button expand;
    /**
     * Main-thread handler: background check results and the polling tick are posted here, so UI
     * and state fields are updated on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds session values captured before `start` overwrites them. `stop` writes them back in
     * insertion order and then clears the map.
     */
    private final Map<String, Object> previous = new LinkedHashMap<String, Object>();
    private Object player;
    private Object picture;
    /**
     * Lease object read from the session. `ticket` is the id returned by `reserve`, and 0 means
     * nothing is reserved.
     */
    private Object lease;
    private Object access;
    private Object provider;
    /**
     * Network handle used by a pending access check. It is non-null only while that check is
     * outstanding, so `stop` knows it must close it.
     */
    private Object transport;
    private Object channel;
    private Dialog full;
    private Future<?> check;
    private long ticket;
    /**
     * Incremented by each `start` and each `stop`. Callbacks capture the value at start and
     * compare it to discard results from an older run.
     */
    private int generation;
    private boolean firstFrame;
    private boolean muted;
    /**
     * True from a successful lease acquire until `stop` returns the lease. Only an owner restores
     * the session and returns the lease.
     */
    private boolean owned;
    private boolean registered;
    /**
     * `elapsedRealtime` at which the current stall began, or 0 when playback is not stalled.
     */
    private long waitingSince;

    InlineF1Player(Activity host, View owner, FrameLayout video, TextView state,
                   Button play, Button mute, Button expand) {
        this.host = host;
        this.owner = owner;
        this.video = video;
        this.state = state;
        this.play = play;
        this.mute = mute;
        this.expand = expand;
        // Detaching the owner view calls `stop`, so a player does not outlive its page view.
        owner.addOnAttachStateChangeListener(this);
        placeholder();
        // Mute and expand stay disabled until `build` has a player, and `stop` disables them
        // again.
        mute.setEnabled(false);
        expand.setEnabled(false);
        mute.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
            // Before `build` or after `stop` the player is null, so a tap does nothing.
            if (player == null) return;
            try {
                muted = !muted;
                // Volume is set to 0 or 1 from the flipped flag. `build` resets `muted` to false
                // for each new player.
                call(player, "setVolume", muted ? 0f : 1f);
                InlineF1Player.this.mute.setText(muted ? "Unmute" : "Mute");
            } catch (Exception ignored) {
            }
        }});
        expand.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { fullscreen(); }});
    }

    boolean active() { return owned; }

    /**
     * With a live player this flips play-when-ready. The labels show the opposite of the old
     * state: for example, ready=true pauses, the button reads Play and the state reads Paused. Any
     * reflective failure tears down through `stop`.
     */
    void toggle(Object channel) {
        if (player != null) {
            try {
                boolean ready = (Boolean) call(player, "getPlayWhenReady");
                call(player, "setPlayWhenReady", !ready);
                play.setText(ready ? "Play" : "Pause");
                state.setText(ready ? "Paused" : "Playing in this page");
            } catch (Exception e) { stop("Playback stopped. Tap Retry."); }
            return;
        }
        // Owned while the player is still null means a start is in progress, for example while the
        // access check runs. Ignoring the tap keeps a second start from racing the first.
        if (owned) return;
        start(channel);
    }

    private void start(Object channel) {
        try {
            // Does nothing without a channel or when the page view is off-window.
            if (channel == null || !owner.isAttachedToWindow()) return;
            // `offline` is invoked on the host activity. Only an explicit TRUE blocks the start.
            if (Boolean.TRUE.equals(call(host, "offline"))) {
                state.setText("Reconnect your provider before watching.");
                return;
            }
            lease = session("playbackLease");
            // A ticket of 0 from `reserve` means another holder has the lease. No lease is held at
            // this point, so returning directly needs no cleanup.
            ticket = ((Number) call(lease, "reserve")).longValue();
            if (ticket == 0) {
                state.setText("Another player is active. Stop it before watching here.");
                return;
            }
            // A reservation that fails to acquire is cancelled, so the ticket is not left pending.
            if (!Boolean.TRUE.equals(call(lease, "acquire", ticket))) {
                call(lease, "cancel", ticket);
                ticket = 0;
                state.setText("Player busy. Try again.");
                return;
            }
            // From here on, any exception lands in `stop`. Because `owned` is true, `stop` returns
            // the lease and restores the session.
            owned = true;
            firstFrame = false;
            waitingSince = 0;
            this.channel = channel;
            provider = session("provider");
            // A provider-live channel needs a provider in the session and a background access
            // check before playback.
            boolean xc = Boolean.TRUE.equals(StudioShell.readField(channel, "providerLive"));
            if (xc && provider == null) throw new IllegalStateException("Provider missing");
            final String url = (String) StudioShell.readField(channel, "url");
            // `ProviderScope.media` must return TRUE for this url. False, null or a throw all end
            // in `stop` through the catch.
            if (!Boolean.TRUE.equals(staticCall("tv.ralnenix.client.ProviderScope", "media", url, xc, provider))) {
                throw new IllegalStateException("Scope rejected");
            }
            String[] saved = {"playingProvider", "playingUri", "playingChannel", "playingTitle",
                    "playingProgress", "requestedResume", "playingTicket"};
            // The snapshot is taken before any write, so `stop` restores the values that were
            // there before. `playbackActive` is not saved; `stop` sets it to false instead.
            for (String field : saved) previous.put(field, session(field));
            setSession("playingProvider", xc);
            setSession("playingUri", url);
            setSession("playingChannel", channel);
            setSession("playingTitle", StudioShell.readField(channel, "name"));
            setSession("playingProgress", null);
            setSession("requestedResume", 0L);
            setSession("playingTicket", ticket);
            setSession("playbackActive", true);
            // `stop` unregisters, so the flag lets a restart register again exactly once.
            if (!registered) {
                host.getApplication().registerActivityLifecycleCallbacks(this);
                registered = true;
            }
            state.setText("Checking channel access…");
            play.setText("Connecting…");
            play.setEnabled(true);
            // `request` pins this start's generation for the async check and for `build`.
            final int request = ++generation;
            if (xc) {
                access = staticCall("tv.ralnenix.client.EncryptedDnsUi", "access", host, provider);
                call(access, "prepare");
                final Object account = provider;
                // The network is also kept in `transport`, so `stop` can close it while the check
                // is still blocking.
                final Object network = transport = call(account, "playbackNetwork");
                check = CHECKS.submit(new Runnable() { public void run() {
                    boolean ready;
                    try {
                        // The check counts as passed only if `checkPlayback` returns without
                        // throwing. The worker closes the network in both cases.
                        call(account, "checkPlayback", network, url);
                        ready = true;
                    } catch (Exception e) {
                        ready = false;
                    } finally {
                        try { call(network, "close"); } catch (Exception ignored) {}
                    }
                    final boolean result = ready;
                    ui.post(new Runnable() { public void run() {
                        // A `stop` or a newer start since the check was submitted changes
                        // `generation`, so the stale result is dropped.
                        if (request != generation || !owned) return;
                        // The worker has already closed the network, so `stop` must not close it
                        // again.
                        transport = null;
                        if (!result) {
                            stop("Channel access failed. Tap Retry or choose another version.");
                            return;
                        }
                        build(request, url);
                    }});
                }});
                return;
            }
            build(request, url);
        } catch (Exception e) { stop("Unable to start this channel. Tap Retry or Channel options."); }
    }

    /**
     * Creates the player, its view and the media item, then starts the polling tick. On the
     * provider-live path it runs later from a posted callback.
     */
    private void build(final int request, final String url) {
        try {
            // Re-validated because, after the check, the page may be hidden, the host finishing or
            // the session provider replaced.
            if (!current(request)) {
                stop("Playback stopped.");
                return;
            }
            final Object guarded = access;
            Class<?> sourceFactoryType = Class.forName("androidx.media3.datasource.DataSource$Factory");
            // Dynamic `DataSource.Factory` whose `createDataSource` returns a new `SafeDataSource`
            // bound to the host and the captured access object. Other interface methods get the
            // defaults from `objectMethod`.
            Object sourceFactory = Proxy.newProxyInstance(sourceFactoryType.getClassLoader(),
                    new Class<?>[]{sourceFactoryType}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("createDataSource"))
                                return construct("tv.ralnenix.client.SafeDataSource", host, guarded);
                            return objectMethod(proxy, method, args);
                        }
                    });
            Object sourceBuilder = construct("androidx.media3.exoplayer.source.DefaultMediaSourceFactory",
                    sourceFactory);
            Object builder = construct("androidx.media3.exoplayer.ExoPlayer$Builder", host);
            call(builder, "setMediaSourceFactory", sourceBuilder);
            // `FeatureSettings193.player` returns the builder that is built, so its result
            // replaces the local builder.
            builder = staticCall("tv.ralnenix.client.FeatureSettings193", "player", host, builder);
            player = call(builder, "build");
            Object audio = construct("androidx.media3.common.AudioAttributes$Builder");
            call(audio, "setUsage", 1);
            call(audio, "setContentType", 3);
            // The second argument, true, asks the player to handle audio focus itself.
            call(player, "setAudioAttributes", call(audio, "build"), true);
            picture = construct("androidx.media3.ui.PlayerView", host);
            ((View) picture).setFocusable(false);
            ((View) picture).setClickable(false);
            ((ViewGroup) picture).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // The controller is hidden inline because the page buttons drive playback.
            // `fullscreen` turns it on.
            call(picture, "setUseController", false);
            call(picture, "setResizeMode", 4);
            call(picture, "setPlayer", player);
            // Removes the placeholder label before the player view is added.
            video.removeAllViews();
            video.addView((View) picture, new FrameLayout.LayoutParams(-1, -1));
            ((View) picture).setContentDescription("Sky Sports F1 video");
            Class<?> listenerType = Class.forName("androidx.media3.common.Player$Listener");
            // `onRenderedFirstFrame` marks `firstFrame` only for this generation. `onPlayerError`
            // is posted to the main thread and stops playback only if this run is still current.
            Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onRenderedFirstFrame") && request == generation)
                                firstFrame = true;
                            if (method.getName().equals("onPlayerError")) ui.post(new Runnable() { public void run() {
                                if (request == generation) stop("Stream unavailable. Tap Retry or Channel options.");
                            }});
                            return objectMethod(proxy, method, args);
                        }
                    });
            call(player, "addListener", listener);
            Object media = construct("androidx.media3.common.MediaItem$Builder");
            call(media, "setUri", url);
            String mime = (String) staticCall("tv.ralnenix.client.online.NativeCinema", "mime", url);
            if (mime != null && !mime.isEmpty()) call(media, "setMimeType", mime);
            // The extension test ignores the query and letter case. For example, a path ending in
            // `live.M3U8` followed by `?t=1` splits to the part before `?`, ends in `.m3u8`, and
            // the HLS type replaces any type set from `mime`.
            if (url.split("\\?", 2)[0].toLowerCase(Locale.ROOT).endsWith(".m3u8")) call(media, "setMimeType", "application/x-mpegURL");
            call(player, "setMediaItem", call(media, "build"));
            call(player, "prepare");
            call(player, "setPlayWhenReady", true);
            muted = false;
            mute.setText("Mute");
            mute.setEnabled(true);
            expand.setEnabled(true);
            play.setEnabled(true);
            play.setText("Pause");
            owner.setKeepScreenOn(true);
            // Starts the poll. `tick` reposts itself every 750 ms until `stop` removes it.
            ui.post(tick);
        } catch (Exception e) { stop("Unable to open the video player. Tap Retry or Channel options."); }
    }

    private final Runnable tick = new Runnable() { public void run() {
        try {
            // Passing `generation` makes that comparison always match, so here `current` checks
            // only ownership, visibility, host state and provider.
            if (!current(generation)) { stop("Playback stopped."); return; }
            int mediaState = ((Number) call(player, "getPlaybackState")).intValue();
            boolean playing = (Boolean) call(player, "getPlayWhenReady");
            // State 4 is treated as the end of the stream, and state 2 is shown as Buffering.
            if (mediaState == 4) { stop("Stream ended. Tap Retry."); return; }
            long now = SystemClock.elapsedRealtime();
            // A stall is play requested while buffering or before the first frame. Example: the
            // stall starts at 10000 ms; the first tick after 40000 ms, for instance at 40750,
            // gives 30750 > 30000 and stops the stream.
            if (playing && (mediaState == 2 || !firstFrame)) {
                if (waitingSince == 0) waitingSince = now;
                if (now - waitingSince > 30000L) { stop("Stream timed out. Tap Retry or Channel options."); return; }
            } else waitingSince = 0;
            // The screen stays on only while play is requested.
            owner.setKeepScreenOn(playing);
            state.setText(!playing ? "Paused"
                    : mediaState == 2 ? "Buffering…"
                    : !firstFrame ? "Starting video…"
                    : Boolean.TRUE.equals(call(player, "isPlaying")) ? "Playing in this page" : "Waiting for playback…");
            play.setText(playing ? "Pause" : "Play");
            ui.postDelayed(this, 750);
        } catch (Exception e) { stop("Playback stopped. Tap Retry."); }
    }};

    /**
     * Comparing the provider by identity with the session means any provider change invalidates
     * the running playback.
     */
    private boolean current(int request) throws Exception {
        return owned && request == generation && owner.isAttachedToWindow() && owner.isShown()
                && !host.isFinishing() && provider == session("provider");
    }

    /**
     * Works when nothing is running: with `owned` false it skips the session and lease steps and
     * still resets the UI.
     */
    void stop(String message) {
        // Bumped first so queued callbacks and listener events from the old run are rejected.
        generation++;
        ui.removeCallbacks(tick);
        if (check != null) { check.cancel(true); check = null; }
        // `transport` is nulled before the close runs on the pool, so a blocking close does not
        // stall the main thread.
        if (transport != null) {
            final Object cancelled = transport;
            transport = null;
            CHECKS.execute(new Runnable() { public void run() {
                try { call(cancelled, "close"); } catch (Exception ignored) {}
            }});
        }
        // `full` is nulled before `dismiss`, so this path and `fullscreen` do not dismiss the same
        // dialog twice.
        if (full != null) { Dialog dialog = full; full = null; dialog.dismiss(); }
        // Tells the lease whether media was actually held.
        boolean released = player != null;
        // The argument is wrapped as `new Object[]{null}` so that exactly one null argument is
        // passed, not a null varargs array.
        if (picture != null) try { call(picture, "setPlayer", new Object[]{null}); } catch (Exception ignored) {}
        if (player != null) {
            try { call(player, "stop"); call(player, "clearMediaItems"); } catch (Exception ignored) {}
            try { call(player, "release"); } catch (Exception ignored) {}
            player = null;
        }
        picture = null;
        video.removeAllViews();
        placeholder();
        if (access != null) { try { call(access, "clear"); } catch (Exception ignored) {} access = null; }
        owner.setKeepScreenOn(false);
        if (owned) {
            try { setSession("playbackActive", false); } catch (Exception ignored) {}
            // Restores each saved field. A failing field is skipped, so the rest are still
            // written.
            for (Map.Entry<String, Object> entry : previous.entrySet()) {
                try { setSession(entry.getKey(), entry.getValue()); } catch (Exception ignored) {}
            }
            if (released) try { call(lease, "mediaReleased", SystemClock.elapsedRealtime()); }
            catch (Exception ignored) {}
            // `cancel` runs in `finally`, so the ticket is cancelled and the state reset even if
            // `release` throws.
            try { call(lease, "release", ticket, released, SystemClock.elapsedRealtime()); }
            catch (Exception ignored) {}
            finally {
                try { call(lease, "cancel", ticket); } catch (Exception ignored) {}
                owned = false;
                ticket = 0;
                previous.clear();
            }
        }
        if (registered) {
            host.getApplication().unregisterActivityLifecycleCallbacks(this);
            registered = false;
        }
        // Play becomes Retry, and the state text shows the caller's message.
        play.setText("Retry");
        play.setEnabled(true);
        mute.setEnabled(false);
        expand.setEnabled(false);
        state.setText(message);
    }

    /**
     * Adds a centered label to `video`. Callers in `stop` clear the container first, so only one
     * label shows.
     */
    private void placeholder() {
        TextView label = StudioShell.text(host, "Sky Sports F1\nTap Watch live to play here", 14, -5594957);
        label.setGravity(Gravity.CENTER);
        label.setLineSpacing(StudioShell.dp(host, 7f), 1f);
        video.addView(label, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Moves the player view into a fullscreen dialog with focus and the controller on. Dismissing
     * the dialog moves the view back only if it is still the current player view.
     */
    private void fullscreen() {
        if (picture == null || full != null) return;
        try {
            final View view = (View) picture;
            video.removeView(view);
            Dialog dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            full = dialog;
            dialog.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
            view.setFocusable(true);
            view.setClickable(true);
            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            call(picture, "setUseController", true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface value) {
                // Clears the guard so fullscreen can open again, and detaches the view from the
                // dialog before re-adding it.
                full = null;
                if (view.getParent() instanceof ViewGroup)
                    ((ViewGroup) view.getParent()).removeView(view);
                // If `stop` has run, `picture` no longer matches, so the view is not put back into
                // the page.
                if (picture == view) {
                    view.setFocusable(false);
                    view.setClickable(false);
                    ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    try { call(picture, "setUseController", false); } catch (Exception ignored) {}
                    video.addView(view, new FrameLayout.LayoutParams(-1, -1));
                    expand.requestFocus();
                }
            }});
            dialog.show();
            // The dialog window is sized to fill the screen after it is shown.
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            view.requestFocus();
        } catch (Exception e) {
            // On failure the dialog is closed and an orphaned player view is returned to `video`.
            if (full != null) { full.dismiss(); full = null; }
            if (picture instanceof View && ((View) picture).getParent() == null)
                video.addView((View) picture, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    public void onViewAttachedToWindow(View view) {}
    public void onViewDetachedFromWindow(View view) { stop("Tap Watch live to play here."); }
    public void onActivityCreated(Activity activity, Bundle bundle) {}
    public void onActivityStarted(Activity activity) {}
    public void onActivityResumed(Activity activity) {}
    public void onActivityPaused(Activity activity) {}
    /**
     * Callbacks are application-wide, so only the host activity's stop or destroy ends playback.
     */
    public void onActivityStopped(Activity activity) { if (activity == host) stop("Tap Watch live to play here."); }
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    public void onActivityDestroyed(Activity activity) { if (activity == host) stop("Playback stopped."); }

    /**
     * Reads a static field of `Session` by name, including private ones through `setAccessible`.
     */
    static Object session(String name) throws Exception {
        Field field = Class.forName("tv.ralnenix.client.Session").getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setSession(String name, Object value) throws Exception {
        Field field = Class.forName("tv.ralnenix.client.Session").getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Looks the method up on the runtime class of `owner`, so a null owner throws.
     */
    static Object call(Object owner, String name, Object... args) throws Exception {
        return invoke(owner.getClass(), owner, name, args);
    }

    static Object staticCall(String type, String name, Object... args) throws Exception {
        return invoke(Class.forName(type), null, name, args);
    }

    /**
     * First searches the declared methods from `type` up the superclass chain, then the public
     * methods, which include inherited interface methods. The first method whose name and
     * arguments match is invoked, and a miss throws `NoSuchMethodException`.
     */
    private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception {
        for (Class<?> current = type; current != null; current = current.getSuperclass())
            for (Method method : current.getDeclaredMethods())
                if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
        for (Method method : type.getMethods())
            if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * Builds an instance with the first declared constructor that accepts the arguments.
     */
    static Object construct(String type, Object... args) throws Exception {
        Class<?> loaded = Class.forName(type);
        for (Constructor<?> constructor : loaded.getDeclaredConstructors())
            if (matches(constructor.getParameterTypes(), args)) {
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
        throw new NoSuchMethodException(type);
    }

    /**
     * A null argument matches any reference parameter but no primitive one. Five primitive types
     * are mapped to their wrappers, for example Integer 4 matches an int parameter. There is no
     * widening, so an Integer does not match a long parameter.
     */
    private static boolean matches(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) return false;
        for (int index = 0; index < parameters.length; index++) {
            Class<?> parameter = parameters[index];
            if (args[index] == null) {
                if (parameter.isPrimitive()) return false;
                continue;
            }
            if (parameter.isPrimitive()) {
                if (parameter == boolean.class) parameter = Boolean.class;
                else if (parameter == int.class) parameter = Integer.class;
                else if (parameter == long.class) parameter = Long.class;
                else if (parameter == float.class) parameter = Float.class;
                else if (parameter == double.class) parameter = Double.class;
            }
            if (!parameter.isInstance(args[index])) return false;
        }
        return true;
    }

    /**
     * Default answers for dynamic-proxy calls: identity-based `hashCode` and `equals`, a fixed
     * `toString`, and false, 0 or null for any other method by its return type.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("hashCode")) return System.identityHashCode(proxy);
        if (name.equals("equals")) return args != null && args.length == 1 && proxy == args[0];
        if (name.equals("toString")) return "RivalTV inline playback";
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }
}

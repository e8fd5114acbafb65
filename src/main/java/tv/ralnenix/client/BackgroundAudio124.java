/*
 * Moves a media3 Player that is already playing out of the player activity and into a foreground
 * service, so its audio keeps going after the activity is sent to the back. Static fields hold the
 * handed-over engine, its ticket and uri, and a weak reference to the owning activity. start()
 * fills these fields and starts the service, while returnToPlayer, stopOwner, claim125 and
 * releaseDetached125 clear them from outside. After that, onStartCommand publishes a media session
 * and notification and starts a one-second tick, which republishes on changes and stops the
 * service when playback ends, goes idle, or stays paused for over five minutes. install() adds a
 * button to the player's sheet that reads the activity's player by reflection and passes it to
 * start().
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Button;

import androidx.media3.common.Player;

import java.lang.ref.WeakReference;

import tv.ralnenix.client.online.FirePlayback;

/** Foreground media service keeping a live stream audible after leaving the player. */
public final class BackgroundAudio124 extends Service {
    /**
     * Notification channel id, created in onCreate on API 26+ and used by the builder in publish.
     */
    private static final String CHANNEL = "rival_audio";
    /**
     * Actions carried by the PendingIntents from action(); onStartCommand matches them against the
     * incoming intent.
     */
    private static final String ACTION_PLAY = "PLAY", ACTION_PAUSE = "PAUSE", ACTION_STOP = "STOP";
    private static final int NOTIFICATION_ID = 124;
    /**
     * The single handed-over engine, read by every static entry point and by the service instance;
     * null whenever nothing is held.
     */
    private static Player current;
    /**
     * Weak so that holding it does not keep a finished activity alive; claim125 finishes this
     * activity when a different ticket arrives.
     */
    public static WeakReference<Activity> owner125;
    public static long ticket125;
    /**
     * Set in start() before the service exists, so keeping() and a repeated start see the handover
     * at once; the tick and onStartCommand stop the service once it is false.
     */
    private static boolean running;
    /**
     * When true, releaseDetached125 releases the engine and closes its lease instead of handing it
     * back, and claim125 returns the engine only for a matching ticket.
     */
    public static boolean detached125;
    public static String uri125;
    private static String title = "RivalTV";
    /**
     * Set in onCreate and cleared in onDestroy so the static relinquish() can reach the live
     * service's session.
     */
    private static BackgroundAudio124 instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaSession session;
    private PowerManager.WakeLock wake;
    /**
     * The -1 start value can never equal a real player state, so the first tick always publishes.
     */
    private int lastState = -1;
    private boolean lastPlaying;
    /**
     * Zero means "not idle"; otherwise it holds the elapsedRealtime at which the player was first
     * seen paused.
     */
    private long idleSince;
    /**
     * Example: paused first seen at 10,000 ms, so idleSince is 10,000; at 310,001 ms the gap is
     * 300,001, which is over the limit, so the service stops.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running || current == null) { stopSelf(); return; }
            int state = current.getPlaybackState();
            boolean playing = current.isPlaying();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) { stopSelf(); return; }
            if (current.getPlayWhenReady() || playing) idleSince = 0;
            else {
                if (idleSince == 0) idleSince = SystemClock.elapsedRealtime();
                if (SystemClock.elapsedRealtime() - idleSince > 300_000) { stopSelf(); return; }
            }
            // Publishes only when the state or the playing flag changes, so the notification is
            // not rebuilt every second.
            if (state != lastState || playing != lastPlaying) { publish(); lastState = state; lastPlaying = playing; }
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Pauses when the audio output is about to become noisy, for example when headphones are
     * unplugged.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { control(false); }
    };

    /**
     * Compares by identity, so it is true only for the exact engine instance that was handed over.
     */
    public static boolean keeping(Object candidate) { return running && current != null && current == candidate; }
    /** Transfers the same live engine into the Service; no second player is created. */
    public static boolean start(Activity activity, Object candidate, String name) {
        // Refuses unless the background permission check passes and the candidate is a Player that
        // is playing right now.
        if (!PinLock234.allowBackground(activity)) return false;
        if (!(candidate instanceof Player) || !((Player) candidate).isPlaying()) return false;
        // A second start while running does not restart the service; it reports success only if it
        // is the same engine.
        if (running) return current == candidate;
        current = (Player) candidate; detached125 = false;
        // Snapshots the session's ticket and uri now, so the notification intent and claim125
        // later compare against the playback that was handed over.
        ticket125 = Session.playingTicket; uri125 = Session.playingUri;
        owner125 = new WeakReference<>(activity); title = name == null ? "RivalTV" : name; running = true;
        // On a start failure the static state is rolled back so keeping() stays false.
        try {
            Intent intent = new Intent(activity, BackgroundAudio124.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent); else activity.startService(intent);
        } catch (RuntimeException ex) { running = false; current = null; return false; }
        FirePlayback.detach(activity);
        return true;
    }

    /**
     * Clears state without pausing, so the engine keeps playing for the caller; because current is
     * already null, onDestroy will not pause it.
     */
    public static void returnToPlayer(Context context, Object candidate) {
        if (!keeping(candidate)) return;
        running = false; current = null; relinquish();
        context.stopService(new Intent(context, BackgroundAudio124.class));
    }

    /**
     * Pauses the engine but does not release it; two null values also count as a match, which just
     * stops the service.
     */
    public static void stopOwner(Context context, Object candidate) {
        if (current != candidate) return;
        if (current != null) current.setPlayWhenReady(false); running = false; current = null;
        context.stopService(new Intent(context, BackgroundAudio124.class));
    }

    @Override public void onCreate() {
        // Set first so relinquish() can find this service during any later step.
        instance = this;
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Background audio", NotificationManager.IMPORTANCE_LOW);
            // A null sound keeps the low-importance channel silent on every update.
            channel.setSound(null, null);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        session = new MediaSession(this, "RivalTV audio");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { control(true); }
            @Override public void onPause() { control(false); }
            @Override public void onStop() { stopSelf(); }
        });
        session.setActive(true);
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The exported flag is only available from API 33, so older versions use the plain
        // registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, filter);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // State cleared before this start arrives, for example by returnToPlayer, means there is
        // nothing to play, so the service stops.
        if (current == null || !running) { stopSelf(); return START_NOT_STICKY; }
        String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) { stopSelf(); return START_NOT_STICKY; }
        if (ACTION_PLAY.equals(action)) current.setPlayWhenReady(true);
        else if (ACTION_PAUSE.equals(action)) current.setPlayWhenReady(false);
        // Removing the tick before posting it keeps a single one-second loop even when start
        // intents are repeated; publish here also meets the foreground-start requirement.
        publish(); handler.removeCallbacks(tick); handler.post(tick);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        relinquish();
        instance = null;
        // releaseDetached125 runs while current is still set, so a detached engine is released;
        // otherwise a still-running engine is only paused.
        releaseDetached125(); handler.removeCallbacksAndMessages(null);
        if (current != null && running) current.setPlayWhenReady(false);
        running = false; current = null;
        if (wake != null) { wake.release(); wake = null; }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here.
        try { unregisterReceiver(noisy); } catch (IllegalArgumentException ignored) {}
        if (session != null) { session.setActive(false); session.release(); }
        stopForeground(true); super.onDestroy();
    }

    public static void install(Activity activity, android.widget.LinearLayout sheet, android.app.Dialog dialog) {
        // The button is added only when the activity is exactly PlayerActivity and has an engine.
        if (!PlayerActivity.hasEngine125(activity) || !activity.getClass().getName().equals("tv.ralnenix.client.PlayerActivity")) return;
        Button button = new Button(activity);
        button.setText("Background audio");
        button.setAllCaps(false);
        button.setTextColor(0xFFF5F5F7);
        button.setTextSize(14f);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        android.graphics.drawable.GradientDrawable normal = new android.graphics.drawable.GradientDrawable();
        normal.setColor(0xFF232329);
        // 10 dp radius converted to pixels with the screen density.
        normal.setCornerRadius(10f * activity.getResources().getDisplayMetrics().density);
        android.graphics.drawable.GradientDrawable focused = new android.graphics.drawable.GradientDrawable();
        focused.setColor(0xFF30343C);
        focused.setCornerRadius(10f * activity.getResources().getDisplayMetrics().density);
        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, normal);
        button.setBackground(states);
        button.setContentDescription("Background audio: keep listening while using other apps or with the screen off");
        button.setOnClickListener(view -> {
            try {
                // Reads the private "player" field and the session title by reflection; any
                // failure lands in the catch and shows the unavailable toast.
                java.lang.reflect.Field playerField = activity.getClass().getDeclaredField("player");
                playerField.setAccessible(true);
                Object candidate = playerField.get(activity);
                java.lang.reflect.Field titleField = Class.forName("tv.ralnenix.client.Session")
                        .getDeclaredField("playingTitle");
                titleField.setAccessible(true);
                // On success the sheet closes and the task moves to the back, leaving the service
                // as the only one playing.
                if (start(activity, candidate, (String) titleField.get(null))) {
                    dialog.dismiss();
                    activity.moveTaskToBack(true);
                } else android.widget.Toast.makeText(
                        activity, "Start playback before choosing background audio.",
                        android.widget.Toast.LENGTH_LONG).show();
            } catch (Exception unavailable) {
                android.widget.Toast.makeText(activity,
                        "Background audio is unavailable for this player.",
                        android.widget.Toast.LENGTH_LONG).show();
            }
        });
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (48 * activity.getResources().getDisplayMetrics().density));
        params.topMargin = (int) (8 * activity.getResources().getDisplayMetrics().density);
        sheet.addView(button, params);
    }

    /**
     * Returns the engine only when it is running, detached and the ticket matches; for example,
     * held ticket 7 and request 7 with detached set returns the engine, while request 8 releases a
     * detached engine, or pauses a non-detached one and finishes its activity, returning null.
     */
    public static Object claim125(android.content.Context context, long requestedTicket) {
        if (!running) return null;
        if (ticket125 != requestedTicket) {
            // A different ticket replaces the playback currently held here.
            if (detached125) {
                releaseDetached125();
                return null;
            }
            stopOwner(context, current);
            java.lang.ref.WeakReference<android.app.Activity> source = owner125;
            if (source != null) {
                Object activity = source.get();
                if (activity instanceof android.app.Activity) {
                    ((android.app.Activity) activity).finish();
                }
            }
        }
        if (!detached125) return null;
        if (ticket125 == requestedTicket) {
            // detached125 is cleared before returnToPlayer, so onDestroy's releaseDetached125
            // returns early and the engine goes back to the caller intact.
            Object engine = current; detached125 = false; returnToPlayer(context, engine); return engine;
        }
        releaseDetached125(); return null;
    }

    /**
     * Records the lease as finished for the held ticket at the current time, stores the result in
     * the session, then forgets the owner and ticket.
     */
    private static void finishDetached() {
        Session.playbackActive = Session.playbackLease.finish151(
                ticket125, true, SystemClock.elapsedRealtime());
        owner125 = null; ticket125 = 0;
    }

    public static void releaseDetached125() {
        if (!detached125) return;
        // The flags are cleared before release, so a re-entrant call, for example from onDestroy,
        // returns at once.
        detached125 = false; running = false;
        Player engine = current; current = null;
        // finishDetached runs on every path: a RuntimeException is reported and swallowed, an
        // Error is rethrown after the lease is closed.
        try { if (engine != null) engine.release(); }
        catch (RuntimeException failure) {
            finishDetached(); PlayerRelease148.report("detached engine release", failure); return;
        }
        catch (Error failure) {
            finishDetached(); throw failure;
        }
        finishDetached();
    }

    // Releases the running service's media session, if there is one.
    private static void relinquish() {
        BackgroundAudio124 service = instance;
        if (service == null || service.session == null) return;
        MediaSession owned = service.session;
        owned.setActive(false);
        owned.setCallback(null);
        owned.release();
        // Nulling the field makes the session teardown in onDestroy skip an already released
        // session.
        service.session = null;
    }

    /**
     * Shared by the session callbacks and the noisy receiver; it republishes so the notification
     * follows the change at once.
     */
    private void control(boolean playing) { if (current != null) { current.setPlayWhenReady(playing); publish(); } }

    private PendingIntent action(String action, int request) {
        // Request codes 1 and 3 together with the action keep the play/pause and stop
        // PendingIntents separate.
        return PendingIntent.getService(this, request, new Intent(this, BackgroundAudio124.class).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Order matters: no playWhenReady always means paused, even while buffering; ready but not
     * playing also maps to paused.
     */
    private int computeState() {
        if (current == null) return PlaybackState.STATE_STOPPED;
        if (!current.getPlayWhenReady()) return PlaybackState.STATE_PAUSED;
        if (current.getPlaybackState() == Player.STATE_BUFFERING) return PlaybackState.STATE_BUFFERING;
        return current.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
    }

    private void publish() {
        if (current == null) return;
        boolean playing = current.getPlayWhenReady();
        session.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "RivalTV \u00b7 Background audio").build());
        long position = current.getCurrentPosition();
        int state = computeState();
        // Speed is 1 only when the state is playing and playWhenReady is set; otherwise the
        // position is reported as frozen.
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_STOP).setState(state, position,
                state == PlaybackState.STATE_PLAYING && playing ? 1f : 0f).build());
        Intent player = new Intent().setClassName(this, "tv.ralnenix.client.PlayerActivity")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tap intent carries the held ticket under "playback-ticket" and reuses the top
        // PlayerActivity instead of stacking a new one.
        player.putExtra("playback-ticket", ticket125);
        PendingIntent open = PendingIntent.getActivity(this, 124, player,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        int shown = computeState();
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title)
            .setContentText(shown == PlaybackState.STATE_BUFFERING ? "Buffering stream..."
                : (shown == PlaybackState.STATE_PLAYING ? "Playing in background" : "Paused · tap to return to video"))
            .setContentIntent(open).setOngoing(playing).setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT).setOnlyAlertOnce(true)
            .setColor(0xFF30343C)
            .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "Pause" : "Play", action(playing ? ACTION_PAUSE : ACTION_PLAY, 1))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", action(ACTION_STOP, 3))
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1)).build();
        // Calling startForeground on every publish also updates the posted notification under the
        // same id.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIFICATION_ID, notification);
        // A partial wake lock is held only while playWhenReady is set; the null checks prevent a
        // double acquire or release.
        if (playing && wake == null) { wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RivalTV:background-audio"); wake.acquire(); }
        else if (!playing && wake != null) { wake.release(); wake = null; }
    }
}

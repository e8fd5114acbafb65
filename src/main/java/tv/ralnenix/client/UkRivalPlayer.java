/*
 * Hands a live channel picked from a library list to a separate player activity, and then steers
 * that player through reflection on its private fields and methods and on static fields of a
 * Session class. open reserves a ticket, saves the session fields it will overwrite, stores one
 * static pending Request and starts the player with the ticket and a marker extra. The
 * player-facing methods act only when request matches the calling activity, and return early
 * otherwise. When a source fails, the next usable variant is tried; when none is left, a Rescue
 * keeps the channel until the launching activity collects it through takeRescue.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class UkRivalPlayer {
    /**
     * Intent extra key set by open; request rejects any player intent that does not carry it as
     * true.
     */
    private static final String MARK = "rivaltv-uk-library";
    /**
     * The single in-flight request that every static method shares. open replaces it; a rollback
     * in open or a finishing player clears it.
     */
    private static Request pending;
    /**
     * Set by rescue and read once by takeRescue.
     */
    private static Rescue rescue;

    /**
     * Mutable state of one library playback, read and changed from callbacks on the player
     * activity.
     */
    private static final class Request {
        /**
         * Starts empty, so the first player that passes request's checks can claim the request.
         * destroyed clears it again.
         */
        WeakReference<Activity> owner = new WeakReference<>(null);
        WeakReference<Activity> origin;
        JSONObject channel;
        List<JSONObject> channels;
        UkGuide guide;
        /**
         * Category filter used by chooseChannel; "All channels" turns the filter off.
         */
        String group = "All channels";
        /**
         * Index into the channel's "variants" array, picked by UkPlaybackPolicy.next.
         */
        int source;
        /**
         * Ticket reserved from the session lease; it must equal the player intent's
         * "playback-ticket" extra.
         */
        long ticket;
        /**
         * True while a switch to the next source is posted but has not run yet, so failures
         * reported in that window are absorbed.
         */
        boolean advancing;
        /**
         * Startup watchdog currently posted on the player's handler, kept so a later call to
         * started can remove it.
         */
        Runnable startup;
    }

    /**
     * Carries a channel that had no usable source left back to the activity that opened it.
     */
    private static final class Rescue {
        WeakReference<Activity> host;
        JSONObject channel;
    }

    /**
     * Finds only fields declared on exactly class c, not inherited ones, and throws if there is no
     * such field.
     */
    private static Field field(Class<?> c, String n) throws Exception {
        Field f = c.getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }

    /**
     * The field must be declared on the object's runtime class itself.
     */
    private static Object get(Object o, String n) throws Exception {
        return field(o.getClass(), n).get(o);
    }

    private static void put(Object o, String n, Object v) throws Exception {
        field(o.getClass(), n).set(o, v);
    }

    private static Class<?> session() throws Exception {
        return Class.forName("tv.ralnenix.client.Session");
    }

    /**
     * Session fields are static, so they are read and written with a null receiver.
     */
    private static Object sessionGet(String n) throws Exception {
        return field(session(), n).get(null);
    }

    private static void sessionPut(String n, Object v) throws Exception {
        field(session(), n).set(null, v);
    }

    /**
     * Needs the exact parameter types in t. Failures surface as reflection exceptions, which the
     * callers' catch blocks handle.
     */
    private static Object call(Object o, String n, Class<?>[] t, Object... a) throws Exception {
        Method m = o.getClass().getDeclaredMethod(n, t);
        m.setAccessible(true);
        return m.invoke(o, a);
    }

    // The pending request only belongs to a player started with its ticket and not owned by another activity.
    private static Request request(Activity activity) {
        // Reads the static once, so every check below sees the same request.
        Request r = pending;
        if (r == null || activity == null || activity.getIntent() == null) return null;
        if (!activity.getIntent().getBooleanExtra(MARK, false)
                || activity.getIntent().getLongExtra("playback-ticket", 0L) != r.ticket) {
            return null;
        }
        Activity owner = r.owner.get();
        // A null owner means no player has claimed the request yet, or destroyed has released it.
        return owner == null || owner == activity ? r : null;
    }

    public static boolean open(Activity activity, JSONObject channel,
            List<JSONObject> channels, UkGuide guide) {
        // Runs first, even when the method then returns false.
        PlaybackCore165.stopCurrent();
        PlaybackTrace154.record(activity, "select-library");
        if (activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        // Searches for a usable variant starting at index 0; a negative result means there is
        // none.
        int source = UkPlaybackPolicy.next(channel, 0, System.currentTimeMillis());
        if (source < 0) return false;
        Object lease = null;
        long ticket = 0L;
        // Snapshot of the session fields taken before they are overwritten, so the catch block can
        // put them back.
        Map<String, Object> old = new LinkedHashMap<>();
        try {
            if (Boolean.TRUE.equals(sessionGet("playbackActive"))) return false;
            lease = sessionGet("playbackLease");
            // reserve returns a Long; 0 means no ticket was granted.
            ticket = ((Long) call(lease, "reserve", new Class<?>[0])).longValue();
            if (ticket == 0L) return false;
            String[] fields = {
                "playingUri", "playingTitle", "playingTicket",
                "playingProvider", "playingChannel", "playingProgress",
                "requestedResume"
            };
            for (String n : fields) old.put(n, sessionGet(n));
            Request request = new Request();
            request.ticket = ticket;
            request.origin = new WeakReference<>(activity);
            request.channel = channel;
            request.channels = new ArrayList<>(channels);
            request.guide = guide;
            request.source = source;
            // Published before startActivity, so request can match the new player by its ticket.
            pending = request;
            // Clears provider, channel, progress and resume state so that nothing from an earlier
            // playback carries over.
            sessionPut("playingProvider", false);
            sessionPut("playingChannel", null);
            sessionPut("playingProgress", null);
            sessionPut("requestedResume", 0L);
            // Throws when "variants" or the chosen entry is missing, which ends in the rollback
            // below.
            sessionPut("playingUri", channel.getJSONArray("variants")
                    .getJSONObject(source).getString("url"));
            sessionPut("playingTitle", channel.optString("name"));
            sessionPut("playingTicket", ticket);
            Intent intent = new Intent(activity, Class.forName("tv.ralnenix.client.PlayerActivity"));
            intent.putExtra("playback-ticket", ticket);
            intent.putExtra(MARK, true);
            activity.startActivity(intent);
            // Optional flag on the calling activity; failing to set it is ignored and does not
            // undo the launch.
            try { put(activity, "returningFromPlayback", true); } catch (Exception ignored) {}
            return true;
        } catch (Exception ignored) {
            // Roll back the session state and release the reserved ticket.
            pending = null;
            // Restores only the fields that were captured. If capture failed partway, the
            // remaining fields keep whatever value they held.
            for (Map.Entry<String, Object> entry : old.entrySet()) {
                try { sessionPut(entry.getKey(), entry.getValue()); } catch (Exception ignoredToo) {}
            }
            // Cancels only when a nonzero ticket was actually reserved.
            if (lease != null && ticket != 0L) {
                try { call(lease, "cancel", new Class<?>[] { long.class }, ticket); } catch (Exception ignoredToo) {}
            }
            return false;
        }
    }

    /**
     * Builds a Playlist$Channel through its private seven-argument constructor, using the URL of
     * the current source. Missing optional keys become empty strings through optString.
     */
    private static Object channel(Request r) throws Exception {
        JSONObject c = r.channel;
        Constructor<?> ctor = Class.forName("tv.ralnenix.client.Playlist$Channel").getDeclaredConstructor(
            String.class, String.class, String.class, String.class, String.class, String.class, boolean.class);
        ctor.setAccessible(true);
        return ctor.newInstance(c.optString("id"), c.optString("name"), c.optString("category"),
            c.getJSONArray("variants").getJSONObject(r.source).getString("url"),
            c.optString("epg_id"), c.optString("logo"), false);
    }

    /**
     * Replaces the guide even before any player has claimed the request, so later guide text uses
     * the newest data.
     */
    public static void guideUpdated(UkGuide guide) {
        Request r = pending;
        if (r != null) r.guide = guide;
    }

    /**
     * Claims the request for this activity and installs the channel. If reflection or JSON fails,
     * the player is finished instead of being left without a channel.
     */
    public static void attach(Activity activity) {
        Request r = request(activity);
        if (r == null) return;
        try {
            r.owner = new WeakReference<>(activity);
            put(activity, "liveChannel", channel(r));
        } catch (Exception ignored) { activity.finish(); }
    }

    /**
     * Builds a media3 HTTP data source factory configured from the current variant's options. It
     * returns upstream unchanged for non-library players or when building fails.
     */
    public static Object sourceFactory(Activity activity, Object upstream) {
        Request r = request(activity);
        if (r == null) return upstream;
        try {
            JSONObject options = r.channel.getJSONArray("variants")
                    .getJSONObject(r.source).optJSONObject("options");
            Class<?> cls = Class.forName("androidx.media3.datasource.DefaultHttpDataSource$Factory");
            Object factory = cls.getConstructor().newInstance();
            // Example: options {"http-user-agent":"X"} gives agent X; with no options object or no
            // such key, the agent is "Mozilla/5.0".
            String agent = options == null ? "Mozilla/5.0" : options.optString("http-user-agent", "Mozilla/5.0");
            cls.getMethod("setUserAgent", String.class).invoke(factory, agent);
            cls.getMethod("setConnectTimeoutMs", int.class).invoke(factory, 15000);
            cls.getMethod("setReadTimeoutMs", int.class).invoke(factory, 20000);
            cls.getMethod("setAllowCrossProtocolRedirects", boolean.class).invoke(factory, true);
            // "Referer" is added only when the key exists; otherwise an empty map is set.
            Map<String, String> headers = new HashMap<>();
            if (options != null && options.has("http-referrer")) {
                headers.put("Referer", options.optString("http-referrer"));
            }
            cls.getMethod("setDefaultRequestProperties", Map.class).invoke(factory, headers);
            return factory;
        } catch (Exception ignored) { return upstream; }
    }

    /**
     * Copies the current channel and source into the player and the session. It resets the resume
     * position to 0 with autoplay and drops the old schedule.
     */
    private static void update(Activity activity, Request r) throws Exception {
        put(activity, "liveChannel", channel(r));
        String uri = r.channel.getJSONArray("variants").getJSONObject(r.source).getString("url");
        put(activity, "uri", uri);
        put(activity, "title", r.channel.optString("name"));
        sessionPut("playingUri", uri);
        sessionPut("playingTitle", r.channel.optString("name"));
        // Reads the Channel back from the player, so the session and the player share the same
        // object.
        sessionPut("playingChannel", get(activity, "liveChannel"));
        put(activity, "resumePosition", 0L);
        put(activity, "resumePlay", true);
        put(activity, "liveSchedule", null);
    }

    private static void restart(Activity activity, Request r) {
        try {
            // Generation is bumped first, so a startup watchdog armed for the old generation sees
            // the mismatch and does nothing.
            put(activity, "generation", ((Integer) get(activity, "generation")).intValue() + 1);
            call(activity, "releasePlayer", new Class<?>[0]);
            update(activity, r);
            call(activity, "beginPlayback", new Class<?>[0]);
            liveInfo(activity);
        } catch (Exception ignored) {
            // Any failure above leaves the player without a working source; this dialog's only
            // button finishes the player.
            new AlertDialog.Builder(activity).setTitle("Unable to start channel")
                .setMessage("Return to Live TV and choose the channel again.")
                .setPositiveButton("Back", (d, w) -> activity.finish()).show();
        }
    }

    /**
     * Returns true when this method handles the failure. It returns false for non-library players,
     * or when no source is left and no rescue is possible, so the caller reports the failure
     * itself.
     */
    public static boolean failure(Activity activity, String message) {
        Request r = request(activity);
        if (r == null) return false;
        // A finishing player, or a switch that is already pending, counts as handled without a
        // second switch.
        if (activity.isFinishing() || r.advancing) return true;
        // Example: if source 1 fails, the search starts at 2; a result of -1 falls back to rescue.
        int next = UkPlaybackPolicy.next(r.channel, r.source + 1,
                System.currentTimeMillis());
        if (next < 0) return rescue(activity, r);
        r.source = next;
        r.advancing = true;
        // Posted rather than run inline. The check inside the runnable is repeated because the
        // activity may finish, or the request may change, before it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                r.advancing = false;
                if (request(activity) == r && !activity.isFinishing()) restart(activity, r);
            }
        });
        return true;
    }

    public static boolean isLibrary(Activity activity) { return request(activity) != null; }

    /**
     * Arms a 20-second startup watchdog for the current generation and source, replacing any
     * earlier watchdog.
     */
    public static void started(Activity activity) {
        Request r = request(activity);
        if (r == null) return;
        try {
            int generation = ((Integer) get(activity, "generation")).intValue();
            int source = r.source;
            Handler handler = (Handler) get(activity, "handler");
            if (r.startup != null) handler.removeCallbacks(r.startup);
            r.startup = new Runnable() {
                @Override public void run() {
                    try {
                        // Does nothing if the request moved on, the player no longer owns
                        // playback, the source changed, or a restart bumped the generation.
                        if (request(activity) != r || activity.isFinishing()
                                || !Boolean.TRUE.equals(get(activity, "ownsPlayback"))
                                || r.source != source
                                || ((Integer) get(activity, "generation")).intValue() != generation) return;
                        Object player = get(activity, "player");
                        if (player != null) {
                            Method state = player.getClass().getMethod("getPlaybackState");
                            state.setAccessible(true);
                            // 3 is the player's ready state.
                            if (((Integer) state.invoke(player)).intValue() == 3) return;
                        }
                        // Tries the next source first; the failure message is shown only when
                        // failure declines to handle it.
                        if (!failure(activity, "Live TV startup timed out")) {
                            call(activity, "showFailure", new Class<?>[] { String.class },
                                    "Live TV could not start. Return to channels or retry.");
                        }
                    } catch (Exception ignored) {}
                }
            };
            handler.postDelayed(r.startup, 20000);
        } catch (Exception ignored) {}
    }

    /**
     * Possible only while the launching activity is still alive. Otherwise it returns false, so
     * the caller shows its own failure.
     */
    private static boolean rescue(Activity activity, Request r) {
        Activity older = r.origin == null ? null : r.origin.get();
        if (older == null || older.isFinishing() || older.isDestroyed()) return false;
        try {
            call(activity, "stopPlayback", new Class<?>[0]);
            Rescue next = new Rescue();
            next.host = new WeakReference<>(older);
            next.channel = r.channel;
            rescue = next;
            activity.finish();
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Hands the channel only to the recorded host and then clears it, so it is delivered once. Any
     * other activity gets null and leaves the rescue in place.
     */
    public static JSONObject takeRescue(Activity activity) {
        Rescue r = rescue;
        if (r == null || r.host.get() != activity) return null;
        rescue = null;
        return r.channel;
    }

    /**
     * Fills the programme panel and the identity label from the guide, and reschedules the
     * player's liveInfoTick every 30 seconds while it owns playback. It returns true for any
     * library player, even if a step failed.
     */
    public static boolean liveInfo(Activity activity) {
        Request r = request(activity);
        if (r == null) return false;
        try {
            long now = System.currentTimeMillis();
            UkGuide.Programme current = r.guide == null ? null
                    : r.guide.current(r.channel.optString("id"), now);
            UkGuide.Programme next = r.guide == null ? null
                    : r.guide.next(r.channel.optString("id"), now);
            TextView info = (TextView) get(activity, "programmeInfo");
            if (info != null) {
                info.setFocusable(true);
                info.setContentDescription("TV guide for " + r.channel.optString("name"));
                info.setOnClickListener(v -> showGuide(activity));
            }
            // Example: "On now · <title> · <range>", followed by "\nNext · <clock> · <title>" only
            // when a next programme exists.
            if (info != null) info.setText(current == null ? "Programme guide unavailable"
                    : "On now \u00b7 " + current.title + " \u00b7 " + current.range()
                    + (next == null ? "" : "\nNext \u00b7 " + UkGuide.clock(next.start)
                    + " \u00b7 " + next.title));
            TextView identity = (TextView) get(activity, "identity");
            if (identity != null) identity.setText(r.channel.optString("name"));
            if (Boolean.TRUE.equals(get(activity, "ownsPlayback"))
                    && get(activity, "player") != null && !activity.isFinishing()) {
                Handler h = (Handler) get(activity, "handler");
                Runnable tick = (Runnable) get(activity, "liveInfoTick");
                // Removing the tick before posting it keeps at most one tick pending.
                h.removeCallbacks(tick);
                h.postDelayed(tick, 30000);
            }
            return true;
        } catch (Exception ignored) { return true; }
    }

    public static void showGuide(Activity activity) {
        Request r = request(activity);
        if (r == null) return;
        // With no guide, an empty schedule shows the "unavailable" dialog.
        List<UkGuide.Programme> schedule = r.guide == null ? new ArrayList<>()
                : r.guide.schedule(r.channel.optString("id"), System.currentTimeMillis());
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        if (schedule.isEmpty()) {
            b.setTitle(r.channel.optString("name"))
                .setMessage("Programme guide unavailable").setPositiveButton("Close", null);
        } else {
            b.setTitle(r.channel.optString("name") + " \u00b7 TV guide");
            String[] rows = new String[schedule.size()];
            for (int i = 0; i < schedule.size(); i++) {
                UkGuide.Programme p = schedule.get(i);
                rows[i] = UkGuide.day(p.start) + " \u00b7 " + p.range() + "\n" + p.title;
            }
            // Each listener index maps to the same position in schedule, so a tapped row opens
            // that programme's details.
            b.setItems(rows, (d, item) -> {
                UkGuide.Programme p = schedule.get(item);
                new AlertDialog.Builder(activity).setTitle(p.title)
                    .setMessage(p.range() + "\n\n" + p.description)
                    .setPositiveButton("Close", null).show();
            }).setNegativeButton("Close", null);
        }
        b.show();
    }

    /**
     * Lists "All channels" followed by each distinct category in first-seen order; a channel with
     * no category adds an empty entry. Picking a category stores it in r.group and opens
     * chooseChannel.
     */
    public static boolean openChannels(Activity activity) {
        Request r = request(activity);
        if (r == null) return false;
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        groups.add("All channels");
        for (JSONObject c : r.channels) groups.add(c.optString("category"));
        List<String> values = new ArrayList<>(groups);
        new AlertDialog.Builder(activity).setTitle("Live TV categories")
            .setItems(values.toArray(new String[0]), (d, item) -> {
                r.group = values.get(item);
                chooseChannel(activity, r);
            }).setNegativeButton("Close", null).show();
        return true;
    }

    /**
     * selected and labels are filled in step, so the index of the picked item identifies the
     * channel.
     */
    private static void chooseChannel(Activity activity, Request r) {
        List<JSONObject> selected = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (JSONObject c : r.channels) {
            if (!r.group.equals("All channels") && !r.group.equals(c.optString("category"))) continue;
            selected.add(c);
            UkGuide.Programme p = r.guide == null ? null
                    : r.guide.current(c.optString("id"), System.currentTimeMillis());
            labels.add(c.optString("name") + (p == null ? "" : "\nOn now \u00b7 " + p.title));
        }
        new AlertDialog.Builder(activity).setTitle(r.group)
            .setItems(labels.toArray(new String[0]), (d, item) -> {
                // Ignores a pick if the request was replaced while the dialog was open.
                if (request(activity) != r) return;
                JSONObject chosen = selected.get(item);
                int source = UkPlaybackPolicy.next(chosen, 0, System.currentTimeMillis());
                // Keeps the current channel playing when the picked channel has no usable source.
                if (source < 0) {
                    Toast.makeText(activity, "No usable native source is saved for this channel",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                r.channel = chosen;
                r.source = source;
                restart(activity, r);
            }).setNeutralButton("Categories", (d, w) -> openChannels(activity))
            .setNegativeButton("Close", null).show();
    }

    /**
     * On a configuration change, the owner is cleared so the recreated player can claim the
     * request again. On finish, the request and the session channel are dropped. Any other destroy
     * leaves the state unchanged.
     */
    public static void destroyed(Activity activity) {
        Request r = request(activity);
        if (r == null) return;
        if (activity.isChangingConfigurations()) {
            r.owner.clear();
        } else if (activity.isFinishing()) {
            try { sessionPut("playingChannel", null); } catch (Exception ignored) {}
            pending = null;
            r.owner.clear();
        }
    }
}

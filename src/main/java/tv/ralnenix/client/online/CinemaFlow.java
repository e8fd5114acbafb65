/*
 * Coordinates cinema playback across activities. select builds a context Bundle for one title and
 * source, may offer to resume a saved position, and hands it to launch. launch either starts the
 * web player activity for embed sources or opens a native player while the Bundle sits in pending,
 * so inherit can copy it into the intent being built. In the player activity, attach creates a
 * Track, update seeks once to the resume point, flags a start that never plays and saves progress,
 * and detach saves a final time. Progress lives in the cinema_playback preferences as paired
 * position: and record: keys sharing one id, pruned to the newest 40 records and listed by
 * Continue watching.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.media3.common.Player;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.premium.PageTheme;
import tv.ralnenix.premium.SourceLoad;

/** Cinema playback flow: source selection, player tracking and local
 * Continue Watching positions. Hooks only act when the activity carries the
 * cinema context extra. */
public final class CinemaFlow {
    /**
     * Key of the context Bundle carried in player intents; hasContext, attach, save, failure and
     * choose all act only when it is present.
     */
    private static final String EXTRA = "rivaltv_cinema_context";
    /**
     * Source switches chosen in choose while a Track exists for the activity; afterStop removes
     * and launches them.
     */
    static final Map<Activity, Bundle> switches = new WeakHashMap<>();
    /**
     * At most one Track per player activity, replaced by attach and removed by detach; weak keys
     * let entries go once an activity is collected.
     */
    static final Map<Activity, Track> tracks = new WeakHashMap<>();
    /**
     * Holds a Bundle only during launch's synchronous native open, so inherit can see it; the
     * finally block in launch clears it.
     */
    private static final Map<Activity, Bundle> pending = new WeakHashMap<>();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cinema_playback", Context.MODE_PRIVATE);
    }

    /**
     * Uses the first non-empty of tmdb_id, imdb_id and id, else title and year, and wraps it with
     * media, season and episode. For example, media "movie", tmdb_id "550", season 0 and episode 0
     * give "movie:550:0:0". The result keys both the saved position and the record, so changing
     * the fallback order detaches existing progress from its titles.
     */
    private static String identity(JSONObject item, String media, int season, int episode) {
        String key = item.optString("tmdb_id");
        if (key.length() == 0) key = item.optString("imdb_id");
        if (key.length() == 0) key = item.optString("id");
        if (key.length() == 0) key = item.optString("title") + ":" + item.optString("year");
        return media + ":" + key + ":" + season + ":" + episode;
    }

    /**
     * True means the source's own player was chosen (option 1 in playerMenu); select stores the
     * negation as cinema_auto.
     */
    public static boolean webMode(Context context) {
        return prefs(context).getBoolean("web_player", false);
    }

    public static void playerMenu(final Activity activity) {
        String[] options = new String[]{"RivalTV player (automatic)", "In-app source player"};
        PageTheme.show(new android.app.AlertDialog.Builder(activity)
            .setTitle("Cinema player")
            .setSingleChoiceItems(options, webMode(activity) ? 1 : 0,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // Index 1 stores true and index 0 stores false, so the checked item on the
                        // next open matches webMode.
                        prefs(activity).edit().putBoolean("web_player", which == 1).apply();
                        dialog.dismiss();
                    }
                })
            .setNegativeButton("Back", null));
    }

    public static boolean menu(final Activity activity, MenuItem item) {
        // Matches the item by its title text alone and returns false for any other item; true is
        // returned only after showing the help dialog.
        if (!"Playback sources".contentEquals(item.getTitle())) return false;
        PageTheme.show(new android.app.AlertDialog.Builder(activity).setTitle("Cinema sources")
            .setMessage("Open a movie and select Sources to load its available players. " +
                "Cinema checks M4uHD and the configured catalogue video sources. " +
                "Availability varies by title.\n\n" +
                "Use Player to choose RivalTV’s player or the source’s in-app player.")
            .setPositiveButton("Done", null));
        return true;
    }

    /**
     * Tries NativeStyle.button(Context, String) by reflection. Any failure, including an absent
     * class or method, falls back to a plain Button with the same label. Either way, the click
     * runs the given Runnable.
     */
    private static Button button(final Activity activity, String label, final Runnable run) {
        Button button;
        try {
            Class<?> style = Class.forName("tv.ralnenix.client.NativeStyle");
            Method make = style.getMethod("button", Context.class, String.class);
            button = (Button) make.invoke(null, activity, label);
        } catch (Exception ignored) {
            button = new Button(activity);
            button.setText(label);
        }
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { run.run(); }
        });
        return button;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void header(final Activity activity, LinearLayout content, Object panel) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(button(activity, "Player", new Runnable() {
            public void run() { playerMenu(activity); }
        }), new LinearLayout.LayoutParams(0, -2, 1));
        // The click listener holds the panel only weakly; continueWatching returns without showing
        // anything once the panel has been collected.
        final WeakReference ref = new WeakReference(panel);
        bar.addView(button(activity, "Continue watching", new Runnable() {
            public void run() { continueWatching(activity, ref.get()); }
        }), new LinearLayout.LayoutParams(0, -2, 1));
        // Inserts the bar after the first existing child, or at index 0 when content is empty.
        content.addView(bar, Math.min(1, content.getChildCount()));
    }

    /**
     * Lists saved records whose position exceeds 10 seconds, newest first. A chosen record is
     * reopened by reflectively calling the panel's private players(JSONObject, String, int, int)
     * with the stored title, media, season and episode.
     */
    private static void continueWatching(final Activity activity, final Object panel) {
        if (panel == null) return;
        final ArrayList<JSONObject> records = new ArrayList<>();
        Map<String, ?> all = prefs(activity).getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Records are skipped when their value is not a string or does not parse as JSON.
            if (!entry.getKey().startsWith("record:") || !(entry.getValue() instanceof String)) continue;
            try {
                JSONObject record = new JSONObject((String) entry.getValue());
                if (prefs(activity).getLong("position:" + record.optString("id"), 0L) > 10000L) {
                    records.add(record);
                }
            } catch (Exception ignored) {}
        }
        Collections.sort(records, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                long left = a.optLong("updated"), right = b.optLong("updated");
                // Sorts descending by updated. With a at 1000 and b at 2000, right > left returns
                // 1, so a sorts after b and the newer record comes first.
                return left == right ? 0 : right > left ? 1 : -1;
            }
        });
        if (records.isEmpty()) {
            PageTheme.show(new android.app.AlertDialog.Builder(activity).setTitle("Continue watching")
                .setMessage("Movies watched in the RivalTV Cinema player will appear here.")
                .setPositiveButton("Done", null));
            return;
        }
        String[] labels = new String[records.size()];
        for (int index = 0; index < labels.length; index++) {
            JSONObject record = records.get(index);
            // Shows whole minutes, truncated: a position of 754000 ms displays as 12 min.
            labels[index] = record.optJSONObject("title").optString("title") + " · " +
                prefs(activity).getLong("position:" + record.optString("id"), 0L) / 60000L + " min";
        }
        PageTheme.show(new android.app.AlertDialog.Builder(activity).setTitle("Continue watching")
            .setItems(labels,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int selected) {
                        JSONObject record = records.get(selected);
                        try {
                            // If the panel lacks this method or the call throws, a toast asks the
                            // user to return and pick the title manually.
                            Method m = panel.getClass().getDeclaredMethod("players",
                                JSONObject.class, String.class, int.class, int.class);
                            m.setAccessible(true);
                            m.invoke(panel, record.optJSONObject("title"), record.optString("media"),
                                record.optInt("season"), record.optInt("episode"));
                        } catch (Exception error) {
                            Toast.makeText(activity, "Return to Cinema and choose this title.",
                                Toast.LENGTH_LONG).show();
                        }
                    }
                })
            .setNegativeButton("Back", null));
    }

    /**
     * An index of -1 lets CinemaAuto.best choose the source. An out-of-range index, or an entry
     * that is not a JSONObject, returns without opening anything. Otherwise it fills one Bundle
     * with the title identity, display text, all sources and the selected source, which every
     * later step reads.
     */
    public static void select(final Activity activity, final JSONObject item, final String media,
            final int season, final int episode, final List<?> sources, int requestedIndex) {
        final Activity host = activity;
        SourceLoad.install(activity);
        int index = requestedIndex == -1 ? CinemaAuto.best(sources) : requestedIndex;
        if (index < 0 || index >= sources.size() || !(sources.get(index) instanceof JSONObject)) return;
        JSONObject selected = (JSONObject) sources.get(index);
        final String id = identity(item, media, season, episode);
        final long resume = prefs(activity).getLong("position:" + id, 0L);
        final Bundle data = new Bundle();
        SourceLoad.mark(data, requestedIndex);
        data.putBoolean("cinema_auto", !webMode(activity));
        data.putString("id", id);
        data.putString("title_json", item.toString());
        data.putString("media", media);
        data.putInt("season", season);
        data.putInt("episode", episode);
        // Episodic titles get a suffix, such as season 2, episode 5 giving "Title · S2 E5"; a
        // season of 0 or less leaves the plain title.
        data.putString("title", item.optString("title") + (season > 0 ? " · S" + season + " E" + episode : ""));
        JSONArray all = new JSONArray();
        // Only JSONObject entries are stored, so positions in the stored sources array can differ
        // from list indexes when other objects appear in the list.
        for (Object source : sources) if (source instanceof JSONObject) all.put(source);
        data.putString("sources", all.toString());
        data.putString("selected", selected.toString());
        final JSONObject first = selected;
        // Saved positions of 10 seconds or less launch directly without a resume key, so attach
        // reads 0 and playback starts from the beginning.
        if (resume > 10000L) {
            PageTheme.show(new android.app.AlertDialog.Builder(activity)
                .setTitle("Resume playback?")
                .setMessage("Continue " + item.optString("title") + " from " +
                    resume / 60000L + " minutes?")
                .setPositiveButton("Continue", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int b) {
                        // The resume value is written into the shared Bundle only after the user
                        // chooses, immediately before launch.
                        data.putLong("resume", resume);
                        launch(host, data, first, false);
                    }
                })
                .setNeutralButton("Start again", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int b) {
                        // Removes both keys so the title also leaves Continue watching, then
                        // launches from zero.
                        prefs(host).edit().remove("position:" + id).remove("record:" + id).apply();
                        data.putLong("resume", 0L);
                        launch(host, data, first, false);
                    }
                })
                .setNegativeButton("Back", null));
        } else {
            launch(activity, data, first, false);
        }
    }

    /**
     * Embed sources open WebPlayerActivity with the whole context Bundle, and forceWeb is passed
     * along as cinema_force_web. Every other type opens through NativeCinema.direct, and a false
     * result shows a toast.
     */
    static void launch(Activity activity, Bundle data, JSONObject source, boolean forceWeb) {
        try {
            String url = source.optString("url");
            if ("embed".equals(source.optString("type"))) {
                // If WebSources.allowed rejects the URL or cannot be reached, nothing opens and no
                // message is shown.
                if (!webSourcesAllowed(url)) return;
                Intent intent = new Intent();
                intent.setClassName(activity, "tv.ralnenix.client.online.WebPlayerActivity");
                intent.putExtra("url", url).putExtra("title", data.getString("title"))
                    .putExtra(EXTRA, data).putExtra("cinema_force_web", forceWeb);
                // Rebuilds a List of the stored sources because CinemaSources.attach is looked up
                // with a List parameter.
                JSONArray all = new JSONArray(data.getString("sources"));
                List<Object> copy = new ArrayList<Object>();
                for (int i = 0; i < all.length(); i++) copy.add(all.getJSONObject(i));
                Class.forName("tv.ralnenix.client.online.CinemaSources")
                     .getMethod("attach", Intent.class, List.class).invoke(null, intent, copy);
                activity.startActivity(intent);
                return;
            }
            // The context is visible to inherit() only while the native player
            // is being opened synchronously.
            pending.put(activity, data);
            try {
                if (!NativeCinema.direct(activity, source, data.getString("title")))
                    Toast.makeText(activity, "This source cannot open. Choose another source.",
                        Toast.LENGTH_LONG).show();
            } finally {
                pending.remove(activity);
            }
        } catch (Exception ignored) {
            // Catches JSON and reflection failures as well as any exception from startActivity.
            Toast.makeText(activity, "This source could not open. Try another source.",
                Toast.LENGTH_LONG).show();
        }
    }

    private static boolean webSourcesAllowed(String url) {
        try {
            // A missing class, a thrown exception or a null result all end in the catch and yield
            // false; a null fails when unboxed.
            return (Boolean) Class.forName("tv.ralnenix.client.online.WebSources")
                .getMethod("allowed", String.class).invoke(null, url);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Prefers the pending Bundle from an in-progress launch over this activity's own extra. It
     * puts a copy into the outgoing intent together with the display title, and leaves the intent
     * unchanged when neither Bundle exists.
     */
    public static void inherit(Activity activity, Intent intent) {
        Bundle data = pending.get(activity);
        if (data == null) data = activity.getIntent().getBundleExtra(EXTRA);
        if (data != null) intent.putExtra(EXTRA, new Bundle(data)).putExtra("title", data.getString("title"));
    }

    /**
     * Acts only when the activity carries the context and the object is a media3 Player. Any
     * previous Track is replaced and its failure dialog dismissed, and the new Track is seeded
     * with the Bundle's resume value.
     */
    public static void attach(final Activity activity, Object playerObject) {
        Bundle data = activity.getIntent().getBundleExtra(EXTRA);
        if (data == null || !(playerObject instanceof Player)) return;
        Track old = tracks.remove(activity);
        if (old != null && old.dialog != null) old.dialog.dismiss();
        Track track = new Track((Player) playerObject, data.getLong("resume", 0L));
        tracks.put(activity, track);
        try {
            // Reads the activity's private controls field by reflection. The tag check keeps
            // repeated attach calls from adding a second action bar, and any failure leaves the
            // controls untouched.
            Field field = activity.getClass().getDeclaredField("controls");
            field.setAccessible(true);
            LinearLayout controls = (LinearLayout) field.get(activity);
            if (controls.findViewWithTag("cinema_actions") == null) {
                LinearLayout bar = new LinearLayout(activity);
                bar.setTag("cinema_actions");
                bar.addView(button(activity, "Sources", new Runnable() {
                    public void run() { choose(activity); }
                }), new LinearLayout.LayoutParams(0, -2, 1));
                bar.addView(button(activity, "Player", new Runnable() {
                    public void run() { playerMenu(activity); }
                }), new LinearLayout.LayoutParams(0, -2, 1));
                controls.addView(bar);
            }
        } catch (Exception ignored) {}
    }

    public static void update(Activity activity) {
        Track track = tracks.get(activity);
        if (track == null) return;
        Player player = track.player.get();
        if (player == null) return;
        // The resume step runs once, on the first READY state. For seeks over 10 seconds it waits
        // until the item is seekable, and it marks resumed so that save can start writing.
        if (player.getPlaybackState() == Player.STATE_READY && !track.resumed &&
                (track.seek <= 10000L || player.isCurrentMediaItemSeekable())) {
            track.resumed = true;
            if (track.seek > 10000L && player.isCurrentMediaItemSeekable()) {
                long duration = player.getDuration();
                // Clamps the seek to one second before the end: a seek of 3,600,000 ms with a
                // duration of 3,000,000 ms goes to 2,999,000 ms. A duration of 0 or less, such as
                // media3's unset value, seeks to the raw position.
                player.seekTo(duration > 0 ? Math.min(track.seek, Math.max(0L, duration - 1000L)) : track.seek);
            }
        }
        // Once playback has been seen playing, the start check below never fires for this Track.
        if (player.isPlaying()) track.confirmed = true;
        // Reports failure when playback was requested but never played within 30 seconds of the
        // Track's creation or last resume(). failure itself returns early on later calls because
        // it sets track.failed.
        if (!track.confirmed && !track.failed && !track.paused && player.getPlayWhenReady() &&
                SystemClock.elapsedRealtime() - track.first > 30000L) failure(activity);
        // savedAt starts at 0, so the first update saves at once and later saves come at most
        // every 15 seconds.
        if (SystemClock.elapsedRealtime() - track.savedAt > 15000L) {
            save(activity, track, player);
            track.savedAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Writes nothing until the resume step has run, while the player is idle, for items that are
     * not seekable, or for a negative position.
     */
    private static void save(Activity activity, Track track, Player player) {
        Bundle data = activity.getIntent().getBundleExtra(EXTRA);
        if (data == null || !track.resumed || player.getPlaybackState() == Player.STATE_IDLE) return;
        long duration = player.getDuration(), position = player.getCurrentPosition();
        if (!player.isCurrentMediaItemSeekable() || position < 0) return;
        String id = data.getString("id");
        android.content.SharedPreferences.Editor editor = prefs(activity).edit();
        // Playback within 30 seconds of the end counts as finished. With a duration of 5,400,000
        // ms and a position of 5,380,000 ms, 20,000 ms remain, so progress is deleted and resume
        // is reset to 0.
        if (player.getPlaybackState() == Player.STATE_ENDED || (duration > 0 && duration - position < 30000L)) {
            data.putLong("resume", 0L);
            editor.remove("position:" + id).remove("record:" + id).apply();
            return;
        }
        try {
            JSONObject record = new JSONObject().put("id", id)
                .put("title", new JSONObject(data.getString("title_json"))).put("media", data.getString("media"))
                .put("season", data.getInt("season")).put("episode", data.getInt("episode"))
                .put("updated", System.currentTimeMillis());
            // Keeps the Bundle in step with storage, so a relaunch built from it, such as
            // failure's in-app player option, starts at the latest position.
            data.putLong("resume", position);
            editor.putLong("position:" + id, position).putString("record:" + id, record.toString()).apply();
            prune(activity);
        } catch (Exception ignored) {}
    }

    /**
     * Caps storage at 40 records by sorting ascending on updated and deleting the oldest records
     * with their positions; for example, 43 records lose the 3 oldest. Unparseable records are
     * neither counted nor removed.
     */
    private static void prune(Activity activity) {
        ArrayList<JSONObject> records = new ArrayList<JSONObject>();
        for (Map.Entry<String, ?> entry : prefs(activity).getAll().entrySet()) {
            if (!entry.getKey().startsWith("record:") || !(entry.getValue() instanceof String)) continue;
            try { records.add(new JSONObject((String) entry.getValue())); } catch (Exception ignored) {}
        }
        if (records.size() <= 40) return;
        Collections.sort(records, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                long left = a.optLong("updated"), right = b.optLong("updated");
                return left == right ? 0 : left < right ? -1 : 1;
            }
        });
        android.content.SharedPreferences.Editor editor = prefs(activity).edit();
        for (int i = 0; i < records.size() - 40; i++) {
            String id = records.get(i).optString("id");
            editor.remove("position:" + id).remove("record:" + id);
        }
        editor.apply();
    }

    public static void detach(Activity activity) {
        // Removing the Track first means later update calls on this activity do nothing; the final
        // position is then saved, and the failure dialog closed.
        Track track = tracks.remove(activity);
        if (track == null) return;
        Player player = track.player.get();
        if (player != null) save(activity, track, player);
        if (track.dialog != null) {
            track.dialog.dismiss();
            track.dialog = null;
        }
    }


    public static void pause(Activity activity, Object playerObject) {
        if (!(playerObject instanceof Player)) return;
        Player player = (Player) playerObject;
        Track track = tracks.get(activity);
        // A Track created here is marked resumed, so update never seeks and save may write
        // immediately.
        if (track == null) {
            // No Track yet: create one so resume() can restore the play state.
            track = new Track(player, 0L);
            track.resumed = true;
            tracks.put(activity, track);
        }
        // Repeated pauses are ignored, so wasPlaying keeps the state from before the first pause
        // rather than the paused state.
        if (track.paused) return;
        track.wasPlaying = player.getPlayWhenReady();
        track.paused = true;
        player.pause();
    }

    public static void resume(Activity activity) {
        Track track = tracks.get(activity);
        if (track == null || !track.paused) return;
        track.paused = false;
        // Restarts the 30-second start check from this moment, so time spent paused is not counted
        // as a failed start.
        track.first = SystemClock.elapsedRealtime();
        Player player = track.player.get();
        if (player != null && track.wasPlaying) player.play();
    }

    /**
     * Runs at most once per Track and is skipped while paused, while finishing, or without
     * context. It saves and pauses, reports to SourceLoad, and shows the dialog only when
     * CinemaAuto.retry returns false. The dialog is stored so attach and detach can dismiss it.
     */
    public static void failure(final Activity activity) {
        Track track = tracks.get(activity);
        final Bundle data = activity.getIntent().getBundleExtra(EXTRA);
        if (track == null || data == null || track.failed || track.paused || activity.isFinishing()) return;
        track.failed = true;
        Player player = track.player.get();
        if (player != null) { save(activity, track, player); player.pause(); }
        SourceLoad.failed(activity);
        if (CinemaAuto.retry(activity)) return;
        track.dialog = PageTheme.show(new android.app.AlertDialog.Builder(activity)
            .setTitle("Cinema playback needs attention")
            .setMessage("Try another source, or open this source’s in-app player.")
            .setPositiveButton("Sources", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int button) { choose(activity); }
            })
            .setNeutralButton("In-app player", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int button) {
                    try {
                        JSONObject selected = new JSONObject(data.getString("selected"));
                        if ("embed".equals(selected.optString("type"))) {
                            // Reopens the same embed source with forceWeb set, on a copy of the
                            // Bundle, then finishes this activity. Non-embed sources and JSON
                            // errors fall back to the source list.
                            launch(activity, new Bundle(data), selected, true);
                            activity.finish();
                        } else choose(activity);
                    } catch (Exception error) { choose(activity); }
                }
            })
            .setNegativeButton("Back", null));
    }

    /** Launches a source switch that was requested while a player was attached,
     * once the activity has stopped. */
    public static void afterStop(Activity activity) {
        Bundle next = switches.remove(activity);
        if (next == null) return;
        // Any failure while parsing the selected source is swallowed, so a bad switch simply opens
        // nothing.
        try { launch(activity, next, new JSONObject(next.getString("selected")), false); }
        catch (Exception ignored) {}
    }

    public static boolean hasContext(Activity activity) {
        return activity.getIntent().hasExtra(EXTRA);
    }

    public static void choose(final Activity activity) {
        // Saves the current position first, so the resume value read from preferences below is up
        // to date.
        Track current = tracks.get(activity);
        if (current != null && current.player.get() != null)
            save(activity, current, current.player.get());
        final Bundle data = activity.getIntent().getBundleExtra(EXTRA);
        if (data == null) return;
        try {
            final JSONArray items = new JSONArray(data.getString("sources"));
            String[] labels = new String[items.length()];
            for (int i = 0; i < labels.length; i++) {
                JSONObject item = items.getJSONObject(i);
                // Sources without a label are numbered from 1, such as "Source 3" at index 2.
                labels[i] = item.optString("label", "Source " + (i + 1));
            }
            PageTheme.show(new android.app.AlertDialog.Builder(activity).setTitle("Cinema sources")
                .setItems(labels, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int which) {
                try {
                    // Each choice works on a copy with cinema_auto off and cinema_retrying
                    // cleared. The copy takes the picked source and the stored position as resume,
                    // and the activity is finished after every branch.
                    Bundle next = new Bundle(data);
                    next.putBoolean("cinema_auto", false);
                    next.remove("cinema_retrying");
                    next.putString("selected", items.getJSONObject(which).toString());
                    next.putLong("resume", prefs(activity).getLong("position:" +
                        next.getString("id"), 0L));
                    // Copies the current intent so its other extras carry over, then points it at
                    // WebPlayerActivity for embed sources.
                    Intent intent = new Intent(activity.getIntent());
                    intent.setClassName(activity, "tv.ralnenix.client.online.WebPlayerActivity");
                    JSONObject source = items.getJSONObject(which);
                    if ("embed".equals(source.optString("type"))) {
                        intent.putExtra("url", source.optString("url"))
                            .putExtra("title", next.getString("title"))
                            .putExtra(EXTRA, next);
                        activity.startActivity(intent);
                    } else if (tracks.containsKey(activity)) {
                        // Launched later from afterStop().
                        switches.put(activity, next);
                    } else launch(activity, next, source, false);
                    activity.finish();
                } catch (Exception ignored) {}
                }
            }).setNegativeButton("Back", null));
        } catch (Exception ignored) {}
    }

    /**
     * Per-player state. The player is held weakly. first holds the elapsedRealtime of creation or
     * of the last resume(), seek is the target resume position, and savedAt is the last save time,
     * starting at 0. The flags guard the one-time seek, the start check, single failure handling
     * and pause restoration.
     */
    private static final class Track {
        final WeakReference<Player> player; long first; long seek; long savedAt;
        boolean resumed, confirmed, failed, paused, wasPlaying; AlertDialog dialog;
        Track(Player value, long start) { player = new WeakReference<Player>(value);
            seek = start; first = SystemClock.elapsedRealtime(); }
    }
}

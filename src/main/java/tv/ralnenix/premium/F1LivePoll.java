/*
 * Drives live timing data for one session on a relay, keeping per-relay state in a weak map. poll
 * first tries the aggregate live bundle. When that bundle fails, belongs to another session or has
 * no location rows, poll waits a minute before trying it again and meanwhile rotates through the
 * individual statistics endpoints. startPositions adds a once-per-second location timer with its
 * own API instance. That timer records when fresh positions last arrived, and both paths hold back
 * status messages while positions are under 20 seconds old. Every path sends rows through emit,
 * which thins them to the newest per driver and keeps only the requested session. stop cancels the
 * timer, closes the extra API and forgets the state.
 */
package tv.ralnenix.premium;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queries one selected OpenF1 session, falling back to individual statistics when the
 * aggregate live feed is incomplete. Car locations are polled on a separate timer.
 */
public final class F1LivePoll {
    /**
     * Weak keys drop a relay's state once the relay is collected; the synchronized wrapper
     * serialises lookups and inserts from different callers.
     */
    private static final Map<Object, F1LivePoll> STATES = Collections.synchronizedMap(new WeakHashMap<Object, F1LivePoll>());
    /**
     * Set by startPositions, then read by the timer thread and by stop, hence volatile.
     */
    private volatile Object positionApi;
    private ScheduledFuture<?> positions;
    private int stat;
    /**
     * Epoch-millisecond gates: the aggregate bundle is skipped until aggregateAfter (0 means every
     * poll), and individual statistics wait until statsAfter once the location timer runs.
     */
    private long aggregateAfter, statsAfter;
    private long lastPositionStart;
    /**
     * Capture time of the newest location row seen, which sizes the next location query window; 0
     * until the first row arrives.
     */
    private long latestPositionDate;
    /**
     * Capture time of the last location row judged fresh; written by the timer thread, read by
     * poll.
     */
    private volatile long freshPositionAt;

    /**
     * getDeclaredMethod searches only the runtime class itself, not its superclasses; a failure
     * inside the target is rethrown with its cause, so callers see the real error.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... values)
            throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        try { return method.invoke(target, values); }
        catch (InvocationTargetException e) { throw new Exception(e.getCause()); }
    }

    private static boolean closed(Object relay) throws Exception {
        return Boolean.TRUE.equals(StudioShell.f(relay, "closed"));
    }

    private static void status(Object listener, String message) throws Exception {
        call(listener, "status", new Class<?>[] { String.class }, message);
    }

    private static void emit(Object relay, Object listener, int session, String topic,
            JSONArray rows) throws Exception {
        // Location rows reach F1Motion in full, before they are thinned to one row per driver.
        if (topic.endsWith("location")) F1Motion.offer(listener, session, rows);
        JSONArray current = F1LiveState.newest(topic, rows);
        // Emission stops part way through if the relay closes; each row must carry the polled
        // session key, and the topic is normalised before the listener sees it.
        for (int i = 0; i < current.length() && !closed(relay); i++) {
            JSONObject item = current.getJSONObject(i);
            if (item.optInt("session_key", -1) == session)
                call(listener, "sample", new Class<?>[] { String.class, JSONObject.class },
                        F1LiveState.topic(topic), item);
        }
    }

    public static int connectTimeout(URL url) {
        // The aggregate endpoint gets a shorter connect timeout (4 s) but a longer read timeout
        // than single endpoints (15 s against 10 s).
        return url.getPath().equals("/v1/f1/live") ? 4000 : 8000;
    }

    public static int readTimeout(URL url) {
        return url.getPath().equals("/v1/f1/live") ? 15000 : 10000;
    }

    /**
     * Builds a UTC query bound without milliseconds or zone suffix; with age 60000 it yields the
     * time exactly one minute before now.
     */
    private static String since(long now, long age) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(now - age));
    }

    public static void poll(Object relay, int session, Object listener) {
        try {
            if (closed(relay)) { return; }
            F1LivePoll state = STATES.get(relay);
            // The first poll for a relay creates its state, so aggregateAfter starts at 0 and the
            // aggregate is tried at once.
            if (state == null) { state = new F1LivePoll(); STATES.put(relay, state); }
            Object api = StudioShell.f(relay, "api");
            long now = System.currentTimeMillis();
            boolean usable = false;
            if (now >= state.aggregateAfter) {
                boolean fallback = true;
                boolean unavailable = false;
                try {
                    JSONObject bundle = (JSONObject) call(api, "get", new Class<?>[] {
                            String.class, long.class
                    }, "https://watch.ralnenix.example/v1/f1/live?session_key=" + session, 0L);
                    // A bundle for another session is thrown away through the catch, which marks
                    // the aggregate unavailable.
                    if (bundle.optInt("session_key", -1) != session)
                        throw new Exception("Session mismatch");
                    String[] topics = { "location", "position", "intervals", "laps", "stints",
                            "weather", "weather_data", "race_control" };
                    int total = 0;
                    for (String name : topics) {
                        JSONArray rows = bundle.optJSONArray(name);
                        if (rows != null) {
                            total += rows.length();
                            emit(relay, listener, session, "v1/" + name, rows);
                        }
                    }
                    JSONArray errors = bundle.optJSONArray("errors");
                    JSONArray location = bundle.optJSONArray("location");
                    // Rows in other topics are not enough: a bundle with 30 lap rows but no
                    // location rows still counts as incomplete.
                    fallback = total == 0 || location == null || location.length() == 0;
                    // Messages are held back while positions are under 20 s old; freshPositionAt
                    // starts at 0, so the first poll always reports.
                    if (System.currentTimeMillis() - state.freshPositionAt > 20_000L)
                        status(listener,
                                fallback ? "Live feed incomplete \u00b7 checking individual statistics"
                                        : errors != null && errors.length() > 0
                                                ? "Connected \u00b7 some statistics unavailable"
                                                : "Connected through NimbusTV \u00b7 waiting for fresh positions");
                } catch (Exception ignored) {
                    unavailable = true;
                }
                // A complete aggregate is fetched again on the next poll; otherwise retry it after a minute.
                state.aggregateAfter = fallback || unavailable ? now + 60_000 : 0;
                // usable stays false whenever the aggregate was skipped by its one-minute gate, so
                // those polls fall through to individual statistics.
                usable = !fallback;
            }
            if (!usable && !closed(relay)) {
                // Until the location timer exists, every poll fetches statistics; afterwards at
                // most one fetch per 10 seconds.
                if (state.positions == null || now >= state.statsAfter) {
                    state.statsAfter = now + 10_000;
                    String[] statistics = { "position", "laps", "stints", "weather_data",
                            "race_control" };
                    // One statistic per round in rotation; for example counter 7 gives 7 % 5 = 2,
                    // which is "stints".
                    String stat = statistics[state.stat++ % statistics.length];
                    String suffix = stat + "?session_key=" + session;
                    // Windows: positions from the last minute, laps started in the last 10
                    // minutes, weather and race control from the last 10 minutes, and stints
                    // unfiltered.
                    if (stat.equals("position"))
                        suffix += "&date>=" + since(now, 60_000);
                    else if (stat.equals("laps"))
                        suffix += "&date_start>=" + since(now, 600_000);
                    else if (stat.equals("weather_data") || stat.equals("race_control"))
                        suffix += "&date>=" + since(now, 600_000);
                    // Without the location timer, the last 20 seconds of locations are fetched
                    // first, alongside the chosen statistic.
                    String[] urls = state.positions == null ? new String[] {
                            "location?session_key=" + session + "&date>=" + since(now, 20_000),
                            suffix
                    } : new String[] { suffix };
                    boolean responded = false;
                    for (int u = 0; u < urls.length && !closed(relay); u++) {
                        try {
                            JSONArray rows = (JSONArray) call(api, "array",
                                    new Class<?>[] { String.class, long.class }, urls[u], 0L);
                            // An empty array does not count as a response, so a round with only
                            // empty results reports data as unavailable.
                            if (rows.length() > 0) {
                                responded = true;
                                emit(relay, listener, session,
                                        state.positions == null && u == 0 ? "v1/location"
                                                : "v1/" + stat, rows);
                            }
                        } catch (Exception ignored) {}
                    }
                    if (!closed(relay) && System.currentTimeMillis() - state.freshPositionAt > 20_000L)
                        status(listener, responded
                                ? "Connected \u00b7 individual feeds \u00b7 waiting for fresh positions"
                                : "Live data unavailable \u00b7 check Live access or retry");
                }
            }
        } catch (Exception ignored) {} finally { F1UiBatch.flush(listener); }
    }

    /**
     * The timing feed is started on every call, but the location timer only once per relay state.
     * A separate API instance is built through the relay API class's Context constructor for the
     * timer's requests; the timer runs immediately and then one second after each run ends.
     */
    public static void startPositions(final Object relay, final int session,
            final Object listener) {
        F1TimingFeed.start(relay, session, listener);
        try {
            F1LivePoll state = STATES.get(relay);
            if (state == null) { state = new F1LivePoll(); STATES.put(relay, state); }
            if (state.positions != null) { return; }
            Object api = StudioShell.f(relay, "api");
            Context context = (Context) StudioShell.f(api, "app");
            Constructor<?> constructor = api.getClass().getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            final F1LivePoll ready = state;
            state.positionApi = constructor.newInstance(context);
            state.positions = ((ScheduledExecutorService) StudioShell.f(relay,
                    "timer")).scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    try {
                        if (closed(relay)) { return; }
                        long now = System.currentTimeMillis();
                        // Runs that begin under 3 s after the previous start are skipped, so a
                        // location request goes out at most every 3 s.
                        if (now - ready.lastPositionStart < 3000) { return; }
                        ready.lastPositionStart = now;
                        // The first window is 20 s; after that it spans the gap since the newest
                        // sample plus 2 s, clamped to 5–25 s. Newest sample 4 s old gives 6 s, 1 s
                        // old gives 5 s, 40 s old gives 25 s.
                        long age = ready.latestPositionDate == 0 ? 20_000
                                : Math.min(25_000, Math.max(5_000, now - ready.latestPositionDate + 2_000));
                        JSONArray rows = (JSONArray) call(ready.positionApi, "array",
                                new Class<?>[] { String.class, long.class },
                                "location?session_key=" + session + "&date>=" + since(now, age), 0L);
                        if (!closed(relay)) {
                            emit(relay, listener, session, "v1/location", rows);
                            boolean changed = false;
                            long newest = ready.latestPositionDate;
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject item = rows.optJSONObject(i);
                                if (item != null && item.optInt("session_key", -1) == session) {
                                    long captured = F1SessionRules.time(item.optString("date"));
                                    newest = Math.max(newest, captured);
                                    long lag = System.currentTimeMillis() - captured;
                                    // A row counts as fresh if captured within the last 20 s, or
                                    // up to 5 s ahead of the local clock.
                                    changed |= lag >= -5_000 && lag <= 20_000;
                                }
                            }
                            // The newest capture time advances even when nothing was fresh, so the
                            // next window shrinks toward the data actually available.
                            ready.latestPositionDate = newest;
                            if (changed) {
                                // The capture time is stored, not the current time, so poll's
                                // 20-second hold-back is measured from when the sample was taken.
                                ready.freshPositionAt = newest;
                                status(listener, "Connected \u00b7 circuit buffered 6s");
                            }
                        }
                    } catch (Exception ignored) {} finally { F1UiBatch.flush(listener); }
                }
            }, 0, 1, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
    }

    public static void stop(Object relay) {
        F1TimingFeed.stop(relay);
        // Removing the state means a later poll or startPositions starts over, with a new timer
        // and counters.
        F1LivePoll state = STATES.remove(relay);
        if (state == null) { return; }
        if (state.positions != null) { state.positions.cancel(true); }
        if (state.positionApi != null) {
            // Only the timer's own API instance is closed; the relay's API is left to the relay.
            try { call(state.positionApi, "close", new Class<?>[0]); } catch (Exception ignored) {}
        }
    }
}

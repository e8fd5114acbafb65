/*
 * Polls three timing paths for one session per panel token and passes matching rows to a target
 * object by reflection. start gives each token one feed, with a new api object and one repeating
 * job per path; stop removes the feed and closes it. Each run asks the api's array method for rows
 * in a recent UTC window and filters them through F1LiveState.newest. It passes rows of this
 * session with a positive driver number to the target's sample method, and always ends with
 * F1UiBatch.flush.
 */
package tv.ralnenix.premium;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class F1TimingFeed {
  /**
   * Holds tokens weakly, so a token dropped everywhere else loses its entry; only the synchronized
   * start and stop touch this map.
   */
  private static final Map<Object, F1TimingFeed> STATES = new WeakHashMap<>();
  private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(3);
  private final List<Object> apis = new ArrayList<>();
  private final List<ScheduledFuture<?>> jobs = new ArrayList<>();
  private volatile boolean stopped;

  private static Object call(Object value, String name, Class<?>[] kinds, Object... values) throws Exception {
    Method m = value.getClass().getDeclaredMethod(name, kinds);
    m.setAccessible(true);
    try { return m.invoke(value, values); }
    catch (InvocationTargetException e) { throw new Exception(e.getCause()); }
  }

  private static boolean closed(Object panel) {
    try { return Boolean.TRUE.equals(StudioShell.f(panel, "closed")); }
    catch (Exception error) { return true; }
  }

  private static String since(long now, long windowMs) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(now - windowMs));
  }

  /**
   * Returns without effect for a session of 0 or less, a closed token or a token that already has
   * a feed, so repeated calls never start a second set of jobs.
   */
  public static synchronized void start(Object token, int session, Object target) {
    if (session <= 0 || closed(token) || STATES.containsKey(token)) return;
    F1TimingFeed feed = new F1TimingFeed();
    STATES.put(token, feed);
    try {
      Object parent = StudioShell.f(token, "api");
      Context app = (Context) StudioShell.f(parent, "app");
      Constructor<?> ctor = parent.getClass().getDeclaredConstructor(Context.class);
      ctor.setAccessible(true);
      feed.add(token, session, target, "position", ctor.newInstance(app));
      feed.add(token, session, target, "laps", ctor.newInstance(app));
      feed.add(token, session, target, "intervals", ctor.newInstance(app));
    } catch (Exception error) {
      // Jobs scheduled before the failure are cancelled and the token is freed, so a later start
      // can try again.
      feed.close();
      STATES.remove(token);
    }
  }

  private void add(final Object panel, final int session, final Object target, final String path, final Object api) {
    apis.add(api);
    jobs.add(timer.scheduleWithFixedDelay(new Runnable() {
      private boolean initial = true;
      private long retryAt;
      @Override public void run() {
        try {
          if (stopped || closed(panel) || System.currentTimeMillis() < retryAt) return;
          if ("intervals".equals(path) && !race(target)) return;
          long now = System.currentTimeMillis();
          // The first position poll has no date filter; laps filter on date_start over the last
          // 600 s and the other paths on date over the last 120 s, e.g.
          // laps?session_key=42&date_start>= the UTC time ten minutes ago.
          String start = initial && "position".equals(path)
              ? "" : ("laps".equals(path) ? "&date_start>=" : "&date>=") + since(now, "laps".equals(path) ? 600_000L : 120_000L);
          String req = path + "?session_key=" + session + start;
          JSONArray rows = (JSONArray) call(api, "array", new Class<?>[] {String.class, long.class}, req, 0L);
          if (stopped || closed(panel)) return;
          rows = F1LiveState.newest("v1/" + path, rows);
          boolean ready = false;
          for (int index = 0; index < rows.length() && !stopped && !closed(panel); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null || row.optInt("session_key", -1) != session || row.optInt("driver_number", -1) <= 0) continue;
            call(target, "sample", new Class<?>[] {String.class, JSONObject.class}, "v1/" + path, row);
            ready = true;
          }
          // Only a run that passed at least one row ends the initial phase, so an empty first
          // position poll is repeated without a date filter.
          if (ready) initial = false;
          retryAt = 0;
        } catch (Exception error) {
          // Any failure, including a non-array result or an error from sample, makes this job's
          // runs return early for the next ten seconds.
          retryAt = System.currentTimeMillis() + 10_000L;
        } finally {
          F1UiBatch.flush(target);
        }
      }
    }, 0, "laps".equals(path) ? 3 : 2, TimeUnit.SECONDS));
  }

  /**
   * A session counts as a race when its type is Race or Sprint in any case, or else when its name
   * contains sprint but not qual; any error gives false, which skips intervals.
   */
  private static boolean race(Object target) {
    try {
      JSONObject session = (JSONObject) StudioShell.f(StudioShell.f(target, "this$0"), "session");
      String type = session.optString("session_type", "");
      if ("Race".equalsIgnoreCase(type) || "Sprint".equalsIgnoreCase(type)) return true;
      String name = session.optString("session_name").toLowerCase(Locale.US);
      return name.contains("sprint") && !name.contains("qual");
    } catch (Exception error) { return false; }
  }

  public static synchronized void stop(Object token) {
    F1TimingFeed feed = STATES.remove(token);
    if (feed != null) feed.close();
  }

  /**
   * Sets stopped first so running jobs return at their next check, then cancels and interrupts the
   * jobs, shuts the pool down and closes every api, ignoring each close failure.
   */
  private void close() {
    stopped = true;
    for (ScheduledFuture<?> job : jobs) job.cancel(true);
    timer.shutdownNow();
    for (Object api : apis) try { call(api, "close", new Class<?>[0]); } catch (Exception ignored) {}
  }
}

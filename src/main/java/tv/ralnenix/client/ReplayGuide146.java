/*
 * Shows a full-screen catch-up TV guide dialog over the main activity. install adds a launch
 * button to a side panel. The constructor copies the activity's visible channels and the provider
 * connection's base, user and password fields by reflection, and onCreate builds the controls and
 * starts one background fetch of the live stream list. Channels whose stream id advertises an
 * archive of 1–30 days become rows, and render lays out five at a time against a three-hour window
 * starting at anchor, fetching uncached listings on the single worker thread. A generation counter
 * and alive() let late worker results be dropped, and choosing a programme may build a timeshift
 * URL handed to the activity's providerPlay method.
 */
package tv.ralnenix.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplayGuide146 extends Dialog {
  /**
   * Width of the visible timeline in milliseconds (three hours). move steps by it, and render and
   * paint turn times into pixels by dividing by it.
   */
  private static final long THREE = 10800000L;
  /**
   * Rows per page; render shows rows page*5 up to page*5+5, clipped to the row count.
   */
  private static final int PAGE = 5;
  /**
   * Caps how many listing entries load reads from one response; later entries are ignored.
   */
  private static final int MAX_PROGRAMMES = 2048;
  /**
   * Caps how many stream-list entries loadMetadata examines; later entries are ignored.
   */
  private static final int MAX_CHANNELS = 10000;
  private static final int BG = 0xFF0F0E14;
  private static final int PANEL = 0xFF1D2026;
  private static final int BLUE = 0xFF30343C;
  private static final int TEXT = 0xFFF5F3F8;
  private static final int MUTED = 0xFFBDB6C7;
  /**
   * At most one guide per activity: install's click handler refuses to open another while the
   * registered one is showing, and dismissal removes the entry. Weak keys let a finished activity
   * be collected.
   */
  private static final Map<MainActivity, ReplayGuide146> OPEN = new WeakHashMap<>();
  /**
   * One listing entry: start and end in epoch milliseconds (0 when the timestamp did not parse),
   * Base64-decoded text with tags stripped, and the provider's has_archive flag.
   */
  static final class Programme {
    long start;
    long end;
    String title;
    String description;
    boolean archive;

    private Programme() {}
  }
  /**
   * A permitted channel matched to a provider stream id that advertises an archive; days is that
   * archive length, always 1 to 30 once loadMetadata accepts it.
   */
  static final class Row {
    Playlist.Channel channel;
    String sid;
    int days;

    private Row() {}
  }

  private final MainActivity host;
  private final Xtream.Connection owner;
  /**
   * Snapshot of the activity's channel list taken at construction; later changes to the activity's
   * list do not reach this dialog.
   */
  private final List<Playlist.Channel> permitted;
  private final List<Row> rows = new ArrayList<>();
  /**
   * All network work runs here one task at a time in submission order; dismissal calls
   * shutdownNow.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Listings keyed by stream id, written only on the UI thread after a successful fetch, so later
   * renders paint without refetching.
   */
  private final Map<String, List<Programme>> cache = new HashMap<>();
  private final boolean television;
  private LinearLayout root, grid, detail;
  private TextView status;
  private View programmeFocus;
  private int page;
  /**
   * Incremented by every render and by dismissal. Each load task captures the value current at its
   * render and discards its result for painting once it has changed.
   */
  private volatile int generation;
  private volatile boolean closed;
  /**
   * Start of the visible window in epoch milliseconds; every value assigned comes from
   * ReplayRules146.anchor or from move.
   */
  long anchor;
  private String base, user, password;
  /**
   * The connection a worker request is using, published so dismissal can close it mid-read. It is
   * cleared afterwards only if no newer request has replaced it.
   */
  private volatile Xtream.CancellableTransport transport;

  ReplayGuide146(MainActivity host) throws Exception {
    super(host);
    this.host = host;
    this.owner = Session.provider;
    television = TvUi.television(host);
    anchor = ReplayRules146.anchor(System.currentTimeMillis());
    // The channel list and credentials are private to other classes, so they are read reflectively.
    Method visibleChannels = MainActivity.class.getDeclaredMethod("visibleChannels", String.class);
    visibleChannels.setAccessible(true);
    @SuppressWarnings("unchecked")
    List<Playlist.Channel> visible = (List<Playlist.Channel>) visibleChannels.invoke(host, new Object[1]);
    permitted = new ArrayList<>(visible);
    // Any missing field or reflection failure throws out of the constructor, and install's click
    // handler turns that into the reconnect toast.
    base = secret("base");
    user = secret("user");
    password = secret("password");
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Teardown order matters: closed and generation change before the transport is closed, so a
    // worker callback that wakes from the aborted read sees alive() false and a stale generation.
    // shutdownNow then interrupts the worker.
    setOnDismissListener(dialog -> {
      OPEN.remove(host);
      closed = true;
      generation++;
      Xtream.CancellableTransport active = transport;
      if (active != null) active.close();
      worker.shutdownNow();
      cache.clear();
      rows.clear();
      user = password = base = null;
    });
  }

  /**
   * Adds the button only when a provider session exists and is not cached. The same checks repeat
   * at click time because the session can change after install. Errors while building the button
   * are swallowed so the side panel still builds.
   */
  public static void install(MainActivity host, LinearLayout side) {
    if (Session.provider == null || Session.provider.cached) return;
    try {
      Button button = new Button(host);
      button.setText("Watch from start & Catch up");
      button.setTextColor(TEXT);
      button.setTextSize(15);
      button.setAllCaps(false);
      button.setBackgroundDrawable(states(host));
      button.setOnClickListener(v -> {
        if (Session.provider == null || Session.provider.cached || host.isFinishing()) return;
        ReplayGuide146 live = OPEN.get(host);
        if (live != null && live.isShowing()) return;
        try {
          ReplayGuide146 dialog = new ReplayGuide146(host);
          // Registered before show, so a second click arriving during show finds a live entry.
          OPEN.put(host, dialog);
          dialog.show();
        } catch (Exception failed) {
          Toast.makeText(host, "Reconnect to load catch-up TV.", Toast.LENGTH_LONG).show();
        }
      });
      LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, dp(host,48));
      parameters.bottomMargin = dp(host,12);
      side.addView(button, parameters);
    } catch (Exception ignored) {}
  }

  /**
   * Reads a private String field of the connection captured at construction, not of whatever
   * Session.provider holds later.
   */
  private String secret(String name) throws Exception {
    Field field = Xtream.Connection.class.getDeclaredField(name);
    field.setAccessible(true);
    return (String) field.get(owner);
  }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    setOwnerActivity(host);
    root = column();
    root.setPadding(dp(18), dp(16), dp(18), dp(14));
    root.setBackgroundColor(BG);
    setContentView(root);
    build();
    loadMetadata();
    // Checks every 500 ms while open and dismisses once alive() fails or the activity window has
    // lost its token. The closed test ends the loop after dismissal, whatever caused it.
    root.postDelayed(new Runnable() { @Override public void run() {
      if (closed) return;
      if (!alive() || host.getWindow().getDecorView().getWindowToken() == null)
        dismiss();
      else
        root.postDelayed(this, 500L);
    }}, 500L);
  }

  /**
   * The layout and background are applied after super.show() so the dialog window fills the screen
   * with the guide colour.
   */
  @Override public void show() {
    super.show();
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    getWindow().setBackgroundDrawable(new ColorDrawable(BG));
  }

  /**
   * Single gate for UI work. The session is compared by identity with the connection captured at
   * construction, so a reconnect that replaces Session.provider closes the guide even if the new
   * session is equivalent.
   */
  private boolean alive() {
    return !closed
        && isShowing()
        && !host.isFinishing()
        && Session.provider == owner
        && !owner.cached;
  }

  private LinearLayout column() {
    LinearLayout value = new LinearLayout(host);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  private LinearLayout line() {
    LinearLayout value = new LinearLayout(host);
    value.setGravity(Gravity.CENTER_VERTICAL);
    return value;
  }

  private TextView text(String value, int size, int colour) {
    TextView view = new TextView(host);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(colour);
    return view;
  }

  private int dp(int value) { return dp(host, value); }

  /**
   * Rounds half up. For example, 13 dp at density 1.5 gives 19.5 + 0.5 = 20 px.
   */
  private static int dp(Context c, int v) {
    return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
  }

  private static GradientDrawable shape(int fill, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(6);
    drawable.setStroke(2, stroke);
    return drawable;
  }

  /**
   * StateListDrawable uses the first matching entry, so pressed must come before focused and the
   * empty state set must come last as the default.
   */
  private static StateListDrawable states(Context context) {
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[]{android.R.attr.state_pressed},
        shape(0xFF245B9E, Color.WHITE));
    states.addState(new int[]{android.R.attr.state_focused},
        shape(BLUE, Color.WHITE));
    states.addState(new int[]{}, shape(PANEL, 0xFF344154));
    return states;
  }

  private Button button(String value, Runnable action) {
    Button button = new Button(host);
    button.setText(value);
    button.setTextSize(television ? 13 : 12);
    button.setTextColor(TEXT);
    button.setAllCaps(false);
    button.setBackgroundDrawable(states(host));
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setPadding(dp(10),dp(6),dp(10),dp(6));
    // Swallow auto-repeated confirm keys so a held button does not fire repeatedly.
    button.setOnKeyListener((view, key, event) ->
        (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
            || key == KeyEvent.KEYCODE_NUMPAD_ENTER)
        && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0);
    // Ignores clicks within 450 ms of the last accepted one and all clicks once alive() is false.
    // lastClick starts at -1000, so the first click always passes because elapsedRealtime is never
    // negative.
    button.setOnClickListener(new View.OnClickListener() {
      long lastClick = -1000;
      @Override public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < 450 || !alive()) return;
        lastClick = now;
        action.run();
      }
    });
    return button;
  }

  private void addButton(LinearLayout parent, String label, Runnable action) {
    Button view = button(label, action);
    // Zero width with weight 1 gives every button in a row an equal share.
    LinearLayout.LayoutParams parameters =
        new LinearLayout.LayoutParams(0, dp(42), 1);
    parameters.setMargins(dp(2), dp(4), dp(2), dp(4));
    parent.addView(view, parameters);
  }

  /**
   * Formats in the default locale and time zone, the zone whose ID build shows under the title.
   */
  private String date(long value, String format) {
    SimpleDateFormat full = new SimpleDateFormat(format, Locale.getDefault());
    return full.format(new Date(value));
  }

  /**
   * Runs once from onCreate and builds the fixed chrome only. render fills grid and rewrites
   * status; select replaces detail.
   */
  private void build() {
    root.removeAllViews();
    LinearLayout header = line();
    header.addView(text("Catch-up TV", television ? 23 : 21, TEXT),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    header.addView(button("Close", ReplayGuide146.this::dismiss),
        new LinearLayout.LayoutParams(dp(80), dp(42)));
    root.addView(header);
    root.addView(text("Earlier programmes · Select for details · "
        + TimeZone.getDefault().getID(), 12, MUTED));
    LinearLayout controls = line();
    addButton(controls, "‹ Earlier", () -> move(-THREE));
    addButton(controls, "Date", ReplayGuide146.this::dates);
    // Unlike move, Now resets the anchor without any range check.
    addButton(controls, "Now", () -> {
      anchor = ReplayRules146.anchor(System.currentTimeMillis());
      render();
    });
    addButton(controls, "Later ›", () -> move(THREE));
    root.addView(controls);
    status = text("Loading catch-up channels…", 13, MUTED);
    root.addView(status);
    detail = column();
    detail.setPadding(dp(10),dp(8),dp(10),dp(8));
    detail.setBackgroundColor(PANEL);
    root.addView(detail,new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,dp(television ? 105:130)));
    detail.addView(text("Choose a programme", 18, TEXT));
    detail.addView(text("Replay is available only on channels with a supplied "
        + "archive. No recording starts while browsing.", 13, MUTED));
    ScrollView vertical = new ScrollView(host);
    grid = column();
    vertical.addView(grid);
    root.addView(vertical, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout paging = line();
    addButton(paging, "Previous channels", () -> {
      // Previous stops at page 0.
      if (page > 0) { page--; render(); }
    });
    addButton(paging, "Next channels", () -> {
      // Next advances only while rows remain beyond this page. With 12 rows, page 2 shows rows
      // 10–11, and (2+1)*5 = 15 is not below 12, so it stops there.
      if ((page + 1) * PAGE < rows.size()) { page++; render(); }
    });
    root.addView(paging);
  }

  /**
   * Accepts a new anchor only between 30 days before now and three hours after now. A rejected
   * move leaves both the anchor and the layout untouched.
   */
  private void move(long delta) {
    long now = System.currentTimeMillis();
    long requested = anchor + delta;
    if (requested >= now - 30L * 24 * 60 * 60 * 1000L
        && requested <= now + THREE) {
      anchor = requested;
      render();
    }
  }

  /**
   * Offers Today plus one entry per earlier day up to the longest archive among rows, capped at
   * 30. Rows with 3 and 7 days give 8 labels.
   */
  private void dates() {
    int archive = 0;
    for (Row row : rows) archive = Math.max(archive, row.days);
    long now = System.currentTimeMillis();
    String[] labels = new String[Math.min(archive,30) + 1];
    for (int index = 0; index < labels.length; index++)
      labels[index] = index == 0 ? "Today" : date(now - index * 86400000L,
          "EEE d MMM");
    new AlertDialog.Builder(host).setTitle("Choose day")
        .setItems(labels, (dialog, choice) -> {
          Calendar day = Calendar.getInstance();
          day.add(Calendar.DAY_OF_MONTH, -choice);
          // Today keeps the current hour. Earlier days are pinned to 18:00 local time before
          // ReplayRules146.anchor is applied.
          day.set(Calendar.HOUR_OF_DAY, choice == 0 ? day.get(Calendar.HOUR_OF_DAY) : 18);
          day.set(Calendar.MINUTE, 0);
          day.set(Calendar.SECOND, 0);
          day.set(Calendar.MILLISECOND, 0);
          anchor = ReplayRules146.anchor(day.getTimeInMillis());
          render();
        }).setNegativeButton("Back", null).show();
  }

  private String api(String action) {
    return Xtream.api(base, user, password, action);
  }

  /**
   * Worker-thread request for one JSON object. It refuses once closed or after the session
   * changes, and the finally block closes the transport whether or not reading or parsing
   * succeeds.
   */
  private JSONObject request(String address) throws Exception {
    if (closed || Session.provider != owner) throw new IOException("Session closed");
    Xtream.CancellableTransport network = owner.guideNetwork();
    transport = network;
    try {
      return new JSONObject(new String(ProviderBody.bytes(
          network.open(address), "EPG"), "UTF-8"));
    } finally {
      network.close();
      if (transport == network) transport = null;
    }
  }

  /**
   * Two-phase matching on the worker. The stream list is reduced to a map of stream id to archive
   * days, then each permitted channel is kept only if its URL is exactly this account's live
   * prefix plus an archived id. Results are published to rows on the UI thread.
   */
  private void loadMetadata() {
    worker.execute(() -> {
      List<Row> found = new ArrayList<>();
      if (closed || Session.provider != owner) return;
      try {
        Xtream.CancellableTransport network = owner.guideNetwork();
        transport = network;
        JSONArray streams;
        try {
          streams = new JSONArray(new String(ProviderBody.bytes(
              network.open(api("get_live_streams")), "EPG"), "UTF-8"));
        } finally {
          network.close();
          if (transport == network) transport = null;
        }
        Map<String, Integer> archive = new HashMap<>();
        for (int index = 0; index < streams.length() && index < MAX_CHANNELS; index++) {
          JSONObject item = streams.optJSONObject(index);
          // Only streams with tv_archive exactly 1 are considered.
          if (item == null || item.optInt("tv_archive") != 1) continue;
          String sid = item.optString("stream_id");
          int days = item.optInt("tv_archive_duration");
          // The id must be 1–18 digits with no leading zero, and the duration must be 1 to 30
          // days; other entries are skipped.
          if (sid.matches("[1-9][0-9]{0,17}") && days > 0 && days <= 30)
            archive.put(sid, days);
        }
        String prefix = base + "/live/" + Xtream.encode(user) + "/"
            + Xtream.encode(password) + "/";
        for (Playlist.Channel channel : permitted) {
          // The prefix embeds the encoded user and password, so channels from another account or
          // source never match.
          if (!channel.providerLive || !channel.url.startsWith(prefix)) continue;
          String tail = channel.url.substring(prefix.length());
          if (!tail.matches("[1-9][0-9]{0,17}\\.(ts|m3u8)")) continue;
          // For example, a tail of 123.m3u8 yields stream id 123.
          String sid = tail.substring(0, tail.lastIndexOf('.'));
          if (!archive.containsKey(sid)) continue;
          Row row = new Row();
          row.channel = channel;
          row.sid = sid;
          row.days = archive.get(sid);
          found.add(row);
        }
        host.runOnUiThread(() -> {
          if (!alive()) return;
          // Rows are only ever appended here, once, and only if the dialog is still alive.
          rows.addAll(found);
          render();
        });
      } catch (Exception failed) {
        host.runOnUiThread(() -> {
          if (alive()) status.setText("Catch-up data unavailable. Close and reopen to retry; live TV remains available.");
        });
      }
    });
  }

  /**
   * Rebuilds the visible grid from scratch. Taking a new generation first means listing loads
   * started by earlier renders will not paint into the views removed here.
   */
  final void render() {
    if (!alive()) return;
    int current = ++generation;
    grid.removeAllViews();
    long now = System.currentTimeMillis();
    status.setText(date(anchor, "EEE d MMM · HH:mm") + " – "
        + date(anchor + THREE, "HH:mm z") + "  ·  " + rows.size()
        + " catch-up channels");
    if (rows.isEmpty()) {
      grid.addView(text("No catch-up channels advertised by this account.", 16, MUTED));
      return;
    }
    List<Row> visible = new ArrayList<>(rows.subList(page * PAGE,
        Math.min(rows.size(), page * PAGE + PAGE)));
    LinearLayout body = line();
    LinearLayout names = column(), timeline = column();
    int channelWidth = television ? 150 : 100;
    int cellWidth = television ? 140 : 110;
    names.addView(text("Channel", 12, MUTED),
        new LinearLayout.LayoutParams(-1, dp(30)));
    LinearLayout ruler = line();
    // Six 30-minute marks span exactly the three-hour window.
    for (int slot = 0; slot < 6; slot++) {
      TextView mark = text(date(anchor + slot * 1800000L, "HH:mm"), 12, MUTED);
      mark.setPadding(dp(5),0,0,0);
      ruler.addView(mark, new LinearLayout.LayoutParams(dp(cellWidth), dp(30)));
    }
    timeline.addView(ruler);
    for (Row row : visible) {
      names.addView(button(row.channel.name, () -> chooseLive(row)),
          new LinearLayout.LayoutParams(-1, dp(62)));
      LinearLayout track = line();
      track.setBackgroundColor(PANEL);
      timeline.addView(track,
          new LinearLayout.LayoutParams(dp(cellWidth * 6), dp(62)));
      // Cached listings paint immediately; otherwise a placeholder shows until load finishes.
      List<Programme> cached = cache.get(row.sid);
      if (cached != null) paint(track, row, cached, cellWidth);
      else {
        track.addView(text("Loading programme listings…", 13, MUTED));
        load(row, track, cellWidth, current);
      }
    }
    body.addView(names, new LinearLayout.LayoutParams(dp(channelWidth),
        ViewGroup.LayoutParams.WRAP_CONTENT));
    HorizontalScrollView horizontal = new HorizontalScrollView(host);
    FrameLayout scrollable = new FrameLayout(host);
    scrollable.addView(timeline, new FrameLayout.LayoutParams(
        dp(cellWidth * 6), ViewGroup.LayoutParams.WRAP_CONTENT));
    // The now indicator and footer appear only when the current time falls inside the window.
    if (now >= anchor && now < anchor + THREE) {
      View phase = new View(host);
      phase.setBackgroundColor(0xFF72A7FF);
      phase.setFocusable(false);
      phase.setClickable(false);
      FrameLayout.LayoutParams indicator = new FrameLayout.LayoutParams(
          dp(2), dp(30 + visible.size() * 62));
      // Position is proportional to elapsed time and is computed in long before dividing. For
      // example, 90 minutes into the window with a 660 px timeline gives 5400000*660/10800000 =
      // 330 px.
      indicator.leftMargin = (int) ((now - anchor) * dp(cellWidth * 6) / THREE);
      scrollable.addView(phase, indicator);
    }
    horizontal.addView(scrollable);
    horizontal.setHorizontalScrollBarEnabled(true);
    body.addView(horizontal, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    grid.addView(body);
    if (now >= anchor && now < anchor + THREE)
      grid.addView(text("● NOW  " + date(now, "HH:mm")
          + "  ·  Select a current programme to watch from start", 12, 0xFF72A7FF));
  }

  /**
   * Fetches one channel's listings covering its whole archive (prev_days = days) plus one day. The
   * task exits early if its render is already stale. A successful result is cached even when
   * stale, but it is painted only while its generation is still current.
   */
  private void load(Row row, LinearLayout track, int cellWidth, int current) {
    worker.execute(() -> {
      List<Programme> output = new ArrayList<>();
      if (closed || Session.provider != owner || generation != current) return;
      try {
        JSONObject response = request(api("get_simple_data_table")
            + "&stream_id=" + row.sid + "&prev_days=" + row.days + "&num_days=1");
        JSONArray listings = response.optJSONArray("epg_listings");
        if (listings != null) for (int index = 0; index < listings.length()
            && index < MAX_PROGRAMMES; index++) {
          JSONObject item = listings.optJSONObject(index);
          if (item == null) continue;
          Programme programme = new Programme();
          programme.start = epoch(item.optString("start_timestamp"));
          programme.end = epoch(item.optString("stop_timestamp"));
          programme.title = decode(item.optString("title"));
          programme.description = decode(item.optString("description"));
          programme.archive = item.optInt("has_archive") == 1;
          // Keeps only entries ReplayRules146.valid accepts and whose decoded title is not blank.
          if (ReplayRules146.valid(programme.start, programme.end)
              && !programme.title.trim().isEmpty()) output.add(programme);
        }
        // Sorted by start so paint can walk the window left to right.
        Collections.sort(output, new Comparator<Programme>() {
          @Override public int compare(Programme first, Programme second) {
            return Long.compare(first.start, second.start);
          }
        });
        host.runOnUiThread(() -> {
          if (!alive()) return;
          cache.put(row.sid, output);
          if (generation == current) paint(track, row, output, cellWidth);
        });
      } catch (Exception failed) {
        host.runOnUiThread(() -> {
          if (alive() && generation == current) {
            track.removeAllViews();
            track.addView(text("Guide unavailable · Close and reopen to retry", 12, 0xFFABB6C6));
          }
        });
      }
    });
  }

  /**
   * Walks programmes in start order, clipping each to the window and to where the previous cell
   * ended, so overlapping entries are trimmed. Uncovered time is filled with dashes. In a window
   * from 18:00 to 21:00 that is 660 px wide, a 17:30–18:45 programme gives a 165 px cell, and a
   * following one starting at 19:00 gets a 55 px gap first.
   */
  private void paint(LinearLayout track, final Row row,
      List<Programme> all, int cellWidth) {
    track.removeAllViews();
    long position = anchor, end = anchor + THREE;
    int width = dp(cellWidth * 6);
    for (Programme item : all) {
      // Also skips entries wholly covered by earlier ones, since position has already moved past
      // their end.
      if (item.end <= position || item.start >= end) continue;
      long left = Math.max(position, item.start);
      long right = Math.min(end, item.end);
      if (left > position) gap(track, (int) ((left - position) * width / THREE));
      long now = System.currentTimeMillis();
      // The ↶ marker means replay is allowed now. Otherwise a programme airing now gets · NOW.
      String state = ReplayRules146.replay(item.start, item.end, now, row.days,
          item.archive) ? " ↶" : item.start <= now && item.end > now ? " · NOW" : "";
      Button cell = button(item.title + state, () -> select(row, item));
      cell.setTextSize(12);
      cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      cell.setMaxLines(2);
      track.addView(cell, new LinearLayout.LayoutParams(
          Math.max(1, (int) ((right - left) * width / THREE)), dp(60)));
      position = right;
      if (position >= end) break;
    }
    // Fills the remainder of the window after the last programme, or the whole window if none
    // overlap it.
    if (position < end) gap(track, (int) ((end - position) * width / THREE));
  }

  private void gap(LinearLayout track, int width) {
    TextView empty = text("—", 12, MUTED);
    empty.setGravity(Gravity.CENTER);
    track.addView(empty, new LinearLayout.LayoutParams(width, dp(60)));
  }

  /**
   * Converts seconds to milliseconds. Non-numeric, non-positive or too-large values (100000000000
   * seconds or more) all return 0.
   */
  private static long epoch(String value) {
    try {
      long seconds = Long.parseLong(value);
      return seconds > 0 && seconds < 100_000_000_000L ? seconds * 1000L : 0;
    } catch (Exception invalid) { return 0; }
  }

  /**
   * Base64 is decoded to UTF-8, anything between angle brackets is removed, and the result is
   * trimmed. Any decoding failure gives an empty string, so load then drops the entry as untitled.
   */
  private static String decode(String value) {
    try {
      return new String(Base64.decode(value, Base64.DEFAULT), "UTF-8")
          .replaceAll("<[^>]*>", "").trim();
    } catch (Exception invalid) { return ""; }
  }

  /**
   * Remembers the focused timeline cell, when focus lies inside grid, so Back on a television
   * returns to it. Play now is always offered; Catch up or Watch from start is added only if
   * ReplayRules146 allows it at this moment.
   */
  private void select(Row row, Programme programme) {
    View focused = getCurrentFocus();
    ViewParent parent = focused == null ? null : focused.getParent();
    while (parent != null) {
      if (parent == grid) {
        programmeFocus = focused;
        break;
      }
      parent = parent.getParent();
    }
    long now = System.currentTimeMillis();
    detail.removeAllViews();
    TextView title = text(programme.title + "  ·  " + date(programme.start, "HH:mm") + "–"
        + date(programme.end, "HH:mm"), 17, TEXT);
    title.setMaxLines(1);
    detail.addView(title);
    TextView body = text(programme.description, 12, MUTED);
    body.setMaxLines(1);
    detail.addView(body);
    LinearLayout actions = line();
    addButton(actions, "Play now", () -> play(row, null));
    if (ReplayRules146.replay(programme.start, programme.end, now, row.days,
        programme.archive))
      addButton(actions, "Catch up", () -> play(row, programme));
    else if (ReplayRules146.restart(programme.start, programme.end, now, row.days))
      addButton(actions, "Watch from start", () -> play(row, programme));
    else detail.addView(text(programme.start > now
        ? "Coming up · Not yet broadcast"
        : "Replay unavailable or outside the archive window", 12, MUTED));
    detail.addView(actions);
    if (television)
      actions.getChildAt(actions.getChildCount() - 1).requestFocus();
  }

  /**
   * On a television, Back while focus sits inside the detail panel returns to the remembered
   * timeline cell instead of closing. That needs the cell still attached, which a render can undo.
   */
  @Override public void onBackPressed() {
    View focused = getCurrentFocus();
    if (television && programmeFocus != null
        && programmeFocus.getWindowToken() != null) {
      ViewParent parent = focused == null ? null : focused.getParent();
      while (parent != null) {
        if (parent == detail) {
          programmeFocus.requestFocus();
          return;
        }
        parent = parent.getParent();
      }
    }
    super.onBackPressed();
  }

  final void chooseLive(Row row) {
    new AlertDialog.Builder(host).setTitle(row.channel.name)
        .setMessage("Watch this channel live? Select a programme in the timeline for replay.")
        .setPositiveButton("Play now", (dialog, choice) -> play(row, null))
        .setNegativeButton("Back", null).show();
  }

  /**
   * Rechecks the replay rules at play time because time has passed since the details were shown.
   * If neither rule holds, the details are redrawn instead of playing.
   */
  private void play(Row row, Programme programme) {
    if (!alive()) return;
    try {
      Playlist.Channel target = row.channel;
      if (programme != null) {
        long now = System.currentTimeMillis();
        if (!ReplayRules146.replay(programme.start, programme.end, now, row.days,
            programme.archive) && !ReplayRules146.restart(programme.start,
            programme.end, now, row.days)) {
          select(row, programme);
          return;
        }
        // The timeshift path is base/timeshift/user/password/minutes/stamp/id.ts, with minutes and
        // stamp supplied by ReplayRules146.
        String url = base + "/timeshift/" + Xtream.encode(user) + "/"
            + Xtream.encode(password) + "/"
            + ReplayRules146.minutes(programme.start, programme.end) + "/"
            + ReplayRules146.stamp(programme.start) + "/" + row.sid + ".ts";
        // The channel key is built from the stream id and programme start, so the same programme
        // always yields the same key.
        target = new Playlist.Channel(owner.stable("catchup",
            row.sid + ":" + programme.start), programme.title + " · "
            + row.channel.name, row.channel.group, url, "",
            row.channel.logoUrl, true);
      }
      Method providerPlay = MainActivity.class.getDeclaredMethod("providerPlay", Playlist.Channel.class);
      providerPlay.setAccessible(true);
      providerPlay.invoke(host, target);
      // The guide closes only after providerPlay returns normally; on failure it stays open and
      // shows a toast.
      dismiss();
    } catch (Exception failed) {
      Toast.makeText(host, "Playback could not start. Reconnect and try again.",
          Toast.LENGTH_LONG).show();
    }
  }
}

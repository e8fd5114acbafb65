/*
 * Builds an Android panel for Formula 1 data: a header with session, access and refresh buttons,
 * six page tabs, a status line and a content area that each page redraws. Every page load goes
 * through task, which takes a new generation token, stops replay, live data and the previous
 * F1Data, runs a Job on one background thread, and posts its render back to the main thread only
 * if the token is still current. The Circuit and Race control pages share per-session state
 * (session, drivers, order, gaps, tyres, laps, weather, messages). That state is filled first by
 * dashboard, then by loadDetails and by live stream samples. A recorded lap can be replayed by a
 * timer that moves a scaled clock across a ReplayTimeline. The host must call pause, resume and
 * close so that background work and timers stop with the Activity.
 */
package tv.ralnenix.client.sports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.premium.F1LiveState;
import tv.ralnenix.premium.F1SessionRules;
import tv.ralnenix.premium.F1Table;
import tv.ralnenix.premium.F1UiBatch;
import tv.ralnenix.premium.PageTheme;

/**
 * A vertical LinearLayout tied to one Activity. closed, paused and generation are volatile because
 * worker threads read them through valid, while views and maps are changed inside main-thread
 * runnables.
 */
final class F1Panel extends LinearLayout {

    /**
     * One page load. fetch runs on the worker thread with the fresh F1Data and returns a Runnable
     * that task later runs on the main thread to add the views. Any exception thrown here makes
     * task show its error card instead.
     */
    interface Job {
        Runnable fetch(F1Data data) throws Exception;
    }

    private final Activity owner;
    private final TextView status;
    private final LinearLayout content;
    /**
     * Tab buttons keyed by page name in insertion order, so task can mark as selected only the tab
     * whose key equals the page being loaded.
     */
    private final Map<String, Button> navigation = new LinkedHashMap<>();
    /**
     * The F1Data of the current load. task closes the previous one before replacing it, pause
     * closes it, and sessionPicker reads it from the worker to list sessions.
     */
    private F1Data api;
    private F1Stream stream;
    private F1Relay relay;
    private boolean liveConnected;
    /**
     * closed is set once by close. paused is set by pause and cleared by resume. valid and the
     * timers check both before doing anything.
     */
    private volatile boolean closed;
    private volatile boolean paused;
    /**
     * Incremented by every task and by pause. Each asynchronous step captures the value it started
     * under and drops its result once the counter has moved on.
     */
    private volatile int generation;

    /**
     * Main-thread handler for all view updates and timers. The single-thread executor runs fetches
     * strictly one after another, so a new load waits in the queue behind any earlier job still
     * running.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Per-driver state keyed by driver number. order holds position rows, gaps interval rows,
     * tyres stint rows and laps lap rows, and a later row for the same driver replaces the earlier
     * one.
     */
    private final Map<Integer, JSONObject> order = new HashMap<>();
    private final Map<Integer, JSONObject> gaps = new HashMap<>();
    private final Map<Integer, JSONObject> tyres = new HashMap<>();
    private final Map<Integer, JSONObject> laps = new HashMap<>();
    /**
     * outline holds the points used to draw the track shape. replay holds every driver's location
     * samples for the recorded lap.
     */
    private final List<JSONObject> outline = new ArrayList<>();
    private final List<JSONObject> replay = new ArrayList<>();
    private JSONArray drivers = new JSONArray();
    private JSONObject session = new JSONObject();
    private JSONObject weather = new JSONObject();
    /**
     * Race-control message texts, oldest first. loadDetails adds at most the last 12, and the live
     * listener trims the list back to 12.
     */
    private final ArrayList<String> messages = new ArrayList<>();
    /**
     * Becomes true once a recorded lap has supplied the outline, which stops live location samples
     * from extending it.
     */
    private boolean recordedOutline;
    /**
     * Set when a session was picked in sessionPicker, so dashboard reuses that session instead of
     * asking for the latest one; access clears it.
     */
    private boolean manualSession;
    private CircuitView circuit;
    private TextView liveLabel;
    private TextView weatherLabel;
    private TextView countdownLabel;
    private Button replayButton;
    private Button speedButton;
    private LinearLayout tower;
    private boolean replaying;
    private boolean replayPlaying;
    private boolean replayCompleted;
    private ReplayTimeline timeline;
    /**
     * Replay clock in epoch milliseconds. replayStart and replayEnd bound the recorded lap,
     * replayAt is the simulated moment, and replayClock is the last elapsedRealtime reading used
     * to advance it.
     */
    private long replayStart;
    private long replayEnd;
    private long replayClock;
    private long lastReplayLabel;
    private long replayAt;
    /**
     * Multiplier applied to elapsed real time during replay; the speed button cycles it through 1,
     * 2 and 4.
     */
    private int replaySpeed = 1;
    private int replayIndex;
    /**
     * Time of the newest accepted live location sample in epoch milliseconds, or 0 while none has
     * arrived; the clock uses it to compute the position age.
     */
    private long lastLocation;
    private long lastUi;
    /**
     * Start time of the next race, stored by calendar and read by calendarClock each minute.
     */
    private long nextRaceAt;
    /**
     * Name of the page last passed to task; Refresh and resume reload it.
     */
    private String page = "Circuit";
    private String connection = "Historical / latest session";
    private String favourite = "";

    /**
     * Builds the fixed chrome once, then starts the Circuit page. The favourite driver name is
     * read from the sports_live preferences so that the star and the highlight persist across
     * launches.
     */
    F1Panel(Activity owner) {
        super(owner);
        this.owner = owner;
        setOrientation(VERTICAL);
        favourite = owner.getSharedPreferences("sports_live", 0)
                .getString("favourite_driver", "");
        setPadding(F1Ui.dp(owner, 4), 0, F1Ui.dp(owner, 4), 0);

        LinearLayout header = new LinearLayout(owner);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = new LinearLayout(owner);
        titles.setOrientation(VERTICAL);
        F1Ui.heading(titles, "F1 race centre");
        F1Ui.note(titles, "Your race weekend, in one place");
        header.addView(titles, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button session = F1Ui.button(owner, "Session",
                new Runnable() { public void run() { sessionPicker(); } });
        Button access = F1Ui.button(owner, "Live access",
                new Runnable() { public void run() { access(); } });
        Button refresh = F1Ui.button(owner, "Refresh",
                new Runnable() { public void run() { load(page); } });
        // Below 600dp of width, the three buttons sit on their own row under the titles, each with
        // width 0 and weight 1. Otherwise they sit inside the header row at fixed widths: 112dp
        // for Live access and 96dp for the others.
        boolean compact = owner.getResources().getConfiguration().screenWidthDp < 600;
        LinearLayout controls = new LinearLayout(owner);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        Button[] buttons = { session, access, refresh };
        for (Button button : buttons) {
            LayoutParams parameters = new LayoutParams(compact ? 0
                    : F1Ui.dp(owner, button == access ? 112 : 96), F1Ui.dp(owner, 48), compact ? 1 : 0);
            parameters.leftMargin = F1Ui.dp(owner, 6);
            parameters.rightMargin = F1Ui.dp(owner, 6);
            controls.addView(button, parameters);
        }
        if (compact) {
            addView(header);
            LayoutParams expanded = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            expanded.topMargin = F1Ui.dp(owner, 10);
            expanded.bottomMargin = F1Ui.dp(owner, 16);
            addView(controls, expanded);
        } else {
            header.addView(controls);
            LayoutParams expanded = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            expanded.bottomMargin = F1Ui.dp(owner, 18);
            addView(header, expanded);
        }

        HorizontalScrollView nav = new HorizontalScrollView(owner);
        nav.setHorizontalScrollBarEnabled(false);
        nav.setFillViewport(true);
        nav.setClipToPadding(false);
        nav.setPadding(0, F1Ui.dp(owner, 2), 0, F1Ui.dp(owner, 2));
        LinearLayout pages = new LinearLayout(owner);
        pages.setGravity(Gravity.CENTER_VERTICAL);
        // Each tab captures its own name, so a tap reloads that page. Constructors and Race
        // control get 138dp buttons and the rest get 102dp.
        for (final String name : new String[] { "Circuit", "Drivers", "Constructors",
                "Calendar", "Results", "Race control" }) {
            Button tab = F1Ui.button(owner, name, new Runnable() {
                public void run() { load(name); }
            });
            tab.setTextSize(14);
            tab.setMaxLines(1);
            navigation.put(name, tab);
            LayoutParams params = new LayoutParams(F1Ui.dp(owner, name.equals("Constructors")
                    || name.equals("Race control") ? 138 : 102), F1Ui.dp(owner, 48));
            params.leftMargin = F1Ui.dp(owner, 6);
            params.rightMargin = F1Ui.dp(owner, 6);
            pages.addView(tab, params);
        }
        nav.addView(pages, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams navigationParameters = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        navigationParameters.bottomMargin = F1Ui.dp(owner, 12);
        addView(nav, navigationParameters);

        status = F1Ui.text(owner, "Loading F1 data\u2026", 12, 0xffadadad);
        status.setPadding(F1Ui.dp(owner, 6), 0, 0, F1Ui.dp(owner, 12));
        addView(status);
        content = new LinearLayout(owner);
        content.setOrientation(VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Safe to call here because task needs only status, content and navigation, and all three
        // are already set.
        load("Circuit");
    }

    // A token goes stale once a newer load or a pause has advanced the generation.
    private boolean valid(int token) {
        return !closed && !paused && token == generation && !owner.isFinishing();
    }

    /**
     * Shared entry point for every page. It does nothing while closed or paused. Otherwise it
     * highlights the tab, invalidates older work by taking a new token, and shows a placeholder
     * until the worker answers.
     */
    private void task(final String page, final Job job) {
        if (closed || paused) {
            return;
        }
        this.page = page;
        for (Map.Entry<String, Button> item : navigation.entrySet()) {
            F1Ui.selected(item.getValue(), item.getKey().equals(page));
        }
        // The token is taken before stopping replay and stream, so any callback from the old
        // stream that checks valid is already stale.
        final int token = ++generation;
        stopReplay();
        stopStream();
        // Each load gets its own F1Data. A fetch of the previous page that is still running keeps
        // its captured instance, and its result is discarded by the token check.
        if (api != null) {
            api.close();
        }
        final F1Data data = api = new F1Data(owner);
        status.setText("Loading " + page.toLowerCase(Locale.UK) + "\u2026");
        content.removeAllViews();
        content.addView(F1Ui.text(owner, "Please wait while the F1 feed responds.",
                15, 0xffadadad));
        worker.execute(new Runnable() {
            public void run() {
                try {
                    // Checked again on the worker because the job may have waited in the queue
                    // behind older jobs.
                    if (!valid(token)) {
                        return;
                    }
                    final Runnable render = job.fetch(data);
                    // The render is posted to the main thread and checked there once more, because
                    // the user may switch pages between the fetch and the post.
                    ui.post(new Runnable() {
                        public void run() {
                            if (!valid(token)) {
                                return;
                            }
                            // The status reports cached data when the F1Data usedCache flag is set
                            // after the fetch; otherwise it shows the current local time.
                            status.setText((data.usedCache ? "Saved / cached data"
                                    : "Updated " + F1Data.local(System.currentTimeMillis()))
                                    + " \u00b7 OpenF1 / Jolpica");
                            content.removeAllViews();
                            render.run();
                        }
                    });
                } catch (Exception error) {
                    ui.post(new Runnable() {
                        public void run() {
                            if (!valid(token)) {
                                return;
                            }
                            content.removeAllViews();
                            LinearLayout card = F1Ui.card(owner);
                            F1Ui.heading(card, "F1 data is unavailable");
                            F1Ui.note(card, error.getMessage() == null
                                    ? "Check your connection and try Refresh."
                                    : error.getMessage());
                            F1Ui.note(card, "Standings and Calendar can still be opened independently. Live tracking depends on the Corvanta server feed.");
                            content.addView(card);
                            status.setText("Feed unavailable \u00b7 no live positions displayed");
                        }
                    });
                }
            }
        });
    }

    /**
     * Circuit and Race control go through dashboard. The other pages make one jolpica request each
     * and choose a renderer by page name.
     */
    private void load(String page) {
        if (page.equals("Circuit") || page.equals("Race control")) {
            dashboard(page);
            return;
        }
        task(page, new Job() {
            public Runnable fetch(final F1Data d) throws Exception {
                // Drivers maps to driver standings, Constructors to constructor standings, and
                // Calendar to the season schedule. Any other name, which in practice means
                // Results, maps to the last race's results.
                final JSONObject result = d.jolpica(page.equals("Drivers") ? "current/driverStandings.json"
                        : page.equals("Constructors") ? "current/constructorStandings.json"
                        : page.equals("Calendar") ? "current.json?limit=100"
                        : "current/last/results.json?limit=100");
                return new Runnable() {
                    public void run() {
                        // Parse exceptions from a renderer are caught here, so the page shows a
                        // short note instead of task's error card.
                        try {
                            if (page.equals("Drivers")) {
                                standings(result, false);
                            } else if (page.equals("Constructors")) {
                                standings(result, true);
                            } else if (page.equals("Calendar")) {
                                calendar(result);
                            } else {
                                results(result);
                            }
                        } catch (Exception error) {
                            F1Ui.note(content, "No published data is available for this selection yet.");
                        }
                    }
                };
            }
        });
    }

    /**
     * The fetch picks the session and its driver roster. The render then resets all per-session
     * state before drawing, starts live data, and queues the slower detail fetch.
     */
    private void dashboard(final String view) {
        task(view, new Job() {
            public Runnable fetch(final F1Data d) throws Exception {
                final JSONObject current;
                // A picked session is reused only if its session_key is positive; otherwise
                // F1SessionRules.choose selects one from the latest sessions.
                if (manualSession && session.optInt("session_key", 0) > 0) {
                    current = session;
                } else {
                    // The number is passed as the maximumAge argument of array: 0 for this
                    // latest-session query, and 3,600,000 ms (one hour) for the roster below.
                    JSONArray sessions = d.array("sessions?session_key=latest", 0L);
                    if (sessions.length() == 0) {
                        throw new Exception("No F1 session is available.");
                    }
                    current = F1SessionRules.choose(sessions);
                }
                final int key = current.getInt("session_key");
                final JSONArray roster = d.array("drivers?session_key=" + key, 3_600_000L);
                if (roster.length() == 0) {
                    throw new Exception("Drivers have not been published for this session yet. Choose another Session or open Calendar.");
                }
                return new Runnable() {
                    public void run() {
                        // The previous session's state is cleared on the main thread, so the views
                        // drawn next and the live listener start from empty maps. Views set to
                        // null are recreated by drawCircuit, or stay null on Race control, and the
                        // later callbacks check for that.
                        session = current;
                        drivers = roster;
                        recordedOutline = false;
                        outline.clear();
                        replay.clear();
                        messages.clear();
                        weather = new JSONObject();
                        order.clear();
                        gaps.clear();
                        tyres.clear();
                        laps.clear();
                        circuit = null;
                        tower = null;
                        weatherLabel = null;
                        replayButton = null;
                        lastLocation = 0L;
                        if (view.equals("Circuit")) {
                            drawCircuit();
                        } else {
                            drawControl();
                        }
                        startLive();
                        // generation is read after task's increment, and this render passed valid,
                        // so the value equals the token this load started under.
                        loadDetails(d, key, view, generation);
                    }
                };
            }
        });
    }

    /**
     * Second stage on the worker. Weather, race control and final results are fetched with
     * optional, so any failure becomes an empty array, and they are merged on the main thread. For
     * the Circuit view it then searches for a recorded lap to build the outline and the replay
     * timeline.
     */
    private void loadDetails(final F1Data d, final int key, final String view, final int token) {
        // The roster is captured on the main thread before the worker runs, so the lap search uses
        // the drivers this dashboard was drawn with.
        final JSONArray ready = drivers;
        worker.execute(new Runnable() {
            public void run() {
                if (!valid(token)) return;
                final JSONArray weatherRows = optional(d, "weather_data?session_key=" + key, 60_000L);
                final JSONArray control = optional(d, "race_control?session_key=" + key, 60_000L);
                final JSONArray finalRows = optional(d, "session_result?session_key=" + key, 60_000L);
                if (!valid(token)) return;
                ui.post(new Runnable() {
                    public void run() {
                        if (!valid(token)) return;
                        // Each merge fills only state that is still empty, so data already
                        // delivered by the live stream is not overwritten. Weather takes the last
                        // row; for an empty array Math.max keeps the index at 0, optJSONObject
                        // returns null, and an empty object is used.
                        if (weather.length() == 0) {
                            weather = weatherRows.optJSONObject(Math.max(0, weatherRows.length() - 1));
                            if (weather == null) weather = new JSONObject();
                        }
                        if (weatherLabel != null) weatherLabel.setText(weatherText());
                        if (messages.isEmpty()) {
                            // Takes at most the last 12 messages. With 30 rows, for example, the
                            // loop runs over indexes 18 to 29.
                            for (int index = Math.max(0, control.length() - 12);
                                 index < control.length(); index++) {
                                JSONObject item = control.optJSONObject(index);
                                if (item != null) messages.add(item.optString("message"));
                            }
                        }
                        // The final classification fills order only while no live connection is
                        // reported, so live positions keep priority.
                        if (!liveConnected) {
                            for (int index = 0; index < finalRows.length(); index++) {
                                JSONObject row = finalRows.optJSONObject(index);
                                if (row != null) order.put(row.optInt("driver_number"), row);
                            }
                        }
                        drawTower();
                        if (view.equals("Race control")) {
                            content.removeAllViews();
                            drawControl();
                        }
                    }
                });
                // The lap search below runs only for the Circuit view, and it returns as soon as
                // the token goes stale.
                if (!view.equals("Circuit") || !valid(token)) return;
                final List<JSONObject> allSamples = new ArrayList<JSONObject>();
                final List<JSONObject> selectedSamples = new ArrayList<JSONObject>();
                long chosenStart = 0;
                long chosenEnd = 0;
                // Tries up to three roster drivers, asking for lap 2 and then lap 3. The loop
                // stops once 11 or more points of one driver are collected; otherwise the next
                // driver's results replace both lists.
                for (int index = 0; index < Math.min(3, ready.length())
                        && selectedSamples.size() < 11; index++) {
                    if (!valid(token)) return;
                    int number = ready.optJSONObject(index).optInt("driver_number");
                    JSONArray second = optional(d, "laps?session_key=" + key
                            + "&driver_number=" + number + "&lap_number=2", 3_600_000L);
                    if (second.length() == 0) {
                        second = optional(d, "laps?session_key=" + key
                                + "&driver_number=" + number + "&lap_number=3", 3_600_000L);
                    }
                    if (second.length() == 0) continue;
                    JSONObject lap = second.optJSONObject(0);
                    long start = F1Data.time(lap.optString("date_start"));
                    chosenStart = start;
                    double seconds = lap.optDouble("lap_duration", 0);
                    // Only a lap with a start time and a duration between 10 and 600 seconds leads
                    // to a location query.
                    if (!(start > 0 && seconds > 10 && seconds < 600)) continue;
                    // Example: a start of 1,000,000 ms with a lap_duration of 92.5 s gives an end
                    // of 1,092,500 ms, and that window is sent as ISO dates.
                    long end = start + (long) (seconds * 1000);
                    JSONArray path = optional(d, "location?session_key=" + key
                            + "&date>=" + F1Data.encode(F1Data.iso(start))
                            + "&date<=" + F1Data.encode(F1Data.iso(end)), 3_600_000L);
                    allSamples.clear();
                    selectedSamples.clear();
                    // Reads at most 20,000 points. allSamples keeps every driver's points for the
                    // replay, while selectedSamples keeps only this driver's points for the
                    // outline.
                    for (int pointIndex = 0; pointIndex < Math.min(20_000, path.length()); pointIndex++) {
                        JSONObject point = path.optJSONObject(pointIndex);
                        if (point == null) continue;
                        allSamples.add(point);
                        if (point.optInt("driver_number") == number) selectedSamples.add(point);
                    }
                    chosenEnd = end;
                }
                // The timeline is built on the worker from every sample, with finish called after
                // the last add. A missing x or y is passed as NaN and a missing driver number as
                // -1.
                final ReplayTimeline prepared = new ReplayTimeline();
                for (JSONObject point : allSamples) {
                    prepared.add(point.optInt("driver_number", -1),
                            F1Data.time(point.optString("date")),
                            point.optDouble("x", Double.NaN),
                            point.optDouble("y", Double.NaN));
                }
                prepared.finish();
                final long start = chosenStart;
                final long end = chosenEnd;
                ui.post(new Runnable() {
                    public void run() {
                        if (!valid(token) || circuit == null) return;
                        // More than 10 points from one driver count as a usable lap. The outline,
                        // the replay samples and the timeline then switch to the recorded lap and
                        // the replay button is enabled; drawCircuit sets replayButton whenever it
                        // sets circuit.
                        if (selectedSamples.size() > 10) {
                            recordedOutline = true;
                            outline.clear();
                            outline.addAll(selectedSamples);
                            circuit.outline(outline);
                            replay.clear();
                            replay.addAll(allSamples);
                            timeline = prepared;
                            replayStart = start;
                            replayEnd = end;
                            replayButton.setEnabled(true);
                            replayButton.setText("Play recorded lap");
                        } else if (replayButton != null) {
                            replayButton.setText("Recorded lap unavailable");
                        }
                        status.setText((d.usedCache ? "Saved / cached data"
                                : "Updated " + F1Data.local(System.currentTimeMillis()))
                                + " \u00b7 " + (selectedSamples.size() > 10
                                ? "Replay ready" : "Session details ready"));
                    }
                });
            }
        });
    }

    /**
     * Turns any exception from array into an empty JSONArray, so a missing detail never aborts
     * loadDetails.
     */
    private static JSONArray optional(F1Data api, String path, long maximumAge) {
        try { return api.array(path, maximumAge); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * Joins circuit, session name and year with middle dots, falling back to Circuit and Session
     * when names are missing; a missing year prints 0.
     */
    private String sessionName() {
        return session.optString("circuit_short_name", "Circuit") + " \u00b7 "
                + session.optString("session_name", "Session") + " \u00b7 "
                + session.optInt("year");
    }

    /**
     * Draws the Circuit page from current state. It is called right after dashboard has reset that
     * state, so outline and replay are normally empty and are filled later by loadDetails and by
     * live samples.
     */
    private void drawCircuit() {
        LinearLayout card = F1Ui.card(owner);
        F1Ui.heading(card, sessionName());
        liveLabel = F1Ui.text(owner, replay.isEmpty()
                ? "Circuit loading \u00b7 automatic live access when a session is active"
                : "Recorded lap available \u00b7 automatic live access when a session is active",
                13, 0xffa995cf);
        card.addView(liveLabel);
        circuit = new CircuitView(owner);
        circuit.setDrivers(drivers, favourite);
        circuit.outline(outline);
        LayoutParams circuitParameters = new LayoutParams(LayoutParams.MATCH_PARENT, F1Ui.dp(owner, 280));
        card.addView(circuit, circuitParameters);
        F1Ui.note(card, "Approximate car locations. Driver colours come from the session\u2019s team data.");
        replayButton = F1Ui.button(owner, "Loading recorded lap\u2026",
                new Runnable() { public void run() { toggleReplay(); } });
        replayButton.setEnabled(false);
        card.addView(replayButton);
        LinearLayout controls = new LinearLayout(owner);
        speedButton = F1Ui.button(owner, "Speed \u00b7 " + replaySpeed + "\u00d7",
                new Runnable() { public void run() {
                    // Cycles 1 → 2 → 4 → 1. replayTick reads the field on every frame, so a change
                    // applies at once during playback.
                    replaySpeed = replaySpeed == 1 ? 2 : replaySpeed == 2 ? 4 : 1;
                    speedButton.setText("Speed \u00b7 " + replaySpeed + "\u00d7");
                } });
        controls.addView(speedButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Clears the replay flags before calling toggleReplay, which treats the call as a fresh
        // start: it rewinds replayAt to replayStart and starts playing.
        controls.addView(F1Ui.button(owner, "Restart lap", new Runnable() { public void run() {
            if (replay.isEmpty()) return;
            ui.removeCallbacks(replayTick);
            replaying = false;
            replayPlaying = false;
            toggleReplay();
        } }), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        card.addView(controls);
        content.addView(card);

        LinearLayout legend = F1Ui.card(owner);
        F1Ui.heading(legend, "Teams \u00b7 tap a driver below to highlight");
        // A LinkedHashMap keeps teams in first-seen order, while a later driver of the same team
        // replaces the row whose colour the legend uses.
        Map<String, JSONObject> teams = new LinkedHashMap<String, JSONObject>();
        for (int index = 0; index < drivers.length(); index++) {
            JSONObject row = drivers.optJSONObject(index);
            if (row != null) teams.put(row.optString("team_name"), row);
        }
        for (Map.Entry<String, JSONObject> item : teams.entrySet()) {
            legend.addView(F1Ui.text(owner, "\u25cf " + item.getKey(), 13,
                    CircuitView.colour(item.getValue())));
        }
        content.addView(legend);

        LinearLayout weatherCard = F1Ui.card(owner);
        weatherLabel = F1Ui.text(owner, weatherText(), 14, 0xfff5f5f5);
        weatherCard.addView(weatherLabel);
        F1Ui.note(weatherCard, "Session start: " + F1Data.local(F1Data.time(session.optString("date_start"))));
        content.addView(weatherCard);

        tower = F1Ui.card(owner);
        F1Ui.heading(tower, "Driver timing / session order");
        content.addView(tower);
        drawTower();
        if (!messages.isEmpty()) {
            LinearLayout latest = F1Ui.card(owner);
            F1Ui.heading(latest, "Latest race-control message");
            F1Ui.note(latest, messages.get(messages.size() - 1));
            content.addView(latest);
        }
        F1Ui.note(content, "Data: OpenF1 (unofficial) \u00b7 Championship/schedule: Jolpica-F1. Live data comes through the Corvanta server.");
        // Starts the one-second label clock; stopReplay removes it on the next load or pause.
        ui.postDelayed(clock, 1000);
    }

    /**
     * Prints air and track temperatures, rain or dry, and wind speed. A rainfall value of 1 means
     * Rain and any other value means Dry.
     */
    private String weatherText() {
        if (weather.length() == 0) return "Weather has not been published for this session.";
        return "Air " + weather.optDouble("air_temperature") + "\u00b0C \u00b7 Track "
                + weather.optDouble("track_temperature") + "\u00b0C \u00b7 "
                + (weather.optInt("rainfall") == 1 ? "Rain" : "Dry") + " \u00b7 Wind "
                + weather.optDouble("wind_speed") + " m/s";
    }

    /**
     * Rebuilds the timing rows below the tower heading unless F1Table.update returns true. The
     * driver number tagged on the focused row is kept, so focus returns to the same driver after
     * the rebuild.
     */
    private void drawTower() {
        if (F1Table.update(this)) return;
        if (tower != null) {
            View old = tower.findFocus();
            Object selectedNumber = old == null ? null : old.getTag();
            while (tower.getChildCount() > 1) tower.removeViewAt(1);
            tower.addView(F1Ui.row(owner, new String[] { "Pos", "Driver", "Gap", "Tyre" }, true, 0xfff5f5f5));
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (int index = 0; index < drivers.length(); index++) {
                if (drivers.optJSONObject(index) != null) rows.add(drivers.optJSONObject(index));
            }
            // Drivers without a known position rank 999 and sort after all ranked ones.
            // Collections.sort is stable, so tied drivers keep roster order.
            Collections.sort(rows, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    return Integer.compare(rank(a.optInt("driver_number")), rank(b.optInt("driver_number")));
                }
            });
            for (final JSONObject driver : rows) {
                int number = driver.optInt("driver_number");
                int position = rank(number);
                JSONObject gap = gaps.get(number);
                JSONObject stint = tyres.get(number);
                String gapValue = gap == null ? "\u2014" : gap.optString("gap_to_leader", "\u2014");
                String tyre = stint == null ? "\u2014" : stint.optString("compound", "\u2014");
                String name = driver.optString("name_acronym") + " \u00b7 "
                        + driver.optString("full_name") + (favourite.equals(driver.optString("full_name")) ? " \u2605" : "");
                // A rank of 999 or more is shown as a dash, both in the row and in its spoken
                // description.
                LinearLayout row = F1Ui.row(owner, new String[] { position >= 999 ? "\u2014" : String.valueOf(position),
                        name, gapValue, tyre }, false, CircuitView.colour(driver));
                row.setTag(number);
                row.setFocusable(true);
                row.setClickable(true);
                row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean focused) {
                        view.setBackgroundColor(focused ? 0xff3b2c4d : 0xff202020);
                    }
                });
                row.setContentDescription(name + ", position " + (position >= 999 ? "not available" : position)
                        + ", gap " + gapValue);
                // Tapping a row makes that driver the favourite, saves the choice, recolours the
                // circuit and redraws the tower. It then shows a dialog that includes the latest
                // lap when laps has one for that driver.
                row.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
                    favourite = driver.optString("full_name");
                    owner.getSharedPreferences("sports_live", 0).edit().putString("favourite_driver", favourite).apply();
                    if (circuit != null) circuit.setDrivers(drivers, favourite);
                    drawTower();
                    JSONObject lap = laps.get(driver.optInt("driver_number"));
                    PageTheme.show(new AlertDialog.Builder(owner).setTitle(favourite)
                            .setMessage(driver.optString("team_name") + " \u00b7 #"
                                    + driver.optInt("driver_number") + "\nSelected as your highlighted driver."
                                    + (lap == null ? "" : "\nLatest lap: " + lap.optInt("lap_number")
                                    + " \u00b7 " + lap.optString("lap_duration", "\u2014") + " s"))
                            .setPositiveButton("Done", null));
                } });
                tower.addView(row);
                if (selectedNumber != null && selectedNumber.equals(row.getTag())) row.requestFocus();
            }
        }
        // Reached whenever update returned false, including when tower is null; an early return
        // skips it.
        F1Table.remember(this);
    }

    /**
     * Position from the order row for this driver number, or 999 when there is no row or no
     * position field.
     */
    private int rank(int number) {
        JSONObject row = order.get(number);
        return row == null ? 999 : row.optInt("position", 999);
    }

    /**
     * Lists messages newest first, then adds a weather card whose label loadDetails and the live
     * listener update in place.
     */
    private void drawControl() {
        LinearLayout card = F1Ui.card(owner);
        F1Ui.heading(card, sessionName() + " \u00b7 Race control");
        if (messages.isEmpty()) F1Ui.note(card, "No race-control messages have been published.");
        for (int index = messages.size() - 1; index >= 0; index--) F1Ui.note(card, messages.get(index));
        content.addView(card);
        LinearLayout weatherCard = F1Ui.card(owner);
        F1Ui.heading(weatherCard, "Session weather");
        weatherLabel = F1Ui.text(owner, weatherText(), 14, 0xfff5f5f5);
        weatherCard.addView(weatherLabel);
        content.addView(weatherCard);
    }

    /**
     * Connects only when now lies between session start and ten minutes after session end; with an
     * end time E, live data is tried until E + 600,000 ms. Outside that window only the connection
     * text changes.
     */
    private void startLive() {
        stopStream();
        lastLocation = 0;
        long now = System.currentTimeMillis();
        long start = F1Data.time(session.optString("date_start"));
        long end = F1Data.time(session.optString("date_end"));
        if (now < start || now > end + 10 * 60_000L) {
            connection = "Session finished / scheduled \u00b7 use recorded replay";
            return;
        }
        final int token = generation;
        final int key = session.optInt("session_key");
        F1Stream.Listener streamListener = new F1Stream.Listener() {
            public void sample(String rawTopic, final JSONObject body) {
                final String topic = F1LiveState.topic(rawTopic);
                // Samples for another session key are dropped, and F1LiveState.accept can reject
                // the rest, before anything is posted to the main thread.
                if (body.optInt("session_key", -1) != key) return;
                if (!F1LiveState.accept(F1Panel.this, key, topic, body)) return; ui.post(new Runnable() { public void run() {
                    // Ignored once the generation has moved on, or while a replay owns the
                    // circuit.
                    if (!valid(token) || replaying) return;
                    int driver = body.optInt("driver_number", -1);
                    if (topic.equals("v1/location")) {
                        long sampleTime = F1Data.time(body.optString("date"));
                        // Location samples that F1Data.liveLocation rejects for this key and the
                        // current time are dropped before lastLocation changes.
                        if (!F1Data.liveLocation(body, key, System.currentTimeMillis())) {
                            return;
                        }
                        lastLocation = Math.max(lastLocation, sampleTime);
                        if (circuit != null) {
                            circuit.location(body);
                            // Without a recorded lap, up to 600 live points from the roster's
                            // first driver build a provisional outline.
                            if (!recordedOutline && outline.size() < 600 && drivers.length() > 0
                                    && body.optInt("driver_number") == drivers.optJSONObject(0).optInt("driver_number")
                                    && !replaying) { outline.add(body); circuit.outline(outline); }
                        }
                    } else if (topic.equals("v1/position")) { order.put(driver, body); }
                    else if (topic.equals("v1/intervals")) { gaps.put(driver, body); }
                    else if (topic.equals("v1/stints")) { tyres.put(driver, body); }
                    else if (topic.equals("v1/laps")) { laps.put(driver, body); }
                    else if (topic.equals("v1/weather_data")) { weather = body; if (weatherLabel != null) weatherLabel.setText(weatherText()); }
                    else if (topic.equals("v1/race_control")) {
                        // Keeps the newest 12 messages by removing the oldest one.
                        messages.add(body.optString("message")); if (messages.size() > 12) messages.remove(0);
                        status.setText("Race control: " + body.optString("message"));
                        if (page.equals("Race control")) { content.removeAllViews(); drawControl(); }
                    }
                    F1UiBatch.applied(this);
                } }); }
            // The state text is stored for the clock label. liveConnected is true only while that
            // text starts with Connected.
            public void status(final String state) {
                ui.post(new Runnable() { public void run() {
                    if (valid(token)) { connection = state; liveConnected = state.startsWith("Connected"); }
                } });
            }
        };
        try {
            // An empty F1Data.token selects the relay path, and a set token selects the direct
            // stream. An exception from either only changes the connection text.
            if (F1Data.token.isEmpty()) {
                relay = new F1Relay(owner);
                relay.connect(key, streamListener);
            } else {
                stream = new F1Stream(); stream.connect(F1Data.token, streamListener);
            }
        } catch (Exception ignored) {
            connection = "Live connection unavailable \u00b7 try automatic server access";
        }
    }

    /**
     * Runs every second while the Circuit page is shown. The label reads LIVE only when connected
     * and the newest position is at most 20 s old. Example: a last sample 25 s ago shows the
     * connection text with 25s ago and clears the cars. Math.max keeps sample times slightly in
     * the future from showing a negative age.
     */
    private final Runnable clock = new Runnable() {
        public void run() {
            if (closed || paused || !page.equals("Circuit")) return;
            long now = System.currentTimeMillis();
            if (liveLabel != null && !replaying && !replayCompleted) {
                // Before any location arrives, age is Long.MAX_VALUE, which always fails the
                // 20-second test.
                long age = lastLocation > 0 ? (now - lastLocation) / 1000L : Long.MAX_VALUE;
                liveLabel.setText(age <= 20 && liveConnected
                        ? "LIVE \u00b7 position age " + Math.max(0, age) + "s"
                        : connection + (lastLocation > 0 ? " \u00b7 last positions " + Math.max(0, age) + "s ago" : ""));
                if (age > 20 && lastLocation > 0 && circuit != null) circuit.clearCars();
            } ui.postDelayed(this, 1000);
        }
    };

    /**
     * Frame timer with a 33 ms delay. It advances replayAt by real elapsed time multiplied by
     * replaySpeed; for example, 33 ms at 4× adds 132 ms of recorded time. The drawn frame is
     * clamped to replayEnd, the label refreshes at most once per second, and the replay ends when
     * replayAt reaches replayEnd.
     */
    private final Runnable replayTick = new Runnable() { public void run() {
        if (closed || paused || !replayPlaying || !replaying || circuit == null) return;
        long real = SystemClock.elapsedRealtime();
        replayAt += (real - replayClock) * replaySpeed;
        replayClock = real;
        if (timeline != null) circuit.replayFrame(timeline, Math.min(replayAt, replayEnd));
        if (real - lastReplayLabel >= 1_000 || lastReplayLabel == 0) {
            lastReplayLabel = real;
            liveLabel.setText("REPLAY \u00b7 recorded " + F1Data.local(replayAt) + " \u00b7 "
                    + Math.max(0, (replayAt - replayStart) / 1000) + "s");
        }
        if (replayAt >= replayEnd) {
            replayPlaying = false;
            replaying = false;
            replayCompleted = true;
            if (replayButton != null) replayButton.setText("Play recorded lap again");
            liveLabel.setText("Replay finished \u00b7 recorded data, not live");
            return;
        }
        ui.postDelayed(this, 33);
    } };

    /**
     * Starting from a stopped state, it stops live data, clears the cars and rewinds to
     * replayStart. Every call flips between playing and paused.
     */
    private void toggleReplay() {
        if (replay.isEmpty() || outline.isEmpty()) {
            Toast.makeText(owner, "No complete recorded lap is available for this session yet.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!replaying) {
            stopStream();
            replayCompleted = false;
            replaying = true;
            replayIndex = 0;
            replayAt = replayStart;
            lastReplayLabel = 0;
            circuit.clearCars();
        }
        replayPlaying = !replayPlaying;
        // replayClock is reset on each toggle so the time spent paused is not added to replayAt.
        // Removing pending ticks before posting keeps a single tick chain running.
        replayClock = SystemClock.elapsedRealtime();
        ui.removeCallbacks(replayTick);
        if (replayButton != null) {
            replayButton.setText(replayPlaying ? "Pause replay" : "Resume replay");
        }
        if (replayPlaying) ui.post(replayTick);
        else liveLabel.setText("Replay paused \u00b7 recorded " + F1Data.local(replayAt));
    }

    /**
     * Also removes the clock and the calendar timer, so no timer from the previous page keeps
     * running after task or pause.
     */
    private void stopReplay() {
        replaying = false;
        replayPlaying = false;
        replayCompleted = false;
        ui.removeCallbacks(replayTick);
        ui.removeCallbacks(clock); ui.removeCallbacks(calendarClock);
    }

    /**
     * Resetting liveConnected makes the clock label and loadDetails treat the panel as offline
     * until a new Connected status arrives.
     */
    private void stopStream() {
        if (relay != null) { relay.stop(); relay = null; }
        liveConnected = false;
        F1Stream local = stream; stream = null; if (local != null) local.stop();
    }

    /**
     * The Connect button accepts a token of 16 to 8192 characters with no line breaks. It stores
     * the token in the static F1Data.token, drops any picked session and reloads Circuit. The
     * automatic option clears the token and reloads.
     */
    private void access() {
        final EditText field = new EditText(owner);
        // The password variation masks the typed token.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setHint("Optional personal OpenF1 token");
        LinearLayout body = F1Ui.card(owner);
        body.addView(field);
        F1Ui.note(body, "Automatic mode needs no token in the app. Personal tokens expire after one hour.");
        body.addView(F1Ui.button(owner, "Get access / token instructions", new Runnable() { public void run() {
            try {
                owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://openf1.org/auth.html")));
            } catch (Exception error) {
                Toast.makeText(owner, "Open openf1.org/auth.html on your phone to get access.", Toast.LENGTH_LONG).show();
            }
        } }));
        PageTheme.show(new AlertDialog.Builder(owner).setTitle("F1 connection")
                .setMessage("Automatic mode uses Corvanta\u2019s F1 server. You can optionally enter your own OpenF1 token for a direct connection. Tokens stay in memory for this app session.")
                .setView(body)
                .setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        String value = field.getText().toString().trim();
                        if (value.length() < 16 || value.length() > 8192 || value.contains("\n") || value.contains("\r")) {
                            Toast.makeText(owner, "Enter a valid access token.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        F1Data.token = value;
                        manualSession = false;
                        session = new JSONObject();
                        load("Circuit");
                    }
                }).setNeutralButton("Use automatic server", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        F1Data.token = "";
                        load("Circuit");
                    }
                }).setNegativeButton("Back", null));
    }

    /**
     * Lists up to 20 sessions of the current calendar year, newest first. Picking one sets
     * manualSession and reloads Circuit, where dashboard reuses it. The list uses the current
     * load's F1Data and does nothing if there is none or it is cancelled.
     */
    private void sessionPicker() {
        if (closed || paused) return;
        status.setText("Loading recent sessions\u2026");
        final int token = generation;
        worker.execute(new Runnable() { public void run() {
            try {
                if (!valid(token)) return; F1Data api = F1Panel.this.api; if (api == null || api.cancelled) return;
                JSONArray sessions = api.array("sessions?year="
                        + Calendar.getInstance().get(Calendar.YEAR), 60_000L);
                final ArrayList<JSONObject> recent = new ArrayList<JSONObject>();
                for (int index = 0; index < sessions.length(); index++) {
                    JSONObject item = sessions.optJSONObject(index);
                    // Keeps sessions starting no later than 86,400,000 ms (24 hours) from now, so
                    // upcoming sessions of the next day stay listed.
                    if (item != null && F1Data.time(item.optString("date_start")) <= System.currentTimeMillis() + 86_400_000L) recent.add(item);
                }
                Collections.sort(recent, new Comparator<JSONObject>() { public int compare(JSONObject a, JSONObject b) {
                    return Long.compare(F1Data.time(b.optString("date_start")), F1Data.time(a.optString("date_start")));
                } });
                while (recent.size() > 20) recent.remove(recent.size() - 1);
                final String[] names = new String[recent.size()];
                for (int index = 0; index < names.length; index++) {
                    JSONObject item = recent.get(index);
                    names[index] = item.optString("circuit_short_name") + " \u00b7 " + item.optString("session_name")
                            + " \u00b7 " + F1Data.local(F1Data.time(item.optString("date_start")));
                }
                ui.post(new Runnable() { public void run() {
                    if (!valid(token)) return;
                    PageTheme.show(new AlertDialog.Builder(owner).setTitle("F1 sessions").setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            session = recent.get(which); manualSession = true; load("Circuit");
                        }
                    }).setNegativeButton("Back", null));
                } });
            } catch (final Exception error) { ui.post(new Runnable() { public void run() {
                if (valid(token)) status.setText("Session list unavailable. Try Refresh or connect Live access.");
            } }); }
        } });
    }

    /**
     * Refreshes the next-race countdown every minute, only while the Calendar page is shown and
     * its label exists.
     */
    private final Runnable calendarClock = new Runnable() { public void run() {
        if (closed || paused || !page.equals("Calendar") || countdownLabel == null) return;
        countdownLabel.setText(F1Data.local(nextRaceAt) + " \u00b7 " + F1Data.countdown(nextRaceAt, System.currentTimeMillis()));
        ui.postDelayed(this, 60_000L);
    } };

    /**
     * Reads the first entry of MRData.StandingsTable.StandingsLists. For drivers, the last
     * Constructors entry is shown under the name. getJSONObject and getJSONArray throw on missing
     * keys, and load's renderer catches that.
     */
    private void standings(JSONObject data, boolean teams) throws Exception {
        JSONArray tables = data.getJSONObject("MRData").getJSONObject("StandingsTable").optJSONArray("StandingsLists");
        LinearLayout card = F1Ui.card(owner);
        F1Ui.heading(card, teams ? "Constructors\u2019 championship" : "Drivers\u2019 championship");
        if (tables == null || tables.length() == 0) {
            F1Ui.note(card, "Standings have not been published yet.");
            content.addView(card);
            return;
        }
        JSONObject table = tables.getJSONObject(0);
        F1Ui.note(card, "Season " + table.optString("season") + " \u00b7 after round " + table.optString("round"));
        card.addView(F1Ui.row(owner, new String[] { "Pos", teams ? "Constructor" : "Driver", "Points", "Wins" }, true, 0xfff5f5f5));
        JSONArray rows = table.getJSONArray(teams ? "ConstructorStandings" : "DriverStandings");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject item = rows.getJSONObject(index);
            String name;
            if (teams) name = item.getJSONObject("Constructor").optString("name");
            else {
                JSONObject driver = item.getJSONObject("Driver");
                JSONArray constructors = item.optJSONArray("Constructors");
                name = driver.optString("givenName") + " " + driver.optString("familyName")
                        + (constructors == null || constructors.length() == 0 ? "" : "\n"
                        + constructors.getJSONObject(constructors.length() - 1).optString("name"));
            }
            card.addView(F1Ui.row(owner, new String[] { item.optString("position"), name,
                    item.optString("points"), item.optString("wins") }, false, 0xfff5f5f5));
        }
        content.addView(card);
        F1Ui.note(content, "Championship tables: Jolpica-F1 \u00b7 published points, not live provisional calculations.");
    }

    /**
     * A race without a time is treated as starting at 00:00:00Z. The next race is the earliest
     * start after now; with start times T1 < now < T2 < T3, it picks T2.
     */
    private void calendar(JSONObject data) throws Exception {
        JSONArray races = F1Data.table(data, "RaceTable", "Races");
        if (races == null) races = new JSONArray();
        JSONObject next = null;
        long nextStart = Long.MAX_VALUE;
        for (int index = 0; index < races.length(); index++) {
            JSONObject race = races.getJSONObject(index);
            long moment = F1Data.time(race.optString("date") + "T" + race.optString("time", "00:00:00Z"));
            if (moment > System.currentTimeMillis() && moment < nextStart) { next = race; nextStart = moment; }
        }
        if (next != null) {
            LinearLayout hero = F1Ui.card(owner);
            F1Ui.heading(hero, "Next Grand Prix \u00b7 " + next.optString("raceName"));
            nextRaceAt = nextStart;
            countdownLabel = F1Ui.text(owner, F1Data.local(nextStart) + " \u00b7 "
                    + F1Data.countdown(nextStart, System.currentTimeMillis()), 15, 0xffa995cf);
            hero.addView(countdownLabel);
            ui.postDelayed(calendarClock, 60_000L);
            for (String name : new String[] { "FirstPractice", "SecondPractice", "ThirdPractice",
                    "Qualifying", "Sprint", "SprintQualifying" }) {
                JSONObject session = next.optJSONObject(name);
                // Turns FirstPractice into First practice and SprintQualifying into Sprint
                // qualifying. The lookbehind needs a preceding character, so a bare Qualifying is
                // left unchanged.
                if (session != null) F1Ui.note(hero, name.replace("Practice", " practice")
                        .replaceAll("(?<=.)Qualifying", " qualifying") + ": " + F1Data.local(F1Data.time(
                        session.optString("date") + "T" + session.optString("time", "00:00:00Z"))));
            }
            content.addView(hero);
        }
        LinearLayout card = F1Ui.card(owner);
        F1Ui.heading(card, "Season calendar \u00b7 local device time");
        for (int index = 0; index < races.length(); index++) {
            JSONObject race = races.getJSONObject(index);
            JSONObject circuit = race.getJSONObject("Circuit");
            F1Ui.heading(card, "Round " + race.optString("round") + " \u00b7 " + race.optString("raceName"));
            F1Ui.note(card, F1Data.local(F1Data.time(race.optString("date") + "T"
                    + race.optString("time", "00:00:00Z"))) + "\n" + circuit.optString("circuitName"));
        }
        content.addView(card);
    }

    /**
     * Shows only the first race in the table. The result column holds the finishing time when one
     * exists and the status otherwise, and a fastest-lap note follows the row whose FastestLap
     * rank is 1.
     */
    private void results(JSONObject data) throws Exception {
        JSONArray races = F1Data.table(data, "RaceTable", "Races");
        if (races == null || races.length() == 0) { F1Ui.note(content, "No published race result yet."); return; }
        JSONObject race = races.getJSONObject(0);
        LinearLayout card = F1Ui.card(owner);
        F1Ui.heading(card, "Latest result \u00b7 " + race.optString("raceName"));
        F1Ui.note(card, race.optString("date"));
        card.addView(F1Ui.row(owner, new String[] { "Pos", "Driver", "Points", "Result" }, true, 0xfff5f5f5));
        JSONArray rows = race.getJSONArray("Results");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject item = rows.getJSONObject(index);
            JSONObject driver = item.getJSONObject("Driver");
            JSONObject time = item.optJSONObject("Time");
            card.addView(F1Ui.row(owner, new String[] { item.optString("position"),
                    driver.optString("givenName") + " " + driver.optString("familyName") + "\n"
                            + item.getJSONObject("Constructor").optString("name"), item.optString("points"),
                    time == null ? item.optString("status") : time.optString("time") }, false, 0xfff5f5f5));
            JSONObject fastest = item.optJSONObject("FastestLap");
            if (fastest != null && fastest.optJSONObject("Time") != null && fastest.optString("rank").equals("1")) {
                F1Ui.note(card, "Fastest lap: " + driver.optString("familyName") + " \u00b7 "
                        + fastest.optJSONObject("Time").optString("time"));
            }
        }
        content.addView(card);
    }

    /**
     * Advancing generation makes every in-flight callback stale. Timers, live data and the current
     * F1Data are then stopped.
     */
    void pause() {
        if (closed || paused) return;
        paused = true; generation++; stopReplay(); stopStream(); if (api != null) api.close();
        status.setText("F1 updates paused while the app is in the background");
    }
    /**
     * Reloads the last page only when the panel was paused and not closed.
     */
    void resume() { if (!closed && paused) { paused = false; load(page); } }
    /**
     * Pauses first, then marks the panel closed, removes every pending handler callback, and shuts
     * the worker down with shutdownNow, which interrupts a running fetch.
     */
    void close() { if (closed) return; pause(); closed = true; ui.removeCallbacksAndMessages(null); F1Stream local = stream; stream = null; if (local != null) local.stop(); worker.shutdownNow(); }
}

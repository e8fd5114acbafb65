/*
 * Builds a matchday screen that merges the fixtures of five league codes for one date, and adds
 * itself to an existing sports hub as an extra tab, using reflection on the hub's private fields.
 * install adds the tab button, open swaps the hub's body for a new view, and resume reloads that
 * view when the activity comes back. Loading runs on a small shared background pool and posts a
 * partial result to the UI thread after each league; a generation counter makes the UI ignore
 * posts from loads that were cancelled. A process-wide cache, keyed by date and time zone, lets a
 * reopened view show fixtures at once. render filters and sorts the current Result into cards,
 * with filter mode held in a field and hidden scores and followed teams held in shared
 * preferences.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tv.ralnenix.premium.PageTheme;

/**
 * The view is both the content and its controller: UI events, lifecycle callbacks and the worker's
 * posts all run through its fields on the UI thread, and only the worker's local variables live
 * off it.
 */
public final class SportsMatchday133 extends LinearLayout {
    static final int WHITE = -789515;
    static final int MUTED = -5789522;
    static final int CARD = -15132130;
    static final String TAB = "sports-matchday-tab133";
    /**
     * CODES and LEAGUES are parallel arrays: league() maps index i of one to index i of the other,
     * and the loader fetches once per code, which is what the fixed "of 5 leagues" text in render
     * counts against.
     */
    static final String[] CODES = {"PL", "PD", "SA", "BL1", "FL1"};
    static final String[] LEAGUES = {"Premier League", "La Liga", "Serie A", "Bundesliga", "Ligue 1"};
    /**
     * Two fixed threads and a queue of four tasks, shared by every instance; once both threads are
     * busy and four tasks wait, submit throws RejectedExecutionException, which load turns into a
     * busy message.
     */
    static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(4), new ThreadFactory() {
                @Override public Thread newThread(final Runnable r) {
                    Thread t = new Thread(r, "RivalTV-Sports");
                    // Daemon threads, so a fetch that is still running does not keep the process
                    // from exiting.
                    t.setDaemon(true);
                    return t;
                }
            });
    /**
     * Access-ordered map: get moves a key to the end, so the first key is always the least
     * recently used, and load evicts from the front after each put. Because every instance and the
     * worker share it, each access is synchronized on the map.
     */
    static final LinkedHashMap<String, Result> CACHE =
            new LinkedHashMap<String, Result>(8, 0.75f, true);
    final WeakReference<Object> hub;
    final SharedPreferences prefs;
    final TextView subtitle;
    final Button today, tomorrow, filters;
    final TextView notice;
    final LinearLayout rows;
    FootballController.Cancel cancel;
    Future<?> future;
    boolean attached;
    String date, zoneId;
    SportsTools134.State state134;
    /**
     * mode is 0 all, 1 live, 2 following, 3 upcoming. generation is bumped by stop(), and any post
     * whose captured ticket no longer matches is dropped. relativeDay is 0 or 1 while following
     * today or tomorrow, so the date rolls over at midnight, and -1 when the picker pins a fixed
     * date.
     */
    int mode, generation, relativeDay;
    boolean loading;
    Result result;
    /**
     * Reschedules itself every 120000 ms (two minutes) only while active; once inactive it stops,
     * and the attach and visibility callbacks start it again.
     */
    final Runnable ticker = new Runnable() {
        @Override public void run() { if (active()) { load(false); postDelayed(this, 120000L); } }
    };

    SportsMatchday133(final Context context, final Object owner) {
        super(context);
        hub = new WeakReference<Object>(owner);
        setOrientation(VERTICAL); setPadding(dp(context, 4), dp(context, 16), dp(context, 4), dp(context, 8));
        prefs = context.getSharedPreferences("sports_matchday133", 0);
        // Remembered so load can notice that the device time zone changed and force a refetch.
        zoneId = TimeZone.getDefault().getID();
        date = day(0);
        state134 = new SportsTools134.State(this);
        addView(label(context, "Your matchday", 24, WHITE, true));
        subtitle = label(context, "", 12, MUTED, false);
        addView(subtitle);
        LinearLayout controls = new LinearLayout(context);
        controls.setPadding(0, dp(context, 12), 0, dp(context, 12));
        today = button(context, "Today"); tomorrow = button(context, "Tomorrow");
        filters = button(context, "Filters");
        for (Button b : new Button[] {today, tomorrow, filters}) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(context, 48), 1f);
            p.setMargins(0, 0, dp(context, 6), 0);
            controls.addView(b, p);
        }
        addView(controls);
        // Setting relativeDay as well as date turns a date pinned by the picker back into a
        // relative one; load(true) skips the cache freshness check, so a fetch starts even when
        // fresh data is cached.
        today.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { relativeDay = 0; date = day(0); SportsTools134.changed(SportsMatchday133.this); load(true); } });
        tomorrow.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { relativeDay = 1; date = day(1); SportsTools134.changed(SportsMatchday133.this); load(true); } });
        filters.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { options(); } });
        notice = label(context, "Loading fixtures…", 12, MUTED, false); addView(notice);
        rows = new LinearLayout(context); rows.setOrientation(VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView credit = label(context, "Football data: football-data.org · Scores may be delayed", 11, MUTED, false);
        credit.setPadding(0, dp(context, 14), 0, dp(context, 4));
        addView(credit);
    }

    /**
     * Reads the hub's private football, formula and body fields and treats football's parent as
     * the tab strip. The Matchday tab is created only when no child carries the TAB tag, so
     * repeated calls just refresh the tab highlighting. Any failure, such as a missing field or a
     * wrong cast, ends the method silently.
     */
    public static void install(final Object hub) {
        try {
            Button football = (Button) field(hub, "football");
            Button formula = (Button) field(hub, "formula");
            LinearLayout tabs = (LinearLayout) football.getParent();
            LinearLayout body = (LinearLayout) field(hub, "body");
            Button matchday = (Button) tabs.findViewWithTag(TAB);
            if (matchday == null) {
                matchday = button(football.getContext(), "Matchday");
                matchday.setTag(TAB);
                final Host host = new Host(hub, matchday);
                // keyed tag holding the tab's host state
                matchday.setTag(2115186689, host);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        0, dp(tabs.getContext(), 48), 1f);
                p.setMargins(dp(tabs.getContext(), 3), 0, dp(tabs.getContext(), 3), 0);
                // Index 0 puts Matchday before the existing tabs.
                tabs.addView(matchday, 0, p);
                matchday.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) { open(host); }
                });
                // matchday is reassigned above, so the runnable needs this final copy to capture
                // it.
                final Button first = matchday;
                // Posted so the check runs after the tab is laid out: the matchday opens by itself
                // only when the tab has a window, the body is in a hierarchy and the formula tab
                // is not the selected one.
                matchday.post(new Runnable() {
                    @Override public void run() {
                        if (first.getWindowToken() != null && body.getParent() != null
                                && !formula.isSelected()) open(host);
                    }
                });
            }
            // The highlight comes from what the body actually shows. When the matchday is shown
            // the other two tabs are cleared; otherwise their own flags are reapplied so select()
            // rebuilds their backgrounds.
            boolean selected = body.getChildCount() > 0
                    && body.getChildAt(0) instanceof SportsMatchday133;
            select(matchday, selected);
            if (selected) { select(football, false); select(formula, false); }
            else { select(football, football.isSelected()); select(formula, formula.isSelected()); }
            for (Button b : new Button[] {football, formula}) {
                b.setTextColor(WHITE); b.setTextSize(14); b.setAllCaps(false);
                b.setMinHeight(dp(b.getContext(), 48)); b.setMinimumHeight(dp(b.getContext(), 48));
            }
        } catch (Exception ignored) { }
    }

    /**
     * host.opening blocks a second open while one is under way, and finally clears it even when
     * reflection fails. The method returns early if the matchday is already shown or the owning
     * activity is gone or finishing. It closes the formula hub and clears its f1 field, cancels
     * the football work on the activity, swaps the body content, then calls install to update the
     * tab highlighting.
     */
    static void open(final Host host) {
        if (host.opening) return;
        Object activeHub = host.hub.get();
        if (activeHub == null) return;
        try {
            LinearLayout body = (LinearLayout) field(activeHub, "body");
            if (body.getChildCount() > 0 && body.getChildAt(0) instanceof SportsMatchday133) return;
            // The hub's owner field is expected to be a WeakReference to the Activity.
            Activity owner = (Activity) ((WeakReference<?>) field(activeHub, "owner")).get();
            if (owner == null || owner.isFinishing()) return;
            host.opening = true;
            SportsMatchday133 mine = new SportsMatchday133(owner, activeHub);
            Object formulaHub = field(activeHub, "f1");
            if (formulaHub != null) {
                call(formulaHub, "close");
                Field fieldRef = activeHub.getClass().getDeclaredField("f1");
                fieldRef.setAccessible(true); fieldRef.set(activeHub, null);
            }
            call(owner, "cancelFootball");
            body.removeAllViews();
            body.addView(mine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            install(activeHub);
        } catch (Exception ignored) { } finally { host.opening = false; }
    }

    /**
     * getDeclaredMethod looks only in the object's own class, not its superclasses; any reflection
     * error is thrown to the caller, and every caller here catches Exception.
     */
    static void call(Object object, String name) throws Exception {
        Method m = object.getClass().getDeclaredMethod(name); m.setAccessible(true); m.invoke(object);
    }
    static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(object);
    }
    /**
     * Looks up the hub for this activity in LiveHub's static hubs map. If that hub's body is
     * showing the matchday, it clears the hub's paused flag and reloads the matchday instead of
     * calling LiveHub.resume; otherwise it calls LiveHub.resume. If any reflective step throws,
     * the catch tries the public resume once more and ignores a second failure.
     */
    public static void resume(final Activity owner) {
        try {
            Class<?> cls = Class.forName("tv.ralnenix.client.sports.LiveHub");
            Field hubsField = cls.getDeclaredField("hubs"); hubsField.setAccessible(true);
            Object hubObj = ((Map<?, ?>) hubsField.get(null)).get(owner);
            if (hubObj != null) {
                LinearLayout body = (LinearLayout) field(hubObj, "body");
                if (body.getChildCount() > 0 && body.getChildAt(0) instanceof SportsMatchday133) {
                    Field pausedField = cls.getDeclaredField("paused"); pausedField.setAccessible(true);
                    pausedField.setBoolean(hubObj, false);
                    ((SportsMatchday133) body.getChildAt(0)).load(false);
                    return;
                }
            }
            Method resume = cls.getMethod("resume", Activity.class); resume.invoke(null, owner);
        } catch (Exception ignored) {
            try { Class<?> cls = Class.forName("tv.ralnenix.client.sports.LiveHub");
                  Method r = cls.getMethod("resume", Activity.class); r.invoke(null, owner);
            } catch (Exception ignoredAgain) { }
        }
    }

    /**
     * Today's local date moved by offset days, in yyyy-MM-dd with Locale.US so the digits are
     * always ASCII; Calendar.add carries over month and year ends.
     */
    static String day(int offset) { Calendar c = Calendar.getInstance(); c.add(Calendar.DATE, offset); return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()); }
    static String format(String pattern, long ms) { return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms)); }
    /**
     * Every entry point that loads or opens a dialog checks this, so work stops once the view is
     * detached, hidden or has lost its window.
     */
    boolean active() { return attached && getWindowVisibility() == VISIBLE && getWindowToken() != null; }
    /**
     * removeCallbacks comes before postDelayed so the ticker is never queued twice.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; SportsTools134.attach(this); load(false); removeCallbacks(ticker); postDelayed(ticker, 120000L); }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Becoming visible reloads and restarts the ticker. Becoming hidden saves state, cancels
        // the load and stops the ticker.
        if (visibility == VISIBLE && attached) { load(false); removeCallbacks(ticker); postDelayed(ticker, 120000L); }
        else if (visibility != VISIBLE) { SportsTools134.save(this, true); stop(); removeCallbacks(ticker); }
    }
    @Override protected void onDetachedFromWindow() { SportsTools134.detach(this); attached = false; stop(); removeCallbacks(ticker); super.onDetachedFromWindow(); }
    /**
     * generation is bumped first so posts already queued by the old task fail their ticket check.
     * future.cancel(true) interrupts the worker, whose loop polls the interrupt, and purge drops
     * cancelled tasks from the queue so they stop taking its four slots.
     */
    void stop() { generation++; loading = false; if (cancel != null) cancel.cancel(); cancel = null; if (future != null) future.cancel(true); future = null; WORK.purge(); }
    /**
     * Returns when inactive. A new time zone, or a relative day whose date has rolled over, forces
     * a refetch. Cached data is rendered at once; without force, a fetch is skipped when the cache
     * is younger than 120000 ms, or 30000 ms if any league failed. An unforced call while a load
     * runs is ignored.
     */
    void load(boolean force) {
        if (!active()) return;
        String currentZone = TimeZone.getDefault().getID();
        if (!currentZone.equals(zoneId)) { zoneId = currentZone; force = true; }
        // Example: with relativeDay 0 just after midnight, day(0) no longer equals the stored
        // date, so the date advances and the fetch is forced.
        if (relativeDay >= 0 && !date.equals(day(relativeDay))) { date = day(relativeDay); force = true; }
        // The zone is part of the key because the query carries the zone, so the same date in two
        // zones is cached separately.
        final String key = date + "|" + zoneId;
        final Result cached;
        synchronized (CACHE) { cached = CACHE.get(key); }
        if (!force && loading) return;
        if (cached != null) {
            result = cached; render();
            long age = System.currentTimeMillis() - cached.checked;
            // age >= 0 treats a cache stamped in the future (the clock moved back) as stale, so it
            // refetches.
            if (!force && age >= 0 && age < (cached.failed == 0 ? 120000L : 30000L)) return;
        } else { result = null; render(); }
        // stop() cancels the previous load and bumps generation; the ticket is read only after
        // that, so it belongs to this load.
        stop();
        loading = true;
        final int ticket = generation;
        // Copies taken on the UI thread, so the worker never reads fields the UI may change while
        // it runs.
        final String selected = date;
        final TimeZone zone = TimeZone.getDefault();
        final FootballController.Cancel token = cancel = new FootballController.Cancel();
        notice.setText(cached == null ? "Loading fixtures…" : "Updating fixtures…");
        try { future = WORK.submit(new Runnable() {
            @Override public void run() {
                List<FootballModel.Match> combined = new ArrayList<FootballModel.Match>();
                // Match ids already seen, so a match returned by two feeds is added to combined
                // only once.
                Set<Long> identities = new HashSet<Long>();
                int completed = 0, failedCount = 0; boolean stale = false; long oldest = Long.MAX_VALUE;
                for (String code : CODES) {
                    // Cancellation returns without caching or posting; stop() has already reset
                    // loading.
                    if (Thread.currentThread().isInterrupted()) return;
                    try {
                        FootballController.Feed feed = FootballEndpoint.feed();
                        FootballModel.Snapshot snap = feed.fetch(new FootballModel.Query(code, selected, zone), token);
                        completed++; oldest = Math.min(oldest, snap.fetched); stale |= snap.upstreamStale;
                        for (FootballModel.Match m : snap.matches) if (identities.add(m.id)) combined.add(m);
                    } catch (Exception failed) {
                        // An exception caused by interruption is not counted as a league failure;
                        // the task just ends.
                        if (Thread.currentThread().isInterrupted()) return; failedCount++;
                    }
                    // The Result constructor copies combined, so this snapshot is unaffected as
                    // the worker keeps adding matches.
                    final Result progress = new Result(combined, completed, failedCount, System.currentTimeMillis(), oldest, stale);
                    post(new Runnable() { @Override public void run() { if (active() && generation == ticket) { result = progress; render(); } } });
                }
                final Result done = new Result(combined, completed, failedCount, System.currentTimeMillis(), oldest, stale);
                // Put, then evict least recently used keys until at most four dates remain.
                synchronized (CACHE) { CACHE.put(key, done); while (CACHE.size() > 4) CACHE.remove(CACHE.keySet().iterator().next()); }
                // Only the current generation may clear loading; if a newer load has started, it
                // owns the flag.
                post(new Runnable() { @Override public void run() { if (active() && generation == ticket) { loading = false; result = done; render(); } } });
            }
        }); } catch (RejectedExecutionException exhausted) {
            // Nothing was queued, so loading is reset here and the user is pointed to Refresh.
            loading = false; notice.setText("Fixtures are busy. Choose Refresh in Filters to try again.");
        }
    }
    /**
     * A match counts as followed when either team's team|league|name key is true in preferences.
     */
    boolean following(FootballModel.Match m) { return prefs.getBoolean(teamKey(m.league, m.home), false) || prefs.getBoolean(teamKey(m.league, m.away), false); }
    static String teamKey(String league, String team) { return "team|" + league + "|" + team; }
    static boolean live(FootballModel.Match m) { return "IN_PLAY".equals(m.status) || "PAUSED".equals(m.status); }
    static boolean upcoming(FootballModel.Match m) { return "TIMED".equals(m.status) || "SCHEDULED".equals(m.status); }
    void render() {
        SportsTools134.before(this);
        // finally makes the after hook run even if rendering throws.
        try { renderOriginal134(); } finally { SportsTools134.after(this); }
    }

    private void renderOriginal134() {
        // If date fails to parse, parseDate falls back to now, so the subtitle shows today's date.
        subtitle.setText(format("EEE, d MMM", parseDate(date)) + " · " + TimeZone.getDefault().getID());
        select(today, date.equals(day(0))); select(tomorrow, date.equals(day(1)));
        filters.setText(mode == 0 ? "Filters" : mode == 1 ? "On now" : mode == 2 ? "Following" : "Upcoming");
        // rows is rebuilt below, so the focused card's match id (its Long tag) is found first by
        // walking up from the focused view, and the rebuilt card with the same id takes focus
        // again.
        View focused = rows.findFocus(); Long focusedMatch = null;
        while (focused != null && focused != rows) {
            if (focused.getTag() instanceof Long) { focusedMatch = (Long) focused.getTag(); break; }
            focused = focused.getParent() instanceof View ? (View) focused.getParent() : null;
        }
        rows.removeAllViews();
        if (result == null) { notice.setText("Loading fixtures…"); return; }
        boolean hideScores = prefs.getBoolean("hideScores", false);
        ArrayList<FootballModel.Match> shown = new ArrayList<FootballModel.Match>();
        for (FootballModel.Match m : result.matches) {
            if (mode == 1 && !live(m)) continue;
            if (mode == 2 && !following(m)) continue;
            if (mode == 3 && !upcoming(m)) continue;
            shown.add(m);
        }
        // Live matches come first, then followed ones, then kickoff ascending, with id breaking
        // ties so the order is stable. Example: an unfollowed live match sorts ahead of a followed
        // match that kicks off earlier.
        Collections.sort(shown, new Comparator<FootballModel.Match>() {
            @Override public int compare(FootballModel.Match a, FootballModel.Match b) {
                if (live(a) != live(b)) return live(a) ? -1 : 1;
                if (following(a) != following(b)) return following(a) ? -1 : 1;
                return a.kickoff < b.kickoff ? -1 : a.kickoff > b.kickoff ? 1 : Long.compare(a.id, b.id);
            }
        });
        // Data counts as old when the upstream marks it stale, when no league succeeded (oldest
        // still Long.MAX_VALUE), or when the oldest fetch is over 180000 ms old. Example: a fetch
        // 200000 ms ago is shown as "Saved data" if at least one league was received.
        boolean wait = result.stale || result.oldest == Long.MAX_VALUE || System.currentTimeMillis() - result.oldest > 180000L;
        // Example: 12 shown, 4 received, 1 failed and not loading gives "12 matches · 4 of 5
        // leagues · Updated HH:mm · Some leagues unavailable".
        notice.setText(shown.size() + " matches · " + result.received + " of 5 leagues" +
            (result.oldest == Long.MAX_VALUE ? "" : " · Updated " + format("HH:mm", result.oldest)) +
            (wait && result.received > 0 ? " · Saved data" : "") + (loading ? " · Updating" : "") + (result.failed > 0 ? " · Some leagues unavailable" : ""));
        if (shown.isEmpty()) {
            // received == 0 wins over the filter mode, so a total outage always reads as
            // unavailable rather than as an empty filter.
            String title = result.received == 0 ? "Fixtures unavailable" : mode == 1 ? "No live matches listed" :
                    mode == 2 ? "No followed teams listed" : mode == 3 ? "No upcoming matches listed" : "No fixtures listed";
            String detail = result.received == 0 ? "The scores service could not be reached. Refresh to try again." :
                mode == 2 ? "Choose Follow teams in Filters to select your clubs. Their fixtures appear here when supplied." :
                result.failed > 0 ? "Some leagues could not update. Try Refresh in Filters." :
                "Choose another date or open Football to browse a competition. Formula 1 has its own schedule.";
            LinearLayout card = card(getContext());
            card.addView(label(getContext(), title, 18, WHITE, true));
            card.addView(label(getContext(), detail, 14, MUTED, false));
            rows.addView(card, cardParams()); return;
        }
        // At most 128 cards are built, however many matches pass the filter.
        for (int index = 0, m = 0; index < shown.size() && m < 128; index++, m++) {
            FootballModel.Match match = shown.get(index);
            // The Long tag is what the focus walk above looks for.
            LinearLayout card = card(getContext()); card.setTag(Long.valueOf(match.id));
            String context = league(match.league) + " · " + format("HH:mm", match.kickoff);
            if (following(match)) context += " · Following";
            card.addView(label(getContext(), context, 12, MUTED, false));
            LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout names = new LinearLayout(getContext()); names.setOrientation(VERTICAL);
            names.addView(label(getContext(), match.home, 16, WHITE, true));
            names.addView(label(getContext(), match.away, 16, WHITE, true));
            row.addView(names, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            // A score shows only when scores are not hidden and both sides have a value.
            if (!hideScores && match.homeScore != null && match.awayScore != null) {
                TextView score = label(getContext(), match.homeScore + "\n" + match.awayScore, 18, WHITE, true);
                score.setGravity(Gravity.RIGHT); score.setPadding(dp(getContext(), 12), 0, 0, 0);
                row.addView(score);
            }
            card.addView(row);
            // When the data is old, a live status is prefixed "Last reported", and the highlight
            // colour is used only for live matches with fresh data.
            String phase = status(match.status); if (live(match) && wait) phase = "Last reported: " + phase;
            card.addView(label(getContext(), phase + (hideScores ? " · Scores hidden" : ""), 12,
                live(match) && !wait ? -3820307 : MUTED, false));
            card.setFocusable(true); card.setClickable(true);
            card.setContentDescription(match.home+" versus "+match.away+", "+phase+", "+format("HH:mm", match.kickoff));
            card.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { details(match); } });
            rows.addView(card, cardParams());
            if (focusedMatch != null && focusedMatch.longValue() == match.id) card.requestFocus();
        }
    }
    /**
     * Any parse failure, including a null value, yields the current time instead of throwing.
     */
    static long parseDate(String value) { try { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value).getTime(); } catch (Exception e) { return System.currentTimeMillis(); } }
    /**
     * A code not in CODES is returned unchanged as its own label.
     */
    static String league(String code) { for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return LEAGUES[i]; return code; }
    /**
     * Unknown and null codes both map to "Status unavailable".
     */
    static String status(String code) { return "IN_PLAY".equals(code) ? "In play" : "PAUSED".equals(code) ? "Half-time" : "FINISHED".equals(code) ? "Full-time" : "TIMED".equals(code) || "SCHEDULED".equals(code) ? "Scheduled" : "POSTPONED".equals(code) ? "Postponed" : "CANCELLED".equals(code) ? "Cancelled" : "SUSPENDED".equals(code) ? "Suspended" : "AWARDED".equals(code) ? "Awarded" : "Status unavailable"; }
    /**
     * The item order is the contract for the which branches: 0 to 3 become mode directly, 4
     * toggles hideScores, 5 opens the date picker, 6 searches, 7 manages followed teams, and the
     * last item (8) refreshes.
     */
    void options() {
        if (!active()) return;
        String[] items = {"All matches", "On now", "Following", "Upcoming",
                prefs.getBoolean("hideScores", false) ? "Show scores" : "Hide scores", "Choose date", "Follow teams", "Manage followed teams", "Refresh"};
        PageTheme.show(new AlertDialog.Builder(getContext()).setTitle("Matchday filters").setItems(items, new DialogInterface.OnClickListener() {
            // In the date callback the month is zero-based, hence m + 1, and relativeDay -1 stops
            // load from rolling the picked date forward.
            @Override public void onClick(DialogInterface dialog, int which) {
                if (which < 4) { mode = which; SportsTools134.changed(SportsMatchday133.this); render(); }
                else if (which == 4) { prefs.edit().putBoolean("hideScores", !prefs.getBoolean("hideScores", false)).apply(); render(); }
                else if (which == 5) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(parseDate(date)); new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() { @Override public void onDateSet(DatePicker picker, int y, int m, int d) { relativeDay = -1; date = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d); SportsTools134.changed(SportsMatchday133.this); load(true); } }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show(); }
                else if (which == 6) SportsTools134.search(SportsMatchday133.this);
                else if (which == 7) manage();
                else load(true);
            }
        }).setNegativeButton("Close", null));
    }
    /**
     * Item 0 toggles the home team and item 1 the away team. Only render runs afterwards, because
     * following() reads preferences each time it is called, so no refetch is needed.
     */
    void details(final FootballModel.Match match) {
        if (!active()) return;
        String home = (prefs.getBoolean(teamKey(match.league, match.home), false) ? "Unfollow " : "Follow ") + match.home;
        String away = (prefs.getBoolean(teamKey(match.league, match.away), false) ? "Unfollow " : "Follow ") + match.away;
        PageTheme.show(new AlertDialog.Builder(getContext()).setTitle(match.home + " vs " + match.away).setItems(new String[] {home, away}, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { String key = teamKey(match.league, which == 0 ? match.home : match.away); prefs.edit().putBoolean(key, !prefs.getBoolean(key, false)).apply(); render(); } }).setNegativeButton("Close", null));
    }
    /**
     * Collects every team| key set to true, sorted. The split limit of 3 keeps a team name that
     * contains '|' whole in p[2]. All boxes start checked; chosen tracks the toggles, and Save
     * writes each key back, leaving unchecked teams stored as false.
     */
    void manage() {
        ArrayList<String> keys = new ArrayList<String>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) if (e.getKey().startsWith("team|") && Boolean.TRUE.equals(e.getValue())) keys.add(e.getKey());
        Collections.sort(keys);
        if (keys.isEmpty()) { Toast.makeText(getContext(), "Choose Follow teams in Filters", Toast.LENGTH_SHORT).show(); return; }
        final String[] names = new String[keys.size()]; final boolean[] checked = new boolean[keys.size()];
        for (int index = 0; index < keys.size(); index++) { String[] p = keys.get(index).split("\\|", 3); names[index] = p[2] + " · " + league(p[1]); checked[index] = true; }
        final boolean[] chosen = checked.clone();
        PageTheme.show(new AlertDialog.Builder(getContext()).setTitle("Followed teams").setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() { @Override public void onClick(DialogInterface dialog, int which, boolean check) { chosen[which] = check; } }).setPositiveButton("Save", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { SharedPreferences.Editor edit = prefs.edit(); for (int index = 0; index < keys.size(); index++) edit.putBoolean(keys.get(index), chosen[index]); edit.apply(); render(); } }).setNegativeButton("Cancel", null));
    }
    /**
     * Density times v, rounded half up; for example density 1.5 and v 3 give 4.5 + 0.5, truncated
     * to 5.
     */
    static int dp(Context c, int v) { return (int) (c.getResources().getDisplayMetrics().density * v + .5f); }
    static TextView label(Context c, String s, int size, int color, boolean bold) { TextView t = new TextView(c); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setPadding(0, dp(c, 3), 0, dp(c, 3)); t.setIncludeFontPadding(true); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    static GradientDrawable bg(Context c, int fill, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(c, 8)); if (stroke != 0) d.setStroke(dp(c, 1), stroke); return d; }
    /**
     * StateListDrawable uses the first entry that matches, so the empty state set, which matches
     * everything, must come last, after focused and pressed.
     */
    static StateListDrawable states(Context c, boolean selected) { StateListDrawable d = new StateListDrawable(); d.addState(new int[] { android.R.attr.state_focused }, bg(c, -13356993, -4149785)); d.addState(new int[] { android.R.attr.state_pressed }, bg(c, -13356993, -4149785)); d.addState(new int[0], bg(c, selected ? -13621185 : CARD, 0)); return d; }
    static Button button(Context c, String s) { Button b = new Button(c); b.setText(s); b.setAllCaps(false); b.setTextColor(WHITE); b.setTextSize(14); b.setSingleLine(true); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(dp(c, 48)); b.setMinimumHeight(dp(c, 48)); b.setPadding(dp(c, 10), 0, dp(c, 10), 0); b.setBackground(states(c, false)); return b; }
    /**
     * The background is rebuilt because the selected colour is baked into the default drawable
     * rather than into a state_selected entry.
     */
    static void select(Button b, boolean selected) { b.setSelected(selected); b.setBackground(states(b.getContext(), selected)); b.setTextColor(WHITE); }
    static LinearLayout card(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(VERTICAL); l.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12)); l.setBackground(states(c, false)); return l; }
    LinearLayout.LayoutParams cardParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); p.setMargins(0, dp(getContext(), 10), 0, 0); return p; }
    /**
     * An immutable snapshot of one load: checked is its creation time, used for the cache's age,
     * and oldest stays Long.MAX_VALUE when no league succeeded.
     */
    static final class Result {
        final List<FootballModel.Match> matches; final int received, failed; final long checked, oldest; final boolean stale;
        Result(List<FootballModel.Match> matches, int received, int failed, long checked, long oldest, boolean stale) { this.matches = Collections.unmodifiableList(new ArrayList<FootballModel.Match>(matches)); this.received = received; this.failed = failed; this.checked = checked; this.oldest = oldest; this.stale = stale; }
    }
    /**
     * State for one installed tab, stored on its button; opening guards open() against re-entry.
     */
    static final class Host {
        boolean opening; final WeakReference<Object> hub; final Button tab;
        Host(Object hub, Button tab) { this.hub = new WeakReference<Object>(hub); this.tab = tab; }
    }
}

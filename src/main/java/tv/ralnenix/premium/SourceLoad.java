/*
 * Shows a loading card over the cinema's WebView playback screen while a source connects, sets
 * that screen's page and overall deadlines, and remembers whether each source URL played or failed
 * so later scores can be nudged. It reaches the cinema's private state through reflection.
 * startView finds the per-activity state and calls start, which writes the deadlines, creates a
 * Session keyed by that state and builds the card. tick then refreshes the card's text, and hides
 * it while the state reports closed, launched, paused, web fallback or an open dialog. success and
 * failed save one outcome per activity into a capped JSON map in shared preferences, which adjust
 * reads back through SourceLoadRules.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Source loading panel, fallback and remembered per-source health for cinema WebView playback.
public final class SourceLoad {
    /**
     * AUTO is the bundle key that mark writes and automatic reads. CONTEXT is the intent extra
     * holding the cinema bundle with "selected", "sources" and "cinema_attempts".
     */
    private static final String AUTO = "studio_source_auto", CONTEXT = "rivaltv_cinema_context";
    /**
     * One Session per cinema state object. Weak keys let an entry vanish when its state is
     * collected, since nothing here removes entries.
     */
    private static final WeakHashMap<Object, Session> sessions = new WeakHashMap<>();
    /**
     * Last outcome saved per activity, 1 or -1, which record uses to skip repeats.
     */
    private static final WeakHashMap<Activity, Integer> outcomes = new WeakHashMap<>();
    /**
     * Set once by install. history, record's save and surface's dp conversion depend on it, and
     * adjust returns the score unchanged while it is null.
     */
    private static Context app;
    /**
     * Cached map from hashed URL to {at, result}. It is loaded lazily once per process and changed
     * in place by record.
     */
    private static JSONObject history;

    public static synchronized void install(Context context) {
        // Keeps the application context rather than the activity itself. Any failure leaves app
        // null.
        try { if (app == null) app = context.getApplicationContext(); } catch (Exception ignored) {}
    }
    // Marks the source as chosen automatically when the result is OK.
    public static void mark(Bundle state, int result) {
        // automatic also requires "cinema_auto" to be true, so this flag alone does not turn on
        // the fast countdown.
        state.putBoolean(AUTO, result == Activity.RESULT_OK);
    }

    // Reflection helpers for cinema internals that are not public.
    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses, so the
        // field must be declared on that exact class.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
    private static Object call(String type, String name, Class<?>[] raw, Object... arguments) throws Exception {
        // Finds a public static method by its exact parameter types and invokes it with a null
        // receiver. A missing class or method throws.
        return Class.forName(type).getMethod(name, raw).invoke(null, arguments);
    }
    private static boolean flag(Object target, String name) throws Exception {
        // A null field value throws on unboxing, and callers swallow that in their catch blocks.
        return ((Boolean) get(target, name)).booleanValue();
    }

    private static Activity owner(Object target) throws Exception {
        // The state holds its activity weakly, so this returns null once the activity is gone.
        return (Activity) ((java.lang.ref.WeakReference<?>) get(target, "owner")).get();
    }
    private static Bundle context(Activity activity) {
        // Null when the intent carries no cinema bundle; callers then stop or return a default.
        return activity.getIntent().getBundleExtra(CONTEXT);
    }
    private static String selected(Bundle context) throws Exception {
        // "selected" is a JSON string. A missing "url" gives an empty string, which hash turns
        // into the empty key that record skips.
        return new JSONObject(context.getString("selected")).optString("url");
    }
    // Stores history under a SHA-256 of the source URL rather than the URL itself.
    private static String hash(String source) throws Exception {
        if (source == null || source.length() == 0) return "";
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(source.getBytes("UTF-8"));
        StringBuilder output = new StringBuilder();
        // Masking with 0xff turns each signed byte into 0..255, so every byte gives exactly two
        // lowercase hex digits.
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }

    private static JSONObject history() throws Exception {
        if (history == null) {
            try {
                // Absent or unparseable saved text falls back to an empty map, so later calls do
                // not fail.
                history = new JSONObject(app.getSharedPreferences("studio_source_health", Context.MODE_PRIVATE).getString("results", "{}"));
            } catch (Exception ignored) { history = new JSONObject(); }
        }
        return history;
    }
    /**
     * Worked example: score 5000 with a failure saved 2 minutes ago gives 5000 - 14000 = -9000.
     * With no saved entry, or on any exception, the input score comes back unchanged.
     */
    public static synchronized int adjust(JSONObject source, int score) {
        try {
            if (app == null) return score;
            JSONObject result = history().optJSONObject(hash(source.optString("url")));
            // Age is wall-clock milliseconds since the entry's "at". A missing "at" reads as 0,
            // which makes the age huge, so no bonus applies.
            return result == null ? score : SourceLoadRules.adjust(score, result.optInt("result"), System.currentTimeMillis() - result.optLong("at"));
        } catch (Exception ignored) { return score; }
    }
    /**
     * Synchronized on the class, like adjust, so the shared history map is never pruned while
     * adjust reads it.
     */
    private static synchronized void record(Activity activity, int result) {
        try {
            Bundle context = context(activity);
            if (context == null) return;
            Integer previous = outcomes.get(activity);
            // The same result twice is skipped. Once a failure is stored for an activity, nothing
            // later is saved for it.
            if (previous != null && (previous.intValue() == result || previous.intValue() < 0)) return;
            // Ensures app is set before history and the save need it.
            install(activity);
            String key = hash(selected(context));
            if (key.length() == 0) return;
            // The outcome is noted before pruning and saving, so a save that throws still blocks a
            // repeat of this result.
            outcomes.put(activity, Integer.valueOf(result));
            JSONObject map = history();
            long now = System.currentTimeMillis();
            java.util.ArrayList<String> expired = new java.util.ArrayList<String>();
            for (java.util.Iterator<String> keys = map.keys(); keys.hasNext();) {
                String stored = keys.next();
                JSONObject value = map.optJSONObject(stored);
                // Every entry expires after SUCCESS_TTL (24 h), failures included. Non-object
                // values are treated as expired.
                long age = value == null ? SourceLoadRules.SUCCESS_TTL : now - value.optLong("at");
                // An "at" later than now, for example after the clock moved back, also counts as
                // expired.
                if (value == null || age >= SourceLoadRules.SUCCESS_TTL || now < value.optLong("at")) expired.add(stored);
            }
            // Removal waits for a second pass so the key iterator is not changed mid-loop.
            for (String stored : expired) map.remove(stored);
            // Evicts the entry with the smallest "at", one at a time, until fewer than 256 remain.
            // After the put below the map holds at most 256 entries.
            while (map.length() >= 256) {
                String oldest = null;
                long oldestAt = Long.MAX_VALUE;
                for (java.util.Iterator<String> keys = map.keys(); keys.hasNext();) {
                    String stored = keys.next(); long stamp = map.getJSONObject(stored).optLong("at");
                    if (stamp < oldestAt) { oldest = stored; oldestAt = stamp; }
                }
                if (oldest == null) break;
                map.remove(oldest);
            }
            // Replaces any earlier entry for the same URL hash, so only the latest outcome counts.
            JSONObject value = new JSONObject(); value.put("at", now); value.put("result", result); map.put(key, value);
            // apply writes in the background. The in-memory history already holds the change for
            // adjust.
            app.getSharedPreferences("studio_source_health", Context.MODE_PRIVATE).edit().putString("results", map.toString()).apply();
        } catch (Exception ignored) {}
    }
    /**
     * A stored 1 earns +3000 in adjust for 24 hours.
     */
    public static void success(Activity activity) { record(activity, 1); }
    public static void failed(Activity activity) {
        // A stored -1 costs 14000 in adjust for 10 minutes. The card is then hidden whether or not
        // the record was saved.
        record(activity, -1);
        try { hide(state(activity)); } catch (Exception ignored) {}
    }

    private static Object state(Activity activity) throws Exception {
        // NativeCinema keeps a static map from activity to its playback state, and that state
        // object keys sessions here.
        Field field = Class.forName("tv.ralnenix.client.online.NativeCinema").getDeclaredField("states");
        field.setAccessible(true);
        return ((Map<?, ?>) field.get(null)).get(activity);
    }

    /**
     * True only when there are fewer than two recorded attempts and some source has a non-empty
     * url that is neither the selected one nor already attempted. For example, two attempts return
     * false at once; any parse or reflection error also gives false.
     */
    private static boolean alternative(Activity activity) {
        try {
            Bundle context = context(activity);
            if (context == null) return false;
            String current = selected(context);
            java.util.ArrayList<String> attempts = context.getStringArrayList("cinema_attempts");
            if (attempts != null && attempts.size() >= 2) return false;
            JSONArray sources = new JSONArray(context.getString("sources"));
            for (int index = 0; index < sources.length(); index++) {
                JSONObject source = sources.optJSONObject(index);
                if (source == null) continue;
                String url = source.optString("url");
                // An untried source counts only if CinemaAuto scores it above the rejection value.
                if (url.length() != 0 && !url.equals(current)
                        && (attempts == null || !attempts.contains(url))
                        && ((Integer) call("tv.ralnenix.client.online.CinemaAuto", "score", new Class<?>[] { JSONObject.class }, source)).intValue() > Integer.MIN_VALUE + 1) return true;
            }
            return false;
        } catch (Exception ignored) { return false; }
    }
    /**
     * True only if mark stored the auto flag, "cinema_auto" is set, web is not forced and
     * CinemaFlow.webMode is false. Any failure counts as not automatic.
     */
    private static boolean automatic(Activity activity) {
        try {
            Bundle context = context(activity);
            return context != null && context.getBoolean(AUTO, false) && context.getBoolean("cinema_auto", false)
                    && !activity.getIntent().getBooleanExtra("cinema_force_web", false)
                    && !((Boolean) call("tv.ralnenix.client.online.CinemaFlow", "webMode", new Class<?>[] { android.content.Context.class }, activity)).booleanValue();
        } catch (Exception ignored) { return false; }
    }
    private static void setLong(Object target, String name, long value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(target, value);
    }

    /**
     * Once a Session exists, only session.fast matters: 15000 when fast, else 25000. Without a
     * session both inputs are derived again from the activity, and errors give 25000.
     */
    public static long pageBudgetState(Object state) {
        try {
            Session session = sessions.get(state);
            if (session != null) return SourceLoadRules.pageBudget(session.fast, true);
            Activity activity = owner(state);
            return SourceLoadRules.pageBudget(automatic(activity), alternative(activity));
        } catch (Exception ignored) { return 25000L; }
    }

    public static void startView(WebView view) {
        try {
            Context context = view.getContext();
            // WebViews outside an activity, or in an activity without cinema state, start no
            // session.
            if (!(context instanceof Activity)) return;
            Activity activity = (Activity) context;
            Object state = state(activity);
            if (state != null) start(activity, state);
        } catch (Exception ignored) {}
    }
    private static void start(Activity activity, Object state) throws Exception {
        install(activity);
        // With no cinema bundle or an active web fallback, deadlines are left as they are and no
        // card appears.
        if (context(activity) == null || flag(state, "webFallback")) return;
        long now = SystemClock.elapsedRealtime();
        boolean fast = automatic(activity), fallback = alternative(activity);
        long page = SourceLoadRules.pageBudget(fast, fallback), total = SourceLoadRules.totalBudget(fast, fallback);
        // Worked example: fast with a fallback sets deadline to now+15000 and overall to
        // now+30000; otherwise now+25000 and now+45000. Both use elapsedRealtime, so wall-clock
        // changes do not move them.
        setLong(state, "deadline", now + page); setLong(state, "overall", now + total);
        setLong(state, "remaining", page); setLong(state, "overallRemaining", total);

        Session session = new Session();
        // Fast only when a next source exists, so the countdown text appears only when a retry is
        // possible.
        session.fast = fast && fallback;
        java.util.ArrayList<String> attempts = context(activity).getStringArrayList("cinema_attempts");
        // Shown in the card: with two recorded attempts this reads "Source 3".
        session.attempt = attempts == null ? 1 : attempts.size() + 1;
        // Replaces any earlier Session for the same state, and show adds a new card to the frame.
        sessions.put(state, session); show(activity, state, session);
    }

    public static void checking(Object state) {
        try {
            Session session = sessions.get(state);
            // Runs once per session; later calls return here.
            if (session == null || session.checking) return;
            session.checking = true;
            if (session.fast) {
                long current = ((Long) get(state, "deadline")).longValue();
                // Worked example: in fast mode the deadline moves to at least 12 s from now but
                // never past overall. For now 100000, deadline 105000 and overall 120000, it
                // becomes 112000.
                setLong(state, "deadline", Math.min(((Long) get(state, "overall")).longValue(), Math.max(current, SystemClock.elapsedRealtime() + 12000L)));
            }
        } catch (Exception ignored) {}
    }

    public static void tick(Object state) {
        try {
            Session session = sessions.get(state);
            if (session == null) return;
            // Any of these flags hides the card and skips the update. The next tick after they
            // clear makes it visible again.
            if (flag(state, "closed") || flag(state, "launched") || flag(state, "webFallback") || flag(state, "dialogShown") || flag(state, "paused")) {
                hide(state); return;
            }
            View panel = session.panel == null ? null : session.panel.get();
            TextView detail = session.detail == null ? null : session.detail.get();
            Activity activity;
            if (panel != null) panel.setVisibility(View.VISIBLE);
            // session.focus is set only by remote, on TV devices.
            if (session.focus != null) session.focus.show();
            activity = owner(state);
            if (detail == null || activity == null) return;

            TextView status = (TextView) ((java.lang.ref.WeakReference<?>) get(state, "status")).get();
            if (status != null) { status.setTextSize(14f); status.setTextColor(0xffb7b7b7); }
            // Counts down to whichever comes first, the page or the overall deadline, and never
            // goes below 0.
            long remaining = Math.max(0L, Math.min(((Long) get(state, "deadline")).longValue(), ((Long) get(state, "overall")).longValue()) - SystemClock.elapsedRealtime());
            Button action = session.next == null ? null : session.next.get();
            if (action != null) action.setText(session.fast ? "Try next source" : "Choose source");
            // (remaining + 999) / 1000 rounds up to whole seconds: 14001 ms shows 15s, and 0 shows
            // 0s.
            detail.setText("Source " + session.attempt + " · " + (session.checking ? "Checking video" : "Connecting")
                    + (session.fast ? "\nTrying the next source in " + ((remaining + 999L) / 1000L) + "s if this one stalls." : "\nYou can choose another source at any time."));
        } catch (Exception ignored) {}
    }

    /**
     * Does nothing when the state has no session. The Session stays mapped, so tick can show the
     * card again.
     */
    public static void hide(Object state) {
        Session session = sessions.get(state);
        View panel = session == null || session.panel == null ? null : session.panel.get();
        if (session != null && session.focus != null) session.focus.hide();
        if (panel != null) panel.setVisibility(View.GONE);
    }

    private static void choose(final Activity activity) throws Exception {
        Bundle context = context(activity);
        if (context == null) return;
        final JSONArray sources = new JSONArray(context.getString("sources"));
        String[] labels = new String[sources.length()];
        for (int index = 0; index < labels.length; index++) {
            JSONObject source = sources.getJSONObject(index);
            // Unlabelled sources get a 1-based fallback such as "Source 2".
            labels[index] = source.optString("label", "Source " + (index + 1));
        }
        // Reuses the cinema's own source selection listener.
        Constructor<?> constructor = Class.forName("tv.ralnenix.client.online.CinemaFlow$14")
                .getDeclaredConstructor(Bundle.class, JSONArray.class, Activity.class);
        // The listener's class is not accessible from here, so its constructor must be opened
        // before newInstance.
        constructor.setAccessible(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Choose a source")
                .setItems(labels, (DialogInterface.OnClickListener) constructor.newInstance(context, sources, activity))
                .setNegativeButton("Back", null);
        // Playback stays paused while the chooser is open and resumes on dismiss.
        call("tv.ralnenix.client.online.NativeCinema", "pause", new Class<?>[] { Activity.class }, activity);
        // The card is hidden so it does not sit under the chooser.
        hide(state(activity));
        try {
            // PageTheme.show builds and shows the dialog from the builder, and its result gets the
            // dismiss hook.
            AlertDialog dialog = (AlertDialog) call("tv.ralnenix.premium.PageTheme", "show", new Class<?>[] { AlertDialog.Builder.class }, builder);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface ignored) {
                    // No resume while the activity is finishing. Errors here are swallowed.
                    if (!activity.isFinishing()) try { call("tv.ralnenix.client.online.NativeCinema", "resume", new Class<?>[] { Activity.class }, activity); } catch (Exception ignoredByContract) {}
                }
            });
        } catch (Exception error) {
            // If the dialog never appears, playback is resumed before rethrowing so it does not
            // stay paused.
            call("tv.ralnenix.client.online.NativeCinema", "resume", new Class<?>[] { Activity.class }, activity);
            throw error;
        }
    }

    // On TV, gives focusable bar controls ids and moves focus to the next-source button.
    public static void remote(final Activity activity) {
        try {
            // Non-TV devices return here and get no focus handling.
            if ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION) return;
            Session session = sessions.get(state(activity));
            if (session == null || session.next == null) return;
            Button next = session.next.get();
            if (next == null) return;
            LinearLayout bar = (LinearLayout) get(activity, "bar");
            for (int index = 0; index < bar.getChildCount(); index++) {
                View child = bar.getChildAt(index);
                // Focusable bar children without ids get generated ones, and existing ids are
                // kept.
                if (child.isFocusable() && child.getId() == View.NO_ID) child.setId(View.generateViewId());
            }
            session.focus = new LoadingFocus(bar, next);
            session.focus.show();
            next.requestFocus();
        } catch (Exception ignored) {}
    }

    // Converts dp to pixels.
    private static int dp(Context context, int value) {
        // Worked example: at density 2.0, 24 dp rounds to 48 px.
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }
    private static GradientDrawable surface(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        // Uses app, so install must have run first; start ensures this before show.
        drawable.setColor(color); drawable.setCornerRadius(dp(app, 12));
        if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(app, 2), stroke);
        return drawable;
    }
    private static TextView text(Activity activity, String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.CENTER);
        return view;
    }

    private static void show(final Activity activity, final Object state, Session session) throws Exception {
        Object frame = get(activity, "frame");
        // The card is added only when the activity's "frame" field is a FrameLayout; otherwise
        // session references stay null.
        if (!(frame instanceof FrameLayout)) return;

        LinearLayout panel = new LinearLayout(activity);
        panel.setTag("studio-source-loading"); panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 20));
        panel.setBackground(surface(0xff181818, Color.TRANSPARENT));

        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xffeeeeee));
        panel.addView(spinner, new LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 32)));
        TextView title = text(activity, "Finding a playable source", 20, Color.WHITE);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(activity, 16); panel.addView(title, titleParams);
        TextView detail = text(activity, "Connecting…", 14, 0xffb7b7b7);
        detail.setLineSpacing(dp(activity, 4), 1f);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(activity, 10); panel.addView(detail, detailParams);
        Button next = new Button(activity);
        next.setId(View.generateViewId());
        next.setText("Try next source"); next.setTextSize(16f); next.setAllCaps(false);
        next.setTextColor(Color.WHITE); next.setFocusable(true);
        next.setMinHeight(dp(activity, 48)); next.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
        StateListDrawable buttonStates = new StateListDrawable();
        buttonStates.addState(new int[] { android.R.attr.state_focused }, surface(0xff333333, Color.WHITE));
        buttonStates.addState(new int[] { android.R.attr.state_pressed }, surface(0xff444444, Color.TRANSPARENT));
        buttonStates.addState(new int[] {}, surface(0xff2a2a2a, Color.TRANSPARENT));
        next.setBackground(buttonStates);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(activity, 20); panel.addView(next, buttonParams);

        // The listener holds the activity and state weakly, so the card does not keep them alive.
        final WeakReference<Activity> owner = new WeakReference<Activity>(activity);
        final WeakReference<Object> owned = new WeakReference<Object>(state);
        next.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Activity current = owner.get(); Object currentState = owned.get();
                if (current == null || currentState == null) return;
                try {
                    // Clicks are ignored once playback is paused, launched, closed, in web
                    // fallback or showing a dialog.
                    if (current.isFinishing() || flag(currentState, "paused") || flag(currentState, "launched")
                            || flag(currentState, "closed") || flag(currentState, "webFallback") || flag(currentState, "dialogShown")) return;
                    Bundle context = context(current);
                    if (context == null) return;
                    // Retry with the next source when auto mode has one; otherwise open the chooser.
                    if (context.getBoolean("cinema_auto", false) && alternative(current)
                            && ((Boolean) call("tv.ralnenix.client.online.CinemaAuto", "retry", new Class<?>[] { Activity.class }, current)).booleanValue()) {
                        hide(currentState);
                    } else {
                        choose(current);
                    }
                } catch (Exception ignored) {}
            }
        });

        // Worked example: at density 3.0 on a 1080 px screen, min(1140, 1080 - 144) gives 936 px.
        int width = Math.min(dp(activity, 380), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 48));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        panelParams.setMargins(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 24));
        // The card scrolls within the height left beside the control bar.
        View anchor = (View) get(activity, "bar");
        CardScroll viewport = new CardScroll(activity, anchor);
        viewport.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ((FrameLayout) frame).addView(viewport, panelParams);
        // Stored weakly, so tick and hide treat a collected view as absent.
        session.panel = new WeakReference<View>(viewport); session.detail = new WeakReference<TextView>(detail); session.next = new WeakReference<Button>(next);
    }

    // Caps the card's height so its content stays reachable by scrolling.
    private static final class CardScroll extends ScrollView {
        final WeakReference<View> bar;

        CardScroll(Activity activity, View control) {
            super(activity);
            bar = new WeakReference<View>(control);
            setFillViewport(false); setClipToPadding(false); setVerticalScrollBarEnabled(false);
        }

        @Override protected void onMeasure(int width, int height) {
            int display = MeasureSpec.getSize(height);
            // An unspecified height spec has size 0, so the screen height is used instead.
            if (display == 0) display = getResources().getDisplayMetrics().heightPixels;
            View control = bar.get();
            int barHeight = control == null ? 0 : control.getHeight();
            // Before the bar is laid out its height is 0, so 56 dp stands in.
            int available = LoadingCardRules.maximumHeight(display, barHeight == 0 ? dp(getContext(), 56) : barHeight, dp(getContext(), 16), dp(getContext(), 96));
            // AT_MOST lets a short card measure smaller than the cap.
            super.onMeasure(width, MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST));
        }
    }

    private static final class Session {
        WeakReference<View> panel;
        WeakReference<TextView> detail;
        WeakReference<Button> next;
        LoadingFocus focus;
        /**
         * fast selects countdown text and "Try next source"; checking is set once by checking().
         */
        boolean fast, checking;
        int attempt;
    }
}

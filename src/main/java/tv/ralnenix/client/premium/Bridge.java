/*
 * Connects premium features to the host client through reflection. get, put and call search a
 * class and then each superclass for a member by name, and a Class argument means static access.
 * The helpers dp, box, note and button build the panels that home, guide, sports and football
 * insert at the top of host layouts, along with the quality and sports dialogs. Settings live in
 * one private SharedPreferences file, and the recently watched list is keyed per provider by
 * scope(). home, playerBuilder and football catch every exception, so a missing host member leaves
 * the host screen as it was.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.client.HeaderClock;
import tv.ralnenix.premium.PageTheme;

public final class Bridge {

    static final String BASE = "tv.ralnenix.client.";

    /**
     * Checks the declared fields of the class first, then each superclass, so private and
     * inherited fields are both found and a subclass field hides a same-named parent field.
     * NoSuchFieldException is thrown only after the chain up to Object runs out.
     */
    static Object get(Object target, String name) throws Exception {
        Class<?> cl = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = cl; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // For a Class target the receiver is null, which is how a static field is read.
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Uses the same subclass-first lookup as get, so the field written is the one get would read.
     */
    static void put(Object target, String name, Object value) throws Exception {
        Class<?> cl = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = cl; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target instanceof Class ? null : target, value);
                return;
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Names are relative to BASE, so "Session" loads tv.ralnenix.client.Session.
     */
    static Class<?> cls(String name) throws Exception {
        return Class.forName(BASE + name);
    }

    /**
     * Reads a static field of the host Session class, for example session("provider") in scope().
     */
    static Object session(String name) throws Exception {
        return get(cls("Session"), name);
    }

    /**
     * Takes the first declared method, subclass first, whose name and argument count match and
     * whose parameter types accept every non-null argument. A null argument matches any parameter.
     * getDeclaredMethods returns methods in no particular order, so overloads of the same arity
     * that both fit are not reliably told apart.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> cl = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = cl; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    Class<?>[] p = m.getParameterTypes();
                    boolean ok = true;
                    for (int i = 0; i < p.length; i++) {
                        // Example: call(builder, "setBufferDurationsMs", 15_000, ...) passes
                        // Integer objects, and boxed maps an int parameter to Integer so
                        // isInstance succeeds.
                        if (args[i] != null && !boxed(p[i]).isInstance(args[i])) ok = false;
                    }
                    if (!ok) continue;
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Maps only int, long, boolean and float to their wrappers. Any other primitive parameter
     * stays primitive, and isInstance is then false for every non-null argument.
     */
    private static Class<?> boxed(Class<?> c) {
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == float.class) return Float.class;
        return c;
    }

    /**
     * Returns "" when the field is missing or unreadable. A field holding null becomes the text
     * "null" through String.valueOf.
     */
    static String text(Object item, String name) {
        try { return String.valueOf(get(item, name)); } catch (Exception ignored) { return ""; }
    }

    /**
     * The quality choice, favourite team and recent lists all share this private file.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("rivaltv_polish", Context.MODE_PRIVATE);
    }

    /**
     * Returns the 64 lowercase hex characters of the SHA-256 digest of the provider's
     * preferenceScope() result. It returns "playlist" when there is no provider or when any lookup
     * or digest step throws, and the result is used as the suffix of the "recent:" key.
     */
    public static String scope() {
        try {
            Object provider = session("provider");
            if (provider == null) return "playlist";
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(call(provider, "preferenceScope")).getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            // Masking with 255 turns the signed byte into 0..255, so -1 prints as "ff" and not as
            // a sign-extended value.
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            return out.toString();
        } catch (Exception ignored) { return "playlist"; }
    }

    /**
     * isDestroyed is called by reflection, and if that call fails the activity still counts as
     * alive unless it is finishing.
     */
    static boolean alive(Activity a) {
        if (a.isFinishing()) return false;
        try { return !Boolean.TRUE.equals(call(a, "isDestroyed")); } catch (Exception ignored) { return true; }
    }

    /**
     * Example: 12 dp at density 2.75 gives round(33.0) = 33 px.
     */
    static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static LinearLayout box(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
        return l;
    }

    static TextView note(Context c, String text) {
        TextView v = new TextView(c);
        v.setText(text);
        v.setTextColor(0xFFADADAD);
        v.setTextSize(14);
        v.setPadding(0, dp(c, 6), 0, dp(c, 6));
        return v;
    }

    /**
     * Uses the host TvUi.button when it can be called, and otherwise a plain Button that runs the
     * Runnable. Either way the button gets a 48 dp minimum height, focus for remote navigation and
     * its label as the content description.
     */
    static Button button(Activity a, String text, Runnable click) {
        Button b;
        try { b = (Button) call(cls("TvUi"), "button", a, text, click); }
        catch (Exception ignored) {
            b = new Button(a);
            b.setText(text);
            b.setOnClickListener(v -> click.run());
        }
        b.setMinimumHeight(dp(a, 48));
        b.setFocusable(true);
        b.setContentDescription(text);
        return b;
    }

    /**
     * Shows a toast only while the activity is alive. It also carries non-error messages, such as
     * the quality confirmation.
     */
    static void fail(Activity a, String text) {
        if (alive(a)) Toast.makeText(a, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the host activity to switch pages through its own show(String) method.
     */
    static void show(Activity a, String page) {
        try { call(a, "show", page); }
        catch (Exception ignored) { fail(a, "Reopen this section and try again."); }
    }

    /**
     * Runs only once per content view: when a view tagged "premium-home" already exists, it just
     * reinstalls the header clock. Otherwise it builds a row with the title, Search, My sports and
     * a flexible spacer.
     */
    public static void home(Activity a, LinearLayout content) {
        try {
            if (content.findViewWithTag("premium-home") != null) {
                HeaderClock.install(content);
                return;
            }
            LinearLayout panel = box(a);
            panel.setTag("premium-home");
            panel.setPadding(dp(a, 4), dp(a, 4), dp(a, 12), dp(a, 10));
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            float widthDp = a.getResources().getDisplayMetrics().widthPixels
                    / a.getResources().getDisplayMetrics().density;
            // Example: 1080 px at density 2.75 is about 393 dp, which gives the phone sizes, while
            // 1920 px at density 2 is 960 dp, which gives the wide sizes.
            boolean phone = widthDp < 520;
            TextView title = note(a, "Discover");
            title.setTextColor(0xFFF5F5F5);
            title.setTextSize(phone ? 20 : 22);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            row.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(a, 48)));
            Button search = button(a, "Search", () -> LibrarySearch.open(a, ""));
            LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(
                    dp(a, phone ? 80 : 100), dp(a, 48));
            searchLp.leftMargin = dp(a, phone ? 8 : 16);
            row.addView(search, searchLp);
            Button sports = button(a, "My sports", () -> Bridge.sports(a));
            LinearLayout.LayoutParams sportsLp = new LinearLayout.LayoutParams(
                    dp(a, phone ? 88 : 112), dp(a, 48));
            sportsLp.leftMargin = dp(a, 8);
            row.addView(sports, sportsLp);
            View spacer = new View(a);
            // A zero-width spacer with weight 1 takes the leftover width and keeps the buttons
            // beside the title.
            row.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
            panel.addView(row);
            // Stored history must parse before the panel is added
            new JSONArray(prefs(a).getString("recent:" + scope(), "[]")).length();
            // Index 0 puts the panel above the host content. If the JSON check just above throws,
            // the catch skips this line, yet the clock below is still installed.
            content.addView(panel, 0);
        } catch (Exception ignored) {}
        // Runs on both the normal and the exception path.
        HeaderClock.install(content);
    }

    public static void settings(Activity a, LinearLayout body) {
        SharpStyle.settings(a, body);
    }

    /**
     * Adds two equal-width buttons (width 0, weight 1, -2 meaning WRAP_CONTENT height) above the
     * guide rows. There is no try here, so exceptions reach the caller.
     */
    public static void guide(Activity a, LinearLayout rows) {
        LinearLayout panel = box(a);
        LinearLayout row = new LinearLayout(a);
        row.addView(button(a, "Find a channel", () -> LibrarySearch.open(a, "", true)),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(button(a, "Favourite schedules", () -> LibrarySearch.favouriteGuide(a)),
                new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(row);
        rows.addView(panel, 0);
    }

    /**
     * Stores the checked index 0..2 under "quality", where the default 0 is Auto. A pick applies
     * to playback at once through PlaybackEnhancements and then closes the dialog.
     */
    public static void quality(Activity a) {
        final String[] labels = {
                "Auto · adapt to your connection",
                "Data saver · prefer up to 720p",
                "Full HD · prefer up to 1080p"
        };
        PageTheme.show(new AlertDialog.Builder(a).setTitle("Playback quality")
                .setSingleChoiceItems(labels, prefs(a).getInt("quality", 0), (dialog, which) -> {
                    prefs(a).edit().putInt("quality", which).apply();
                    PlaybackEnhancements.applyQuality(a);
                    dialog.dismiss();
                    fail(a, "Preference saved; available qualities depend on the stream");
                }).setNegativeButton("Back", null));
    }

    /**
     * Moves the item to the front, removes older entries with the same id and keeps at most 20
     * entries. Example: with the list [B, A, C], opening A gives [A, B, C].
     */
    static void recent(Activity a, Object item) {
        try {
            String key = "recent:" + scope();
            String id = text(item, "id");
            JSONArray old = new JSONArray(prefs(a).getString(key, "[]"));
            JSONArray fresh = new JSONArray();
            fresh.put(new JSONObject().put("id", id).put("name", text(item, "name")));
            // The loop stops once fresh holds 20 entries, so the oldest entries past that point
            // are dropped.
            for (int i = 0; i < old.length() && fresh.length() < 20; i++) {
                if (!old.getJSONObject(i).optString("id").equals(id)) fresh.put(old.getJSONObject(i));
            }
            prefs(a).edit().putString(key, fresh.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static void sports(Activity a) {
        // The array lets the button lambdas dismiss a dialog that is created only at the end of
        // this method, so ref[0] stays null until PageTheme.show returns.
        final AlertDialog[] ref = new AlertDialog[1];
        LinearLayout panel = box(a);
        EditText team = new EditText(a);
        team.setSingleLine(true);
        team.setHint("Favourite football team");
        team.setText(prefs(a).getString("team", ""));
        team.setTextColor(0xFFFFFFFF);
        panel.addView(team);

        // The favourite driver comes from a separate "sports_live" file and is shown only when it
        // is non-empty.
        String driver = a.getSharedPreferences("sports_live", Context.MODE_PRIVATE).getString("favourite_driver", "");
        if (!driver.isEmpty()) panel.addView(note(a, "Your F1 driver: " + driver));
        panel.addView(button(a, "Football fixtures", () -> {
            if (ref[0] != null) ref[0].dismiss();
            // Writes f1=false before LiveHub.switchTo reads the stored flag back. If switchTo does
            // not return TRUE, or the call throws, the host page "Football" is shown instead.
            a.getSharedPreferences("sports_live", Context.MODE_PRIVATE)
                    .edit().putBoolean("f1", false).apply();
            try {
                if (!Boolean.TRUE.equals(call(cls("sports.LiveHub"), "switchTo", a,
                        a.getSharedPreferences("sports_live", Context.MODE_PRIVATE)
                              .getBoolean("f1", false)))) {
                    show(a, "Football");
                }
            } catch (Exception ignored) { show(a, "Football"); }
        }));
        panel.addView(button(a, "F1 race centre", () -> {
            if (ref[0] != null) ref[0].dismiss();
            // Same path as Football fixtures, with f1 set to true before the hub is asked to
            // switch.
            a.getSharedPreferences("sports_live", Context.MODE_PRIVATE)
                    .edit().putBoolean("f1", true).apply();
            try {
                if (!Boolean.TRUE.equals(call(cls("sports.LiveHub"), "switchTo", a,
                        a.getSharedPreferences("sports_live", Context.MODE_PRIVATE)
                              .getBoolean("f1", false)))) {
                    show(a, "Football");
                }
            } catch (Exception ignored) { show(a, "Football"); }
        }));
        panel.addView(button(a, "Find sports channels", () -> {
            if (ref[0] != null) ref[0].dismiss();
            LibrarySearch.open(a, "sport", true);
        }));

        // Save stores the trimmed team name that football() filters on, while Back drops any
        // edits.
        ref[0] = PageTheme.show(new AlertDialog.Builder(a).setTitle("My sports").setView(panel)
                .setPositiveButton("Save", (dialog, which) -> prefs(a).edit()
                        .putString("team", team.getText().toString().trim()).apply())
                .setNegativeButton("Back", null));
    }

    /**
     * Removes a "premium-search-nav" view from the host rail if one is present. It then runs the
     * update check with false and warms the search index whether or not the rail step failed.
     */
    public static void opened(Activity a) {
        try {
            LinearLayout rail = (LinearLayout) get(a, "rail");
            if (rail != null) {
                View duplicate = rail.findViewWithTag("premium-search-nav");
                if (duplicate != null) rail.removeView(duplicate);
            }
        } catch (Exception ignored) {}
        AppUpdates.check(a, false);
        LibrarySearch.warm(a);
    }

    public static void playerTick(Activity a) {
        PlaybackEnhancements.tick(a);
    }

    public static void playerCreated(Activity a) {
        PlaybackEnhancements.created(a);
    }

    public static void playerStopped(Activity a) {
        PlaybackEnhancements.stop(a);
    }

    /**
     * Sets media3 buffering through reflection: at least 15 s and at most 45 s buffered, 1 s
     * needed to start and 3 s after a rebuffer, with time thresholds ranked above size thresholds.
     * Decoder fallback is also enabled. Steps done before a failure stay applied.
     */
    public static void playerBuilder(Context context, Object player) {
        try {
            Class<?> builderClass = Class.forName("androidx.media3.exoplayer.DefaultLoadControl$Builder");
            Object builder = builderClass.getDeclaredConstructor().newInstance();
            call(builder, "setBufferDurationsMs", 15_000, 45_000, 1_000, 3_000);
            call(builder, "setPrioritizeTimeOverSizeThresholds", true);
            call(player, "setLoadControl", call(builder, "build"));

            Class<?> renderers = Class.forName("androidx.media3.exoplayer.DefaultRenderersFactory");
            Object factory = renderers.getConstructor(Context.class).newInstance(context);
            call(factory, "setEnableDecoderFallback", true);
            call(player, "setRenderersFactory", factory);
        } catch (Exception ignored) {}
    }

    /**
     * Lists up to 6 guide matches whose normalized home or away name contains the normalized team.
     * Any earlier panel with the same tag is replaced first. With no team or no guide it returns
     * before that, so an earlier panel stays.
     */
    public static void football(LinearLayout content, Object listener, Object guide, String league) {
        try {
            String team = prefs(content.getContext()).getString("team", "").trim();
            if (team.isEmpty() || guide == null) return;
            LinearLayout rows = (LinearLayout) get(content, "rows");
            View previous = rows.findViewWithTag("my-team-fixtures");
            if (previous != null) rows.removeView(previous);
            LinearLayout panel = box(content.getContext());
            panel.setTag("my-team-fixtures");
            panel.addView(note(content.getContext(), team + " · matches in this league and date"));
            @SuppressWarnings("unchecked")
            List<Object> matches = (List<Object>) get(guide, "matches");
            int count = 0;
            for (Object match : matches) {
                String home = text(match, "home");
                String away = text(match, "away");
                if (PremiumPolicy.normalize(home).contains(PremiumPolicy.normalize(team))
                        || PremiumPolicy.normalize(away).contains(PremiumPolicy.normalize(team))) {
                    long kickoff = ((Number) get(match, "kickoff")).longValue();
                    // kickoff is treated as epoch milliseconds and formatted in the default
                    // locale, for example "Sat 15:00".
                    String time = new SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(new Date(kickoff));
                    panel.addView(note(content.getContext(), home + " vs " + away + " · " + time
                            + " · " + text(match, "status")));
                    count++;
                    if (count == 6) break;
                }
            }
            // When nothing matches, a hint is shown so the panel never appears empty.
            if (count == 0) panel.addView(note(content.getContext(),
                    "No matching fixture on this selection. Choose another date or league."));
            rows.addView(panel, 0);
        } catch (Exception ignored) {}
    }
}

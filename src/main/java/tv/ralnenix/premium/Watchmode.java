/*
 * Adds Where to watch buttons to search fields and details views and, when pressed, looks the
 * title up with the Watchmode API. open() first asks for and stores an API key, then shows a
 * dialog and searches on a single worker thread; sources() fetches the chosen title's offers the
 * same way. get() makes every request and turns a non-200 reply into Failure with WatchmodeRules'
 * text. Results are posted to the main looper and dropped once their dialog has closed.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * "Where to watch": looks a title up on Watchmode and lists the services that offer it in the
 * viewer's country. Requests run on one worker thread; results land on the UI thread only while
 * their dialog is still showing.
 */
final class Watchmode {
    private static final String API = "https://api.watchmode.com/v1/";
    /** View-tag key marking a field or details view that already has its button. */
    private static final int KEY = 2131721191;
    /**
     * One thread serializes every request, so a new lookup waits behind any earlier one.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** A non-200 reply; its message is WatchmodeRules' text for the status. */
    private static final class Failure extends IOException { Failure(int status) { super(WatchmodeRules.error(status)); } }

    /**
     * Adds "Where to watch" under the search field's row, for the typed title. The channel finder
     * searches channels only and gets none.
     */
    static void attachSearch(final EditText input) {
        try {
            // The tag makes repeated calls on the same field add only one button.
            if (input.getTag(KEY) != null || "Find a channel".contentEquals(String.valueOf(input.getHint()))) return;
            // The button goes into the field's grandparent, which must be a LinearLayout;
            // otherwise nothing is added.
            if (!(input.getParent() instanceof View) || !(((View) input.getParent()).getParent() instanceof LinearLayout)) return;
            input.setTag(KEY, Boolean.TRUE);
            LinearLayout panel = (LinearLayout) ((View) input.getParent()).getParent();
            panel.addView(button(input.getContext(), "Where to watch", new View.OnClickListener() {
                public void onClick(View v) {
                    String query = input.getText().toString().trim();
                    // Queries shorter than two characters after trimming are refused with a toast.
                    if (query.length() < 2) { Toast.makeText(v.getContext(), "Type a title first.", Toast.LENGTH_SHORT).show(); return; }
                    open(activity(v.getContext()), query, null);
                }
            }));
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts on a details view: a DETAILS or SERIES label, a title (the largest text, 22sp or more)
     * and a Back button in an action row. The button goes below that row, so the Watch now / Back
     * focus links stay as they are; the title is read when it is pressed.
     */
    static void attachDetails(View root) {
        try {
            List<TextView> texts = new ArrayList<TextView>(); List<Button> buttons = new ArrayList<Button>();
            // Gathers non-editable texts and every button in the tree.
            collect(root, texts, buttons);
            boolean details = false, series = false;
            TextView title = null;
            for (TextView t : texts) {
                String s = t.getText().toString();
                // Any DETAILS or SERIES label qualifies the view; SERIES also marks it as a
                // series.
                if (s.equals("DETAILS") || s.equals("SERIES")) { details = true; series |= s.equals("SERIES"); }
                // The title is the largest text by pixel size; a tie keeps the earlier one.
                if (title == null || t.getTextSize() > title.getTextSize()) title = t;
            }
            Button back = null;
            for (Button b : buttons) {
                // A tagged button means this view already has its button, so the pass stops.
                if (b.getTag(KEY) != null) return;
                String s = b.getText().toString();
                if (s.equals("Back")) back = b;
                else if (s.toLowerCase(Locale.ROOT).contains("season") || s.startsWith("Retry series")) series = true;
            }
            if (!details || back == null || title == null || !(back.getParent() instanceof LinearLayout)) return;
            // Below 21.5sp the largest text is not taken as a title; 60 px at scaledDensity 3 is
            // 20sp and is refused.
            if (title.getTextSize() / title.getResources().getDisplayMetrics().scaledDensity < 21.5f) return;
            View row = (View) back.getParent();
            if (!(row.getParent() instanceof LinearLayout)) return;
            LinearLayout column = (LinearLayout) row.getParent();
            // The kind is fixed now, but the title text is read when the button is pressed.
            final TextView name = title; final String kind = series ? "Series" : "Movie";
            Button where = button(root.getContext(), "Where to watch", new View.OnClickListener() {
                public void onClick(View v) { open(activity(v.getContext()), name.getText().toString().trim(), kind); }
            });
            // Inserted right after the Back row, with the layout params button() set.
            column.addView(where, column.indexOfChild(row) + 1, where.getLayoutParams());
        } catch (Exception ignored) {
        }
    }

    private static void collect(View view, List<TextView> texts, List<Button> buttons) {
        // Buttons are leaves here; as TextView subclasses they would otherwise be collected as
        // texts too.
        if (view instanceof Button) { buttons.add((Button) view); return; }
        if (view instanceof TextView && !(view instanceof EditText)) texts.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, buttons);
    }

    private static Button button(Context c, String label, View.OnClickListener click) {
        Button b = new Button(c); b.setText(label); b.setAllCaps(false); b.setTag(KEY, Boolean.TRUE); b.setOnClickListener(click);
        // Full width, wrapped height, with an 8dp top margin in pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Math.round(8 * c.getResources().getDisplayMetrics().density); b.setLayoutParams(lp);
        return b;
    }

    /**
     * Unwraps ContextWrappers until an Activity; a chain that ends in another kind of Context
     * makes the cast throw.
     */
    private static Activity activity(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return (Activity) c;
    }

    /**
     * The key and the saved region live in the online_sources preferences.
     */
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("online_sources", Context.MODE_PRIVATE); }

    /** The saved country, else the device's, as WatchmodeRules reads it; "" asks for every region. */
    private static String region(Context c) {
        String saved = WatchmodeRules.country(prefs(c).getString("watchmode_region", ""));
        return saved.isEmpty() ? WatchmodeRules.country(Locale.getDefault().getCountry()) : saved;
    }

    /**
     * With no key saved, asks for one first, like the TMDB key of the online sources. kind null
     * lists the matching titles to choose from; "Movie" or "Series" goes straight to the first
     * title of that kind.
     */
    private static void open(final Activity a, final String query, final String kind) {
        // A blank saved key counts as none.
        final String key = prefs(a).getString("watchmode_key", "").trim();
        if (key.isEmpty()) {
            final EditText value = new EditText(a); value.setSingleLine(true); value.setHint("Watchmode API key");
            new AlertDialog.Builder(a).setTitle("Where to watch").setMessage("Enter your Watchmode API key to see which services offer a title.").setView(value)
                    .setPositiveButton("Save", (d, w) -> {
                        String entered = value.getText().toString().trim();
                        // Keys must be 8 to 200 letters or digits; anything else is not saved and
                        // only a toast is shown.
                        if (!entered.matches("[A-Za-z0-9]{8,200}")) { Toast.makeText(a, "Enter your Watchmode API key", Toast.LENGTH_LONG).show(); return; }
                        // After saving, open() runs again and now finds the key.
                        prefs(a).edit().putString("watchmode_key", entered).apply(); open(a, query, kind);
                    }).setNegativeButton("Back", null).show();
            return;
        }
        LinearLayout body = new LinearLayout(a); body.setOrientation(LinearLayout.VERTICAL);
        // 20dp at the sides and half of that at top and bottom.
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density); body.setPadding(pad, pad / 2, pad, pad / 2);
        final TextView note = new TextView(a); note.setText("Looking up “" + query + "”…"); body.addView(note);
        final LinearLayout rows = new LinearLayout(a); rows.setOrientation(LinearLayout.VERTICAL); body.addView(rows);
        ScrollView scroll = new ScrollView(a); scroll.addView(body);
        // A refused or spent key can be replaced: it is forgotten and asked for again.
        final AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Where to watch").setView(scroll).setNegativeButton("Back", null)
                .setNeutralButton("Change key", (d, w) -> { prefs(a).edit().remove("watchmode_key").apply(); open(a, query, kind); }).create();
        dialog.show();
        // The region is read on the UI thread before the worker starts, and the same value is used
        // for the sources request.
        final String regions = region(a);
        WORK.execute(() -> {
            List<JSONObject> titles = new ArrayList<JSONObject>(); String problem = null;
            try {
                // A reply that is not a JSON object fails the cast and is reported as
                // WatchmodeRules.error(0).
                JSONArray found = ((JSONObject) get("search/?apiKey=" + encode(key) + "&search_field=name&search_value=" + encode(query))).optJSONArray("title_results");
                // At most ten titles are kept, counted after filtering.
                for (int i = 0; found != null && i < found.length() && titles.size() < 10; i++) {
                    JSONObject t = found.optJSONObject(i);
                    // Only entries WatchmodeRules.titleType accepts are kept and, when a kind is
                    // given, only those of that kind.
                    if (t != null && WatchmodeRules.titleType(t.optString("type")) && (kind == null || kind.equals(WatchmodeRules.kind(t.optString("type"))))) titles.add(t);
                }
            } catch (Failure f) { problem = f.getMessage(); } catch (Exception e) { problem = WatchmodeRules.error(0); }
            final String message = problem;
            UI.post(() -> {
                // A dialog closed while the request ran gets nothing; the result is dropped.
                if (!dialog.isShowing()) return;
                if (message != null) { note.setText(message); return; }
                // No matching title reuses the 404 message.
                if (titles.isEmpty()) { note.setText(WatchmodeRules.error(404)); return; }
                // With a kind, the first match is opened at once without a choice.
                if (kind != null) { sources(a, dialog, note, rows, key, regions, titles.get(0)); return; }
                note.setText("Choose a title");
                // Each row shows its title's offers in this same dialog.
                for (final JSONObject t : titles) rows.addView(button(a, label(t), v -> sources(a, dialog, note, rows, key, regions, t)));
            });
        });
    }

    private static String label(JSONObject title) {
        int year = title.optInt("year");
        // A name with year 1979 gives the name, then " (1979)", then " · " and WatchmodeRules'
        // kind text; a year of 0 or a missing one is left out.
        return title.optString("name", "Title") + (year > 0 ? " (" + year + ")" : "") + " · " + WatchmodeRules.kind(title.optString("type"));
    }

    /**
     * One row per service and kind of offer (the API lists each picture format separately).
     * Rows open the service's page only when WatchmodeRules.web accepts its address.
     */
    private static void sources(final Activity a, final AlertDialog dialog, final TextView note, final LinearLayout rows, final String key, final String regions, final JSONObject title) {
        // The title rows are cleared so the offers take their place.
        rows.removeAllViews(); note.setText(label(title) + "\nLooking for services…");
        final long id = title.optLong("id");
        WORK.execute(() -> {
            JSONArray found = null; String problem = null;
            // regions is sent only when known, and an empty value asks for every region; a reply
            // that is not an array fails the cast.
            try { found = (JSONArray) get("title/" + id + "/sources/?apiKey=" + encode(key) + (regions.isEmpty() ? "" : "&regions=" + regions)); }
            catch (Failure f) { problem = f.getMessage(); } catch (Exception e) { problem = WatchmodeRules.error(0); }
            final JSONArray offers = found; final String message = problem;
            UI.post(() -> {
                if (!dialog.isShowing()) return;
                if (message != null) { note.setText(label(title) + "\n" + message); return; }
                // Rows are deduplicated by their text, so picture formats of the same service and
                // offer become one row, kept in reply order.
                Set<String> seen = new LinkedHashSet<String>();
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject o = offers.optJSONObject(i); if (o == null) continue;
                    // The region is shown in each row only when every region was asked for.
                    String text = o.optString("name", "Service") + " · " + WatchmodeRules.offer(o.optString("type")) + (regions.isEmpty() ? " · " + o.optString("region") : "");
                    if (!seen.add(text)) continue;
                    // web is null when the offer has no web_url.
                    final String web = o.optString("web_url", null);
                    // A URI no app can handle shows a toast instead.
                    Button row = button(a, text, v -> { try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web))); } catch (Exception none) { Toast.makeText(a, "No app can open this service here.", Toast.LENGTH_SHORT).show(); } });
                    // Rows whose address WatchmodeRules.web rejects are shown but disabled.
                    row.setEnabled(WatchmodeRules.web(web));
                    rows.addView(row);
                }
                // No offers reuse the 404 message; otherwise the region is named when one was
                // asked for.
                note.setText(label(title) + (seen.isEmpty() ? "\n" + WatchmodeRules.error(404) : regions.isEmpty() ? "" : "\nAvailable in " + regions));
            });
        });
    }

    private static String encode(String value) throws IOException { return URLEncoder.encode(value, "UTF-8"); }

    /** Redirects are not followed; bodies over 2 MB, or an interrupted worker, stop the read. */
    private static Object get(String path) throws Exception {
        // Every path is relative to the API base, and the key travels in the query string.
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        // 12 s to connect and 20 s for each read.
        connection.setConnectTimeout(12000); connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int code = connection.getResponseCode();
            // Any status but 200, a redirect included, becomes Failure with that status's text.
            if (code != 200) throw new Failure(code);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The limit is checked before writing: 1,995,000 bytes held plus an 8192-byte
                    // read exceeds 2,000,000 and refuses the reply.
                    if (Thread.currentThread().isInterrupted() || output.size() + read > 2000000) throw new IOException("Watchmode reply refused");
                    output.write(buffer, 0, read);
                }
                // nextValue returns an object or an array as the reply has it; each caller casts
                // to what it expects.
                return new JSONTokener(new String(output.toByteArray(), "UTF-8")).nextValue();
            }
        } finally { connection.disconnect(); }
    }
}

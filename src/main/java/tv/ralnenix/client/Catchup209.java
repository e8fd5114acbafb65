/*
 * Offers catch-up playback for live provider channels. configure publishes a table from a supplier
 * id, taken from each channel URL, to its archive length in days, and days looks channels up in
 * it; a channel with no positive entry gets no catch-up entry points. install and attach add
 * buttons that open a channel picker (choose) or the per-channel Screen, which loads the guide on
 * a background thread, groups programmes by local date and hands a chosen one to MainActivity for
 * playback. Screen drops stale work using a generation counter and by checking that its dialog is
 * open and the provider session is unchanged.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Catch-up channels and their archive days come from the runtime config. Every replay
// URL must stay on the same origin as the provider.
public final class Catchup209 {
/**
 * configure never changes this map in place: it builds a new one and swaps the reference. Readers
 * on the UI or worker threads therefore see either the whole old table or the whole new one.
 */
static volatile Map<String, Integer> capabilities = Collections.emptyMap();

/**
 * Each call replaces the whole table. A missing "catchup" object or "channels" array gives an
 * empty map, and an array of more than 50000 entries is ignored entirely.
 */
public static void configure(JSONObject root) {
    Map<String, Integer> next = new HashMap<>();
    JSONObject catchup = root.optJSONObject("catchup");
    JSONArray channels = catchup == null ? null : catchup.optJSONArray("channels");
    if (channels != null && channels.length() <= 50000) {
        for (int i = 0; i < channels.length(); i++) {
            JSONObject item = channels.optJSONObject(i);
            if (item == null) continue;
            String supplier = item.optString("supplierId", "");
            int days = item.optInt("days", 0);
            // Keeps only a decimal id of 1 to 18 digits with no leading zero, so "0042" and "" are
            // dropped, plus days from 1 to 31. A later duplicate id overwrites an earlier one:
            // entries for "7" with 3 and then 7 days leave 7.
            if (supplier.matches("[1-9][0-9]{0,17}") && days > 0 && days <= 31) {
                next.put(supplier, Integer.valueOf(days));
            }
        }
    }
    capabilities = Collections.unmodifiableMap(next);
}

/**
 * Returns 0 for a null or non-live channel, for an id absent from the table, or when parsing the
 * URL throws. Callers can therefore treat any positive result as "catch-up offered".
 */
static int days(Playlist.Channel channel) {
    try {
        if (channel == null || !channel.providerLive) return 0;
        CatchupPolicy209.Source source = new CatchupPolicy209.Source(channel.url);
        Integer value = capabilities.get(source.id);
        return value == null ? 0 : value.intValue();
    } catch (Exception ignored) { return 0; }
}

/**
 * Calls MainActivity's visibleChannels by reflection with a null argument. If the activity is not
 * a MainActivity or the call throws part-way, whatever channels were gathered so far, possibly
 * none, are kept.
 */
@SuppressWarnings("unchecked") static java.util.List<Playlist.Channel> channels(final Activity activity) {
    List<Playlist.Channel> result = new ArrayList<Playlist.Channel>();
    try {
        Method method = MainActivity.class.getDeclaredMethod("visibleChannels", String.class);
        method.setAccessible(true);
        for (Playlist.Channel channel : (List<Playlist.Channel>) method.invoke(activity, (Object) null)) {
            if (days(channel) > 0) result.add(channel);
        }
    } catch (Exception ignored) {}
    // The sort runs outside the try, so even a partial list comes back ordered by name, ignoring
    // case.
    Collections.sort(result, new Comparator<Playlist.Channel>() {
        public int compare(Playlist.Channel a, Playlist.Channel b) { return a.name.compareToIgnoreCase(b.name); }
    });
    return result;
}

public static void install(final MainActivity activity, LinearLayout panel) {
    // The channel list is built here only for its count. For 12 channels the label is "Catch-up TV
    // · 12 channels"; with none it is plain "Catch-up TV", and the button is still added.
    int count = channels(activity).size();
    panel.addView(TvUi.primary(activity, "Catch-up TV" + (count > 0 ? " · " + count + " channels" : ""),
            new Runnable() { public void run() { choose(activity); } }));
}

public static void attach(final Activity activity, LinearLayout panel, final Playlist.Channel channel) {
    final int days = days(channel);
    // Adds nothing when the channel has no archive days.
    if (days <= 0) return;
    panel.addView(TvUi.primary(activity, "Catch up · past " + days + " days", new Runnable() {
        public void run() { new Screen(activity, channel).show(); }
    }));
}

static void message(Activity activity, String text) {
    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
}

static int dp(Activity activity, int value) {
    // Rounds to the nearest pixel: at density 1.5, 16 dp gives 24.5, which becomes 24 px, and 7 dp
    // gives 11 px.
    return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
}

static LinearLayout column(Activity activity) {
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    int padding = dp(activity, 16);
    root.setPadding(padding, padding, padding, padding);
    root.setBackgroundColor(0xFF15191F);
    return root;
}

static TextView label(Activity activity, String text, int size) {
    TextView label = new TextView(activity);
    label.setText(text); label.setTextColor(0xFFFFFFFF); label.setTextSize(size);
    label.setPadding(0, dp(activity, 7), 0, dp(activity, 7));
    return label;
}

static EditText search(Activity activity, String hint) {
    EditText field = new EditText(activity);
    field.setSingleLine(true); field.setTextColor(0xFFFFFFFF); field.setHintTextColor(0xFFAAB3BD);
    field.setHint(hint); return field;
}

static ArrayAdapter<String> adapter(final Activity activity, List<String> values) {
    return new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, values) {
        public View getView(int position, View recycled, ViewGroup parent) {
            TextView row = (TextView) super.getView(position, recycled, parent);
            // The minimum height and four-line limit fit the two-line labels that choose and
            // render build.
            row.setTextColor(0xFFFFFFFF); row.setTextSize(17); row.setMinHeight(dp(activity, 64)); row.setMaxLines(4);
            return row;
        }
    };
}

static TextWatcher watcher(final Runnable action) {
    return new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        // The action runs synchronously on the UI thread on every keystroke, so each change
        // refilters the whole list.
        public void onTextChanged(CharSequence s, int start, int before, int count) { action.run(); }
        public void afterTextChanged(Editable s) {}
    };
}

static void size(Activity activity, Dialog dialog) {
    Window window = dialog.getWindow();
    if (window != null) {
        // Starting with the keyboard hidden keeps the list visible. The window is sized to 94% by
        // 86% of the screen, so 1920×1080 gives 1804×928.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.94),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.86));
    }
}

static void choose(final Activity activity) {
    final List<Playlist.Channel> all = channels(activity);
    // shown always matches the adapter rows one-to-one, because clicks index into it by position.
    // The filter must therefore rebuild both together.
    final List<Playlist.Channel> shown = new ArrayList<Playlist.Channel>(all);
    if (all.isEmpty()) {
        new AlertDialog.Builder(activity).setTitle("Catch-up TV")
                .setMessage("No catch-up channels are available in this member's current channel selection. Refresh your catalogue to load provider archive support.")
                .setPositiveButton("Close", null).show();
        return;
    }
    LinearLayout root = column(activity);
    root.addView(label(activity, "Catch-up TV", 24));
    root.addView(label(activity, "Choose a channel, then a day and programme.", 14));
    final EditText query = search(activity, "Search catch-up channels"); root.addView(query);
    final ListView list = new ListView(activity);
    root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
    final AlertDialog dialog = new AlertDialog.Builder(activity).setView(root).setNegativeButton("Close", null).create();
    final Runnable filter = new Runnable() { public void run() {
        // An empty query matches every channel, since contains("") is true. Matching covers the
        // name and the group together.
        String needle = query.getText().toString().trim().toLowerCase(Locale.UK);
        shown.clear(); java.util.List<String> labels = new ArrayList<String>();
        for (Playlist.Channel channel : all) {
            if ((channel.name + " " + channel.group).toLowerCase(Locale.UK).contains(needle)) {
                shown.add(channel); labels.add(channel.name + "\nUp to " + days(channel) + " days · " + channel.group);
            }
        }
        list.setAdapter(adapter(activity, labels));
    }};
    query.addTextChangedListener(watcher(filter));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Playlist.Channel channel = shown.get(position); dialog.dismiss(); new Screen(activity, channel).show(); }
    });
    // The filter fills the list first, and size runs only after show. Focus then moves to the list
    // instead of the search field.
    filter.run(); dialog.show(); size(activity, dialog); list.requestFocus();
}

/**
 * Per-channel archive browser. A background load fills programmes and dates; render derives shown
 * and the list rows from them; detail and play act on one item of shown.
 */
static final class Screen {
    final Activity activity; final Playlist.Channel channel; final Xtream.Connection owner;
    final int retention; final List<CatchupPolicy209.Programme> shown = new ArrayList<CatchupPolicy209.Programme>();
    List<CatchupPolicy209.Programme> programmes = Collections.emptyList(); final List<String> dates = new ArrayList<String>();
    AlertDialog dialog; Spinner day; EditText query; TextView status; ListView list; Button retry;
    /**
     * generation rises with each load and on dismiss. A worker applies its result only while its
     * request number still equals it.
     */
    volatile boolean closed; volatile Xtream.CancellableTransport network; Thread worker; int generation;
    Screen(Activity activity, Playlist.Channel channel) {
        // owner and retention are fixed here, so a later provider switch makes alive() false
        // instead of mixing sessions.
        this.activity = activity; this.channel = channel; owner = Session.provider; retention = Catchup209.days(channel);
    }
    /**
     * All background and UI callbacks check this before touching views or starting playback.
     */
    boolean alive() { return !closed && !activity.isFinishing() && owner == Session.provider; }
    void show() {
        LinearLayout root = column(activity); TextView title = label(activity, channel.name, 23); title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title); root.addView(label(activity, "Catch-up · up to " + retention + " days · times shown on this device", 14));
        day = new Spinner(activity); root.addView(day); query = search(activity, "Search programmes on this day"); root.addView(query);
        status = label(activity, "Loading available programmes…", 14); root.addView(status);
        list = new ListView(activity); root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        retry = TvUi.primary(activity, "Refresh programmes", new Runnable() { public void run() { load(); } });
        root.addView(retry); dialog = new AlertDialog.Builder(activity).setView(root).setNegativeButton("Back", null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) {
            // Dismissing cancels everything: bumping generation invalidates callbacks already
            // queued, and the open transport and worker are closed and interrupted.
            closed = true; generation++; if (network != null) network.close(); if (worker != null) worker.interrupt(); } });
        query.addTextChangedListener(watcher(new Runnable() { public void run() { render(); } }));
        day.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) { render(); }
            public void onNothingSelected(AdapterView<?> p) {} });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int i, long id) { detail(shown.get(i)); } });
        // load runs last, after every view and listener it touches is in place.
        dialog.show(); size(activity, dialog); load();
    }
    void load() {
        // With no provider session the status simply stays on the loading text.
        if (!alive() || owner == null) return;
        // Any earlier request is superseded: its transport is closed and its thread interrupted
        // before a new one starts.
        final int request = ++generation; if (network != null) network.close(); if (worker != null) worker.interrupt();
        retry.setEnabled(false); status.setText("Loading available programmes…");
        worker = new Thread(new Runnable() { public void run() { Xtream.CancellableTransport local = null; try {
            // A channel URL outside the provider's scope raises an exception and takes the error
            // path.
            CatchupPolicy209.Source source = new CatchupPolicy209.Source(channel.url); if (!owner.scope.sameOriginPath(channel.url)) throw new Exception();
            // The check is repeated after publishing network. If dismiss ran between the first
            // check and the assignment, it closed the old transport, not this one, so the worker
            // returns and finally closes local.
            Hybrid198.check(owner); local = owner.guideNetwork(); if (!alive() || request != generation) return; network = local; if (!alive() || request != generation) return;
            final List<CatchupPolicy209.Programme> result = CatchupPolicy209.parse(local.get(source.guide(retention)), owner.account.timezone, retention, System.currentTimeMillis());
            // Results are applied only on the UI thread, and only if this request is still
            // current.
            activity.runOnUiThread(new Runnable() { public void run() { if (!alive() || request != generation) return;
                programmes = result; dates.clear(); java.util.List<String> labels = new ArrayList<String>();
                // dates and the spinner labels are parallel lists of distinct local days, in
                // programme order. Starts at Mon 22:00, Mon 23:30 and Tue 06:00 give two entries.
                // Setting the spinner adapter can trigger render through the selection listener.
                for (CatchupPolicy209.Programme programme : programmes) { String date = format(programme.start, "yyyy-MM-dd"); if (!dates.contains(date)) { dates.add(date); labels.add(format(programme.start, "EEE d MMM")); } }
                day.setAdapter(adapter(activity, labels)); retry.setEnabled(true); render(); list.requestFocus(); } });
        } catch (Exception ignored) { activity.runOnUiThread(new Runnable() { public void run() {
            if (alive() && request == generation) { retry.setEnabled(true); status.setText("The provider's catch-up guide could not load. Check your connection and try Refresh programmes."); } } }); }
        finally { if (local != null) local.close(); } } }, "Lumenbox-catchup"); worker.start();
    }
    /**
     * Formats in the device's default time zone with UK day and month names. A new formatter per
     * call shares no state between calls.
     */
    String format(long ms, String pattern) { return new SimpleDateFormat(pattern, Locale.UK).format(new Date(ms)); }
    void render() {
        // Guards render calls that come before show has built the views.
        if (list == null) return; shown.clear(); java.util.List<String> rows = new ArrayList<String>();
        // With no valid spinner selection the date is "", which matches no programme, so the list
        // comes out empty.
        int index = day.getSelectedItemPosition(); String selected = index >= 0 && index < dates.size() ? dates.get(index) : "";
        String needle = query.getText().toString().trim().toLowerCase(Locale.UK); long now = System.currentTimeMillis();
        for (CatchupPolicy209.Programme programme : programmes) {
            String title = Epg.text(programme.title, 256);
            // Availability is checked again against the current time, so programmes that have aged
            // past retention drop out on the next render.
            if (!CatchupPolicy209.available(programme, retention, now) || !selected.equals(format(programme.start, "yyyy-MM-dd")) || !title.toLowerCase(Locale.UK).contains(needle)) continue;
            // A row reads like "20:00 – 21:30 · 90 min" followed by the title on a second line.
            shown.add(programme); rows.add(format(programme.start, "HH:mm") + " – " + format(programme.end, "HH:mm") + " · " + CatchupPolicy209.minutes(programme) + " min\n" + title);
        }
        // The status tells apart three cases: nothing loaded, nothing matching the chosen day and
        // search, or a count of matches.
        list.setAdapter(adapter(activity, rows)); status.setText(programmes.isEmpty() ? "The provider returned no playable past programmes. Only completed shows marked available by the provider appear here." : shown.isEmpty() ? "No programmes match this day and search." : shown.size() + " programmes · select to see details and play");
    }
    void detail(final CatchupPolicy209.Programme programme) {
        if (!alive()) return;
        new AlertDialog.Builder(activity).setTitle(Epg.text(programme.title, 256))
                .setMessage(format(programme.start, "EEE d MMM · HH:mm") + " – " + format(programme.end, "HH:mm") + "\n\n" + Epg.text(programme.description, 2000))
                .setNegativeButton("Back", null).setPositiveButton("Watch programme", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { play(programme); } }).show();
    }
    void play(CatchupPolicy209.Programme programme) {
        if (!alive()) return;
        try {
            // The replay URL uses days recomputed from the current table, not the retention
            // captured when the screen opened.
            CatchupPolicy209.Source source = new CatchupPolicy209.Source(channel.url); String url = source.replay(programme, Catchup209.days(channel), System.currentTimeMillis(), owner.account.timezone);
            // A replay URL outside the provider's scope is refused through the same toast path.
            if (!owner.scope.sameOriginPath(url)) throw new Exception();
            // The id is derived from the source id and the programme start, so the same programme
            // always gets the same id.
            Playlist.Channel archive = new Playlist.Channel(owner.stable("catchup", source.id + ":" + programme.start), Epg.text(programme.title, 256) + " · " + channel.name, "Catch-up", url, "", channel.logoUrl, false);
            // The dialog is dismissed only if providerPlay returns normally. Otherwise the toast
            // appears and the screen stays open.
            Method play = MainActivity.class.getDeclaredMethod("providerPlay", Playlist.Channel.class); play.setAccessible(true); play.invoke(activity, archive); dialog.dismiss();
        } catch (Exception ignored) { message(activity, "This programme could not start. Refresh the guide and try again."); }
    }
}
}

/*
 * Builds and runs the UK library page. The constructor lays out heading, tabs, search, the
 * category rail and the status line over the channel list. load then reads the bundled catalogue
 * and any cached guide, attaches adapters and listeners, filters, lets the polish hooks restyle,
 * and refreshes the guide on a background thread. filter rebuilds visible from category and
 * search, bind fills each row from guide, publishGuide swaps in a new guide on the UI thread, and
 * play and returned track a trip to UkRivalPlayer through window focus.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.client.online.LiveTvPolish;
import tv.ralnenix.premium.PremiumFinish;

/**
 * The UK library on the Channels page: curated channels by category with their guide, each played
 * through UkRivalPlayer. A Context itself, so GuideRefresh hands it each merged feed (publishGuide);
 * the polish hooks and UkLiveLoading read its fields by name.
 */
final class UkLivePage extends ContextWrapper {
    final MainActivity activity;
    /**
     * active is set by load and, with destroyed, ended for good on detach; guideLoading covers the
     * background refresh; inPlayer is true while UkRivalPlayer holds a channel; restored is set
     * once load has tried the catalogue, whether or not it loaded.
     */
    boolean active, destroyed, guideLoading, inPlayer, restored;
    final List<JSONObject> catalogue = new ArrayList<>();
    /**
     * Replaced, never changed in place, by each filter; both the adapter and the click handler
     * index it.
     */
    List<JSONObject> visible = new ArrayList<>();
    LinearLayout library;
    View pageRoot;
    ListView categoryList, list;
    EditText search;
    TextView status;
    BaseAdapter rows, categoryRows;
    String selectedCategory = "All channels";
    UkGuide guide;
    private final List<String> categories = new ArrayList<>();
    /**
     * Channel count per category from UkLiveIndex.counts; its key order is the rail's order.
     */
    private Map<String, Integer> counts;

    /** A channel of the list; LiveTvPolish.channel lays it out once, bind fills it. */
    static final class ChannelRow extends LinearLayout {
        final ImageView logo;
        final TextView name, badge, now, time, next;
        final ProgressBar progress;
        ChannelRow(Context c) {
            super(c);
            // Every row shows the bundled icon; bind never sets the logo.
            logo = new ImageView(c); logo.setImageResource(R.drawable.rival_icon);
            name = TvUi.text(c, "", 16, TvUi.TEXT); badge = TvUi.text(c, "", 12, TvUi.MUTED);
            now = TvUi.text(c, "", 14, TvUi.TEXT); time = TvUi.text(c, "", 12, TvUi.MUTED); next = TvUi.text(c, "", 13, TvUi.MUTED);
            progress = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
            for (View view : new View[]{logo, name, badge, now, time, progress, next}) addView(view);
            LiveTvPolish.channel(this);
        }
    }

    /** A category of the rail, with its channel count. */
    static final class CategoryRow extends LinearLayout {
        final View icon;
        final TextView name, count;
        CategoryRow(Context c) {
            super(c);
            icon = new View(c); name = TvUi.text(c, "", 15, TvUi.TEXT); count = TvUi.text(c, "", 12, TvUi.MUTED);
            addView(icon); addView(name); addView(count);
            LiveTvPolish.category(this);
        }
    }

    /**
     * The page in the shape LiveTvPolish.page rebuilds: heading, the tabs, the search row, then a
     * row of the category rail and the status line over the channel list.
     */
    UkLivePage(MainActivity activity, LinearLayout tabs) {
        // The activity is the base context, so getAssets and the other Context calls made on this
        // page go to it.
        super(activity);
        this.activity = activity;
        library = new LinearLayout(activity);
        library.setOrientation(LinearLayout.VERTICAL);
        pageRoot = library;
        library.addView(TvUi.text(activity, "UK library", 24, TvUi.TEXT));
        library.addView(tabs);
        LinearLayout searchRow = new LinearLayout(activity);
        search = new EditText(activity);
        search.setHint("Search channels");
        search.setSingleLine(true);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        library.addView(searchRow);
        LinearLayout rail = new LinearLayout(activity), railParent = new LinearLayout(activity), browseRow = new LinearLayout(activity), statusRow = new LinearLayout(activity);
        railParent.setOrientation(LinearLayout.VERTICAL);
        browseRow.setOrientation(LinearLayout.VERTICAL);
        railParent.addView(TvUi.text(activity, "Categories", 13, TvUi.MUTED));
        categoryList = new ListView(activity);
        // Zero height with weight 1 lets the list take the rail's height below its heading; the
        // channel list and the whole rail row are sized the same way.
        railParent.addView(categoryList, new LinearLayout.LayoutParams(-1, 0, 1));
        status = TvUi.text(activity, "Loading channels…", 13, TvUi.MUTED);
        statusRow.addView(status);
        browseRow.addView(statusRow);
        list = new ListView(activity);
        // No empty view: an empty match shows only in the status line's count.
        list.setEmptyView(null);
        browseRow.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        rail.addView(railParent, new LinearLayout.LayoutParams(TvUi.dp(activity, 180), -1));
        rail.addView(browseRow, new LinearLayout.LayoutParams(0, -1, 1));
        library.addView(rail, new LinearLayout.LayoutParams(-1, 0, 1));
        library.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            // Leaving the Channels page empties content: this page is then over for good.
            @Override public void onViewDetachedFromWindow(View view) { active = false; destroyed = true; }
        });
        // Back from the player: a channel whose every source failed comes back here (UkRivalPlayer.rescue).
        library.getViewTreeObserver().addOnWindowFocusChangeListener(focused -> { if (focused && inPlayer) returned(); });
    }

    /** Reads the bundled catalogue and the guide (bundled or cached), then refreshes the guide's feeds away from the main thread. */
    void load() {
        active = true;
        try {
            JSONArray channels;
            // The asset must be a JSON object with a "channels" array; any failure there leaves
            // the failure text in the status line, which filter then keeps.
            try (java.io.InputStream in = getAssets().open("rivaltv-uk-library.json")) { channels = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("channels"); }
            for (int i = 0; i < channels.length(); i++) catalogue.add(channels.getJSONObject(i));
        } catch (Exception error) { status.setText("Channels could not be loaded. Reopen Live TV to try again."); }
        restored = true;
        final JSONObject cached;
        JSONObject read = null;
        // A refresh runs only when cached returned an object; if only fromJson failed, the refresh
        // still starts but rows show no listings until the first publishGuide.
        try { read = UkGuide.cached(this); guide = UkGuide.fromJson(read); } catch (Exception ignored) { }
        cached = read;
        rows = new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public Object getItem(int position) { return visible.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View old, ViewGroup parent) {
                // Recycled rows are reused only when they are ChannelRow views, so a foreign view
                // is never rebound.
                ChannelRow row = old instanceof ChannelRow ? (ChannelRow) old : new ChannelRow(activity);
                bind(row, visible.get(position));
                return row;
            }
        };
        categoryRows = new BaseAdapter() {
            @Override public int getCount() { return categories.size(); }
            @Override public Object getItem(int position) { return categories.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View old, ViewGroup parent) {
                CategoryRow row = old instanceof CategoryRow ? (CategoryRow) old : new CategoryRow(activity);
                String name = categories.get(position);
                row.name.setText(name);
                // Every category came from the keys of counts, so its count is always found.
                row.count.setText(String.valueOf(counts.get(name)));
                // Spoken as, for example, "News, 12 channels, selected" for the current category.
                row.setContentDescription(name + ", " + counts.get(name) + " channels" + (name.equals(selectedCategory) ? ", selected" : ""));
                LiveTvPolish.categoryState(row);
                return row;
            }
        };
        list.setAdapter(rows);
        categoryList.setAdapter(categoryRows);
        // position indexes the visible list as it stands at the click.
        list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> play(visible.get(position)));
        // filter also refreshes the rail, so the selected mark in the descriptions follows the
        // click.
        categoryList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> { selectedCategory = categories.get(position); filter(); });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { filter(); }
        });
        counts = UkLiveIndex.counts(catalogue, true);
        categories.addAll(counts.keySet());
        // The adapters must exist before this first filter, which notifies both, and before the
        // polish hooks run.
        filter();
        LiveTvPolish.page(this);
        PremiumFinish.livePage(this);
        // Without a cached guide there is no refresh and guideLoading stays false, so rows read
        // "Programme guide unavailable".
        if (cached == null) return;
        guideLoading = true;
        new Thread(() -> {
            // GuideRefresh publishes each merged feed to publishGuide; a throttled or failed refresh keeps the listings shown.
            try { UkGuide.refresh(this, cached); } catch (Exception ignored) { }
            // Clearing guideLoading and rebinding turns any "Loading guide…" left in the rows into
            // a title or the unavailable text.
            activity.runOnUiThread(() -> { guideLoading = false; rows.notifyDataSetChanged(); });
        }, "RivalTV-uk-guide").start();
    }

    /** The channels of the chosen category that match the search. */
    void filter() {
        visible = UkLiveIndex.filter(catalogue, selectedCategory, search.getText().toString(), true);
        rows.notifyDataSetChanged();
        categoryRows.notifyDataSetChanged();
        // A load failure message is left in place; otherwise the line reads, for example, "All
        // channels  ·  42 channels".
        if (!status.getText().toString().startsWith("Channels could not be loaded")) status.setText(selectedCategory + "  ·  " + visible.size() + " channels");
        LiveTvPolish.status(this);
    }

    void bind(ChannelRow row, JSONObject channel) {
        long now = System.currentTimeMillis();
        String id = channel.optString("id");
        // Both lookups use the same now, so current, its progress and next agree.
        UkGuide.Programme current = guide == null ? null : guide.current(id, now), next = guide == null ? null : guide.next(id, now);
        row.name.setText(channel.optString("name"));
        row.badge.setText(UkLiveIndex.badge(channel));
        // The row shows the current title, else the loading text while the refresh runs, else the
        // unavailable text.
        row.now.setText(current != null ? current.title : guideLoading ? "Loading guide…" : "Programme guide unavailable");
        row.time.setText(current == null ? "" : current.range());
        row.progress.setProgress(current == null ? 0 : current.progress(now));
        row.next.setText(next == null ? "" : "Next · " + UkGuide.clock(next.start) + " · " + next.title);
        row.setContentDescription(channel.optString("name") + ", " + row.now.getText());
    }

    /** Called by GuideRefresh (reflectively, on its thread) with the guide as each feed merges. */
    void publishGuide(UkGuide fresh) {
        activity.runOnUiThread(() -> {
            // Runs on the UI thread, where bind reads guide; the player is told too, and rows are
            // redrawn only while the page still exists.
            guide = fresh;
            UkRivalPlayer.guideUpdated(fresh);
            if (!destroyed) rows.notifyDataSetChanged();
        });
    }

    private void play(JSONObject channel) {
        // inPlayer stays true only when the player opened, so the window-focus listener calls
        // returned only after a real trip to the player.
        inPlayer = UkRivalPlayer.open(activity, channel, visible, guide);
        if (!inPlayer) Toast.makeText(activity, "No usable native source is saved for this channel", Toast.LENGTH_LONG).show();
    }

    private void returned() {
        inPlayer = false;
        // takeRescue gives the channel whose sources all failed, or null, in which case the status
        // line stays as it was.
        JSONObject failed = UkRivalPlayer.takeRescue(activity);
        if (failed != null) status.setText(failed.optString("name") + " could not be played from any of its sources. Try again later.");
    }
}

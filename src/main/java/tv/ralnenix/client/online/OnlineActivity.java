/*
 * Runs the cinema browser screen. It builds its layout in code, loads catalogue pages from TMDB on
 * a small thread pool, and shows the titles as poster cards in a grid. From a title it leads
 * through a details dialog to a list of playback sources. Every background job takes a ticket from
 * the volatile generation counter and hands its result back through ui(); a result whose ticket no
 * longer matches is dropped, so only the newest request updates the screen. Loaded titles go into
 * sourceOrder, sort() copies them into rows, and the Cards adapter displays rows.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.client.AccountSettings234;
import tv.ralnenix.client.CinemaAccess182;
import tv.ralnenix.client.NativeLaunch;
import tv.ralnenix.client.PinLock234;
import tv.ralnenix.premium.PageTheme;

public final class OnlineActivity extends Activity {
    private LinearLayout root;
    private TextView heading;
    private LinearLayout filters;
    private Button films;
    private Button series;
    private Button cinemaButton;
    private EditText search;
    private Spinner order;
    private Button previous;
    private Button next;
    private Cards cards;
    TextView status;
    GridView grid;
    /**
     * Kept so that load() can interrupt a running scan before starting the next one.
     */
    private volatile Future<?> catalogueTask;

    /**
     * An empty value means no TMDB credential; load() then shows a hint instead of calling the
     * network.
     */
    private String token = "";
    private boolean cinema = true;
    private String cinemaRegion = "GB,US";
    private String type = "movie";
    private String lastTerm = "";
    /**
     * The first source page of the current view; Next and Previous change it before calling
     * load().
     */
    int page = 1;
    int totalPages = 1;
    /**
     * Incremented by load(), episodes(), players() and onDestroy(). Background results compare
     * their ticket against it.
     */
    volatile int generation = 0;
    /**
     * The first source page after the last one read. Next is enabled only while it is at most
     * totalPages.
     */
    int nextPage = 2;
    /**
     * The calendar year at the moment the screen is created, used in progress and status text.
     */
    final int minimumYear = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Start pages of earlier views, with the most recent last; Previous pops from the end.
     */
    private final ArrayList<Integer> history = new ArrayList<>();
    volatile boolean destroyed = false;
    /**
     * True while a catalogue load runs; it blocks grid and card taps, Previous and Next.
     */
    boolean busy = false;
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    /**
     * Titles in display order, rebuilt by sort() from sourceOrder. The Cards adapter reads only
     * this list.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    final List<JSONObject> sourceOrder = new ArrayList<>();
    private final ExecutorService thumbnails = Executors.newFixedThreadPool(2);
    /**
     * An LruCache with default sizing counts entries, so it keeps up to 48 posters whatever their
     * byte size.
     */
    final LruCache<String, Bitmap> images = new LruCache<>(48);
    /**
     * URLs with a download in flight. poster() adds a URL before fetching and the fetch removes it
     * in finally, so one URL is downloaded at most once at a time and can be retried after a
     * failure.
     */
    final Set<String> imagePending = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Rounds to the nearest pixel: 155 dp at density 1.5 gives (int)(232.5+0.5) = 233.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    private TextView text(String value, int sizeSp) {
        TextView t = new TextView(this);
        t.setText(value); t.setTextColor(Color.WHITE); t.setTextSize(sizeSp);
        t.setPadding(dp(6), dp(4), dp(6), dp(4));
        return t;
    }

    private Button button(String value, View.OnClickListener action) {
        Button b = new Button(this);
        b.setText(value); b.setTextSize(13); b.setTextColor(Color.WHITE); b.setOnClickListener(action);
        return b;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        AccountSettings234.init(this);
        // Leaves before building any view when the access check fails. The same check runs again
        // on resume after the PIN guard.
        if(!CinemaAccess182.allowed()) { finish(); return; }
        // The credential saved by configureSource() is read back here under the same preference
        // file and key.
        token = getSharedPreferences("online_sources", MODE_PRIVATE).getString("tmdb_token", "");
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(10), dp(8), dp(10), dp(6));
        root.setBackgroundColor(Color.rgb(10, 12, 17));
        setContentView(root);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(button("Back", new View.OnClickListener() { public void onClick(View view) { finish(); }}));
        heading = text("Cinema movies", 20);
        top.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(button("Sources", new View.OnClickListener() { public void onClick(View view) { configureSource(); }}));
        root.addView(top);

        filters = new LinearLayout(this);
        // The films, series and cinemaButton buttons select the GB, US and GB,US regions.
        films = button("UK", new View.OnClickListener() { public void onClick(View view) { switchRegion("GB"); }});
        series = button("USA", new View.OnClickListener() { public void onClick(View view) { switchRegion("US"); }});
        cinemaButton = button("UK + USA", new View.OnClickListener() { public void onClick(View view) { switchRegion("GB,US"); }});
        filters.addView(films, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        filters.addView(series, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        filters.addView(cinemaButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(filters);

        LinearLayout searchBar = new LinearLayout(this);
        search = new EditText(this); search.setSingleLine(true); search.setHint("Search titles");
        search.setTextColor(Color.WHITE); search.setHintTextColor(Color.LTGRAY);
        searchBar.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        searchBar.addView(button("Search", new View.OnClickListener() { public void onClick(View view) {
            // A new search starts again from source page 1 with an empty history. An empty trimmed
            // term means plain browsing.
            page = 1; history.clear(); lastTerm = search.getText().toString().trim(); load();
        }}));
        searchBar.addView(button("Browse", new View.OnClickListener() { public void onClick(View view) {
            search.setText(""); lastTerm = ""; page = 1; history.clear(); load();
        }}));
        root.addView(searchBar);

        order = new Spinner(this);
        order.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Source order", "A–Z (loaded titles)", "Newest releases (loaded titles)", "Rating (loaded titles)"}));
        // Starts on "Newest releases". sort() returns early if it fires before order or cards
        // exist.
        order.setSelection(2);
        order.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { sort(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        root.addView(order);

        status = text("Loading…", 13); status.setTextColor(Color.rgb(195, 180, 230)); root.addView(status);
        grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(155));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(8)); grid.setVerticalSpacing(dp(8));
        cards = new Cards();
        grid.setAdapter(cards);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a load runs and for positions outside rows.
                if(!busy && position>=0 && position<rows.size()) choose(rows.get(position));
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout pager = new LinearLayout(this);
        previous = button("Previous", new View.OnClickListener() { public void onClick(View view) {
            // Returns to the start page of the previous view, which Next pushed.
            if(!history.isEmpty() && !busy) { page = history.remove(history.size()-1); load(); }
        }});
        Button retry = button("Retry", new RetryClick(this));
        next = button("Next", new View.OnClickListener() { public void onClick(View view) {
            // Pushes the current start page so Previous can come back to it, then jumps to the
            // first unread source page.
            if(nextPage<=totalPages && !busy) { history.add(page); page = nextPage; load(); }
        }});
        pager.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pager.addView(retry, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pager.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(pager);
        TextView notice = text("Images and metadata: TMDB", 10);
        notice.setTextColor(Color.LTGRAY); root.addView(notice);

        // On restore, type is forced to movie, and any saved region other than GB or US falls back
        // to GB,US.
        if(saved!=null) {
            type="movie"; cinema=true; cinemaRegion=saved.getString("cinemaRegion","GB,US");
            if(!cinemaRegion.equals("GB") && !cinemaRegion.equals("US")) cinemaRegion="GB,US";
            page=saved.getInt("page",1);
            ArrayList<Integer> savedHistory = saved.getIntegerArrayList("history");
            // The search term is restored even when no history was saved.
            if(savedHistory!=null) history.addAll(savedHistory); lastTerm=saved.getString("term",""); search.setText(lastTerm);
        }
        markType(); load();
    }

    private void configureSource() {
        final EditText value=new EditText(this); value.setSingleLine(true);
        // Password input keeps the credential hidden while it is typed.
        value.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        value.setHint("TMDB API key or Read Access Token"); value.setText(token);
        PageTheme.show(new AlertDialog.Builder(this).setTitle("Catalogue source")
            .setMessage("Enter your TMDB API key or Read Access Token for current UK and US cinema listings. This adds listings; it does not supply video streams.").setView(value)
            .setNegativeButton("Cancel",null).setPositiveButton("Use TMDB",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
                String submitted=value.getText().toString().trim();
                // Accepts 20 to 4000 characters of letters, digits, dot, underscore and hyphen.
                // Anything else shows only a toast and leaves the stored token unchanged.
                if(!submitted.matches("[A-Za-z0-9._-]{20,4000}")) { Toast.makeText(OnlineActivity.this,"Enter your TMDB API key or Read Access Token",Toast.LENGTH_LONG).show(); return; }
                // Stored where onCreate reads it, then the listing restarts from page 1.
                token=submitted; getSharedPreferences("online_sources", MODE_PRIVATE).edit().putString("tmdb_token", token).apply();
                page=1; history.clear(); load();
            }}));
    }

    private void markType() {
        // Marks the active region with a bullet. Exactly one button matches, because cinemaRegion
        // is only ever GB, US or GB,US.
        films.setText(cinemaRegion.equals("GB") ? "● UK" : "UK");
        series.setText(cinemaRegion.equals("US") ? "● USA" : "USA");
        cinemaButton.setText(cinemaRegion.equals("GB,US") ? "● UK + USA" : "UK + USA");
    }

    private void switchRegion(String value) {
        // A region change discards paging history and reloads from page 1.
        cinemaRegion = value; type = "movie"; cinema = true; page = 1; history.clear(); markType(); load();
    }

    final void paging() {
        // Previous and Next stay off while busy, and also during a search when no token is set.
        boolean open = !busy && (lastTerm.length() == 0 || token.length()>0);
        grid.setEnabled(!busy); previous.setEnabled(open && !history.isEmpty());
        next.setEnabled(open && nextPage<=totalPages);
    }

    /**
     * Once destroyed, results are dropped instead of being posted to a finished activity.
     */
    final void ui(Runnable action) { if(!destroyed) runOnUiThread(action); }

    final void load() {
        // cancel(true) interrupts the running CinemaLoad; its loop also stops on the generation
        // check.
        if(catalogueTask!=null) catalogueTask.cancel(true);
        // Taking a new ticket makes any earlier result, progress update or dialog callback stale.
        final int ticket = ++generation, requestedPage = page;
        // Snapshots of the fields, so later UI changes cannot affect the scan that is already
        // running.
        final String requestedType = type, requestedToken=token, requestedRegion=cinemaRegion, requestedTerm = lastTerm;
        final boolean searching = requestedTerm.length()>0;
        // Emptying rows and notifying the adapter before the fetch clears the grid at once, so old
        // cards cannot be tapped.
        busy = true; sourceOrder.clear(); rows.clear(); cards.notifyDataSetChanged();
        paging(); status.setText("Finding movies in cinemas…");
        // Without a token no request is made. totalPages 1 and nextPage 2 keep Next disabled.
        if(requestedToken.length()==0) {
            busy=false; totalPages=1; nextPage=2;
            status.setText("Open Sources and enter your TMDB API key or token to load UK and US cinema listings.");
            paging(); return;
        }
        // Runs on the network pool; CinemaLoad reports back through ui() with this ticket.
        catalogueTask = network.submit(new CinemaLoad(this, requestedPage, ticket, requestedRegion, requestedTerm, requestedToken, searching, requestedType));
    }

    final void sort() {
        if(order==null || cards==null) return;
        // rows is rebuilt from sourceOrder each time, so choosing "Source order" (position 0)
        // restores the loaded order.
        rows.clear(); rows.addAll(sourceOrder);
        int choice = order.getSelectedItemPosition();
        if(choice!=0) Collections.sort(rows, new SortComparator(this, choice));
        cards.notifyDataSetChanged();
    }

    private void choose(final JSONObject title) {
        if(type.equals("movie")) { details(title, 0, 0); return; }
        // The season field defaults to 1; SeasonConfirm checks the number before asking for
        // episodes.
        final EditText season = new EditText(this); season.setInputType(InputType.TYPE_CLASS_NUMBER); season.setText("1"); season.setSelectAllOnFocus(true);
        PageTheme.show(new AlertDialog.Builder(this).setTitle(title.optString("title") + " · Season").setView(season)
            .setNegativeButton("Cancel", null).setPositiveButton("Episodes", new SeasonConfirm(this, season, title)));
    }

    final void episodes(final JSONObject title, final int season) {
        // A series needs a numeric tmdb_id; without one, only a status message is shown.
        final String tmdbId=title.optString("tmdb_id"); if(!tmdbId.matches("[0-9]+")) { status.setText("Series identifier missing"); return; }
        final int ticket=++generation; status.setText("Loading season "+season+"…");
        network.execute(new Runnable(){public void run(){try{
            // Titles with a tmdb:-prefixed id fetch episodes through MovieData with the token.
            // Other titles ask SourceApi by series id and season.
            JSONObject response=title.optString("id").startsWith("tmdb:") ? MovieData.episodes(tmdbId, season, token) : SourceApi.get("episodes?series_tmdb_id="+tmdbId+"&season="+season); final JSONArray list=response.optJSONArray("episodes");
            // A missing or empty list becomes an exception, so the user sees the Unavailable
            // dialog.
            if(list==null || list.length()==0) throw new Exception("No episodes found for season "+season);
            int count=list.length(); final String[] labels=new String[count];
            // getJSONObject throws on a non-object entry, which also ends in the failure dialog.
            // For example, episode 3 named "Pilot" gives "Episode 3 · Pilot".
            for(int index=0;index<count;index++) { JSONObject episode=list.getJSONObject(index); labels[index]="Episode "+episode.optString("episode")+" · "+episode.optString("name"); }
            // Dropped if another load or lookup has taken a newer ticket meanwhile.
            ui(new Runnable(){public void run(){if(ticket!=generation)return;status.setText(title.optString("title")+" · Season "+season);
                PageTheme.show(new AlertDialog.Builder(OnlineActivity.this).setTitle("Choose episode")
                    .setItems(labels,new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int chosen){JSONObject selected=list.optJSONObject(chosen); int episode=selected==null?0:selected.optInt("episode",0); if(episode>0) details(title,season,episode);}})
                    .setNegativeButton("Cancel",null));}});
        }catch(final Exception e){ui(new Runnable(){public void run(){if(ticket==generation){status.setText(e.getMessage());
            PageTheme.show(new AlertDialog.Builder(OnlineActivity.this).setTitle("Unavailable").setMessage(e.getMessage()).setPositiveButton("OK", null));
        }}});
        }}});
    }

    void details(final JSONObject title, final int season, final int episode) {
        // A positive episode number means a series episode; 0 means a movie.
        String media=episode>0?"tv":"movie", summary=title.optString("overview","");
        if(summary.length()>0) summary+="\n\n"; summary+="Choose a source: direct streams use RivalTV’s native player; embedded sources open in the in-app web player.";
        PageTheme.show(new AlertDialog.Builder(this).setTitle(title.optString("title")).setMessage(summary)
            .setNegativeButton("Back", null).setPositiveButton("Play in RivalTV", new PlayConfirm(this, title, media, season, episode)));
    }

    final void players(final JSONObject title, final String media, final int season, final int episode) {
        final String tmdb=title.optString("tmdb_id"), id=title.optString("id");
        // Both identifiers are required: tmdb_id as digits, and id in tt-digit or tmdb:-digit
        // form.
        if(!tmdb.matches("[0-9]+") || !id.matches("tt[0-9]+|tmdb:[0-9]+")) { status.setText("Title identifiers missing"); return; }
        final int ticket=++generation; status.setText("Checking video sources…");
        network.execute(new Runnable() { public void run() { try {
            // A tmdb:-prefixed id is turned into an IMDb id through MovieData, and the result must
            // be tt followed by digits.
            String imdb = id.startsWith("tmdb:") ? MovieData.imdb(media, tmdb, token) : id;
            if(!imdb.matches("tt[0-9]+")) throw new Exception("No playback identifier available for this title.");
            // For tv, season and episode are appended, for example ending in
            // "&season=2&episode=5".
            String path="player/sources?type="+media+"&tmdb_id="+tmdb+"&imdb_id="+imdb+(media.equals("tv")?"&season="+season+"&episode="+episode:"");
            // A failed source request counts as no sources, so the fixed web-player entry is still
            // offered.
            JSONObject response; try { response=SourceApi.get(path); } catch(Exception ordinary) { response=new JSONObject(); }
            JSONArray sources=response.optJSONArray("sources"); final List<JSONObject> allowed=new ArrayList<>();
            // Keeps direct video sources, and embed sources whose URL WebSources accepts; any
            // other entry is dropped.
            if(sources!=null) for(int index=0;index<sources.length();index++) { JSONObject source=sources.optJSONObject(index); if(source!=null && (SourceApi.directVideo(source.optString("url"),source.optString("type")) || ("embed".equals(source.optString("type")) && WebSources.allowed(source.optString("url"))))) allowed.add(source); }
            // A fixed web-player entry built from the IMDb id is always appended last, so the
            // choice list is never empty.
            String embed="https://text-script.vidfix.cc/embed/"+(media.equals("movie")?"movie/"+imdb:"tv/"+imdb+"/"+season+"-"+episode); JSONObject web=new JSONObject(); web.put("url",embed); web.put("label","Catalogue web player"); web.put("type","embed"); allowed.add(web);
            // Each label is the source's "label" field or "Player n" counted from 1, followed by a
            // web or native player suffix.
            int count=allowed.size(); final String[] labels=new String[count]; for(int index=0;index<count;index++) labels[index]=allowed.get(index).optString("label", "Player " + (index + 1)) + ("embed".equals(allowed.get(index).optString("type")) ? " · Web player" : " · Native player");
            // Embed entries open WebPlayerActivity with url and title extras. Other entries go to
            // NativeLaunch, and a false return shows a busy message. Series labels read like
            // "Title · S2 E5".
            ui(new Runnable() { public void run() { if(ticket!=generation) return; status.setText("Choose a video source"); PageTheme.show(new AlertDialog.Builder(OnlineActivity.this).setTitle(title.optString("title")).setItems(labels, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int choice) { String label = title.optString("title") + (media.equals("tv") ? " · S" + season + " E" + episode : ""); JSONObject selected=allowed.get(choice); if ("embed".equals(selected.optString("type"))) { Intent web=new Intent(OnlineActivity.this, WebPlayerActivity.class); web.putExtra("url", selected.optString("url")); web.putExtra("title", label); startActivity(web); } else if(!NativeLaunch.play(OnlineActivity.this, selected.optString("url"), label)) status.setText("Player is busy. Return and try again."); } }).setNegativeButton("Cancel", null)); } });
        } catch(final Exception e) { ui(new Runnable() { public void run() { if(ticket==generation) { status.setText(e.getMessage()); PageTheme.show(new AlertDialog.Builder(OnlineActivity.this).setTitle("Unavailable").setMessage(e.getMessage()).setPositiveButton("OK", null)); } } }); } } });
    }

    private void poster(String url, ImageView target) {
        // The tag records which URL this view should show, so late downloads meant for a replaced
        // card are not applied to it.
        target.setTag(url);
        Bitmap cached = images.get(url);
        if(cached != null) { target.setImageBitmap(cached); return; }
        // Clears any old image, so the card stays blank until its own poster arrives.
        target.setImageDrawable(null); target.setContentDescription("Poster");
        // Only URLs under the TMDB image prefix are fetched, and add() fails for a URL already
        // downloading. An empty or other URL leaves the poster blank.
        if(url.startsWith("https://image.tmdb.org/t/p/") && imagePending.add(url)) thumbnails.execute(new PosterLoad(this, url, target));
    }

    /**
     * Builds a fresh card for every position and never reuses the passed-in view.
     */
    private final class Cards extends BaseAdapter {
        @Override public int getCount(){return rows.size();}
        @Override public Object getItem(int position){return rows.get(position);}
        @Override public long getItemId(int position){return position;}
        @Override public View getView(int position, View reused, ViewGroup parent) {
            final JSONObject title=rows.get(position); LinearLayout card=new LinearLayout(OnlineActivity.this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setFocusable(false); card.setClickable(true);
            // Card taps go through the same busy check as grid taps, plus a destroyed check.
            card.setOnClickListener(new View.OnClickListener(){public void onClick(View view){if(!busy && !destroyed) choose(title);}});
            card.setPadding(dp(8), dp(8), dp(8), dp(8));
            GradientDrawable frame=new GradientDrawable(); frame.setColor(Color.rgb(26,24,36)); frame.setCornerRadius(dp(10)); card.setBackgroundDrawable(frame);
            ImageView image=new ImageView(OnlineActivity.this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The ImageView must stay the card's first child, because the poster callbacks look up
            // child 0 to refresh matching images.
            card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160))); String path=title.optString("poster_path", "");
            // A poster_path that starts with "/" gets the TMDB w185 image prefix; otherwise the
            // title's own poster field is used.
            String art=path.startsWith("/") ? "https://image.tmdb.org/t/p/w185" + path : title.optString("poster", ""); OnlineActivity.this.poster(art, image);
            TextView label=OnlineActivity.this.text(title.optString("title"),14); label.setMaxLines(2); card.addView(label);
            // Falls back from release_date to first_air_date to year. For example "2025-03-14"
            // shows "2025", and strings shorter than four characters are shown whole.
            String date=title.optString("release_date", title.optString("first_air_date", title.optString("year", ""))), year=date.length()>=4?date.substring(0,4):date;
            card.addView(OnlineActivity.this.text(year+(title.has("rating")?" · ★ "+title.optString("rating"):""),12)); return card;
        }
    }

    @Override public void onSaveInstanceState(Bundle state) {
        // Saves the region, search term, start page and history that onCreate reads back.
        super.onSaveInstanceState(state); state.putBoolean("cinema",cinema); state.putString("cinemaRegion",cinemaRegion); state.putString("type",type); state.putString("term",lastTerm); state.putInt("page",page); state.putIntegerArrayList("history",history);
    }
    /**
     * Marks the screen destroyed and bumps generation so every pending result is dropped, then
     * interrupts both pools and frees cached bitmaps.
     */
    @Override public void onDestroy(){destroyed=true;generation++;network.shutdownNow();thumbnails.shutdownNow();images.evictAll();super.onDestroy();}
    @Override protected void onResume(){
        super.onResume();
        // resumeAfterPin234 runs only when the guard returns true.
        if(PinLock234.guard(this)) {
            resumeAfterPin234();
        }
    }


    /**
     * Closes the screen if the access check no longer passes after the PIN step.
     */
    public void resumeAfterPin234(){
        if(!CinemaAccess182.allowed()) finish();
    }
}

/*
 * Builds and drives a cinema-listing screen inside a host Activity. The constructor lays out a
 * heading, region buttons, a search row, a sort spinner, a poster grid and paging controls, then
 * restores region, search term and page from the "online_sources" preferences and calls load. load
 * fetches catalogue pages on a background pool, and its UI-thread completion fills sourceOrder,
 * which sort copies into rows for the Cards adapter. Tapping a card leads through choose, episodes
 * and details to players, which gathers playable sources and hands the pick to CinemaFlow. A
 * shared generation counter lets each newer request cause older background results to be dropped,
 * and close saves state and stops both pools.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MenuItem;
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
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.client.CinemaRemote159;
import tv.ralnenix.client.NativeStyle;
import tv.ralnenix.client.ReliabilityDiagnostics;
import tv.ralnenix.client.premium.PremiumCinema;
import tv.ralnenix.premium.PageTheme;
import tv.ralnenix.premium.SearchActions;

public final class CinemaPanel {
    private final Activity host;
    private LinearLayout root; private TextView heading,status,pageLabel; private LinearLayout filters;
    private Button cinemaButton,films,series,previous,next;
    private EditText search; private Spinner order; private GridView grid; private Cards cards;
    /**
     * load, episodes, players and close each increment generation. Each background task captures
     * the value as a ticket and applies its result only while the ticket still matches, so a later
     * request silently supersedes an earlier one. page is the first page of the current view,
     * nextPage is the page Next moves to, and totalPages is the source's page count.
     */
    private String token="",cinemaRegion="GB,US",type="movie",lastTerm=""; private int page=1,totalPages=1,nextPage=2; private volatile int generation=0;
    /**
     * Calendar year at the moment the panel is created. It is passed to the catalogue request as
     * the minimum year and does not change afterwards.
     */
    private final int minimumYear=Calendar.getInstance().get(Calendar.YEAR);
    /**
     * history is a stack of earlier start pages. Next pushes the current page and Previous pops
     * it, so going back returns to the exact page a multi-page load started from. busy blocks card
     * taps and paging while a catalogue load runs.
     */
    private final ArrayList<Integer> history=new ArrayList<Integer>(); volatile boolean destroyed=false; boolean busy=false;
    /**
     * Catalogue, episode and source lookups share this three-thread pool. Posters use their own
     * two-thread pool, so image downloads do not queue behind these lookups.
     */
    private final ExecutorService network=Executors.newFixedThreadPool(3);
    /**
     * rows is the list the adapter reads and sort reorders. sourceOrder keeps the catalogue in the
     * order it arrived, so changing the sort never loses that order.
     */
    private final List<JSONObject> rows=new ArrayList<JSONObject>();
    private final List<JSONObject> sourceOrder=new ArrayList<JSONObject>();
    /**
     * Kept so that a new load can cancel the previous fetch. cancel(true) interrupts the worker,
     * and the worker's loop checks for that interruption.
     */
    private volatile Future<?> catalogueTask;
    private final ExecutorService thumbnails=Executors.newFixedThreadPool(2);
    private final LruCache<String,Bitmap> images;
    /**
     * URLs that already have a poster download queued. When add returns false, poster does not
     * queue a second download of the same URL while one is in flight.
     */
    private final Set<String> imagePending=Collections.synchronizedSet(new HashSet<String>());

    private Resources getResources(){return host.getResources();}
    private SharedPreferences getSharedPreferences(String name,int mode){return host.getSharedPreferences(name,mode);}
    /**
     * Package-level entry for starting an Intent from the host Activity when only the panel is at
     * hand.
     */
    static void launch(CinemaPanel panel,Intent intent){panel.startActivity(intent);}
    private void startActivity(Intent intent){host.startActivity(intent);}

    /**
     * Builds the whole view tree under parent, restores saved values through the local Bundle, and
     * then starts the first load. Nothing puts a history list into that bundle here, so
     * getIntegerArrayList yields null and history starts empty.
     */
    public CinemaPanel(Activity host,LinearLayout parent){
        CatalogueDisk039.init(host);
        CinemaSnapshot.init(host);
        // Discarded instance; posters use the shared CinemaImages cache below.
        new LruCache<String,Bitmap>(16*1024){protected int sizeOf(String key,Bitmap bitmap){
            return Math.max(1,bitmap.getRowBytes()*bitmap.getHeight()/1024);}};
        images=CinemaImages.cache(host);
        this.host=host; Bundle state=new Bundle();
        SharedPreferences saved=getSharedPreferences("online_sources",Context.MODE_PRIVATE);
        state.putString("cinemaRegion",saved.getString("cinema_region","GB,US"));
        state.putString("term",saved.getString("cinema_term",""));
        state.putInt("page",saved.getInt("cinema_page",1));
        // A blank or whitespace-only saved token falls back to a fixed default string, so later
        // requests always carry some token value.
        String savedToken=getSharedPreferences("online_sources",Context.MODE_PRIVATE).getString("tmdb_token","");token=savedToken.trim().isEmpty()?"YOUR_TMDB_API_KEY":savedToken;
        root=new LinearLayout(host);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(dp(10),dp(8),dp(10),dp(6));root.setBackgroundColor(NativeStyle.background());
        // Width -1 with zero height and weight 1 makes root fill the width and take the remaining
        // vertical space of parent.
        parent.addView(root,new LinearLayout.LayoutParams(-1,0,1));

        LinearLayout top=new LinearLayout(host);top.setGravity(Gravity.CENTER_VERTICAL);heading=text("In cinemas",20);top.addView(heading,new LinearLayout.LayoutParams(0,-2,1));
        top.addView(button("Sources",new View.OnClickListener(){public void onClick(View v){
            PopupMenu sourceMenu=new PopupMenu(CinemaPanel.this.host,v);sourceMenu.getMenu().add("Catalogue settings");sourceMenu.getMenu().add("Refresh movies");
            sourceMenu.getMenu().add("Playback sources");sourceMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                public boolean onMenuItemClick(MenuItem sourceItem){
                    // CinemaFlow.menu sees each pick first. If it does not consume the item,
                    // "Catalogue settings" opens the token dialog, and any other title, such as
                    // "Refresh movies" or "Playback sources", reloads the catalogue.
                    if(CinemaFlow.menu(CinemaPanel.this.host,sourceItem))return true;if("Catalogue settings".equals(sourceItem.getTitle().toString()))configureSource();else load();return true;}});sourceMenu.show();}}));root.addView(top);CinemaFlow.header(host,root,this);

        filters=new LinearLayout(host);
        // The three segment buttons select the cinema region: GB, US, or the combined GB,US.
        // markType then marks whichever one is active.
        films=button("UK",new View.OnClickListener(){public void onClick(View v){switchRegion("GB");}});
        series=button("USA",new View.OnClickListener(){public void onClick(View v){switchRegion("US");}});
        cinemaButton=button("UK + USA",new View.OnClickListener(){public void onClick(View v){switchRegion("GB,US");}});
        filters.addView(films,segment());filters.addView(series,segment());filters.addView(cinemaButton,segment());root.addView(filters);

        LinearLayout searchRow=new LinearLayout(host);
        search=new EditText(host);search.setSingleLine(true);search.setHint("Find a cinema movie");search.setTextSize(14);
        search.setTextColor(NativeStyle.textColor());search.setHintTextColor(NativeStyle.muted());NativeStyle.field(search);search.setPadding(dp(12),dp(10),dp(12),dp(10));
        searchRow.addView(search,new LinearLayout.LayoutParams(0,-2,1));
        searchRow.addView(button("Go",new View.OnClickListener(){public void onClick(View v){SearchActions.cinemaSubmit(CinemaPanel.this);}}));
        // Clear resets the term, the paging history and the page before reloading, so the next
        // load is a plain listing starting at page 1.
        searchRow.addView(button("Clear",new View.OnClickListener(){public void onClick(View v){search.setText("");lastTerm="";page=1;history.clear();load();}}));root.addView(searchRow);
        order=new Spinner(host);order.setAdapter(new ArrayAdapter<String>(host,android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Recommended order","Title A–Z","Newest on this page","Highest rated on this page"}){
            private View option(int position){TextView label=text(getItem(position),14);label.setPadding(dp(8),dp(6),dp(8),dp(6));label.setBackgroundColor(NativeStyle.background());return label;}
            public View getDropDownView(int position,View convertView,ViewGroup parent){return option(position);}
            public View getView(int position,View convertView,ViewGroup parent){return option(position);}});
        // Position 2, "Newest on this page", is the default. sort branches on the spinner
        // position, so these labels must stay in the order its comparator expects.
        order.setSelection(2);
        order.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id){sort();}public void onNothingSelected(AdapterView<?> parent){}});root.addView(order);

        status=text("Loading…",13);status.setTextColor(NativeStyle.muted());root.addView(status);
        grid=new GridView(host);grid.setNumColumns(GridView.AUTO_FIT);grid.setColumnWidth(dp(155));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);grid.setHorizontalSpacing(dp(12));grid.setVerticalSpacing(dp(12));grid.setClipToPadding(false);grid.setPadding(0,dp(6),0,dp(8));grid.setAdapter(cards=new Cards());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){public void onItemClick(AdapterView<?> parent,View view,int position,long id){
            // Taps are ignored while a load is running and for positions outside rows.
            if(!busy&&position>=0&&position<rows.size())choose(rows.get(position));}});root.addView(grid,new LinearLayout.LayoutParams(-1,0,1));

        LinearLayout nav=new LinearLayout(host);
        previous=button("Previous",new View.OnClickListener(){public void onClick(View v){if(!history.isEmpty()&&!busy){page=history.remove(history.size()-1);load();}}});
        // Next can jump several pages when load read more than one page. For example, a load
        // starting at page 3 that read pages 3 to 5 sets nextPage to 6. Next then pushes 3, and
        // Previous from page 6 returns to 3.
        next=button("Next",new View.OnClickListener(){public void onClick(View v){if(nextPage<=totalPages&&!busy){history.add(page);page=nextPage;load();}}});
        nav.addView(previous,new LinearLayout.LayoutParams(0,-2,1));pageLabel=text("Page 1",12);pageLabel.setTextColor(NativeStyle.muted());pageLabel.setGravity(Gravity.CENTER);nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.addView(pageLabel,new LinearLayout.LayoutParams(0,-2,1));nav.addView(next,new LinearLayout.LayoutParams(0,-2,1));root.addView(nav);
        TextView source=text("Film information and posters: TMDB",10);source.setTextColor(NativeStyle.muted());root.addView(source);
        // Only GB and US survive as single regions. Any other saved value falls back to the
        // combined GB,US. type is reset to movie here, just as switchRegion does.
        type="movie";cinemaRegion=state.getString("cinemaRegion","GB,US");if(!cinemaRegion.equals("GB")&&!cinemaRegion.equals("US"))cinemaRegion="GB,US";page=state.getInt("page",1);
        ArrayList<Integer> savedHistory=state.getIntegerArrayList("history");if(savedHistory!=null)history.addAll(savedHistory);lastTerm=state.getString("term","");search.setText(lastTerm);
        // markType labels the region buttons from the restored region, and then load starts the
        // first fetch before the other classes are handed the panel.
        markType();CinemaTvVisual.style(root,grid);load();PremiumCinema.panel(this);CinemaCompact.install(this);CinemaTv.install(this);CinemaReturn.begin(this);CinemaMobile.install(this);CinemaRemote159.install(this);
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. At density 1.75, dp(10) is
     * (int)(17.5+0.5) = 18. At density 2.0 it is (int)(20.5) = 20.
     */
    private int dp(int value){return (int)(value*getResources().getDisplayMetrics().density+0.5f);}
    private TextView text(String value,int size){TextView item=NativeStyle.text(host,value,size);item.setPadding(dp(6),dp(4),dp(6),dp(4));return item;}
    private Button button(String label,View.OnClickListener click){Button item=NativeStyle.button(host,label);item.setOnClickListener(click);
        item.setLayoutParams(new LinearLayout.LayoutParams(-2,-2));return item;}

    /**
     * Shows a masked input prefilled with the current token. On accept, the trimmed value must be
     * 20 to 4000 letters, digits, dots, underscores or hyphens; otherwise a toast is shown and
     * nothing changes. A valid value is stored under tmdb_token in "online_sources".
     */
    private void configureSource(){
        final EditText value=new EditText(host);value.setSingleLine(true);value.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        value.setHint("TMDB API key or Read Access Token");value.setText(token);
        PageTheme.show(new AlertDialog.Builder(host).setTitle("Catalogue source")
            .setMessage("Enter your TMDB API key or Read Access Token for current UK and US cinema listings. This adds listings; it does not supply video streams.")
            .setView(value).setNegativeButton("Cancel",null)
            .setPositiveButton("Use TMDB",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){
                String entered=value.getText().toString().trim();
                if(!entered.matches("[A-Za-z0-9._-]{20,4000}")){Toast.makeText(host,"Enter your TMDB API key or Read Access Token",Toast.LENGTH_LONG).show();return;}
                token=entered;getSharedPreferences("online_sources",Context.MODE_PRIVATE).edit().putString("tmdb_token",token).apply();
                // Resetting page and history makes the reload start from the first page with the
                // new credentials.
                page=1;history.clear();load();}}));
    }

    /**
     * Gives a bullet and the selected state to the button whose region matches cinemaRegion
     * exactly. It then lets PremiumCinema, CinemaCompact and CinemaTv refresh from the new region.
     */
    private void markType(){films.setText(cinemaRegion.equals("GB")?"● UK":"UK");series.setText(cinemaRegion.equals("US")?"● USA":"USA");cinemaButton.setText(cinemaRegion.equals("GB,US")?"● UK + USA":"UK + USA");films.setSelected(cinemaRegion.equals("GB"));series.setSelected(cinemaRegion.equals("US"));cinemaButton.setSelected(cinemaRegion.equals("GB,US"));PremiumCinema.regions(this);CinemaCompact.refresh(this);CinemaTv.refresh(this);}
    /**
     * Changing region resets to page 1 and clears history, so Previous cannot return to a page
     * number from the former region's listing.
     */
    private void switchRegion(String nextRegion){cinemaRegion=nextRegion;type="movie";page=1;history.clear();markType();load();}
    /**
     * CataloguePagingFocus.before and after bracket the enable-state changes. The grid is disabled
     * while busy.
     */
    private void paging(){CataloguePagingFocus.before(this);grid.setEnabled(!busy);
        // Each paging button needs no load running, plus a token whenever a search term is set.
        // Previous also needs a non-empty history, and Next needs nextPage to be at most
        // totalPages.
        previous.setEnabled(!busy&&(lastTerm.length()==0||token.length()>0)&&!history.isEmpty());next.setEnabled(!busy&&(lastTerm.length()==0||token.length()>0)&&nextPage<=totalPages);CinemaMobile.paging(this);CinemaRemote159.paging(this);CataloguePagingFocus.after(this);}
    /**
     * Posts to the UI thread only while the panel is alive, and checks destroyed again when the
     * runnable runs, because close may happen between posting and running.
     */
    private void ui(final Runnable action){if(!destroyed)host.runOnUiThread(new Runnable(){public void run(){if(!destroyed)action.run();}});}

    /**
     * Does nothing further when MoviesCatalogue.load returns true. Otherwise it cancels any
     * running fetch and increments generation. It then copies type, token, region, term and page
     * into finals, so later UI changes cannot alter this run.
     */
    private void load(){
        if(MoviesCatalogue.load(this))return;
        if(catalogueTask!=null)catalogueTask.cancel(true);
        final int ticket=++generation;final String selectedType=type,tmdbToken=token,selectedRegion=cinemaRegion;
        // busy is set and paging called before the token check, so the controls are disabled at
        // once.
        final boolean searching=lastTerm.length()>0;final String selectedSearch=lastTerm;final int startPage=page;busy=true;paging();status.setText("Finding movies in cinemas…");
        // With no token the fetch is skipped. totalPages is 1 and nextPage is 2, which keeps Next
        // disabled, and the status explains where to enter a key.
        if(tmdbToken.length()==0){busy=false;totalPages=1;nextPage=2;status.setText("Open ⋮ → Catalogue settings and enter your TMDB API key or token to load UK and US cinema listings.");paging();return;}
        catalogueTask=network.submit(new Runnable(){public void run(){
            // result collects the titles in arrival order. seen holds their ids, so a title
            // returned on more than one page appears once.
            List<JSONObject> result=new ArrayList<JSONObject>();Set<String> seen=new HashSet<String>();int loadedPage=startPage,totalFound=1;String failure=null;int pagesFetched=0;boolean finished=false;final long catalogueStartedAt=System.currentTimeMillis();
            // Keep fetching pages until enough titles are found or the page/time budget runs out.
            try{while(!destroyed&&ticket==generation&&!Thread.currentThread().isInterrupted()){
                JSONObject response=MovieData.cinemaCatalogue(selectedRegion,loadedPage,selectedSearch,minimumYear,tmdbToken);
                // Search responses list titles under results. Plain listings use movies, or
                // tv_shows for any other type. A missing array is turned into an exception so the
                // UI reports it.
                JSONArray values=response.optJSONArray(searching?"results":(selectedType.equals("movie")?"movies":"tv_shows"));
                if(values==null)throw new Exception("Source returned an unexpected catalogue");
                // total_pages is clamped to at least 1, so a response without it counts as a
                // single page.
                totalFound=searching&&tmdbToken.length()==0?1:Math.max(1,response.optInt("total_pages",1));
                // Only ids of the form tt plus digits or tmdb: plus digits are kept, which is the
                // same check players applies later. A repeated id is skipped because seen.add
                // returns false.
                for(int i=0;i<values.length();i++){JSONObject item=values.optJSONObject(i);if(item!=null&&item.optString("id").matches("tt[0-9]+|tmdb:[0-9]+")&&seen.add(item.optString("id")))result.add(item);}
                pagesFetched++;loadedPage++;final int count=result.size();final int pages=pagesFetched;
                // Progress updates also check the ticket, so a superseded run cannot overwrite the
                // status of a newer one.
                ui(new Runnable(){public void run(){if(ticket==generation)status.setText("Cinema movies · "+count+" found · "+pages+" pages checked");}});
                // For example, starting at page 1 with 10 usable titles per page, pages 1 to 3
                // give 30 titles, which reaches 24. The loop then ends after page 3 with
                // loadedPage 4.
                if(loadedPage>totalFound||result.size()>=24||pagesFetched>=30||System.currentTimeMillis()-catalogueStartedAt>=45000){finished=true;break;}
            }}catch(Exception error){failure=error.getMessage();finished=true;}
            // A run that is not finished was stopped by close, by a newer generation or by
            // interruption. It returns without touching the UI.
            if(!finished)return;
            // lastPage is the last page actually read, and visiblePage is the page after it. In
            // the example above they are 3 and 4.
            final int lastPage=loadedPage-1;final int total=totalFound;final String message=failure;final int visiblePage=loadedPage;
            ui(new Runnable(){public void run(){
                // nextPage normally becomes visiblePage. If an error came before any page was
                // read, lastPage is below startPage and nextPage is set past total, which disables
                // Next. For example, start 5 with a failure on the first request gives loadedPage
                // 5, lastPage 4 and total 1, so nextPage is 2.
                if(ticket!=generation)return;busy=false;sourceOrder.clear();sourceOrder.addAll(result);totalPages=total;nextPage=message!=null&&lastPage<startPage?total+1:visiblePage;
                String state=(selectedRegion.equals("GB")?"UK cinema":selectedRegion.equals("US")?"US cinema":"UK + US cinema")+" · "+result.size()+" movies"+(searching?" matching search":"");
                // An empty result still invites Next when pages remain beyond the ones read.
                if(result.isEmpty())state="No cinema movies found here."+(visiblePage<=total?" Tap Next to continue.":"");
                if(message!=null)state+=" · "+message+" Refresh from ⋮.";
                // Shows "Page n" when a single page was read, or "Pages a–b" otherwise. Math.max
                // stops the range from running backwards when nothing was read.
                pageLabel.setText(startPage==Math.max(startPage,lastPage)?"Page "+startPage:"Pages "+startPage+"–"+Math.max(startPage,lastPage));
                // sort copies the new sourceOrder into rows and refreshes the grid before paging
                // re-enables the controls.
                status.setText(state);sort();paging();
            }});
        }});
    }

    /**
     * Rebuilds rows from sourceOrder on each call, so every sort starts from the source order, and
     * position 0 keeps it unchanged. The guard skips this work until both the spinner and the
     * adapter exist. MoviesCatalogue.restore runs either way.
     */
    private void sort(){
        if(order!=null&&cards!=null){
            rows.clear();rows.addAll(sourceOrder);final int selected=order.getSelectedItemPosition();
            if(selected!=0)Collections.sort(rows,new Comparator<JSONObject>(){public int compare(JSONObject first,JSONObject second){
                // Title A–Z compares titles ignoring case.
                if(selected==1)return first.optString("title").compareToIgnoreCase(second.optString("title"));
                // Dates are compared as strings in reverse, falling back from release_date to
                // first_air_date to year. yyyy-mm-dd strings therefore order newest first, and a
                // row with no date sorts last.
                if(selected==2){String firstDate=first.optString("release_date",first.optString("first_air_date",first.optString("year")));String secondDate=second.optString("release_date",second.optString("first_air_date",second.optString("year")));return secondDate.compareTo(firstDate);}
                // Swapping the arguments to Double.compare gives highest rating first. A missing
                // rating counts as 0.
                return Double.compare(second.optDouble("rating",0),first.optDouble("rating",0));}});
            cards.notifyDataSetChanged();
        }
        MoviesCatalogue.restore(this);
    }

    /**
     * Movies go straight to details with season and episode 0. Any other type asks for a season,
     * prefilled with 1. Text that does not parse, or a value outside 0 to 1000, shows a toast
     * instead of loading episodes.
     */
    final void choose(final JSONObject title){
        if(type.equals("movie")){details(title,0,0);return;}
        final EditText seasonField=new EditText(host);seasonField.setInputType(InputType.TYPE_CLASS_NUMBER);seasonField.setText("1");seasonField.setSelectAllOnFocus(true);
        PageTheme.show(new AlertDialog.Builder(host).setTitle(title.optString("title")+" · Season").setView(seasonField).setNegativeButton("Cancel",null)
            .setPositiveButton("Episodes",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){
                try{int season=Integer.parseInt(seasonField.getText().toString());if(season<0||season>1000)throw new Exception();episodes(title,season);}
                catch(Exception error){Toast.makeText(host,"Enter a season number from 0 to 1000",Toast.LENGTH_LONG).show();}}}));
    }

    private void episodes(final JSONObject title,final int season){
        final String seriesId=title.optString("tmdb_id");
        // A non-numeric or missing tmdb_id stops here without incrementing generation.
        if(!seriesId.matches("[0-9]+")){status.setText("Series identifier missing");return;}
        // The fresh ticket makes both the episode list and the error dialog appear only if nothing
        // newer was started meanwhile.
        final int ticket=++generation;status.setText("Loading season "+season+"…");
        network.execute(new Runnable(){public void run(){try{
            // Titles whose id starts with tmdb: are looked up through MovieData with the token.
            // Others go through SourceApi by series id and season.
            JSONObject data=title.optString("id").startsWith("tmdb:")?MovieData.episodes(seriesId,season,token):SourceApi.get("episodes?series_tmdb_id="+seriesId+"&season="+season);
            // A missing or empty episodes array becomes an error naming the season.
            final JSONArray values=data.optJSONArray("episodes");if(values==null||values.length()==0)throw new Exception("No episodes found for season "+season);
            final String[] labels=new String[values.length()];
            for(int i=0;i<values.length();i++){JSONObject row=values.getJSONObject(i);labels[i]="Episode "+row.optString("episode")+" · "+row.optString("name");}
            ui(new Runnable(){public void run(){if(ticket!=generation)return;status.setText(title.optString("title")+" · Season "+season);
                PageTheme.show(new AlertDialog.Builder(host).setTitle("Choose episode").setItems(labels,new DialogInterface.OnClickListener(){
                    // A picked row without a positive episode number is ignored, so details is
                    // reached from here only with an episode above 0.
                    public void onClick(DialogInterface dialog,int which){JSONObject row=values.optJSONObject(which);int episode=row==null?0:row.optInt("episode",0);if(episode>0)details(title,season,episode);}
                }).setNegativeButton("Cancel",null));}});
        }catch(final Exception error){ui(new Runnable(){public void run(){if(ticket==generation){status.setText(error.getMessage());PageTheme.show(new AlertDialog.Builder(host).setTitle("Unavailable").setMessage(error.getMessage()).setPositiveButton("OK",null));}}});}}});
    }

    /**
     * media is tv only when an episode number is given. The neutral Sources button and the
     * positive Watch now button share one listener that calls players. The shown dialog is then
     * passed to CinemaDetails135, SourceWarm040 and MetadataWarm136 along with the title.
     */
    private void details(final JSONObject title,final int season,final int episode){
        final String media=episode>0?"tv":"movie";
        AlertDialog.Builder details=new AlertDialog.Builder(host).setTitle(title.optString("title"))
                .setMessage(title.optString("overview","")).setNegativeButton("Back",null);
        DialogInterface.OnClickListener chooser=new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){players(title,media,season,episode);}};
        details.setNeutralButton("Sources",chooser);
        AlertDialog detailDialog=PageTheme.show(details.setPositiveButton("Watch now",chooser));
        CinemaDetails135.apply(this,detailDialog,title);
        SourceWarm040.bind(this,detailDialog,title,season,episode);
        MetadataWarm136.warm(this,title,episode);
    }

    private void players(final JSONObject title,final String media,final int season,final int episode){
        // When SourceWarm040.take returns true, nothing else is done here.
        if(SourceWarm040.take(this,title,media,season,episode))return;
        final String tmdbId=title.optString("tmdb_id");final String identifier=title.optString("id");
        // tmdb_id must be digits, and id must be tt or tmdb: followed by digits. Otherwise the
        // status reports missing identifiers.
        if(!tmdbId.matches("[0-9]+")||!identifier.matches("tt[0-9]+|tmdb:[0-9]+")){status.setText("Title identifiers missing");return;}
        final int ticket=++generation;status.setText("Checking video sources…");
        // queuedAt is captured when the runnable is created and startedAt when it begins running,
        // so the two diagnostic events can mark queue wait and lookup start separately.
        network.execute(new Runnable(){private final long queuedAt=System.nanoTime();private long startedAt;public void run(){startedAt=System.nanoTime();ReliabilityDiagnostics.event("CINEMA-QUEUE",queuedAt,-1);
            List<JSONObject> playable=new ArrayList<JSONObject>();
            String imdbId=identifier;
            // When isCinema holds, an extra source list is appended before any other lookup, so
            // those entries come first in the chooser.
            try{if(CinemaPanel.isCinema(CinemaPanel.this))M4uSource.append(playable,title,media);
            // A tmdb: id is exchanged for an IMDb-style id through MovieData. A failure is
            // ignored, and imdbId keeps the tmdb: form, which fails the tt check below.
            try{if(identifier.startsWith("tmdb:"))imdbId=MovieData.imdb(media,tmdbId,token);}
            catch(Exception error){}
            // Without a tt id, the lookup fails only if nothing was gathered yet. Otherwise only
            // the sources already in playable are offered.
            if(!imdbId.matches("tt[0-9]+")){if(playable.isEmpty())throw new Exception("No playback identifier available for this title.");}
            else{
            JSONObject response=null;
            // A failed source request becomes an empty response, so the built-in web player entry
            // is still added.
            try{response=SourceApi.get("player/sources?type="+media+"&tmdb_id="+tmdbId+"&imdb_id="+imdbId+(media.equals("tv")?"&season="+season+"&episode="+episode:""));}
            catch(Exception error){response=new JSONObject();}
            JSONArray sources=response.optJSONArray("sources");
            if(sources!=null)for(int i=0;i<sources.length();i++){
                JSONObject source=sources.optJSONObject(i);
                // A source is kept if SourceApi.directVideo accepts its url and type, or if it is
                // an embed whose url WebSources.allowed accepts.
                if(source!=null&&(SourceApi.directVideo(source.optString("url"),source.optString("type"))||"embed".equals(source.optString("type"))&&WebSources.allowed(source.optString("url"))))playable.add(source);
            }
            String watchHost="https://text-script.vidfix.cc";
            // The path is movie/<imdbId> for films and tv/<imdbId>/<season>-<episode> for series.
            // Season 2, episode 5 ends in /2-5.
            String watchUrl=watchHost+"/embed/"+(media.equals("movie")?"movie/"+imdbId:"tv/"+imdbId+"/"+season+"-"+episode);
            JSONObject browserSource=new JSONObject();
            browserSource.put("url",watchUrl);browserSource.put("label","Catalogue web player");browserSource.put("type","embed");
            // Whenever a tt id exists, this web player entry is appended last.
            playable.add(browserSource);}
            final int count=playable.size();final String[] labels=new String[count];
            // A missing label falls back to "Player n", counting from 1. Embeds are marked as
            // in-app and all other types as native.
            for(int i=0;i<count;i++)labels[i]=playable.get(i).optString("label","Player "+(i+1))+("embed".equals(playable.get(i).optString("type"))?" · In-app player":" · Native player");
            final List<JSONObject> finalPlayable=playable;
            SourceWarm040.post(CinemaPanel.this,new Runnable(){public void run(){if(ticket!=generation)return;status.setText("Choose a video source");
                AlertDialog.Builder chooser=new AlertDialog.Builder(host).setTitle(title.optString("title"));
                DialogInterface.OnClickListener selected=new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){
                        CinemaFlow.select(host,title,media,season,episode,finalPlayable,which);}};
                // The list is shown when CinemaFlow.webMode holds or CinemaAuto.best returns a
                // negative index. Otherwise the listener is called at once with a null dialog and
                // which set to -1.
                if(CinemaFlow.webMode(host)||CinemaAuto.best(finalPlayable)<0)PageTheme.show(chooser.setItems(labels,selected).setNegativeButton("Cancel",null));else selected.onClick(null,-1);}});
            }catch(final Exception error){SourceWarm040.post(CinemaPanel.this,new Runnable(){public void run(){if(ticket==generation){status.setText(error.getMessage());PageTheme.show(new AlertDialog.Builder(host).setTitle("Unavailable").setMessage(error.getMessage()).setPositiveButton("OK",null));}}});}
            // Logged after both the success and the failure paths, because the catch does not
            // rethrow.
            ReliabilityDiagnostics.event("CINEMA-LOOKUP",startedAt,-1);
        }});
    }

    /**
     * ImageView that keeps a 2:3 poster shape and draws label centred in muted text while it has
     * no drawable.
     */
    private final class PosterView extends ImageView{String label="Loading poster…";private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        PosterView(){super(host);setBackgroundColor(Color.rgb(16,16,23));}
        protected void onDraw(Canvas canvas){super.onDraw(canvas);if(getDrawable()==null){paint.setColor(NativeStyle.muted());paint.setTextSize(11*getResources().getDisplayMetrics().scaledDensity);paint.setTextAlign(Paint.Align.CENTER);canvas.drawText(label,getWidth()/2f,getHeight()/2f,paint);}}
        /**
         * Height is 1.5 times the width, rounded. A width of 155 px gives (465+1)/2 = 233 px,
         * which resolveSize may shrink to the parent's limit. A width of 0 falls back to dp(140).
         */
        protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){int width=View.MeasureSpec.getSize(widthMeasureSpec);if(width<=0)width=dp(140);setMeasuredDimension(width,View.resolveSize((width*3+1)/2,heightMeasureSpec));}}

    /**
     * Tags the view with its URL first, so late results can tell whether the view still shows that
     * poster. A cache hit is applied at once. Otherwise the drawable is cleared, and only URLs
     * under the TMDB image path are fetched. Any other URL, including a missing one, just shows
     * "Poster unavailable".
     */
    private void poster(final String url,final ImageView target){target.setTag(url);Bitmap cached=images.get(url);
        if(cached!=null){target.setImageBitmap(cached);return;}
        target.setImageDrawable(null);if(target instanceof PosterView)((PosterView)target).label=url.startsWith("https://image.tmdb.org/t/p/")?"Loading poster…":"Poster unavailable";
        if(!url.startsWith("https://image.tmdb.org/t/p/")||!imagePending.add(url))return;
        // The worker checks the cache again because another task may have stored the bitmap after
        // this one was queued. A hit goes to the target and to each visible card whose first child
        // carries the same tag.
        thumbnails.execute(new Runnable(){public void run(){final Bitmap stored=images.get(url);
            if(stored!=null){ui(new Runnable(){public void run(){if(url.equals(target.getTag()))target.setImageBitmap(stored);
                for(int i=0;i<grid.getChildCount();i++){View child=grid.getChildAt(i);if(child instanceof ViewGroup){View nested=((ViewGroup)child).getChildAt(0);
                    if(nested instanceof ImageView&&url.equals(nested.getTag()))((ImageView)nested).setImageBitmap(stored);}}}});imagePending.remove(url);return;}
            // PosterDisk is tried before the network. A disk hit skips the download and is not
            // saved back. Exceptions are swallowed. The finally block disconnects, clears the
            // pending mark so a later bind can retry, and reports a failure when no bitmap was
            // loaded.
            HttpURLConnection connection=null;boolean loaded=false;boolean diskReady=false;Bitmap value=PosterDisk.read(this);
            try{if(value==null){connection=(HttpURLConnection)new URL(url).openConnection();connection.setConnectTimeout(8000);connection.setReadTimeout(10000);
                    // Redirects are not followed. Any status other than 200 ends the task without
                    // a bitmap, which the finally block reports as a failure.
                    connection.setInstanceFollowRedirects(false);if(connection.getResponseCode()!=200)return;InputStream input=connection.getInputStream();
                    try{value=CinemaImages.decode(input);}finally{input.close();}}else diskReady=true;
                // The bitmap enters the shared cache before the UI update. It is written to disk
                // only when it came from the network.
                if(value==null)return;images.put(url,value);loaded=true;final Bitmap loadedImage=value;ui(new Runnable(){public void run(){if(url.equals(target.getTag()))target.setImageBitmap(loadedImage);
                    for(int i=0;i<grid.getChildCount();i++){View child=grid.getChildAt(i);if(child instanceof ViewGroup){View nested=((ViewGroup)child).getChildAt(0);
                        if(nested instanceof ImageView&&url.equals(nested.getTag()))((ImageView)nested).setImageBitmap(loadedImage);}}}});if(!diskReady)PosterDisk.save(this,value);
            }catch(Exception ignored){}finally{if(connection!=null)connection.disconnect();imagePending.remove(url);if(!loaded)posterFailed(url,target);}}});
    }

    /**
     * Applies the failure to the original target and to each visible card's first child.
     * markFailed only changes a PosterView that still carries this URL and is still empty, so a
     * view rebound to another poster is left alone.
     */
    private void posterFailed(final String url,final ImageView target){ui(new Runnable(){public void run(){
        markFailed(target,url);for(int i=0;i<grid.getChildCount();i++){View child=grid.getChildAt(i);if(child instanceof ViewGroup){View nested=((ViewGroup)child).getChildAt(0);
            if(nested instanceof ImageView)markFailed((ImageView)nested,url);}}}});}
    private void markFailed(ImageView image,String url){if(image instanceof PosterView&&url.equals(image.getTag())&&image.getDrawable()==null){((PosterView)image).label="Poster unavailable";image.invalidate();}}

    /**
     * Adapter over rows. Item ids are just positions, so they change whenever sort reorders rows.
     */
    final class Cards extends BaseAdapter{
        private Cards(){}
        public int getCount(){return rows.size();}
        public Object getItem(int position){return rows.get(position);}
        public long getItemId(int position){return position;}
        // Reuse a card only when this adapter built it for the same row.
        public View getView(int position,View view,ViewGroup parent){
            // The comparison is by object identity, so after a reorder a recycled card is rebuilt
            // when its position now holds a different row.
            if(view!=null&&view.getTag(0x0b7a0124)==this&&rows.get(position)==view.getTag(0x0b7a0123))return view;
            return createCard(position,view,parent);}
        private View createCard(int position,View view,ViewGroup parent){
            final JSONObject row=rows.get(position);
            // The two tags record this card's row and its adapter, which are the values getView
            // compares before reusing the card.
            LinearLayout item=new LinearLayout(host);item.setTag(0x0b7a0123,row);item.setTag(0x0b7a0124,this);item.setOrientation(LinearLayout.VERTICAL);item.setFocusable(false);
            // The card's own click listener is also blocked while busy or after close.
            item.setOnClickListener(new View.OnClickListener(){public void onClick(View clicked){if(!busy&&!destroyed)choose(row);}});
            item.setPadding(dp(8),dp(8),dp(8),dp(8));item.setBackgroundDrawable(cardBackground());
            ImageView image=new PosterView();image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            item.addView(image,new LinearLayout.LayoutParams(-1,-2));
            // A poster_path starting with / becomes a w500 TMDB image URL. Otherwise the row's
            // poster field is used, and a /w185/ size segment in it is raised to /w500/.
            String artwork=row.optString("poster_path","");String imageUrl=artwork.startsWith("/")?"https://image.tmdb.org/t/p/w500"+artwork:row.optString("poster","");
            imageUrl=imageUrl.replace("/w185/","/w500/");image.setContentDescription(row.optString("title")+" poster");poster(imageUrl,image);
            TextView name=text(row.optString("title"),14);name.setMaxLines(2);name.setMinLines(2);name.setEllipsize(TextUtils.TruncateAt.END);item.addView(name);
            // Shows only the first four characters of the date, the year. Shorter strings are
            // shown as they are.
            String date=row.optString("release_date",row.optString("first_air_date",row.optString("year","")));if(date.length()>=4)date=date.substring(0,4);
            // The rating is shown with one decimal in UK format and is left out when 0 or missing.
            // For example, 6.84 shows as ★ 6.8.
            double rating=row.optDouble("rating",0);TextView details=text(date+(rating>0?" · ★ "+String.format(Locale.UK,"%.1f",rating):""),12);
            details.setTextColor(NativeStyle.muted());item.addView(details);CinemaTvVisual.card(item);CinemaTap.card(item);CinemaCompact.card(item);CinemaMobile.card(item);return item;
        }
    }

    /**
     * Equal weight with small side margins, so the three region buttons share the row evenly.
     */
    private LinearLayout.LayoutParams segment(){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);params.setMargins(dp(2),0,dp(2),0);return params;}

    /**
     * Focused and pressed states get a lighter fill with an accent border, and the default state
     * is darker with no border. The empty state set is added last because a StateListDrawable uses
     * the first entry that matches.
     */
    private Drawable cardBackground(){
        StateListDrawable states=new StateListDrawable();
        for(int i=0;i<3;i++){GradientDrawable draw=new GradientDrawable();draw.setColor(i<2?Color.rgb(38,32,48):Color.rgb(24,23,34));
            draw.setCornerRadius(dp(10));if(i<2)draw.setStroke(dp(2),NativeStyle.accent());states.addState(i==0?new int[]{android.R.attr.state_focused}:i==1?new int[]{android.R.attr.state_pressed}:new int[0],draw);}
        return states;
    }

    /**
     * SourceWarm040 and MoviesCatalogue are notified on every call. Only the first call then saves
     * region, term and page, sets destroyed, increments generation so pending results are dropped,
     * and interrupts both pools.
     */
    public void close(){
        SourceWarm040.close(this);
        MoviesCatalogue.prepareClose(this);
        if(destroyed)return;getSharedPreferences("online_sources",Context.MODE_PRIVATE).edit().putString("cinema_region",cinemaRegion).putString("cinema_term",lastTerm).putInt("cinema_page",page).apply();destroyed=true;generation++;
        network.shutdownNow();thumbnails.shutdownNow();LruCache<String,Bitmap> images=this.images;
    }

    /**
     * True when a region is set and non-empty. players uses it to decide whether to gather the
     * extra sources first.
     */
    public static boolean isCinema(CinemaPanel panel){String region=panel.cinemaRegion;if(region!=null)return !region.isEmpty();return false;}
}

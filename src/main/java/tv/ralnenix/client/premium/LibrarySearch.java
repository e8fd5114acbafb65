/*
 * Builds a searchable index of the library's channels, films and series from the current session,
 * and runs a search dialog over it. obtain reuses a cached index while the provider, shelves,
 * channels and visibility key are unchanged, and otherwise builds a new one; warm builds the full
 * index ahead of time on a background thread. In the dialog, each keystroke is debounced and then
 * scanned on one worker thread. Results are posted back to the UI thread only if they are still
 * current. recent and favouriteGuide do their lookups on a new thread each, then act on the UI
 * thread.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import tv.ralnenix.client.FeatureSettings193;
import tv.ralnenix.client.Focus135;
import tv.ralnenix.client.SearchTerms179;
import tv.ralnenix.client.online.FirestickNavigation;
import tv.ralnenix.premium.PageTheme;
import tv.ralnenix.premium.SearchActions;

/// Cancellable library search over a cached index keyed by provider state.
final class LibrarySearch {
    /// One library value. Labels and keys are computed lazily, only for rows the scanner
    /// actually inspects.
    private static final class Row {
        /**
         * Set only by the eager constructor; null for index rows, which point into their source
         * list instead, so materialize is how a picked row gets its library value.
         */
        final Object value;
        final List<?> source;
        /**
         * Index of the value within source, or -1 for eager rows.
         */
        final int position;
        /**
         * One of "Channel", "Film" or "Series" as assigned by obtain; scanIndex and the click
         * handler branch on it.
         */
        final String kind;
        String label;
        /**
         * Null marks a row whose label has not been computed yet; ensure tests it.
         */
        volatile String key;

        /**
         * Eager form: reads the name and normalizes it at once, so ensure finds nothing to do and
         * never touches the null source.
         */
        Row(Object value, String kind) {
            this.value = value; this.source = null; this.position = -1; this.kind = kind;
            label = Bridge.text(value, "name"); key = PremiumPolicy.normalize(label);
        }

        /**
         * Lazy form used by indexRows: stores only the list and position, deferring any read of
         * the element until ensure.
         */
        Row(List<?> source, int position, String kind) {
            this.value = null; this.source = source; this.position = position; this.kind = kind;
        }

        /**
         * Computes label and key on first inspection; afterwards key is non-null and later calls
         * return immediately.
         */
        void ensure() {
            if (key == null) { label = Bridge.text(source.get(position), "name");
                key = PremiumPolicy.normalize(label); }
        }

        /**
         * Gives the dialog a row that carries its own value. A lazy row is copied through the
         * eager constructor, which reads the element and its name again.
         */
        Row materialize() { return value != null ? this : new Row(source.get(position), kind); }

        /**
         * Lets the row display as its label, which is null for a lazy row that was never ensured.
         */
        @Override public String toString() { return label; }
    }

    /// An immutable search index, valid while the provider, shelves, channels and visibility
    /// settings are unchanged.
    static final class Cache {
        /**
         * The objects the index was built from, checked by matches on each obtain.
         */
        final Object provider, movies, series, channels, visibility;
        final boolean channelsOnly;
        /**
         * Channels first, then films, then series, each in source-list order.
         */
        final ArrayList<Row> rows;

        Cache(Object provider, Object movies, Object series, Object channels,
              Object visibility, boolean channelsOnly, ArrayList<Row> rows) {
            this.provider = provider; this.movies = movies; this.series = series;
            this.channels = channels; this.visibility = visibility;
            this.channelsOnly = channelsOnly; this.rows = rows;
        }

        /**
         * Provider and the three lists must be the same objects (==), so a reloaded list with
         * equal content still forces a rebuild. Only the visibility key uses equals: two
         * separately built keys with the same content still match.
         */
        boolean matches(Object provider, Object movies, Object series,
                        Object channels, Object visibility) {
            return this.provider == provider && this.movies == movies && this.series == series
                    && this.channels == channels && Objects.equals(this.visibility, visibility);
        }
    }

    /// The published index. `volatile` publication is sufficient because callers replace the field
    /// with a fully constructed, never-mutated value; navigation thus never reads half an index.
    private static volatile Cache fullCache;
    /**
     * Channel-only index, kept apart from fullCache so a channel search neither reuses nor
     * replaces the full index.
     */
    private static volatile Cache channelCache;

    /// Drops both indexes so the next search rebuilds them.
    static void invalidate() { fullCache = null; channelCache = null; }

    /**
     * Reads the session objects and visibility key first, then returns the matching cache or
     * builds one: channels always, films and series only in full mode and only when their shelf is
     * non-null. Exceptions from Bridge reach the caller, and an interrupted build throws rather
     * than publishing a partial row list.
     */
    static Cache obtain(Activity activity, boolean channelsOnly) throws Exception {
        Object p = Bridge.session("provider"), m = Bridge.session("movies"),
               s = Bridge.session("series"), c = Bridge.session("channels");
        // Derived from every entry in the visibility preferences, so changing any of them makes
        // matches fail and forces a rebuild.
        Object v = FeatureSettings193.searchKey(activity,
                ((SharedPreferences) Bridge.get(activity, "visibilityPrefs")).getAll());
        Cache cached = channelsOnly ? channelCache : fullCache;
        if (cached != null && cached.matches(p, m, s, c, v)) return cached;
        ArrayList<Row> rows = new ArrayList<>();
        indexRows((List<?>)Bridge.call(activity,"searchChannels193",(Object)null), "Channel", rows);
        if (!channelsOnly) {
            if (m != null) indexRows((List<?>)Bridge.call(activity,"searchTitles193", m, null), "Film", rows);
            if (s != null) indexRows((List<?>)Bridge.call(activity,"searchTitles193", s, null), "Series", rows);
        }
        // indexRows stops early on interrupt; this check keeps that truncated list from being
        // cached.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        Cache built = new Cache(p, m, s, c, v, channelsOnly, rows);
        if (channelsOnly) channelCache = built; else fullCache = built; // publish immutable index
        return built;
    }

    /**
     * Prebuilds the full index off the UI thread. A call made while a build is queued or running
     * returns immediately, and the flag is cleared in finally so a failed build does not block
     * later warms.
     */
    static void warm(final Activity activity) {
        // Held weakly so a queued warm does not keep a finished activity alive; if the activity is
        // gone or not alive, the task does nothing.
        final WeakReference<Activity> owner = new WeakReference<>(activity);
        synchronized (LibrarySearch.class) {
            if (warming) return;
            warming = true;
        }
        warmer.submit(new Runnable() { @Override public void run() {
            try { Activity current = owner.get();
                // Failures are ignored: the cache simply stays for the next search to build.
                if (current != null && Bridge.alive(current)) obtain(current, false); }
            catch (Exception ignored) {}
            finally { synchronized (LibrarySearch.class) { warming = false; } }
        }});
    }

    static void open(Activity activity, String initial) {
        open(activity, initial, false);
    }

    /// Channels-only mode searches Live channels alone.
    static void open(Activity activity, String initial, boolean channelsOnly) {
        LinearLayout panel=Bridge.box(activity); LinearLayout search=new LinearLayout(activity);
        EditText box=new EditText(activity); box.setSingleLine(true); box.setTextColor(0xFFF5F5F5);
        box.setHint(channelsOnly?"Find a channel":"Search TV, films or series"); box.setTextSize(15); box.setHintTextColor(0xFFADADAD);
        box.setBackground(SharpStyle.focus(activity)); box.setPadding(Bridge.dp(activity,14),0,Bridge.dp(activity,14),0); box.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.addView(box,new LinearLayout.LayoutParams(0,Bridge.dp(activity,48),1f));
        Button clear=Bridge.button(activity,"Clear",()->{box.setText("");box.requestFocus();}); LinearLayout.LayoutParams cl=new LinearLayout.LayoutParams(Bridge.dp(activity,80),Bridge.dp(activity,48));cl.leftMargin=Bridge.dp(activity,8);search.addView(clear,cl);panel.addView(search);
        final TextView note=Bridge.note(activity,"Find something to watch"); panel.addView(note);
        final ListView list=new ListView(activity); list.setFocusable(true);
        list.setDivider(null); list.setDividerHeight(Bridge.dp(activity,4));
        list.setSelector(SharpStyle.surface(activity,0,0xFFDCE0E6,10)); Focus135.behind(list);
        panel.addView(list,new LinearLayout.LayoutParams(-1,Bridge.dp(activity,300)));
        // Backing list of the adapter, changed only on the UI thread: cleared on each keystroke
        // and filled by posted results.
        final ArrayList<Row> rows=new ArrayList<>();
        final BaseAdapter adapter=new BaseAdapter(){
            public int getCount(){return rows.size();}
            public Object getItem(int i){return rows.get(i);}
            public long getItemId(int i){return i;}
            public View getView(int i,View v,android.view.ViewGroup p){
                // Reuses a recycled row view; a fresh box gets its padding, background and two
                // text children once, detected by its having no children.
                LinearLayout l=v instanceof LinearLayout?(LinearLayout)v:Bridge.box(activity);
                if(l.getChildCount()==0){l.setPadding(Bridge.dp(activity,14),Bridge.dp(activity,8),Bridge.dp(activity,14),Bridge.dp(activity,8));
                    l.setBackground(SharpStyle.surface(activity,0xFF181818,0,10));l.addView(Bridge.note(activity,""));l.addView(Bridge.note(activity,""));}
                Row r=rows.get(i);TextView t=(TextView)l.getChildAt(0);t.setText(r.label);t.setTextColor(0xFFF5F5F5);t.setTextSize(16);t.setMaxLines(1);t.setEllipsize(android.text.TextUtils.TruncateAt.END);
                TextView k=(TextView)l.getChildAt(1);k.setText(r.kind);k.setTextSize(11);k.setTextColor(0xFFADADAD);l.setMinimumHeight(Bridge.dp(activity,60));return l;}};
        list.setAdapter(adapter);
        final AlertDialog dialog=new AlertDialog.Builder(activity).setTitle(channelsOnly?"Find a channel":"Search everything").setView(panel).setNegativeButton("Back",null).create();
        // Per-dialog state: one worker so scans run one at a time, a main-thread handler for
        // debounce and results, and one-element arrays so the anonymous classes can swap the
        // current job, ticket and pending runnable.
        final ExecutorService worker=Executors.newSingleThreadExecutor();final Handler ui=new Handler(Looper.getMainLooper());final Future<?>[] job=new Future<?>[1];final int[] generation=new int[1];final Runnable[] pending=new Runnable[1];
        // Dismisses first; channels play directly, other kinds go to openTitle, and any exception
        // becomes a refresh message.
        list.setOnItemClickListener((parent,view,position,id)->{Row selected=rows.get(position);dialog.dismiss();try{if(selected.kind.equals("Channel"))play(activity,selected.value);else Bridge.call(activity,"openTitle",selected.value);}catch(Exception error){Bridge.fail(activity,"This item is no longer available. Refresh the library.");}});
        // Trims the query, closes this dialog and switches to the Cinema page before passing the
        // query on.
        if(!channelsOnly)panel.addView(Bridge.button(activity,"Search Cinema with this query",()->{String query=box.getText().toString().trim();dialog.dismiss();Bridge.show(activity,"Cinema");SearchActions.cinema(activity,query);}));
        final TextWatcher watcher=new TextWatcher(){
            public void beforeTextChanged(CharSequence value,int start,int count,int after){}
            public void onTextChanged(CharSequence value,int start,int before,int count){
                // Each change takes a new ticket; results carrying an older ticket are ignored
                // when they arrive.
                final String query=value.toString().trim();final int ticket=++generation[0];
                // Drops the debounced start, interrupts any running scan, and clears the list so
                // stale results never sit beside a new query.
                if(pending[0]!=null)ui.removeCallbacks(pending[0]);if(job[0]!=null)job[0].cancel(true);rows.clear();adapter.notifyDataSetChanged();
                // A trimmed length under two, e.g. "a ", shows a prompt and starts nothing.
                if(query.length()<2){note.setText("Enter at least two characters");return;}note.setText("Searching…");
                // Runs after 500 ms without further changes; a keystroke within that window
                // removes it, so typing "news" quickly schedules a single search.
                pending[0]=new Runnable(){public void run(){
                    SearchActions.libraryStarted(this);job[0]=worker.submit(new Runnable(){public void run(){
                        final ArrayList<Row> result=new ArrayList<>();Object owner=null;String problem="";
                        // An interrupt from a newer keystroke ends the job either as
                        // InterruptedException from obtain or as an early break in scanIndex.
                        try{Cache built=obtain(activity,channelsOnly);owner=built.provider;scanIndex(built.rows,query,result);}
                        catch(Exception failure){problem="Library changed while searching. Try again after it loads.";}
                        // Posts back to the UI thread, the only place rows and the adapter are
                        // changed.
                        final Object provider=owner;final String message=problem;ui.post(new Runnable(){public void run(){
                            // Results land only for the latest keystroke, an open dialog, a live
                            // activity and the same provider object the index was built from; if
                            // the session cannot be read, the batch is dropped. A failed search
                            // shows its message without the provider check.
                            if(ticket!=generation[0]||!dialog.isShowing()||!Bridge.alive(activity))return;try{if(message.isEmpty()&&provider!=Bridge.session("provider"))return;}catch(Exception gone){return;}
                            rows.addAll(result);adapter.notifyDataSetChanged();
                            // An error message takes priority; otherwise a count, e.g. 12 matches
                            // shows "12 results".
                            note.setText(!message.isEmpty()?message:result.isEmpty()?"No matching titles or channels":result.size()+" results");}});}});
                }};ui.postDelayed(pending[0],500);}
            public void afterTextChanged(Editable editable){}};
        box.addTextChangedListener(watcher);
        SearchActions.bind(box,watcher,list);
        // The IME search action is delegated to SearchActions.library, whose return value decides
        // whether the event counts as handled.
        box.setOnEditorActionListener(new TextView.OnEditorActionListener(){public boolean onEditorAction(TextView view,int action,KeyEvent event){return SearchActions.library(this,action,event);}});
        dialog.setOnDismissListener(closed->{
            generation[0]++; // any queued keystroke publishes into a dead generation only
            // Clears the debounce and any result posts still queued on this handler.
            ui.removeCallbacksAndMessages(null); if(job[0]!=null)job[0].cancel(true);
            worker.shutdownNow(); // completions after close observe this dismissed owner and vanish
        });
        if(dialog.getWindow()!=null)dialog.getWindow().setWindowAnimations(0);
        // Width is 90% of the screen capped at 720 dp; e.g. a 1000-pixel screen gives 900 pixels
        // unless 720 dp is smaller. Height wraps content.
        PageTheme.show(dialog);FirestickNavigation.dialog(dialog);if(dialog.getWindow()!=null){dialog.getWindow().setBackgroundDrawable(SharpStyle.surface(activity,0xFF0B0B0B,0xFF303030,16));dialog.getWindow().setLayout(Math.min(Bridge.dp(activity,720),activity.getResources().getDisplayMetrics().widthPixels*9/10),-2);}
        // Setting the text fires the watcher, so an initial query of two or more characters starts
        // a search without typing.
        box.setText(initial);box.setSelection(box.length());box.requestFocus();
    }

    /**
     * Adds one lazy row per element in list order, stopping when the thread is interrupted.
     */
    private static void indexRows(List<?> source,String kind,List<Row> rows){
        for(int i=0;i<source.size()&&!Thread.currentThread().isInterrupted();i++)rows.add(new Row(source,i,kind)); // zero field reads: rows keep only the list and their position
    }

    static void scanIndex(List<Row> indexed,String query,List<Row> output){
        // Collects at most 40 matches per kind; rows are labelled only when inspected.
        String[] tokens=SearchTerms179.tokens(PremiumPolicy.normalize(query));
        int channels=0,films=0,series=0;
        for(Row row:indexed){
            if(Thread.currentThread().isInterrupted())break;
            // Once a kind has 40 hits, its remaining rows are skipped without being labelled, so
            // later rows of that kind cost nothing.
            if((row.kind.equals("Channel")&&channels>=40)||(row.kind.equals("Film")&&films>=40)||(row.kind.equals("Series")&&series>=40))continue;
            row.ensure();
            if(!SearchTerms179.matches(row.key,tokens))continue;
            // Any kind other than Channel or Film counts toward series.
            if(row.kind.equals("Channel"))channels++;else if(row.kind.equals("Film"))films++;else series++;output.add(row.materialize());
            if(channels>=40&&films>=40&&series>=40)break;
        }
    }

    /**
     * Channels flagged providerLive go through providerPlay with the channel object; others play
     * by name and url.
     */
    static void play(Activity activity,Object channel)throws Exception{
        if(Boolean.TRUE.equals(Bridge.get(channel,"providerLive")))Bridge.call(activity,"providerPlay",channel);
        else Bridge.call(activity,"play",Bridge.text(channel,"name"),Bridge.text(channel,"url"));
    }

    /**
     * Finds the channel by id among visibleChannels on a new thread, then on the UI thread plays
     * it only if the activity is alive and the provider is the same object as before the lookup.
     */
    @SuppressWarnings("unchecked") static void recent(Activity activity,final String channelId){
        new Thread(new Runnable(){public void run(){try{
            // Captured before the lookup so the UI step can tell whether the provider changed
            // meanwhile.
            final Object provider=Bridge.session("provider");
            final Object channel;
            Object selected=null;
            for(Object item:(List<Object>)Bridge.call(activity,"visibleChannels",(Object)null))if(Bridge.text(item,"id").equals(channelId)){selected=item;break;}
            channel=selected;
            activity.runOnUiThread(new Runnable(){public void run(){try{if(!Bridge.alive(activity)||provider!=Bridge.session("provider"))return;
                if(channel==null)Bridge.fail(activity,"Channel unavailable or hidden. Refresh your library.");else play(activity,channel);}catch(Exception error){Bridge.fail(activity,"Reconnect your provider and try again.");}}});
        }catch(Exception error){activity.runOnUiThread(new Runnable(){public void run(){
            // Reached when the session or the channel list cannot be read.
            Bridge.fail(activity,"Library unavailable. Try again after it loads.");}});}}},
            "RivalTV-recent").start();
    }

    /**
     * Collects visible channels whose ids are in the saved set on a new thread, then shows a
     * picker on the UI thread. An exception during collection keeps whatever was gathered so far,
     * and an empty list shows a message instead.
     */
    @SuppressWarnings("unchecked") static void favouriteGuide(final Activity activity){
        new Thread(new Runnable(){public void run(){
            final ArrayList<Object> channels=new ArrayList<>();
            try{Set<String> saved=(Set<String>)Bridge.get(activity,"saved");
                for(Object channel:(List<Object>)Bridge.call(activity,"visibleChannels",(Object)null))
                    if(saved.contains(Bridge.text(channel,"id")))channels.add(channel);}
            catch(Exception ignored){}
            activity.runOnUiThread(new Runnable(){public void run(){
                if(!Bridge.alive(activity))return;
                if(channels.isEmpty()){Bridge.fail(activity,"Save favourite channels first, then open their schedules here.");return;}
                String[] names=new String[channels.size()];for(int i=0;i<names.length;i++)names[i]=Bridge.text(channels.get(i),"name");
                // Names and channels share order, so the tapped index picks the matching channel
                // for guideSchedule.
                PageTheme.show(new AlertDialog.Builder(activity).setTitle("Favourite schedules").setItems(names,new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){try{Bridge.call(activity,"guideSchedule",channels.get(which));}
                        catch(Exception error){Bridge.fail(activity,"This provider has no schedule available.");}}}).setNegativeButton("Back",null));
            }});
        }},"RivalTV-guide").start();
    }

    /// Single daemon thread that prebuilds the full index in the background.
    private static final ExecutorService warmer=Executors.newSingleThreadExecutor(new ThreadFactory(){
        // Daemon, so a pending warm never keeps the process from exiting.
        public Thread newThread(Runnable runnable){Thread result=new Thread(runnable,"RivalTV-search-index");result.setDaemon(true);return result;}});
    /**
     * Guarded by the class lock in warm; true while a warm task is queued or running.
     */
    private static boolean warming;
}

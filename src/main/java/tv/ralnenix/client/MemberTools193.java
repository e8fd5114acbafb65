/*
 * Adds named channel groups and per-channel guide overrides to the current playlist, stored in
 * SharedPreferences under a scope key. The key comes from hashing either the provider connection's
 * stable string plus its user, or the sorted channel ids of an imported playlist. The dialog
 * chains (groups to group to pick or remove, and addToGroup to create) capture Session.provider
 * and Session.channels when they open, and their clicks check current() so they act only while
 * that playlist is still loaded. Channel search runs on a worker thread, delayed after typing and
 * tagged by a generation counter. init, or addShortcut, must run before prefs() is used.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.premium.PageTheme;

/** Channel groups and guide matching for the current playlist. */
public final class MemberTools193 {
    /**
     * Application context used by prefs(); it is null until init runs, and guideChannel returns
     * early in that case.
     */
    private static volatile Context context;
    /**
     * Single cached group model; loaded holds the scope id it was read for, so model(id) rereads
     * storage only when the scope changes.
     */
    private static MemberModel193 model; private static String loaded = "";
    /**
     * Caches the playlist scope hash for one channel list. The list is compared by reference, not
     * by content.
     */
    private static List<Playlist.Channel> lastImported; private static String importedScope;
    /**
     * Weakly keyed cache of computed provider scopes, so a connection's scope is hashed only once
     * while the connection is held elsewhere.
     */
    private static final Map<Xtream.Connection, String> accountScopes = new WeakHashMap<>();
    public static void init(Context c) { context = c.getApplicationContext(); }
    static SharedPreferences prefs() { return context.getSharedPreferences("member_tools193",0); }
    /**
     * A non-null connection gives "provider:" plus 64 hex digits from SHA-256, and a null one
     * gives "m3u:" plus a hash of the channel ids. Each byte is written as two hex digits, so 0xAB
     * becomes "ab".
     */
    private static synchronized String scope(Xtream.Connection connection) {
        if (connection != null) {
            String exact = accountScopes.get(connection);
            if (exact != null) return exact;
            String result;
            try {
                Field user = connection.getClass().getDeclaredField("user");
                user.setAccessible(true);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(connection.stable("member-tools","v1").getBytes("UTF-8"));
                // A zero byte separates the two inputs, so that "ab"+"c" and "a"+"bc" hash
                // differently.
                digest.update((byte)0);
                digest.update(((String)user.get(connection)).getBytes("UTF-8"));
                StringBuilder b = new StringBuilder("provider:");
                for (byte v : digest.digest()) { b.append(Character.forDigit((v>>>4)&15,16)); b.append(Character.forDigit(v&15,16)); }
                result = b.toString();
            } catch (Exception ignored) { result = "session:"+Integer.toHexString(System.identityHashCode(connection)); }
            accountScopes.put(connection, result);
            return result;
        }
        // Without a connection the scope is a playlist one, reused while Session.channels is the
        // same list object.
        if (lastImported == Session.channels && importedScope != null) return importedScope;
        try {
            ArrayList<String> ids = new ArrayList<>();
            if (Session.channels != null) for (Playlist.Channel c : Session.channels) ids.add(c.id);
            // Sorting makes the key independent of channel order. An empty or null list still
            // yields an "m3u:" key.
            Collections.sort(ids);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String id : ids) { digest.update(id.getBytes("UTF-8")); digest.update((byte)0); }
            StringBuilder b = new StringBuilder("m3u:");
            for (byte v : digest.digest()) { b.append(Character.forDigit((v>>>4)&15,16)); b.append(Character.forDigit(v&15,16)); }
            lastImported = Session.channels; importedScope = b.toString(); return importedScope;
        } catch (Exception ignored) { return "m3u:unavailable"; }
    }
    /**
     * Both checks compare references, so a new list with the same channels still counts as a
     * different playlist.
     */
    static boolean current(Xtream.Connection c, List<?> rows) { return Session.provider == c && Session.channels == rows; }
    static void note(Activity activity,String text){Toast.makeText(activity,text,Toast.LENGTH_SHORT).show();}
    /**
     * Group names that create() rejects are skipped together with their members, and at most 200
     * ids are read per group. If parsing fails partway, the partial model is still cached as
     * loaded.
     */
    private static synchronized MemberModel193 model(String id) { if (!id.equals(loaded) || model == null) { MemberModel193 m=new MemberModel193(); try { JSONObject o=new JSONObject(prefs().getString("groups:"+id,"{}")); Iterator<String> i=o.keys(); while(i.hasNext()){String n=i.next(); if(m.create(n)){JSONArray a=o.optJSONArray(n); if(a!=null)for(int j=0;j<Math.min(a.length(),200);j++)m.add(n,a.optString(j));}}} catch(Exception ignored){} loaded=id; model=m; } return model; }
    /**
     * Writes the whole model as a JSON object mapping each group name to an array of channel ids.
     * apply() writes in the background, and errors are dropped.
     */
    static synchronized void save(String id, MemberModel193 m) { try { JSONObject o=new JSONObject(); for(String n:m.names()){JSONArray a=new JSONArray(); for(String c:m.members(n))a.put(c); o.put(n,a);} prefs().edit().putString("groups:"+id,o.toString()).apply(); } catch(Exception ignored){} }
    /**
     * getDeclaredMethod finds only methods declared on the activity's own class. Any lookup or
     * invocation failure is reported as a toast.
     */
    static void call(Activity a,String method,Playlist.Channel c){try{Method m=a.getClass().getDeclaredMethod(method,Playlist.Channel.class);m.setAccessible(true);m.invoke(a,c);}catch(Exception e){note(a,"Reopen this channel and try again.");}}
    /**
     * A hit from CatalogueStore.find is used first. When the list is itself a CatalogueStore its
     * miss is final; otherwise the list is scanned linearly by id.
     */
    static Playlist.Channel find(List<Playlist.Channel> channels,String id){if(channels==null||id==null)return null;Object o=CatalogueStore.find(channels,id);if(o instanceof Playlist.Channel)return(Playlist.Channel)o;if(channels instanceof CatalogueStore)return null;for(Playlist.Channel c:channels)if(id.equals(c.id))return c;return null;}

    /** Adds the "My channels" shortcut to the toolbar. */
    public static void addShortcut(final Activity a, LinearLayout content) {
        // Makes sure prefs() has a context even if init was never called.
        if (context == null) init(a);
        Button button = TvUi.button(a, "My channels", new Runnable() { @Override public void run(){ groups(a); }});
        // The final argument is true on any UI mode type other than television.
        int mode=a.getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK;
        TvUi.toolbarAction(content, button, 120, mode!=Configuration.UI_MODE_TYPE_TELEVISION);
    }
    /** Appends the group and guide action labels after the existing ones. */
    public static String[] actions(String[] base) { String[] a=Arrays.copyOf(base,base.length+2); a[base.length]="Add to group"; a[base.length+1]="Guide match"; return a; }
    /** Handles indexes from 4 on, as appended by {@link #actions}. */
    public static boolean action(Activity a,Playlist.Channel c,int index) {
        // Indexes 0 to 3 belong to the caller's own actions. With a four-entry base list, index 4
        // is "Add to group" and 5 is "Guide match".
        if (index<4) return false;
        // Returns true even when the channel is gone, so the caller treats the click as handled.
        if (Session.channels==null||find(Session.channels,c.id)==null)note(a,"Playlist changed. Reopen this channel.");
        else if(index==4)addToGroup(a,c);else if(index==5)guideChoice(a,c); return true;
    }
    /**
     * Rows read "name · count", with "Create group" last at index names.size(). names is captured
     * before the dialog so click indexes map to the same groups.
     */
    public static void groups(final Activity a){if(Session.channels==null||Session.channels.isEmpty()){note(a,"Connect a playlist first.");return;} final Xtream.Connection connection=Session.provider; final List<Playlist.Channel> rows=Session.channels; final String id=scope(connection); final MemberModel193 m=model(id); final List<String>names=m.names(); final List<String>labels=new ArrayList<>(); for(String n:names)labels.add(n+" · "+m.members(n).size()); labels.add("Create group"); PageTheme.show(new AlertDialog.Builder(a).setTitle("My channels").setItems(labels.toArray(new String[0]),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){if(!current(connection,rows)){note(a,"Playlist changed. Reopen My channels.");return;}if(which==names.size())create(a,connection,rows,id,m,null);else group(a,connection,rows,id,m,names.get(which));}}).setNegativeButton("Close",null)); }
    /**
     * The positive button's listener is replaced in onShow so a rejected name keeps the dialog
     * open with an error. With first set, the new group gets that channel and a toast. Otherwise
     * the new group's page opens.
     */
    private static void create(final Activity a, final Xtream.Connection connection,final List<Playlist.Channel> rows,final String id,final MemberModel193 m,final Playlist.Channel first){final EditText input=new EditText(a);input.setSingleLine();input.setHint("Group name");input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});final AlertDialog d=new AlertDialog.Builder(a).setTitle("Create group").setView(input).setPositiveButton("Create",null).setNegativeButton("Cancel",null).create();d.setOnShowListener(new DialogInterface.OnShowListener(){public void onShow(DialogInterface di){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(!current(connection,rows)){d.dismiss();return;}String n=MemberModel193.name(input.getText().toString());if(!m.create(n)){input.setError("Use a unique name; up to 20 groups.");return;}if(first!=null)m.add(n,first.id);save(id,m);d.dismiss();if(first==null)group(a,connection,rows,id,m,n);else note(a,"Added to "+n);}});}});PageTheme.show(d);}
    /**
     * A false result from add() is reported as the group being full.
     */
    private static void addToGroup(final Activity a,final Playlist.Channel c){final Xtream.Connection connection=Session.provider;final List<Playlist.Channel> rows=Session.channels;final String id=scope(connection);final MemberModel193 m=model(id);final List<String>names=m.names();final List<String>labels=new ArrayList<>(names);labels.add("Create group");PageTheme.show(new AlertDialog.Builder(a).setTitle("Add to group").setItems(labels.toArray(new String[0]),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){if(!current(connection,rows))return;if(which==names.size())create(a,connection,rows,id,m,c);else{if(m.add(names.get(which),c.id)){save(id,m);note(a,"Added to "+names.get(which));}else note(a,"This group has 200 channels.");}}}).setNegativeButton("Cancel",null));}
    /**
     * Rows are the members, then Add, Remove and Delete. With 2 members, 0 and 1 open channels, 2
     * adds, 3 removes and 4 deletes. Ids missing from the playlist stay in the group under a
     * placeholder label.
     */
    static void group(final Activity a,final Xtream.Connection connection,final List<Playlist.Channel> rows,final String id,final MemberModel193 m,final String name){final List<String>members=m.members(name);final List<String>labels=new ArrayList<>();for(String cid:members){Playlist.Channel c=find(rows,cid);labels.add(c==null?"Channel no longer in playlist":c.name);}labels.add("Add channels");labels.add("Remove channels");labels.add("Delete group");PageTheme.show(new AlertDialog.Builder(a).setTitle(name).setItems(labels.toArray(new String[0]),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){if(!current(connection,rows))return;if(which<members.size()){Playlist.Channel c=find(rows,members.get(which));if(c!=null)call(a,"channelDialog",c);else note(a,"This channel is no longer available.");}else if(which==members.size())pick(a,connection,rows,"Add to "+name,new Selection(){public void selected(Playlist.Channel c){if(m.add(name,c.id)){save(id,m);note(a,"Added to "+name);}else note(a,"This group has 200 channels.");}});else if(which==members.size()+1)remove(a,connection,rows,id,m,name,members,labels);else PageTheme.show(new AlertDialog.Builder(a).setTitle("Delete "+name+"?").setMessage("Channels and favourites are kept.").setPositiveButton("Delete",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int b){if(current(connection,rows)){m.delete(name);save(id,m);}}}).setNegativeButton("Cancel",null));}}).setNegativeButton("Back",null));}
    /**
     * Reuses the first members.size() labels, then reopens the group so its lists reflect the
     * removal.
     */
    static void remove(final Activity a,final Xtream.Connection connection,final List<Playlist.Channel> rows,final String id,final MemberModel193 m,final String name,final List<String>members,final List<String>labels){if(members.isEmpty()){note(a,"This group is empty.");return;}PageTheme.show(new AlertDialog.Builder(a).setTitle("Remove from "+name).setItems(labels.subList(0,members.size()).toArray(new String[0]),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){if(current(connection,rows)){m.remove(name,members.get(which));save(id,m);group(a,connection,rows,id,m,name);}}}).setNegativeButton("Cancel",null));}

    /**
     * Callback that receives the channel picked in the search dialog.
     */
    interface Selection{void selected(Playlist.Channel c);}
    /**
     * Shows a searchable list of at most 100 matching channels from rows and hands the tapped one
     * to selection after closing the dialog.
     */
    static void pick(final Activity a, final Xtream.Connection owner, final List<Playlist.Channel> rows, String title, final Selection selection) {
        final LinearLayout p = new LinearLayout(a); p.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(a); input.setSingleLine(); input.setHint("Search channels");
        final ListView list = new ListView(a);
        final TextView note = new TextView(a); note.setText("Search results · up to 100 channels");
        p.addView(input); p.addView(note);
        // List height is a third of the screen height in dp, clamped to 140–280 dp. For example,
        // 1080 px at density 2 gives 540 dp, a third is 180 dp, so the height is 360 px.
        int rowHeight=Math.round(a.getResources().getDisplayMetrics().density*Math.max(140,Math.min(280,a.getResources().getDisplayMetrics().heightPixels/a.getResources().getDisplayMetrics().density/3)));
        p.addView(list,new LinearLayout.LayoutParams(-1,rowHeight));
        // shown holds the channels in the same order as the adapter's labels, so a list position
        // indexes both.
        final ArrayList<Playlist.Channel> shown = new ArrayList<>(); final ArrayAdapter<String> adapter=new ArrayAdapter<>(a,android.R.layout.simple_list_item_1,new ArrayList<String>());
        list.setAdapter(adapter);
        final AlertDialog d=new AlertDialog.Builder(a).setTitle(title).setView(p).setNegativeButton("Cancel",null).create();
        final ExecutorService worker=Executors.newSingleThreadExecutor(); final Handler ui=new Handler(Looper.getMainLooper());
        // Single-element arrays hold mutable state the anonymous classes share. Results are
        // applied only on the main thread.
        final int[] generation=new int[1]; final boolean[] closed=new boolean[1]; final Future<?>[] running=new Future<?>[1]; final Runnable[] delayed=new Runnable[1];
        // Each run takes a new generation token and cancels the previous scan. The worker matches
        // the trimmed, lower-cased text against "name group", and empty text matches every row
        // until 100 are found. Results are posted back and dropped if the dialog closed, a newer
        // search started, the activity is finishing or the playlist changed.
        final Runnable query=new Runnable(){public void run(){final int token=++generation[0];final String needle=input.getText().toString().trim().toLowerCase(Locale.ROOT);if(running[0]!=null)running[0].cancel(true);running[0]=worker.submit(new Runnable(){public void run(){ArrayList<Playlist.Channel>found=new ArrayList<>();ArrayList<String>labels=new ArrayList<>();try{for(int i=0;i<rows.size()&&found.size()<100;i++){if(Thread.currentThread().isInterrupted()||!current(owner,rows))return;Playlist.Channel c=rows.get(i);if(needle.length()==0||(c.name+" "+c.group).toLowerCase(Locale.ROOT).contains(needle)){found.add(c);labels.add(c.name+" · "+c.group);}}}catch(Exception ex){return;}ui.post(new Runnable(){public void run(){if(closed[0]||token!=generation[0]||a.isFinishing()||!current(owner,rows))return;shown.clear();shown.addAll(found);adapter.clear();adapter.addAll(labels);adapter.notifyDataSetChanged();note.setText(found.size()+" results · search to narrow");}});}});}};
        // Each edit invalidates any pending result, clears the list and restarts a 250 ms delay,
        // so rapid typing triggers one search.
        input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence c,int s,int n,int af){}public void onTextChanged(CharSequence c,int s,int b,int n){generation[0]++;if(running[0]!=null)running[0].cancel(true);shown.clear();adapter.clear();adapter.notifyDataSetChanged();note.setText("Searching channels…");if(delayed[0]!=null)ui.removeCallbacks(delayed[0]);delayed[0]=query;ui.postDelayed(query,250);}public void afterTextChanged(Editable s){}});
        // The bounds check covers taps made while the list is being cleared for a new search.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){@Override public void onItemClick(AdapterView<?> parent,View view,int position,long id){if(!current(owner,rows)||position>=shown.size())return;Playlist.Channel c=shown.get(position);d.dismiss();selection.selected(c);}});
        // Closing the dialog stops pending callbacks and the worker, and the closed flag makes any
        // result already queued do nothing.
        d.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface x){closed[0]=true;generation[0]++;ui.removeCallbacksAndMessages(null);if(running[0]!=null)running[0].cancel(true);worker.shutdownNow();}});
        // The first query runs at once with empty text, showing the first 100 channels.
        PageTheme.show(d);query.run();
    }
    /**
     * Only live provider channels can be matched. The override is stored under
     * "guide:<scope>:<channel id>", the chosen source must also be live, and Reset removes the key
     * and reloads this channel's own guide.
     */
    private static void guideChoice(final Activity a,final Playlist.Channel c){final Xtream.Connection owner=Session.provider;final List<Playlist.Channel>rows=Session.channels;if(owner==null||!c.providerLive){note(a,"Guide matching needs a provider playlist.");return;}final String key="guide:"+scope(owner)+":"+c.id;final Playlist.Channel current=guideChannel(owner,c);PageTheme.show(new AlertDialog.Builder(a).setTitle("Guide match").setMessage(current==c?"Using this channel's schedule.":"Using "+current.name+" schedule.").setPositiveButton("Choose channel",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int b){pick(a,owner,rows,"Use another channel's guide",new Selection(){public void selected(Playlist.Channel other){if(!other.providerLive){note(a,"Choose a live provider channel.");return;}prefs().edit().putString(key,other.id).apply();refreshGuide(a,c,other);note(a,"Guide matched to "+other.name);}});}}).setNeutralButton("Reset",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int b){if(current(owner,rows)){prefs().edit().remove(key).apply();refreshGuide(a,c,c);}}}).setNegativeButton("Cancel",null));}
    /** Returns the channel whose schedule is used for this channel's guide. */
    public static Playlist.Channel guideChannel(Xtream.Connection connection,Playlist.Channel channel){try{if(context==null||connection==null||connection!=Session.provider||!channel.providerLive)return channel;String id=prefs().getString("guide:"+scope(connection)+":"+channel.id,"");if(id.length()==0||id.equals(channel.id))return channel;Playlist.Channel matched=find(connection.channels,id);return matched!=null&&matched.providerLive?matched:channel;}catch(Exception e){return channel;}}
    /**
     * Forces GuideCache168 to reload both channels, then uses reflection on the activity: it
     * cancels guide loading, clears the guideCache and guideErrors maps if present, selects the
     * channel and shows "Guide". A failure in the required steps falls back to a toast, while
     * missing map fields are skipped.
     */
    static void refreshGuide(final Activity a,Playlist.Channel selected,Playlist.Channel source){GuideCache168.force(java.util.Arrays.asList(selected,source));try{Method cancel=a.getClass().getDeclaredMethod("cancelGuide");cancel.setAccessible(true);cancel.invoke(a);for(String name:new String[]{"guideCache","guideErrors"}){try{Field f=a.getClass().getDeclaredField(name);f.setAccessible(true);Object v=f.get(a);if(v instanceof Map)((Map<?,?>)v).clear();}catch(Exception ignored){}}Field selectedField=a.getClass().getDeclaredField("guideSelected");selectedField.setAccessible(true);selectedField.set(a,selected);Method show=a.getClass().getDeclaredMethod("show",String.class);show.setAccessible(true);show.invoke(a,"Guide");}catch(Exception e){note(a,"Reopen Guide to load the matched schedule.");}}
}

/*
 * Fetches per-title extras (trailer, cast, recommendations, episode stills) for the current
 * provider account and adds them to existing screens. request is the single entry point: it checks
 * a one-day cache, queues callbacks per key, runs at most one download per key on a small pool and
 * delivers validated JSON on the UI thread. row only reads the cache, so episodes must fill it
 * first.
 */
package tv.ralnenix.client;

import static tv.ralnenix.client.HotWeek185.call;
import static tv.ralnenix.client.HotWeek185.field;
import static tv.ralnenix.client.HotWeek185.hash;
import static tv.ralnenix.client.HotWeek185.lookup;
import static tv.ralnenix.client.HotWeek185.session;
import static tv.ralnenix.client.HotWeek185.supported;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Extras190 {
	/**
	 * Receives validated extras; runs on the calling thread for cache hits, otherwise on the UI
	 * thread.
	 */
	interface Ready { void run(JSONObject d) throws Exception; }
	/**
	 * Two threads and a 16-slot queue; once both are full, execute throws
	 * RejectedExecutionException, which request handles by clearing the key's state.
	 */
	static final ExecutorService worker = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(16));
	/**
	 * Insertion-ordered map capped at 40 entries, evicting the oldest after a put; readers check
	 * freshness themselves.
	 */
	static final Map<String,JSONObject> cache = Collections.synchronizedMap(new LinkedHashMap<String,JSONObject>(){protected boolean removeEldestEntry(Map.Entry<String,JSONObject> e){return size()>40;}});
	/**
	 * Plain HashMap, so every access is guarded by synchronized(waiters).
	 */
	static final Map<String,List<Ready>> waiters = new HashMap<String,List<Ready>>();
	/**
	 * Keys with a download in flight; a false add means another caller already started it.
	 */
	static final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * E.g. series true and id 42 gives "tv:42", otherwise "movie:42".
	 */
	static String identity(Object item) throws Exception { return (Boolean.TRUE.equals(field(item,"series"))?"tv:":"movie:")+String.valueOf(field(item,"id")); }
	/**
	 * Keeps only https URLs on the one image host with default port, no user info, query or
	 * fragment, and a listed width; "/t/p/w500/ab1.jpg" passes, "/t/p/original/ab1.jpg" or a parse
	 * failure yields "".
	 */
	static String image(String value) { try { URI uri=new URI(value); String path=uri.getPath(); return "https".equals(uri.getScheme()) && "image.tmdb.org".equals(uri.getHost()) && uri.getPort()==-1 && uri.getUserInfo()==null && uri.getQuery()==null && uri.getFragment()==null && path.matches("/t/p/(w185|w300|w500|w780|w1280)/[A-Za-z0-9]+\\.(jpg|png|webp)")?value:""; } catch(Exception e){ return ""; } }
	static String text(JSONObject o,String key,int limit){ String s=o.optString(key,""); return s.length()>limit?s.substring(0,limit):s; }
	/**
	 * Hashing base, user and password keeps different accounts apart; season is "" for title-level
	 * data.
	 */
	static String key(Object provider, Object item, String season) throws Exception { return hash(String.valueOf(field(provider,"base"))+"\n"+String.valueOf(field(provider,"user"))+"\n"+String.valueOf(field(provider,"password")))+":"+identity(item)+":"+season; }

	static void request(final Activity a,final Object item,final String season,final Ready ready){
		// No provider or an unsupported base URL means nothing is fetched and ready never runs.
		try{ final Object owner=session("provider"); if(owner==null||!supported(new URI(String.valueOf(field(owner,"base")))))return;
			final String id=String.valueOf(field(item,"id")),kind=Boolean.TRUE.equals(field(item,"series"))?"tv":"movie",k=key(owner,item,season);
			// Fresh means under 86400 seconds: generated 3600 s ago is served, 90000 s ago is
			// fetched again.
			JSONObject cached=cache.get(k); if(cached!=null&&System.currentTimeMillis()/1000-cached.optLong("generated_at",0)<86400){ready.run(cached);return;}
			// The wrapper drops results if the activity is finishing or the provider object
			// changed. At most 8 callbacks are kept per key, extra ones silently; registering
			// before pending.add lets late callers join a running fetch.
			Ready waiter=new Ready(){public void run(JSONObject d)throws Exception{if(!a.isFinishing()&&owner==HotWeek185.session("provider"))ready.run(d);}}; synchronized(waiters){List<Ready> l=waiters.get(k); if(l==null){l=new ArrayList<Ready>();waiters.put(k,l);} if(l.size()<8)l.add(waiter); if(!pending.add(k))return;}
			// Season may be empty or up to three digits; rejection also clears the waiters just
			// registered.
			if(!id.matches("[0-9]{1,18}")||!season.matches("[0-9]{0,3}")){pending.remove(k);synchronized(waiters){waiters.remove(k);}return;}
			// No redirects, 8 s timeouts, abort past 524288 bytes. The body is kept only if schema
			// is 1, id and kind match, and generated_at is positive, at most 300 s ahead and at
			// most a day old. Each waiter runs in its own try so one failure does not stop the
			// rest; the finally always clears pending and waiters, so on failure queued callbacks
			// never run.
			try{worker.execute(new Runnable(){public void run(){HttpURLConnection c=null; try{String u="https://extras.example/output/title-extras/?username="+URLEncoder.encode(String.valueOf(field(owner,"user")),"UTF-8")+"&password="+URLEncoder.encode(String.valueOf(field(owner,"password")),"UTF-8")+"&kind="+kind+"&id="+id+"&season="+season; c=(HttpURLConnection)new URL(u).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(8000); if(c.getResponseCode()!=200)return; InputStream in=c.getInputStream(); ByteArrayOutputStream b=new ByteArrayOutputStream(); try{byte[] z=new byte[4096]; int n; while((n=in.read(z))!=-1){if(b.size()+n>524288)throw new IOException(); b.write(z,0,n);}}finally{in.close();} final JSONObject r=new JSONObject(new String(b.toByteArray(),"UTF-8")); long g=r.optLong("generated_at",0),now=System.currentTimeMillis()/1000; if(r.optInt("schema")!=1||!id.equals(r.optString("id"))||!kind.equals(r.optString("kind"))||g<=0||g>now+300||now-g>86400)return; cache.put(k,r); final List<Ready> ready; synchronized(waiters){ready=waiters.remove(k);} a.runOnUiThread(new Runnable(){public void run(){if(ready!=null)for(Ready one:ready)try{one.run(r);}catch(Exception e){}}});}catch(Exception e){}finally{if(c!=null)c.disconnect();pending.remove(k);synchronized(waiters){waiters.remove(k);}}}});}catch(RejectedExecutionException e){pending.remove(k);synchronized(waiters){waiters.remove(k);}}
	}catch(Exception e){}
	}

	/**
	 * Rejected URLs leave the view untouched; accepted ones go reflectively to bind on the
	 * activity's artwork field.
	 */
	static void bind(Activity a,ImageView v,String url) throws Exception{ url=image(url); if(url.length()>0)call(field(a,"artwork"),"bind",new Class[]{ImageView.class,String.class},v,url); }
	/**
	 * Returns at most 12 titles in response order, skipping unknown kinds, ids not 1 to 18 digits,
	 * repeated kind:id pairs, missing session lists, failed lookups, mismatched series flags and
	 * items Home189.visible rejects.
	 */
	static List<Object> recommendations(Activity a,JSONObject d) throws Exception { List<Object>out=new ArrayList<Object>(); JSONArray source=d.optJSONArray("recommendations"); Object owner=session("provider"); if(owner==null||source==null)return out; Object movies=session("movies"),series=session("series"); HotWeek185.State s=new HotWeek185.State(); s.owner=owner; Set<String>seen=new HashSet<String>(); for(int i=0;i<source.length()&&out.size()<12;i++){JSONObject r=source.optJSONObject(i); if(r==null)continue; String kind=r.optString("kind"),id=r.optString("id"); if(!kind.equals("movie")&&!kind.equals("tv"))continue; boolean tv=kind.equals("tv"); Object sessionList=tv?series:movies; if(sessionList==null||!id.matches("[0-9]{1,18}")||!seen.add(kind+":"+id))continue; Object item=lookup(field(sessionList,"titles"),id,s,tv); if(item!=null&&Boolean.valueOf(tv).equals(field(item,"series"))&&Home189.visible(a,item))out.add(item); } return out; }
	// Hides the buttons inside the rail rows that were just added.
	static void nativeRail(final Activity a,LinearLayout l,String label,List<Object>items)throws Exception{ if(items.isEmpty())return; int first=l.getChildCount(); Home189.rail(a,l,label,items,new Runnable(){public void run(){}}); for(int i=first;i<l.getChildCount();i++){View w=l.getChildAt(i); if(w instanceof ViewGroup) for(int j=0;j<((ViewGroup)w).getChildCount();j++) if(((ViewGroup)w).getChildAt(j) instanceof Button)((ViewGroup)w).getChildAt(j).setVisibility(View.GONE);} }
	/**
	 * Added only on the Library page and once, via the recommend190 tag. It goes one position
	 * above the child holding home189-recent: recent at index 3 gives 2, at 0 gives 0; without it
	 * the rail is appended.
	 */
	static void recommend(final Activity a,final LinearLayout cards,final Object source){ request(a,source,"",new Ready(){public void run(JSONObject d)throws Exception{ if(cards.findViewWithTag("recommend190")!=null||!String.valueOf(field(a,"page")).equals("Library"))return; List<Object>items=recommendations(a,d); if(items.isEmpty())return; LinearLayout root=new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setTag("recommend190"); String label=Series188.name(String.valueOf(field(source,"name"))); nativeRail(a,root,"Because you watched or saved "+label,items); int index=cards.getChildCount(); for(int i=0;i<cards.getChildCount();i++) if(cards.getChildAt(i).findViewWithTag("home189-recent")!=null){index=Math.max(0,i-1);break;} cards.addView(root,index); }}); }

	/**
	 * Ignores data if demandTitle's identity changed or extras190 exists. Only the first video
	 * with an 11-character id becomes a trailer button; cast reads the first 12 entries and skips
	 * those without an accepted photo. The block is attached only if it has children.
	 */
	public static void detail(final Activity a,final LinearLayout content){ try{final Object item=field(a,"demandTitle"); if(item==null)return; final String expected=identity(item); request(a,item,"",new Ready(){public void run(JSONObject d)throws Exception{ if(!expected.equals(identity(field(a,"demandTitle")))||content.findViewWithTag("extras190")!=null)return; LinearLayout root=new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setTag("extras190"); JSONArray videos=d.optJSONArray("videos"); if(videos!=null)for(int i=0;i<videos.length();i++){JSONObject v=videos.optJSONObject(i); if(v==null)continue; final String youtube=v.optString("youtube_id"); if(youtube.matches("[A-Za-z0-9_-]{11}")){root.addView(Premium190.button(a,"Watch trailer",new Runnable(){public void run(){try{a.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.youtube.com/watch?v="+youtube)));}catch(Exception e){Toast.makeText(a,"No app is available to open this trailer.",Toast.LENGTH_LONG).show();}}}),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,Series188.dp(a,44))); break;}} JSONArray cast=d.optJSONArray("cast"); if(cast!=null&&cast.length()>0){root.addView(Premium190.heading(a,"Cast")); HorizontalScrollView scroll=new HorizontalScrollView(a); scroll.setHorizontalScrollBarEnabled(false); LinearLayout row=new LinearLayout(a); scroll.addView(row); for(int i=0;i<cast.length()&&i<12;i++){JSONObject p=cast.optJSONObject(i); if(p==null)continue; String photo=image(p.optString("photo")); if(photo.length()==0)continue; LinearLayout card=new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(0,0,Series188.dp(a,12),0); ImageView face=new ImageView(a); face.setScaleType(ImageView.ScaleType.CENTER_CROP); card.addView(face,new LinearLayout.LayoutParams(Series188.dp(a,96),Series188.dp(a,128))); bind(a,face,photo); TextView name=new TextView(a); name.setText(text(p,"name",80)); Series188.text(name,13,0xfff5f6f8,true); name.setMaxLines(2); card.addView(name,new LinearLayout.LayoutParams(Series188.dp(a,96),ViewGroup.LayoutParams.WRAP_CONTENT)); TextView role=new TextView(a); role.setText(text(p,"character",100)); Series188.text(role,12,0xffaeb4be,false); role.setMaxLines(2); card.addView(role,new LinearLayout.LayoutParams(Series188.dp(a,96),ViewGroup.LayoutParams.WRAP_CONTENT)); row.addView(card);} root.addView(scroll);} nativeRail(a,root,"More like this",recommendations(a,d)); if(root.getChildCount()>0)content.addView(root);}}); }catch(Exception e){} }
	/**
	 * When title and season are unchanged, notifying the demand-focus list's adapter rebinds rows
	 * so row can find the cached stills.
	 */
	public static void episodes(final Activity a){ try{final Object item=field(a,"demandTitle"),season0=field(a,"demandSeason"); if(item==null||season0==null)return; final String expected=identity(item),season=String.valueOf(season0); request(a,item,season,new Ready(){public void run(JSONObject data)throws Exception{ if(!expected.equals(identity(field(a,"demandTitle")))||!season.equals(String.valueOf(field(a,"demandSeason"))))return; View v=((View)field(a,"content")).findViewWithTag("demand-focus"); if(v instanceof ListView&&((ListView)v).getAdapter() instanceof BaseAdapter)((BaseAdapter)((ListView)v).getAdapter()).notifyDataSetChanged(); }}); }catch(Exception e){} }
	/**
	 * Reads only the cache, without request's age check. The first TextView's text must equal an
	 * entry's episode string exactly; the first match inserts its still at index 1, 112x63 dp on
	 * TV and 72x41 dp otherwise.
	 */
	public static void row(final Activity a,View view){ try{ if(!(view instanceof LinearLayout)||!Series188.episodes(a))return; LinearLayout row=(LinearLayout)view; if(row.getChildCount()<2||!(row.getChildAt(0) instanceof TextView))return; String episode=((TextView)row.getChildAt(0)).getText().toString(); Object title=field(a,"demandTitle"); String season=String.valueOf(field(a,"demandSeason")); JSONObject data=cache.get(key(session("provider"),title,season)); if(data==null)return; JSONArray episodes=data.optJSONArray("episodes"); if(episodes==null)return; for(int i=0;i<episodes.length();i++){JSONObject e=episodes.optJSONObject(i); if(e==null||!episode.equals(e.optString("episode")))continue; String still=image(e.optString("still")); if(still.length()==0)return; ImageView image=new ImageView(a); image.setScaleType(ImageView.ScaleType.CENTER_CROP); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(Series188.dp(a,Series188.tv(a)?112:72),Series188.dp(a,Series188.tv(a)?63:41)); p.rightMargin=Series188.dp(a,Series188.tv(a)?16:10); row.addView(image,1,p); bind(a,image,still); return; }}catch(Exception e){} }
}

/*
 * Supplies a public schedule for UK channels when the provider guide has nothing airing now.
 * resolve checks the provider guide by reflection, screens the channel with uk, then gets a
 * Snapshot from load, which reuses the in-memory copy, a recent gzip cache file, or a fresh
 * download that parse turns into per-channel rows and alias keys. match and commonItv choose a row
 * list, which resolve converts into Epg$Schedule objects by reflection. init must run first to set
 * the cache directory, otherwise load returns only whatever snapshot is already held. The static
 * snapshot, loading and attemptAt state is shared by all threads, and load guards the last two
 * with the class lock.
 */
package tv.ralnenix.client;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/** UK guide fallback backed by a public XMLTV feed. */
public final class GuideFallback127 {
    static final String FEED = "https://www.open-epg.com/files/unitedkingdom.xml.gz";
    /**
     * One day in milliseconds (86,400,000), used for snapshot age limits and for the programme
     * duration and window limits in parse.
     */
    static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * Last parsed guide; volatile so the fast path in load can read it without taking the lock.
     */
    private static volatile Snapshot snapshot;
    /**
     * loading and attemptAt are read and written only inside the class lock; attemptAt holds the
     * System.nanoTime of the last load attempt and drives the 60 second throttle.
     */
    private static boolean loading;
    private static long attemptAt;
    private static volatile File directory;
    /**
     * Exceptions are swallowed, leaving directory as it was (null on first use), which makes load
     * skip the cache and the download.
     */
    public static void init(Context context) {
        try { directory = context.getApplicationContext().getCacheDir(); } catch (Exception ignored) { }
    }

    /**
     * getDeclaredField looks only at the object's runtime class, so a field inherited from a
     * superclass raises NoSuchFieldException, which callers treat as failure.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(o);
    }

    /**
     * True when any programme in the guide's "programmes" list spans now, with start inclusive and
     * end exclusive; any reflection or cast error yields false.
     */
    private static boolean current(Object guide, long now) {
        if (guide == null) return false;
        try { for (Object p : (java.util.List<?>) field(guide, "programmes")) {
            long s=((Long)field(p, "start")).longValue(), e=((Long)field(p, "end")).longValue();
            if (s <= now && now < e) return true; } }
        catch(Exception ignored) { }
        return false;
    }

    /** Returns the provider guide, or a matched public current schedule. */
    public static Object resolve(Object channel, Object providerEpg) {
        long now=System.currentTimeMillis();
        // An interrupted thread gets the provider guide back before any network or file work
        // starts.
        if (current(providerEpg,now) || Thread.currentThread().isInterrupted()) return providerEpg;
        try {
            String id=(String)field(channel,"epgId"), name=(String)field(channel,"name"), group=(String)field(channel,"group");
            if (!uk(id,name,group)) return providerEpg; // US/CA/etc. stay dormant.
            Snapshot data=load(now); if (data==null || Thread.currentThread().isInterrupted()) return providerEpg;
            // Example: name "UK: ITV 1 HD" normalizes to "itv1"; if no alias maps that key,
            // commonItv builds a shared regional schedule instead.
            String key=match(data,id,name); List<Entry> rows=key==null?commonItv(data,name):data.rows.get(key);
            if (rows==null) return providerEpg; boolean activeRow=false;
            // The public rows replace the provider guide only when one of them is airing now.
            for(Entry r:rows) if(r.start<=now&&now<r.end){activeRow=true;break;} if(!activeRow)return providerEpg;
            // The constructors must keep the (String, String, long, long) and (List, int, long)
            // signatures; if either changes, the reflection error is caught and the provider guide
            // is returned.
            Class<?> programme=Class.forName("tv.ralnenix.client.Epg$Programme"), schedule=Class.forName("tv.ralnenix.client.Epg$Schedule");
            Constructor<?> p=programme.getDeclaredConstructor(String.class,String.class,long.class,long.class); p.setAccessible(true);
            Constructor<?> s=schedule.getDeclaredConstructor(List.class,int.class,long.class); s.setAccessible(true);
            // Rows are already in start order from parse, so this keeps the first 96 programmes
            // that have not yet ended.
            List<Object> output=new ArrayList<>(); for(Entry r:rows) if(r.end>now&&output.size()<96) output.add(p.newInstance(r.title,r.description,r.start,r.end));
            return s.newInstance(output,0,now);
        } catch(Exception ignored) { return providerEpg; }
    }

    /**
     * One programme; start and end are epoch milliseconds.
     */
    static final class Entry { String title,description; long start,end; Entry(String t,String d,long s,long e){title=t;description=d;start=s;end=e;} }
    /**
     * rows is keyed by XMLTV channel id; aliases maps a normal() key to a channel id, with an
     * empty string marking a key claimed by two different ids; loaded is the timestamp used for
     * freshness checks in load.
     */
    static final class Snapshot { final Map<String,List<Entry>> rows=new HashMap<>(); final Map<String,String> aliases=new HashMap<>(); final long loaded;Snapshot(long t){loaded=t;} }

    static boolean uk(String id,String name,String group){String i=safe(id).trim().toLowerCase(Locale.ROOT),n=safe(name).trim().toLowerCase(Locale.ROOT),g=safe(group).trim().toLowerCase(Locale.ROOT); if(n.matches("^(us|usa|ca|au|ie|ireland|de|fr)[ :|].*"))return false; return i.matches(".*\\.uk(?:@.*)?$")||n.matches("^(uk|gb|united kingdom)[ :|].*")||g.matches("^(uk|gb|united kingdom)[ :|].*")||g.equals("uk")||g.equals("united kingdom");} static String safe(String v){return v==null?"":v;}
    /**
     * Trace for "UK | BBC 1 HD": it is lowercased, the "uk | " prefix is dropped, the " hd" tag is
     * stripped (up to five trailing quality tags are removed), "bbc 1" becomes "bbc one", and the
     * final result is "bbcone". The id "BBCOne.uk" loses ".uk" and gives the same key. "Film
     * Plus1" ends as "film+1".
     */
    static String normal(String v){String s=safe(v).toLowerCase(Locale.ROOT).trim(); s=s.replaceFirst("^(uk|gb|united kingdom)\\s*[:|]\\s*","").replaceFirst("\\.uk(?:@(?:sd|hd|fhd|uhd|4k|hevc|h264|h265))?$",""); s=s.replaceAll("[◉●•ⓘ]","").trim(); for(int i=0;i<5;i++)s=s.replaceFirst("(?i)(?:[ ._-]+|^)(?:hd|fhd|sd|uhd|4k|8k|hevc|h264|h265|raw|50fps|60fps|25fps|30fps)$","").trim(); return s.replaceAll("\\bbbc\\s*1\\b","bbc one").replaceAll("\\bbbc\\s*2\\b","bbc two").replaceAll("\\bbbc\\s*3\\b","bbc three").replaceAll("\\bbbc\\s*4\\b","bbc four").replaceAll("[^a-z0-9+]","").replace("plus1","+1");}
    /**
     * The first id registered for a key wins. A different id for the same key turns the value into
     * "", and it then stays "" because "" never equals a non-empty id. Names that normalize to an
     * empty key are ignored.
     */
    static void alias(Snapshot d,String a,String canonical){String k=normal(a); if(k.length()==0)return; String old=d.aliases.get(k); d.aliases.put(k, old==null?canonical:(old.equals(canonical)?canonical:"")); }
    static String match(Snapshot d,String id,String name){ if(d.rows.containsKey(id))return id; String raw=safe(id); if(raw.matches("(?i).*\\.uk@(?:sd|hd|fhd|uhd|4k|hevc|h264|h265)$")){String base=raw.substring(0,raw.lastIndexOf('@')); if(d.rows.containsKey(base))return base;} String byId=d.aliases.get(normal(id)); if(byId!=null&&!byId.isEmpty())return byId; String byName=d.aliases.get(normal(name)); return byName==null||byName.isEmpty()?null:byName;}
    /**
     * Applies only to names normalizing to itv, itv1 or their +1 forms. It gathers the rows of ids
     * like ITV1<letters>.uk whose Plus1 presence matches the name and needs at least two such
     * sets. It keeps the entries of the first set whose start, end and title appear in every other
     * set, drops their descriptions, and returns null when none remain.
     */
    static List<Entry> commonItv(Snapshot d,String name){String n=normal(name); boolean plus=n.equals("itv1+1")||n.equals("itv+1"); if(!plus&&!n.equals("itv1")&&!n.equals("itv"))return null; java.util.List<java.util.List<Entry>> sets=new java.util.ArrayList<>(); for(Map.Entry<String,List<Entry>> e:d.rows.entrySet()){String id=e.getKey(); if(id.matches("ITV1[A-Za-z]+(?:Plus1)?\\.uk")&&id.contains("Plus1")==plus)sets.add(e.getValue());} if(sets.size()<2)return null; List<Entry> common=new ArrayList<>(); for(Entry seed:sets.get(0)){boolean all=true;for(int i=1;i<sets.size()&&all;i++){boolean found=false;for(Entry r:sets.get(i))if(r.start==seed.start&&r.end==seed.end&&r.title.equals(seed.title)){found=true;break;}all=found;} if(all)common.add(new Entry(seed.title,"",seed.start,seed.end));} return common.isEmpty()?null:common;}

    private static Snapshot load(long now) throws Exception {
        // A snapshot older than two days, or one stamped in the future, is discarded; one under 30
        // minutes old is returned without locking.
        Snapshot cached=snapshot; if(cached!=null&&(now<cached.loaded||now-cached.loaded>2L*DAY))cached=null;
        if(cached!=null&&now-cached.loaded<30L*60L*1000L)return cached;
        // Rechecks under the lock. While another thread is loading, or within 60 s of the last
        // attempt, it returns the possibly stale (at most two days old) snapshot or null.
        // Otherwise it claims the load by setting loading and attemptAt before leaving the lock.
        synchronized(GuideFallback127.class){cached=snapshot;if(cached!=null&&(now<cached.loaded||now-cached.loaded>2L*DAY))cached=null;if(cached!=null&&now-cached.loaded<30L*60L*1000L)return cached;if(loading||Thread.currentThread().isInterrupted())return cached;long nowNs=System.nanoTime();if(attemptAt!=0L&&nowNs-attemptAt<60_000_000_000L)return cached;loading=true;attemptAt=nowNs;}
        // The cache file is used when its modification time is under 30 minutes old. A parse
        // failure falls through to a download, but interruption propagates. The download goes to a
        // temp file, an empty result is rejected, and only then is the file renamed over the cache
        // and stamped with now. The outer finally clears loading so a failure does not block later
        // attempts beyond the throttle.
        try{File parent=directory; if(parent==null)return cached; File cache=new File(parent,"public-uk-guide127.xml.gz"); if(cache.isFile()&&now>=cache.lastModified()&&(now-cache.lastModified()<30L*60L*1000L)){ try{Snapshot data=parse(new FileInputStream(cache),now,cache.lastModified());snapshot=data;return data;}catch(InterruptedIOException e){throw e;}catch(Exception invalid){/* unreadable cache: download again */}} File tmp=File.createTempFile("public-guide127-",".tmp",parent); try{download(tmp); Snapshot data=parse(new FileInputStream(tmp),now,now); if(data.rows.isEmpty()) throw new IOException("Empty public guide"); if(tmp.renameTo(cache))cache.setLastModified(now); snapshot=data; return data;}finally{tmp.delete();}}finally{synchronized(GuideFallback127.class){loading=false;}}}
    /**
     * Redirects are not followed, so a 3xx response fails the status check. Identity encoding
     * keeps the gzip body stored byte for byte. 8 MiB is enforced both on the declared length and
     * on the bytes actually read, under a 20 s overall deadline plus 6 s connect and read
     * timeouts.
     */
    private static void download(File output) throws Exception {HttpURLConnection c=(HttpURLConnection)new URL(FEED).openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(6000);c.setReadTimeout(6000);c.setRequestProperty("Accept-Encoding","identity");c.setRequestProperty("User-Agent","Ralnenix-Guide/0.9.28");long deadline=System.nanoTime()+20_000_000_000L;try{if(c.getResponseCode()!=200)throw new IOException("Public guide unavailable");if(c.getContentLength()>8388608)throw new IOException("Public guide too large");InputStream in=c.getInputStream();OutputStream out=new FileOutputStream(output);try{byte[]b=new byte[16384];int read;int total=0;while((read=in.read(b))!=-1){check(deadline); total+=read;if(total>8388608)throw new IOException("Public guide too large");out.write(b,0,read);}}finally{try{in.close();}finally{out.close();}}}finally{c.disconnect();}}
    static void check(long deadline) throws InterruptedIOException{if(Thread.currentThread().isInterrupted()||System.nanoTime()>deadline)throw new InterruptedIOException("Guide cancelled or timed out");}
    /**
     * Accepts only fourteen digits, a space and a signed four-digit offset, parsed strictly; the
     * whole string must be consumed, and anything else returns -1.
     */
    static long time(String value){if(value==null||!value.matches("\\d{14} [+-]\\d{4}"))return -1;try{SimpleDateFormat f=new SimpleDateFormat("yyyyMMddHHmmss Z",Locale.ROOT);f.setLenient(false);ParsePosition p=new ParsePosition(0);Date d=f.parse(value,p);return d!=null&&p.getIndex()==value.length()?d.getTime():-1;}catch(Exception ignored){return -1;}}

    /**
     * Decompression is capped at 32 MiB and a 15 s deadline, both checked on each read. DOCTYPEs
     * and external entities are rejected, and depth is limited to 32, channels to 2000 and
     * programmes to 150,000. A programme is kept only if its channel appeared earlier, its times
     * are valid with a span of up to seven days, it ends after now, it starts within three days,
     * its title is non-empty and its channel has fewer than 192 rows. Rows are then sorted by
     * start.
     */
    static Snapshot parse(InputStream stored,long now,long loaded) throws Exception {Snapshot d=new Snapshot(loaded); final long deadline=System.nanoTime()+15_000_000_000L; InputStream compressed=null; try{compressed=new GZIPInputStream(stored);InputStream raw=new FilterInputStream(compressed){int total;public int read()throws IOException{check(deadline);int value=super.read();if(value>=0&&++total>33_554_432)throw new IOException("Guide expanded size");return value;}public int read(byte[]buffer,int offset,int length)throws IOException{check(deadline);int count=in.read(buffer,offset,length);if(count>0&&(total+=count)>33_554_432)throw new IOException("Guide expanded size");return count;}}; final Snapshot out=d;SAXParserFactory f=SAXParserFactory.newInstance();f.setNamespaceAware(false);f.setValidating(false);XMLReader xr=f.newSAXParser().getXMLReader();xr.setFeature("http://xml.org/sax/features/external-general-entities",false);xr.setFeature("http://xml.org/sax/features/external-parameter-entities",false);DefaultHandler2 h=new DefaultHandler2(){String id,chan;long st,et;String title="",desc="";int depth;int programmes;int channels;public void startDTD(String name,String publicId,String systemId) throws SAXException{throw new SAXException("DOCTYPE forbidden");}public InputSource resolveEntity(String publicId,String systemId) throws SAXException{throw new SAXException("External entity forbidden");}public void startElement(String uri,String local,String n,Attributes a) throws SAXException{try{check(deadline);}catch(IOException interrupted){throw new SAXException(interrupted);}if(++depth>32)throw new SAXException("Guide depth");if(n.equals("channel")){id=a.getValue("id");if(++channels>2000)throw new SAXException("Guide channels");if(id!=null&&!out.rows.containsKey(id)){out.rows.put(id,new ArrayList<Entry>());alias(out,id,id);}} if(n.equals("programme")){if(++programmes>150_000)throw new SAXException("Guide rows");chan=a.getValue("channel");st=time(a.getValue("start"));et=time(a.getValue("stop"));title="";desc="";}sb.setLength(0);}StringBuilder sb=new StringBuilder();public void characters(char[] c,int s,int l){if(sb.length()<2400)sb.append(c,s,Math.min(l,2400-sb.length()));}public void endElement(String uri,String local,String n)throws SAXException{if(n.equals("display-name")&&id!=null)alias(out,sb.toString(),id);if(n.equals("channel"))id=null;if(n.equals("title"))title=sb.substring(0,Math.min(180,sb.length())).trim();if(n.equals("desc"))desc=sb.substring(0,Math.min(1200,sb.length())).trim();if(n.equals("programme")){List<Entry> rows=out.rows.get(chan); if(rows!=null&&st>=0&&et>st&&et-st<=7L*DAY&&et>now&&st<now+3L*DAY&&!title.isEmpty()&&rows.size()<192)rows.add(new Entry(title,desc,st,et)); chan=null;}depth--;sb.setLength(0);}};xr.setProperty("http://xml.org/sax/properties/lexical-handler",h);xr.setContentHandler(h);xr.setErrorHandler(h);xr.setEntityResolver(h);xr.parse(new InputSource(raw)); for(List<Entry> row:d.rows.values()) Collections.sort(row,new Comparator<Entry>(){public int compare(Entry a,Entry b){return a.start<b.start?-1:a.start>b.start?1:0;}}); return d;}
        finally{if(compressed!=null)compressed.close();else stored.close();}}
}

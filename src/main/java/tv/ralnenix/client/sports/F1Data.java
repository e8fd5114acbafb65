/*
 * Fetches JSON from a fixed set of HTTPS hosts through a file cache in the app cache directory,
 * and supplies UTC time parsing and formatting helpers. get() checks the cancel flag and the URL,
 * returns a cache file younger than maxAge, and otherwise downloads. A download is cached by
 * writing a temp file and renaming it, after which the cache is trimmed. Any failure falls back to
 * an older cache file when caching is enabled. close() sets cancelled and disconnects the request
 * in flight, so every later get() fails.
 */
package tv.ralnenix.client.sports;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ralnenix.premium.F1LivePoll;

final class F1Data {
    /**
     * active holds the request in flight so close() from another thread can disconnect it;
     * usedCache is never reset, so once true it stays true for this instance.
     */
    volatile boolean cancelled; boolean usedCache; private final Context app; private volatile HttpURLConnection active;
    /**
     * Shared by all instances: while it is empty array() tries the proxy first, and when it is set
     * OpenF1 requests carry it as a bearer credential.
     */
    static volatile String token="";
    F1Data(Context context){app=context.getApplicationContext();}
    static String iso(long time){SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);f.setTimeZone(TimeZone.getTimeZone("UTC"));return f.format(new Date(time));}
    /**
     * Parses the first 19 characters as UTC seconds, then pads or truncates the fraction to
     * milliseconds (".5" adds 500, ".123456" adds 123); an offset such as "+02:00" becomes "+0200"
     * and 120 minutes are subtracted. Null, short or malformed input returns 0.
     */
    static long time(String iso){try{if(iso==null||iso.length()<19)return 0;SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);f.setTimeZone(TimeZone.getTimeZone("UTC"));f.setLenient(false);long t=f.parse(iso.substring(0,19)).getTime();int i=19;if(iso.length()>19&&iso.charAt(19)=='.'){i=20;while(i<iso.length()&&Character.isDigit(iso.charAt(i)))i++;t+=Integer.parseInt((iso.substring(20,i)+"000").substring(0,3));}if(iso.length()>i&&iso.charAt(i)!='Z'){String o=iso.substring(i).replace(":","");if(o.matches("[+-][0-9]{4}")){int m=Integer.parseInt(o.substring(1,3))*60+Integer.parseInt(o.substring(3,5));t+=(o.charAt(0)=='+'?-1:1)*m*60_000L;}}return t;}catch(Exception ignored){return 0;}}
    /**
     * Non-positive times show a placeholder; other times are formatted in the device's default
     * time zone.
     */
    static String local(long time){return time<=0?"Time unavailable":new SimpleDateFormat("EEE d MMM · HH:mm",Locale.UK).format(new Date(time));}
    /**
     * Truncates to whole minutes, e.g. 93,780 seconds gives 1 day, 7,380 s, then 2 h and 180 s, so
     * "1d 2h 3m"; days are omitted when zero.
     */
    static String countdown(long start,long now){long s=(start-now)/1000;if(s<=0)return "Session due / underway";long d=s/86400;s%=86400;long h=s/3600;s%=3600;long m=s/60;return (d>0?d+"d ":"")+h+"h "+m+"m";}
    static String encode(String value){try{return URLEncoder.encode(value,"UTF-8");}catch(Exception ignored){return "";}}
    /**
     * The cache file name is the SHA-256 hex of the full URL, or the hex of its hashCode if the
     * digest fails.
     */
    static String key(String value){try{byte[] hash=MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));StringBuilder s=new StringBuilder();for(byte b:hash)s.append(String.format(Locale.US,"%02x",b&255));return s.toString();}catch(Exception ignored){return Integer.toHexString(value.hashCode());}}
    /**
     * Only https on a listed host, with no user info and no explicit port, is accepted; the proxy
     * host is accepted only for paths under /v1/f1/. If the download fails and caching is on, a
     * cache file of any age is returned unless the instance was closed.
     */
    Object get(String raw,long maxAge)throws Exception{if(cancelled)throw new IOException("Closed");URL url=new URL(raw);boolean proxy="watch.ralnenix.example".equals(url.getHost())&&url.getPath().startsWith("/v1/f1/");if(!"https".equals(url.getProtocol())||!("api.openf1.org".equals(url.getHost())||"api.jolpi.ca".equals(url.getHost())||proxy)||url.getUserInfo()!=null||url.getPort()!=-1)throw new IOException("Unsupported F1 source");
        // A maxAge of zero or less turns off both cache reads and writes.
        File dir=new File(app.getCacheDir(),"f1-data");dir.mkdirs();File file=new File(dir,key(raw)+".json");if(maxAge>0&&file.isFile()&&System.currentTimeMillis()-file.lastModified()<maxAge){usedCache=true;return json(read(new FileInputStream(file),6*1024*1024));}
        // Redirects are not followed, so a redirect status ends up as a non-200 error.
        HttpURLConnection c=null;try{c=(HttpURLConnection)url.openConnection();active=c;c.setInstanceFollowRedirects(false);c.setConnectTimeout(F1LivePoll.connectTimeout(url));c.setReadTimeout(F1LivePoll.readTimeout(url));c.setRequestProperty("Accept","application/json");c.setRequestProperty("User-Agent","Ralnenix-F1/0.8.37");
            // Bodies over 6 MiB are refused; cancelled is checked again after parsing so a closed
            // fetch writes no cache, and writing a .tmp file and renaming it keeps readers from
            // seeing a partial file.
            if(url.getHost().equals("api.openf1.org")&&!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token);int code=c.getResponseCode();if(code==401||code==403)throw new IOException("Live feed needs an active OpenF1 subscription/token");if(code==429)throw new IOException("F1 feed rate limit; try again shortly");if(code!=200)throw new IOException("F1 source returned "+code);String text=read(c.getInputStream(),6*1024*1024);Object value=json(text);if(cancelled)throw new IOException("Closed");if(maxAge>0){File tmp=new File(dir,file.getName()+".tmp");FileOutputStream o=new FileOutputStream(tmp);try{o.write(text.getBytes("UTF-8"));}finally{o.close();}tmp.renameTo(file);trim(dir);}return value;
        }catch(Exception fallback){if(!cancelled&&maxAge>0&&file.isFile()){usedCache=true;return json(read(new FileInputStream(file),6*1024*1024));}throw fallback;}finally{if(c!=null)c.disconnect();active=null;}
    }
    /**
     * Deletes files oldest first until at most 30 files and 24 MiB remain; a file that fails to
     * delete is skipped without being counted off.
     */
    private static void trim(File dir){File[] files=dir.listFiles();if(files==null)return;Arrays.sort(files,new Comparator<File>(){@Override public int compare(File a,File b){return Long.compare(a.lastModified(),b.lastModified());}});long total=0;for(File file:files)total+=file.length();int count=files.length;for(File file:files){if(count<=30&&total<=24*1024*1024)return;long n=file.length();if(file.delete()){count--;total-=n;}}}
    /**
     * Checking the interrupt flag lets an executor shutdown stop a long read between chunks.
     */
    private static String read(InputStream raw,int limit)throws IOException{InputStream in=raw;try{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[8192];int total=0,n;while((n=in.read(b))!=-1){if(Thread.currentThread().isInterrupted())throw new IOException("Cancelled");total+=n;if(total>limit)throw new IOException("F1 response too large");out.write(b,0,n);}return out.toString("UTF-8");}finally{in.close();}}
    /**
     * The first non-blank character decides between an array and an object.
     */
    private static Object json(String value)throws JSONException{value=value.trim();return value.startsWith("[")?new JSONArray(value):new JSONObject(value);}
    /**
     * Without a token the proxy is tried first and any error falls through to OpenF1 directly,
     * unless the instance was closed meanwhile; an object response fails the cast.
     */
    JSONArray array(String endpoint,long maxAge)throws Exception{if(token.isEmpty())try{return(JSONArray)get("https://watch.ralnenix.example/v1/f1/proxy/"+endpoint,maxAge);}catch(Exception error){if(cancelled)throw error;}return(JSONArray)get("https://api.openf1.org/v1/"+endpoint,maxAge);}
    JSONObject jolpica(String endpoint)throws Exception{return(JSONObject)get("https://api.jolpi.ca/ergast/f1/"+endpoint,10*60_000L);}
    void close(){cancelled=true;HttpURLConnection c=active;if(c!=null)c.disconnect();}
    /**
     * Expects the MRData envelope; a missing family throws, while a missing list returns null.
     */
    static JSONArray table(JSONObject value,String family,String list)throws JSONException{return value.getJSONObject("MRData").getJSONObject(family).optJSONArray(list);}
    /**
     * True only for the given session with a timestamp from 40 s before now to 5 s after.
     */
    static boolean liveLocation(JSONObject point,int sessionKey,long now){long t=time(point.optString("date"));return point.optInt("session_key",-1)==sessionKey&&t>=now-40_000&&t<=now+5_000;}
    /**
     * Keeps the newest sample per driver; ties keep the first seen, and entries without a driver
     * number are skipped.
     */
    static Map<Integer,JSONObject> newest(JSONArray samples){Map<Integer,JSONObject> out=new LinkedHashMap<>();if(samples==null)return out;for(int i=0;i<samples.length();i++){JSONObject item=samples.optJSONObject(i);if(item==null)continue;int driver=item.optInt("driver_number",-1);if(driver<0)continue;JSONObject old=out.get(driver);if(old==null||time(item.optString("date"))>time(old.optString("date")))out.put(driver,item);}return out;}
}

/*
 * Ranks playback sources and, when playback fails, relaunches with the best source not yet tried.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.premium.SourceLoad;

/** Source scoring and automatic retry with the next best source. */
public final class CinemaAuto {
    /**
     * Returns the first highest-scoring JSONObject index, or -1 when every row is skipped or
     * rejected, since a rejected score never beats the starting value.
     */
    public static int best(List rows) {int b=-1,s=-Integer.MAX_VALUE;for(int i=0;i<rows.size();i++){Object o=rows.get(i);if(!(o instanceof JSONObject))continue;int c=score((JSONObject)o);if(c>s){s=c;b=i;}}return b;}
    /**
     * Returns false when the activity is finishing, in web mode, forced to web, not auto, or
     * already retrying. The failed URL is added to the attempts, and once three URLs are recorded
     * no retry happens. If the activity has a track, the new context is queued in switches;
     * otherwise it is launched. The old context is then marked as retrying. Any exception returns
     * false.
     */
    public static boolean retry(Activity a) {try {if(a.isFinishing()||CinemaFlow.webMode(a))return false;Intent i=a.getIntent();if(i.getBooleanExtra("cinema_force_web",false))return false;Bundle c=i.getBundleExtra("rivaltv_cinema_context");if(c==null||!c.getBoolean("cinema_auto")||c.getBoolean("cinema_retrying"))return false;Bundle n=new Bundle(c);ArrayList<String> urls=n.getStringArrayList("cinema_attempts");urls=urls==null?new ArrayList<>():new ArrayList<>(urls);JSONObject dead=new JSONObject(n.getString("selected"));String deadUrl=dead.optString("url");if(!urls.contains(deadUrl))urls.add(deadUrl);if(urls.size()>=3)return false;JSONArray arr=new JSONArray(n.getString("sources"));JSONObject next=null;int best=-Integer.MAX_VALUE;for(int k=0;k<arr.length();k++){JSONObject s=arr.optJSONObject(k);if(s==null||urls.contains(s.optString("url")))continue;int val=score(s);if(val>best){best=val;next=s;}}if(next==null)return false;n.putString("selected",next.toString());n.putStringArrayList("cinema_attempts",urls);n.putLong("resume",CinemaFlow.prefs(a).getLong("position:"+n.getString("id"),0));if(CinemaFlow.tracks.containsKey(a))CinemaFlow.switches.put(a,n);else CinemaFlow.launch(a,n,next,false);c.putBoolean("cinema_retrying",true);Toast.makeText(a,"Trying another source…",Toast.LENGTH_SHORT).show();a.finish();return true;}catch(Exception ignored){return false;}}
    /**
     * For example, a direct 1080 source scores 11080, but 8920 lower if its label is CAM or TS.
     * Embeds that are not allowed, and other types, are rejected.
     */
    public static int score(JSONObject s) {String url=s.optString("url"),type=s.optString("type");int b;if(SourceApi.directVideo(url,type))b=10000;else if("embed".equals(type)&&WebSources.allowed(url))b=0;else return -Integer.MAX_VALUE;int v=b+Math.max(Math.min(s.optInt("height"),2160),0);return SourceLoad.adjust(s,SourceWarm040.adjust(s,s.optString("label").toUpperCase(Locale.ROOT).matches(".*\\b(CAM|HDCAM|TS|HDTS)\\b.*")?v-20000:v));}
}

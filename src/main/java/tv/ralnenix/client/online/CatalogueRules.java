/*
 * Takes an item's date from release_date, then first_air_date, then year, and keeps items whose
 * four-digit leading year reaches the minimum.
 */
package tv.ralnenix.client.online;

import org.json.JSONObject;

public final class CatalogueRules {
    public static String date(JSONObject o){String v=o.optString("release_date","");if(v.length()==0)v=o.optString("first_air_date","");return v.length()==0?o.optString("year",""):v;}
    public static boolean include(JSONObject o,int min){String d=date(o);return d.length()>=4&&d.substring(0,4).matches("[0-9]{4}")&&Integer.parseInt(d.substring(0,4))>=min;}
}

/*
 * Orders titles for the grid: choice 1 sorts A–Z by title ignoring case, choice 2 puts the newest
 * date first, and any other choice puts the highest rating first.
 */
package tv.ralnenix.client.online;

import java.util.Comparator;

import org.json.JSONObject;

class SortComparator implements Comparator<JSONObject> {
    /**
     * Dates compare as strings, so "2025-11-20" comes before "2025-05-01", and a bare "2025" sorts
     * after full dates of that year. A missing rating counts as 0.
     */
    public int compare(JSONObject a,JSONObject b){if(selected==1)return a.optString("title").compareToIgnoreCase(b.optString("title"));if(selected==2){String ad=a.optString("release_date",a.optString("first_air_date",a.optString("year"))),bd=b.optString("release_date",b.optString("first_air_date",b.optString("year")));return bd.compareTo(ad);}return Double.compare(b.optDouble("rating",0),a.optDouble("rating",0));}
    private final int selected;
    final OnlineActivity activity;
    SortComparator(OnlineActivity a,int s){activity=a;selected=s;}
    }

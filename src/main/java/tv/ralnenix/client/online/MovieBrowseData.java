/*
 * Builds relative API request paths for movie and series browse categories, then filters,
 * normalizes and orders the results returned for them. A category is an index into CATEGORIES or
 * SERIES_CATEGORIES, and the parallel genre arrays give that index's genre filter, with 0 meaning
 * none. Dates are yyyy-MM-dd strings in Europe/London time, so date order is plain string order.
 * project re-applies locally the same date and genre rules that path requests, drops duplicates
 * and sorts. Overloads without a media argument treat it as movie.
 */
package tv.ralnenix.client.online;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MovieBrowseData
{
	public static final String[]CATEGORIES={"All movies","New releases","Action","Adventure","Animation","Comedy","Crime","Drama","Family","Fantasy","Horror","Mystery","Romance","Sci-Fi","Thriller","Documentary","History","Music","War","Western","TV movies","Popular new releases","Popular","Favourites"};
	/**
	 * Indexed in step with CATEGORIES, 24 entries each; e.g. index 2 adds with_genres=28 to the
	 * path and requires 28 in genre_ids.
	 */
	private static final int[]GENRES={0,0,28,12,16,35,80,18,10751,14,27,9648,10749,878,53,99,36,10402,10752,37,10770,0,0,0};
	public static final String[]SERIES_CATEGORIES={"All series","New series","Action & Adventure","Animation","Comedy","Crime","Documentary","Drama","Family","Kids","Mystery","Reality","Sci-Fi & Fantasy","War & Politics","News","Soap","Talk","Western","Recently aired","Popular","Favourites"};
	/**
	 * Parallel to SERIES_CATEGORIES, 21 entries each, with the same meaning for 0.
	 */
	private static final int[]SERIES_GENRES={0,0,10759,16,35,80,99,18,10751,10762,9648,10764,10765,10768,10763,10766,10767,37,0,0,0};
	/**
	 * Positions in the returned array are the category indexes used throughout this class.
	 */
	public static String[]categories(final String media)
	{
		return "tv".equals(media)?SERIES_CATEGORIES:CATEGORIES;
	}

	/**
	 * Called first by the media-aware methods, so an unknown media fails before any work is done.
	 */
	private static void media(final String media)
	{
		if(!"movie".equals(media)&&!"tv".equals(media)) throw new IllegalArgumentException("Invalid media type");
	}

	private MovieBrowseData()
	{
	}

	public static String today()
	{
		return format(new Date());
	}

	private static String format(final Date date)
	{
		// A new formatter per call because SimpleDateFormat is not thread-safe; the London zone
		// fixes which calendar day today is.
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		return formatter.format(date);
	}

	private static Date date(final String text)
	{
		try
		{
			// The pattern check, strict parsing and round-trip comparison together reject anything
			// that is not a real day, such as month 13 or a day past the month's end; every
			// failure gives null.
			if(text==null||!text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return null;
			SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			formatter.setLenient(false);
			formatter.setTimeZone(TimeZone.getTimeZone("Europe/London"));
			Date parsed=formatter.parse(text);
			return formatter.format(parsed).equals(text)?parsed:null;
		}
		catch(final Exception e)
		{
			return null;
		}
	}

	public static String cutoff(final String today)
	{
		// The same 180-day bound is used by path and accepts, so server-side and local filtering
		// agree.
		return daysBefore(today,180);
	}

	public static String daysBefore(final String day,final int days)
	{
		Date parsed=date(day);
		if(parsed==null) throw new IllegalArgumentException("Invalid date");
		// Subtracting calendar days in the London zone keeps the result on the intended day across
		// clock changes.
		Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
		calendar.setTime(parsed);
		calendar.add(Calendar.DAY_OF_MONTH,-days);
		return format(calendar.getTime());
	}

	public static int category(final String media,final String name)
	{
		String[]names=categories(media);
		// Linear search by exact name; e.g. category("movie","Popular") is 22 and
		// category("tv","Popular") is 19.
		for(int i=0;i<names.length;i++) if(names[i].equals(name)) return i;
		throw new IllegalArgumentException("Unknown category");
	}

	public static boolean recentEpisodes(final String media,final int index)
	{return "tv".equals(media)&&index==category(media,"Recently aired");}
	public static boolean popularNew(final String media,final int index)
	{return "movie".equals(media)&&index==category(media,"Popular new releases");}
	public static boolean popular(final String media,final int index)
	{return index==category(media,"Popular");}
	public static boolean favourites(final String media,final int index)
	{return index==category(media,"Favourites");}
	public static boolean ranked(final String media,final int index)
	{return popular(media,index)||popularNew(media,index)||recentEpisodes(media,index);}
	public static int genre(final int index)
	{
		return genre("movie",index);
	}

	public static int genre(final String media,final int index)
	{
		media(media);
		int[]genres="tv".equals(media)?SERIES_GENRES:GENRES;
		// E.g. index 21 is rejected for tv, since SERIES_GENRES has 21 entries.
		if(index<0||index>=genres.length) throw new IllegalArgumentException("Invalid category");
		return genres[index];
	}

	public static String path(final int index,final int page,final String query,final String today)
	{
		return path("movie",index,page,query,today);
	}

	public static String path(final String media,final int index,final int page,final String query,final String today)
	{
		int genre=genre(media,index);
		// Pages run from 1 to 500, and today must be a valid day before any path is built.
		if(page<1||page>500||date(today)==null) throw new IllegalArgumentException("Invalid catalogue request");
		String trimmed=query==null?"":query.trim();
		// A search ignores category and genre, so a search from Recently aired is refused rather
		// than losing its air-date window.
		if(!trimmed.isEmpty()&&recentEpisodes(media,index)) throw new IllegalArgumentException("Use All series to search titles");
		if(!trimmed.isEmpty()) try
		{
			return "search/"+media+"?include_adult=false&language=en-GB&page="+page+"&query="+URLEncoder.encode(trimmed,"UTF-8");
		}
		catch(final Exception e)
		{
			throw new IllegalArgumentException(e);
		}
		// Recently aired asks for series with an episode aired in the 30 days up to today and
		// first aired no later than today, by popularity.
		if(recentEpisodes(media,index)) return "discover/tv?include_adult=false&include_null_first_air_dates=false&language=en-GB&timezone=Europe%2FLondon&page="+page+"&air_date.gte="+daysBefore(today,30)+"&air_date.lte="+today+"&first_air_date.lte="+today+"&sort_by=popularity.desc";
		String dateField="tv".equals(media)?"first_air_date":"primary_release_date";
		// Example: movie index 2, page 1 gives
		// discover/movie?include_adult=false&include_video=false&language=en-GB&page=1&sort_by=primary_release_date.desc&primary_release_date.lte=<today>&with_genres=28;
		// index 1 also adds the .gte cutoff.
		return "discover/"+media+"?include_adult=false"+("movie".equals(media)?"&include_video=false":"")+"&language=en-GB&page="+page
			+"&sort_by="+(popularNew(media,index)||popular(media,index)?"popularity.desc":dateField+".desc")
			+"&"+dateField+".lte="+today
			+(index==1||popularNew(media,index)?"&"+dateField+".gte="+cutoff(today):"")
			+(genre>0?"&with_genres="+genre:"");
	}

	public static boolean accepts(final JSONObject item,final int index,final String today)
	{
		return accepts("movie",item,index,today);
	}

	public static boolean accepts(final String media,final JSONObject item,final int index,final String today)
	{
		media(media);
		// Adult items, null entries and items without a positive id are never accepted.
		if(item==null||item.optBoolean("adult",false)||item.optInt("id",0)<=0) return false;
		String released=item.optString("tv".equals(media)?"first_air_date":"release_date","");
		// Drops items with a missing or malformed date, a future date or, for new releases, a date
		// before the cutoff; string comparison works because both sides are yyyy-MM-dd.
		if(date(released)==null||released.compareTo(today)>0||(index==1||popularNew(media,index))&&released.compareTo(cutoff(today))<0) return false;
		int genre=genre(media,index);
		if(genre==0) return true;
		JSONArray genres=item.optJSONArray("genre_ids");
		// With a genre filter, an item lacking genre_ids cannot match.
		if(genres==null) return false;
		for(int i=0;i<genres.length();i++) if(genres.optInt(i)==genre) return true;
		return false;
	}

	public static JSONObject normalize(final JSONObject item) throws JSONException
	{
		return normalize("movie",item);
	}

	public static JSONObject normalize(final String media,final JSONObject item) throws JSONException
	{
		media(media);
		// The string round-trip copy leaves the caller's object unchanged, and getInt throws if id
		// is missing; e.g. id 550 gives tmdb_id "550" and id "tmdb:550".
		JSONObject copy=new JSONObject(item.toString());
		String id=String.valueOf(item.getInt("id"));
		copy.put("tmdb_id",id);
		copy.put("id","tmdb:"+id);
		copy.put("rating",item.optDouble("vote_average",0));
		if("tv".equals(media))copy.put("title",item.optString("name"));
		return copy;
	}

	public static void newestFirst(final List<JSONObject> list)
	{
		newestFirst("movie",list);
	}

	public static void newestFirst(final String media,final List<JSONObject> list)
	{
		media(media);
		Collections.sort(list,new Comparator<JSONObject>()
		{
			@Override
			public int compare(final JSONObject first,final JSONObject second)
			{
				// Dates compare as strings in descending order, so a missing date, read as an
				// empty string, sorts after all dated items; ties fall back to title ignoring
				// case, then id.
				int result="tv".equals(media)?second.optString("first_air_date").compareTo(first.optString("first_air_date")):second.optString("release_date").compareTo(first.optString("release_date"));
				if(result!=0) return result;
				result=first.optString("title").compareToIgnoreCase(second.optString("title"));
				return result==0?first.optString("id").compareTo(second.optString("id")):result;
			}
		});
	}

	public static List<JSONObject> project(final JSONArray results,final int index,final String today) throws JSONException
	{
		return project("movie",results,index,today);
	}

	public static List<JSONObject> project(final String media,final JSONArray results,final int index,final String today) throws JSONException
	{
		media(media);
		List<JSONObject> list=new ArrayList<JSONObject>();
		Set<Integer> seen=new HashSet<Integer>();
		for(int i=0;i<results.length();i++)
		{
			JSONObject item=results.optJSONObject(i);
			// seen keeps only the first item for each id, so a repeated result appears once.
			if(accepts(media,item,index,today)&&seen.add(item.optInt("id"))) list.add(normalize(media,item));
		}
		if(!ranked(media,index)) newestFirst(media,list);
		return list;
	}
}

/*
 * Builds TMDB v3 request paths, performs requests and reshapes the replies into the structures the
 * client reads. networkGet makes the HTTP call itself, while catalogue, originalImdb136 and
 * episodes go through get, which delegates to CatalogueRequests. imdb routes through
 * MetadataWarm136 so repeated ID lookups share a cached result, and that cache calls back into
 * originalImdb136 for the request itself. The thin wrappers pass failures through rethrow, so
 * checked exceptions reach callers without being declared.
 */
package tv.ralnenix.client.online;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MovieData
{
	public static JSONObject networkGet(String path,String key)throws Exception
	{
		// A 32-digit hex value is sent as api_key, anything else as a bearer token
		boolean apiKey=key.matches("[a-fA-F0-9]{32}");
		// The key is URL-encoded and appended after ? or &, depending on whether the path already
		// has a query.
		path+=apiKey?(path.contains("?")?"&":"?")+"api_key="+SourceApi.encode(key):"";
		HttpURLConnection connection=(HttpURLConnection)new URL("https://api.themoviedb.org/3/"+path).openConnection();
		SearchConnections.opened(connection);
		connection.setConnectTimeout(12000);
		connection.setReadTimeout(20000);
		// Redirects are not followed, so a 3xx reply surfaces as a non-200 error below.
		connection.setInstanceFollowRedirects(false);
		if(!apiKey)connection.setRequestProperty("Authorization","Bearer "+key);
		connection.setRequestProperty("Accept","application/json");
		try
		{
			int code=connection.getResponseCode();
			// A 401 gets a message pointing the user at the key settings, and any other non-200
			// code is reported with its number.
			if(code!=200)throw new Exception(code==401?"TMDB key or token was rejected. Open Sources to check it.":"TMDB unavailable (HTTP "+code+")");
			InputStream input=connection.getInputStream();
			try
			{
			ByteArrayOutputStream output=new ByteArrayOutputStream();
			byte[]buffer=new byte[8192];
			// Checks for interruption on each chunk so a cancelled request stops reading, and caps
			// the body at 5,000,000 bytes.
			for(int read;(read=input.read(buffer))!=-1;){if(Thread.currentThread().isInterrupted())throw new Exception("Cancelled");if(output.size()+read>5000000)
				throw new Exception("Response too large");output.write(buffer,0,read);}
			return new JSONObject(new String(output.toByteArray(),"UTF-8"));
			}
			finally
			{
				input.close();
			}
		}
		finally
		{
			// Runs after the stream is closed, on success and on every failure.
			connection.disconnect();
		}
	}
	public static String path(String media,boolean cinema,int page,String query,int fromYear,String today)
	{
		if(!media.equals("movie")&&!media.equals("tv"))throw new IllegalArgumentException();
		if(page<1||page>500)throw new IllegalArgumentException("Page limit reached");
		// A non-empty query always searches, and cinema and fromYear are then ignored.
		if(query.length()>0)return"search/"+media+"?query="+SourceApi.encode(query)+"&include_adult=false&language=en-GB&page="+page;
		if(cinema&&media.equals("movie"))return CinemaWindow.path(page,today);
		// Otherwise results run from 1 January of fromYear up to today, newest first.
		return"discover/"+media+"?include_adult=false&language=en-GB&page="+page+(media.equals("movie")?"&primary_release_date.gte="+fromYear+"-01-01&primary_release_date.lte="+today+"&sort_by=primary_release_date.desc":"&first_air_date.gte="+fromYear+"-01-01&first_air_date.lte="+today+"&sort_by=first_air_date.desc");
	}
	public static JSONObject catalogue(String media,boolean cinema,int page,String query,int fromYear,String token)throws Exception
	{
		return catalogueRegion(media,cinema,page,query,fromYear,token,"GB");
	}
	private static JSONObject catalogueRegion(String media,boolean cinema,int page,String query,int fromYear,String token,String region)throws Exception
	{
		// today uses the JVM's default zone, unlike the London dates of MovieBrowseData.
		String today=new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date());String resultsKey="results";
		// Any region=GB in the path is replaced by region, and catalogue always passes GB.
		JSONObject response=get(path(media,cinema,page,query,fromYear,today).replace("region=GB","region="+region),token);
		JSONArray results=response.optJSONArray("results"),items=new JSONArray();
		if(results==null)throw new Exception("Unexpected TMDB response");
		// Results are changed in place: the numeric id is copied to tmdb_id, id gets the tmdb:
		// prefix, series take title from name, and rating defaults to 0.
		for(int i=0;i<results.length();i++){JSONObject o=results.getJSONObject(i);o.put("tmdb_id",o.optString("id"));o.put("id","tmdb:"+o.optString("id"));o.put("title",media.equals("tv")?o.optString("name"):o.optString("title"));o.put("rating",o.optDouble("vote_average",0));items.put(o);}
		// total_pages is capped at 500 to match the page limit in path; items go under results for
		// a search and under movies or tv_shows otherwise.
		JSONObject o=new JSONObject();o.put("status",true);o.put("total_pages",Math.min(500,response.optInt("total_pages",1)));o.put("total_results",response.optInt("total_results",0));o.put(query.length()>0?resultsKey:media.equals("movie")?"movies":"tv_shows",items);return o;
	}

	public static String originalImdb136(String media,String id,String token)throws Exception
	{
		if(!id.matches("[0-9]+")) throw new Exception("Missing title ID");
		// A missing imdb_id yields an empty string, which MetadataWarm136 treats as invalid and
		// does not keep.
		return get(media+"/"+id+"/external_ids",token).optString("imdb_id","");
	}

	public static JSONObject episodes(String seriesId,int season,String token)throws Exception
	{
		// Seasons from 0 to 1000 are accepted.
		if(!seriesId.matches("[0-9]+")||season<0||season>1000) throw new Exception("Invalid series");
		JSONObject response=get("tv/"+seriesId+"/season/"+season,token);
		JSONArray episodes=response.optJSONArray("episodes");
		if(episodes==null) return response;
		// Adds episode as a copy of episode_number, and a response without episodes is returned
		// unchanged.
		for(int i=0;i<episodes.length();i++){JSONObject e=episodes.getJSONObject(i);e.put("episode",e.optInt("episode_number"));}
		return response;
	}
	/**
	 * Each wrapper rethrows failures unchanged, checked ones included, though none declares
	 * throws.
	 */
	public static JSONObject cinemaCatalogue(String g,int p,String q,int y,String t){try{return CinemaSnapshot.catalogue(g,p,q,y,t);}catch(Throwable e){throw rethrow(e);}}
	private static JSONObject get(String g,String t){try{return CatalogueRequests.get(g,t);}catch(Throwable e){throw rethrow(e);}}
	public static String imdb(String g,String id,String t){try{return MetadataWarm136.resolve(g,id,t);}catch(Throwable e){throw rethrow(e);}}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)throws T
	{
		// Erasure makes this cast unchecked, so the original throwable leaves as it is; the method
		// never returns, and its RuntimeException return type only lets callers write throw
		// rethrow(e).
		throw(T)thrown;
	}
}

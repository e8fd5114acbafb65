/*
 * Caches IMDb ID lookups by media type, numeric ID and token, so a lookup started in the
 * background by warm can be joined by a later resolve instead of being repeated. Each cached Entry
 * wraps a FutureTask that runs at most once, either on the single daemon worker or on the first
 * resolve caller to reach it, while any other caller blocks in get. CACHE holds at most LIMIT
 * entries, and every access to it is made under its own lock. Failed results and results not of
 * the form tt plus digits remove themselves, and valid ones expire after TTL.
 */
package tv.ralnenix.client.online;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class MetadataWarm136
{
	static final int LIMIT=64;
	// Six hours in nanoseconds
	static final long TTL=21600000000000L;
	/**
	 * Access order (the true flag) makes iteration start at the least recently looked-up key,
	 * which the eviction loop in entry relies on.
	 */
	static final LinkedHashMap<Key,Entry>CACHE=new LinkedHashMap<Key,Entry>(16,0.75f,true);
	/**
	 * One worker with a queue of two, so a further warm-up is rejected rather than queued; warm
	 * handles that rejection.
	 */
	static final ThreadPoolExecutor WARM=new ThreadPoolExecutor(1,1,15,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(2),new ThreadFactory(){@Override public Thread newThread(final Runnable runnable){Thread thread=new Thread(runnable,"RivalTV-Metadata");thread.setDaemon(true);return thread;}});

	static
	{
		// Lets the single worker exit after 15 idle seconds, and as a daemon it never holds the
		// JVM open.
		WARM.allowCoreThreadTimeOut(true);
	}

	static boolean allowed(final String media,final String id,final String token)
	{
		// Only inputs that pass here reach Key, which guarantees its fields are non-null for
		// equals and hashCode; e.g. id "12a" or an empty token bypasses the cache.
		return("movie".equals(media)||"tv".equals(media))&&id!=null&&id.matches("[0-9]+")&&token!=null&&!token.isEmpty();
	}

	static Entry entry(final Key key)
	{
		synchronized(CACHE)
		{
			Entry entry=CACHE.get(key);
			// Finished entries are dropped if invalid or older than TTL, while unfinished ones are
			// kept so concurrent callers share one request.
			if(entry!=null&&entry.task.isDone()&&(!entry.valid||System.nanoTime()-entry.completed>=TTL))
			{
				CACHE.remove(key);
				entry=null;
			}
			if(entry!=null) return entry;
			// Only finished lookups can be evicted; if all LIMIT entries are still running, null
			// tells callers to skip the cache.
			if(CACHE.size()>=LIMIT)
			{
				// Evict the least recently used finished lookup, if any
				Iterator<Map.Entry<Key,Entry>> iterator=CACHE.entrySet().iterator();
				while(iterator.hasNext())
				{
					if(iterator.next().getValue().task.isDone())
					{
						iterator.remove();
						break;
					}
				}
			}
			if(CACHE.size()>=LIMIT) return null;
			entry=new Entry(key);
			CACHE.put(key,entry);
			return entry;
		}
	}

	public static String resolve(final String media,final String id,final String token)throws Exception
	{
		if(!allowed(media,id,token)) return MovieData.originalImdb136(media,id,token);
		if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
		Entry entry=entry(new Key(media,id,token));
		if(entry==null) return MovieData.originalImdb136(media,id,token);
		// FutureTask.run does nothing once the task has started, so this either computes the value
		// on this thread or leaves it to the thread already running it; get then waits.
		entry.task.run();
		try
		{
			return entry.task.get();
		}
		catch(final ExecutionException e)
		{
			// Unwraps the task's failure so callers see the same exception a direct lookup would
			// throw; other throwables are wrapped.
			Throwable cause=e.getCause();
			if(cause instanceof Exception) throw(Exception)cause;
			if(cause instanceof Error) throw(Error)cause;
			throw new Exception(cause);
		}
	}

	public static void warm(final Object source,final JSONObject item,final int series)
	{
		Key key=null;
		Entry entry=null;
		try
		{
			if(!item.optString("id","").startsWith("tmdb:")) return;
			String id=item.optString("tmdb_id","");
			String media=series>0?"tv":"movie";
			// The token is read from the caller's private field
			Field field=source.getClass().getDeclaredField("token");
			field.setAccessible(true);
			String token=(String)field.get(source);
			if(!allowed(media,id,token)) return;
			key=new Key(media,id,token);
			entry=entry(key);
			if(entry!=null&&!entry.task.isDone()) WARM.execute(entry.task);
		}
		catch(final RejectedExecutionException e)
		{
			synchronized(CACHE)
			{
				// Removes the entry only if it is still the mapped one and never finished; a
				// resolve that already holds it will still run it itself.
				if(key!=null&&CACHE.get(key)==entry&&!entry.task.isDone()) CACHE.remove(key);
			}
		}
		catch(final Exception ignored)
		{
		}
	}

	static final class Key
	{
		final String media;
		final String id;
		final String token;

		Key(final String media,final String id,final String token)
		{
			this.media=media;
			this.id=id;
			this.token=token;
		}

		@Override
		public boolean equals(final Object other)
		{
			if(!(other instanceof Key)) return false;
			Key key=(Key)other;
			return media.equals(key.media)&&id.equals(key.id)&&token.equals(key.token);
		}

		@Override
		public int hashCode()
		{
			return(media.hashCode()*31+id.hashCode())*31+token.hashCode();
		}
	}

	static final class Entry
	{
		final FutureTask<String> task;
		/**
		 * Written by whichever thread runs the task and read by other threads in entry.
		 */
		volatile boolean valid;
		volatile long completed;

		Entry(final Key key)
		{
			// An empty imdb_id counts as invalid; the finally block removes this entry, if still
			// mapped, on invalid results and on exceptions alike, so the next call retries.
			task=new FutureTask<String>(new Callable<String>(){@Override public String call()throws Exception{String imdb=null;try{imdb=MovieData.originalImdb136(key.media,key.id,key.token);valid=imdb!=null&&imdb.matches("tt[0-9]+");completed=System.nanoTime();return imdb;}finally{if(!valid){synchronized(CACHE){if(CACHE.get(key)==Entry.this) CACHE.remove(key);}}}}});
		}
	}
}

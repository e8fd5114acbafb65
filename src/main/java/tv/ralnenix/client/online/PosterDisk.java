/*
 * Connects a poster loader's worker object to PosterFiles, reading the worker's url and its outer
 * object's host Context by reflection and caching posters under the app cache directory. read
 * returns a decoded cached bitmap or null, and deletes entries that fail to decode; save
 * re-encodes the bitmap as lossless PNG and skips results larger than PosterFiles.ITEM. Failures,
 * including OutOfMemoryError, are swallowed, so a cache miss is the only visible result.
 */
package tv.ralnenix.client.online;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

public final class PosterDisk {
    private static Object field(Object s,String n)throws Exception{Field f=s.getClass().getDeclaredField(n);f.setAccessible(true);return f.get(s);}
    private static File dir(Object worker)throws Exception{Object outer=field(worker,"this$0");Context c=(Context)field(outer,"host");return new File(c.getCacheDir(),"cinema-posters-v1");}
    public static Bitmap read(Object worker){try{String url=(String)field(worker,"val$url");File d=dir(worker);byte[] b=PosterFiles.read(d,url,System.currentTimeMillis());if(b==null)return null;Bitmap bitmap=CinemaImages.decode(new ByteArrayInputStream(b));if(bitmap==null)PosterFiles.remove(d,url);return bitmap;}catch(Exception ignored){return null;}catch(OutOfMemoryError error){return null;}}
    public static void save(Object worker,Bitmap bitmap){if(bitmap==null)return;try{ByteArrayOutputStream out=new ByteArrayOutputStream();if(!bitmap.compress(Bitmap.CompressFormat.PNG,100,out)||out.size()>PosterFiles.ITEM)return;PosterFiles.write(dir(worker),(String)field(worker,"val$url"),out.toByteArray(),System.currentTimeMillis());}catch(Exception ignored){}catch(OutOfMemoryError ignored){}}
}

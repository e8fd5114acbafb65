/*
 * Stores poster bytes on disk under a SHA-256 name of the image URL, accepting only plain https
 * URLs on image.tmdb.org below /t/p/. write stages the bytes in a temp file, renames it into place
 * and then trims the directory; read rejects and deletes files that are stale, future-dated, empty
 * or oversized.
 */
package tv.ralnenix.client.online;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/** Framework-free poster key, atomic byte storage, freshness, and bounded cleanup. */
final class PosterFiles {
    /**
     * 1.5 MiB per file, 24 MiB for the directory, and seven days of age, in bytes and
     * milliseconds.
     */
    static final long ITEM=1572864L, LIMIT=25165824L, TTL=604_800_000L;
    static String key(String value)throws Exception{URI u=new URI(value);
        if(!"https".equals(u.getScheme())||!"image.tmdb.org".equals(u.getHost())||
            u.getRawUserInfo()!=null||u.getPort()!=-1||u.getRawQuery()!=null||
            u.getRawFragment()!=null||!u.getPath().startsWith("/t/p/"))return null;
        byte[] h=MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        // Each digest byte becomes two lowercase hex digits, giving a 64-character file name.
        StringBuilder out=new StringBuilder();for(byte b:h)out.append(String.format(Locale.ROOT,"%02x",b&255));
        return out.toString();}
    static byte[] read(File d,String value,long now)throws Exception{String k=key(value);if(k==null)return null;
        File f=new File(d,k+".png");long age=now-f.lastModified(),size=f.length();
        if(!f.isFile())return null;
        if(age<0||age>TTL||size<=0||size>ITEM){f.delete();return null;}
        ByteArrayOutputStream out=new ByteArrayOutputStream((int)size);
        // The size cap is checked again while reading, in case the file grew after its length was
        // taken.
        try(InputStream in=new FileInputStream(f)){byte[] b=new byte[8192];for(int r;(r=in.read(b))!=-1;){if(out.size()+r>ITEM){f.delete();return null;}
            out.write(b,0,r);}}return out.toByteArray();}
    static synchronized void write(File d,String value,byte[] bytes,long now)throws Exception{String k=key(value);
        if(k==null||bytes==null||bytes.length==0||bytes.length>ITEM||(!d.isDirectory()&&!d.mkdirs()))return;
        File temp=File.createTempFile("poster-",".tmp",d),target=new File(d,k+".png");
        try{try(OutputStream out=new FileOutputStream(temp)){out.write(bytes);}
            // The temp file is deleted in finally, which clears it when the rename fails; the
            // target's time is set to now so freshness counts from this write.
            if(temp.renameTo(target))target.setLastModified(now);}finally{temp.delete();}trim(d,now);}
    static void trim(File d,long now){File[] files=d.listFiles();if(files==null)return;Arrays.sort(files,
        new Comparator<File>(){public int compare(File a,File b){long x=a.lastModified(),y=b.lastModified();
            return x<y?-1:x==y?0:1;}});long total=0;for(File f:files)if(f.getName().endsWith(".png"))total+=f.length();
        for(File f:files){if(!f.getName().endsWith(".png"))continue;long age=now-f.lastModified();
            // Files are sorted oldest first, so while the total exceeds LIMIT the oldest PNGs go
            // first; stale or future-dated ones are removed regardless, and non-PNG files such as
            // temp files are skipped.
            if(age<0||age>TTL||total>LIMIT){long size=f.length();if(f.delete())total-=size;}}}
    static void remove(File d,String value)throws Exception{String k=key(value);if(k!=null)new File(d,k+".png").delete();}
}

/*
 * Exposes one downloaded update file, at the path `/update.apk`, through a `ContentProvider`.
 * `file` resolves any URI to `AppUpdates.updateFile` and throws `FileNotFoundException` for other
 * paths or a missing file. `openFile` and `query` both rely on it. Writes, deletes and updates
 * always throw.
 */
package tv.ralnenix.client.premium;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the downloaded update APK read-only at /update.apk. */
public final class UpdateFileProvider extends ContentProvider {
    @Override public boolean onCreate(){return true;}

    private File file(Uri u)throws FileNotFoundException{
        // Only the exact path matches; the authority is not checked.
        if(!"/update.apk".equals(u.getPath()))throw new FileNotFoundException();
        File apk=AppUpdates.updateFile(getContext());
        // The file must already exist as a regular file; a directory or absent file is treated as
        // not found.
        if(!apk.isFile())throw new FileNotFoundException();
        return apk;
    }

    @Override public ParcelFileDescriptor openFile(Uri u,String mode)
            throws FileNotFoundException{
        // Only the exact mode "r" is accepted, so "rw" and "rt" fail.
        if(!"r".equals(mode))throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(u),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri u){
        return "application/vnd.android.package-archive";
    }
    @Override public Cursor query(Uri u,String[] p,String s,String[] a,
                                  String o){
        // A null projection defaults to name and size; unrecognised columns get null in the single
        // row.
        try{File f=file(u); if(p==null)p=new String[]{
                OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};
            MatrixCursor c=new MatrixCursor(p); Object[] row=new Object[p.length];
            for(int i=0;i<p.length;i++)row[i]=OpenableColumns.DISPLAY_NAME.equals(p[i])?f.getName():
                    OpenableColumns.SIZE.equals(p[i])?f.length():null;
            c.addRow(row); return c;
        }catch(Exception e){return null;}
    }
    @Override public Uri insert(Uri u,ContentValues v){throw new
            UnsupportedOperationException();}
    @Override public int delete(Uri u,String s,String[] a){throw new
            UnsupportedOperationException();}
    @Override public int update(Uri u,ContentValues v,String s,String[] a){
        throw new UnsupportedOperationException();}
}

/*
 * Downloads one poster URL on a background thread and decodes it. On success it caches the bitmap
 * in the activity's image cache and posts a PosterApply that updates the matching views.
 */
package tv.ralnenix.client.online;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class PosterFetch implements Runnable {
    private final String url;
    final OnlineActivity activity;
    private final ImageView target;
    PosterFetch(OnlineActivity activity, String url, ImageView target) {
        this.activity = activity; this.url = url; this.target = target;
    }
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 8 seconds to connect and 10 seconds per read, so a stalled image cannot hold a
            // thumbnail thread for long.
            connection.setConnectTimeout(8000); connection.setReadTimeout(10000);
            // Redirects are not followed, so only a direct 200 answer is decoded.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200) return;
            InputStream stream = connection.getInputStream();
            Bitmap bitmap; try { bitmap = BitmapFactory.decodeStream(stream); }
            finally { stream.close(); }
            // decodeStream returns null for data it cannot decode; nothing is cached or posted in
            // that case.
            if (bitmap != null) { activity.images.put(url, bitmap); activity.ui(new PosterApply(this, url, target, bitmap)); }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
            // Always cleared, even after a failure, so a later poster() call can try this URL
            // again.
            activity.imagePending.remove(url);
        }
    }
}

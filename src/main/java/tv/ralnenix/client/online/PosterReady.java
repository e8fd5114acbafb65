/*
 * Shows a freshly downloaded poster on the UI thread in each visible card whose image is tagged
 * with that poster's URL.
 */
package tv.ralnenix.client.online;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

class PosterReady implements Runnable {
    private final String url;
    private final Bitmap bitmap;
    private final ImageView target;
    final PosterLoad outer;
    PosterReady(PosterLoad o, String url, ImageView target, Bitmap bitmap) {
        outer = o; this.url = url; this.target = target; this.bitmap = bitmap;
    }
    public void run() {
        // Applied to the original view only if it has not been re-tagged for another poster
        // meanwhile.
        if (url.equals(target.getTag())) target.setImageBitmap(bitmap);
        // Cards are rebuilt on every getView, so other visible cards may now show this URL. Child
        // 0 of each card is assumed to be its ImageView.
        for (int i = 0; i < outer.activity.grid.getChildCount(); i++) {
            View row = outer.activity.grid.getChildAt(i);
            if (row instanceof ViewGroup) {
                View child = ((ViewGroup) row).getChildAt(0);
                if (child instanceof ImageView && url.equals(child.getTag()))
                    ((ImageView) child).setImageBitmap(bitmap);
            }
        }
    }
}

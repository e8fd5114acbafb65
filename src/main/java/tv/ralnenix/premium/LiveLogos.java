/*
 * Loads channel logos off the UI thread and binds them to ImageViews. bind turns the name into a
 * key through LiveLogoRules and looks it up in a JSON index read once from assets. It decodes the
 * named asset bitmap through a shared size-bounded cache and posts the result back to the view,
 * and names without an entry get a drawn Wordmark. Two view tags hold the requested key and the
 * drawable that was bound, so repeated binds skip work and late results for a rebound view are
 * dropped. clear resets both tags so the next bind reloads.
 */
package tv.ralnenix.premium;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Bundled logos for named live channels, with a drawn wordmark fallback. */
final class LiveLogos {
    /**
     * Tag id for the requested logo key; KEY + 1 holds either LOADING or the drawable that was set
     * for that key.
     */
    private static final int KEY = 2131721032;
    /**
     * Sentinel in the KEY + 1 tag meaning a load for the current key is queued or running.
     */
    private static final Object LOADING = new Object();

    /**
     * Parsed asset index, filled lazily by the worker and left null if reading fails, so a later
     * task retries.
     */
    static volatile org.json.JSONObject index;
    /**
     * A single worker thread runs loads in submission order, so index parsing and cache fills
     * never run concurrently with each other.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bounded to 2 MiB of pixel data, measured by each bitmap's byte count and keyed by asset file
     * name, so channels sharing a file share one bitmap.
     */
    static final android.util.LruCache<String, android.graphics.Bitmap> cache =
            new android.util.LruCache<String, android.graphics.Bitmap>(2 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, android.graphics.Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    static void bind(final android.widget.ImageView image, final String name) {
        final String key = LiveLogoRules.key(name);
        // Skip when the same key is still loading or its result is still the view's drawable; if
        // other code replaced the drawable, the logo is loaded again.
        if (key.equals(image.getTag(KEY))
                && (image.getTag(KEY + 1) == LOADING
                || image.getTag(KEY + 1) == image.getDrawable())) return;
        image.setTag(KEY, key);
        image.setTag(KEY + 1, LOADING);
        // The queued task keeps only the application context, which is all it needs for asset
        // access.
        final android.content.Context context = image.getContext().getApplicationContext();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (index == null) {
                        java.io.InputStream input = context.getAssets()
                                .open("premium/live-logos.json");
                        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        input.close();
                        index = new org.json.JSONObject(output.toString("UTF-8"));
                    }
                    final org.json.JSONObject entry = index.optJSONObject(key);
                    if (entry == null) {
                        image.post(new Runnable() {
                            @Override
                            public void run() {
                                // Drop the result if the view was bound to a different key while
                                // this task ran.
                                if (!key.equals(image.getTag(KEY))) return;
                                // A bitmap already on the view is kept; only a non-bitmap drawable
                                // is replaced by the wordmark.
                                if (!(image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) {
                                    image.setImageDrawable(new Wordmark(name));
                                    image.setVisibility(android.view.View.VISIBLE);
                                }
                                // Recording the final drawable lets the next bind with the same
                                // key return early.
                                image.setTag(KEY + 1, image.getDrawable());
                            }
                        });
                        return;
                    }
                    String file = entry.getString("file");
                    android.graphics.Bitmap loaded = cache.get(file);
                    if (loaded == null) {
                        java.io.InputStream input = context.getAssets().open("uk-logos/" + file);
                        loaded = android.graphics.BitmapFactory.decodeStream(input);
                        input.close();
                        if (loaded != null) cache.put(file, loaded);
                    }
                    // When decoding fails nothing is posted, so the KEY + 1 tag stays LOADING and
                    // later binds of this key return early until clear or another key is bound.
                    if (loaded == null) return;
                    final android.graphics.Bitmap decoded = loaded;
                    image.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!key.equals(image.getTag(KEY))) return;
                            image.setImageBitmap(decoded);
                            // Backdrop colour comes from the entry's "surface" field, with a fixed
                            // default when the field is absent.
                            image.setBackgroundColor(android.graphics.Color.parseColor(
                                    entry.optString("surface", "#211d28")));
                            image.setVisibility(android.view.View.VISIBLE);
                            image.setTag(KEY + 1, image.getDrawable());
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });
    }

    static void clear(android.widget.ImageView image) {
        image.setTag(KEY, null);
        image.setTag(KEY + 1, null);
    }

    /** Two-line text wordmark drawn when no bundled logo exists. */
    static final class Wordmark extends android.graphics.drawable.Drawable {
        final android.graphics.Paint paint =
                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG
                | android.graphics.Paint.FILTER_BITMAP_FLAG);

        final String top;
        final String bottom;

        /**
         * Splits at the last space: "Sky Sports News" gives top "Sky Sports" and bottom "News"; a
         * single word fills the top line and leaves the bottom empty.
         */
        Wordmark(String name) {
            String label = LiveLabelRules.name(name);
            int split = label.lastIndexOf(' ');
            top = split > 0 ? label.substring(0, split) : label;
            bottom = split > 0 ? label.substring(split + 1) : "";
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            paint.setColor(0xff211c29);
            canvas.drawRoundRect(new android.graphics.RectF(bounds), (float) 6, (float) 6, paint);
            paint.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                    android.graphics.Typeface.NORMAL));
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            paint.setColor(0xffe5dcec);
            paint.setTextSize(bounds.height() * .27f);
            fit(top, bounds.width() * .90f);
            canvas.drawText(top, bounds.exactCenterX(),
                    bounds.top + bounds.height() * .47f, paint);
            paint.setColor(0xffbca8ce);
            paint.setTextSize(bounds.height() * .23f);
            fit(bottom, bounds.width() * .90f);
            canvas.drawText(bottom, bounds.exactCenterX(),
                    bounds.top + bounds.height() * .79f, paint);
        }

        /**
         * Shrinks the text size proportionally when too wide: a 200 px measure against a 180 px
         * limit multiplies the size by 0.9; narrower text keeps its size.
         */
        void fit(String value, float width) {
            float measured = paint.measureText(value);
            if (measured > width) paint.setTextSize(paint.getTextSize() * width / measured);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Reported translucent because the rounded corners leave transparent pixels.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}

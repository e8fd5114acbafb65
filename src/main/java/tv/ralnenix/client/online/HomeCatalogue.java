/*
 * Builds the home screen of the online catalogue as one vertical view. It has header shortcuts, a
 * featured slider that advances every 7 seconds, rails of popular movies, popular series and new
 * releases, a favourites rail and an expandable provider library. Listings are drawn at once from
 * a JSON copy kept in SharedPreferences. Three background requests refresh that copy when it is
 * missing or at least five minutes old, and each result is merged and redrawn on the main thread.
 * Artwork comes from a shared bitmap cache, then a disk cache, then the network, and views waiting
 * on the same URL share one download. Detaching the view sets `closed`, stops every timer and pool
 * and unregisters the favourites listener, so late callbacks do nothing.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.premium.PageTheme;
import tv.ralnenix.premium.PremiumStyle;

/** Home catalogue with a featured slider, title rails and favourites. */
public final class HomeCatalogue extends LinearLayout {
    private static final int BG = 0xff0b0b0b;
    private static final int SURFACE = 0xff1a191e;
    private static final int TEXT = 0xfff5f5f7;
    private static final int MUTED = 0xff9a9eaa;
    private static final int BLUE = 0xffdce0e6;

    private final Activity host;
    /**
     * Bitmaps keyed by full image URL (size segment included), shared through SharedPosterCache.
     * It is emptied entirely when decoding runs out of memory.
     */
    private final LruCache<String, Bitmap> art;
    private final SharedPreferences preferences;
    /**
     * URLs with a download in flight, mapped to every image view waiting for them. It is touched
     * only on the main thread. Weak references let views dropped from the screen be collected
     * before the download ends.
     */
    private final Map<String, List<WeakReference<ImageView>>> waiting;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Two threads serve the three listing requests; images use a separate pool of three. Both
     * pools are stopped with shutdownNow on detach, which also interrupts running tasks.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2);
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    /**
     * Interleaved movie and series entries for the slider, at most 24. `position` indexes into it.
     */
    private final List<JSONObject> featured = new ArrayList<>();
    private final FrameLayout artwork;
    private final TextView pager;
    private final TextView status;
    private final Slider hero;
    private final LinearLayout favouriteRail;
    private final LinearLayout rails;
    private final LinearLayout providerBox;
    private final SharedPreferences.OnSharedPreferenceChangeListener changes;
    /**
     * Star buttons tracked so refreshStars can redraw their glyphs after the favourites store
     * changes. Weak references drop buttons that are no longer referenced elsewhere.
     */
    private final List<WeakReference<Button>> stars = new ArrayList<>();
    /**
     * Kept inside 0..featured.size()-1 by the wrap-around in showFeature.
     */
    private int position;
    /**
     * Set once on detach and never reset. The auto-advance, valid() and the preference listener
     * all check it so work ends with the view.
     */
    private boolean closed;
    private boolean providerExpanded;
    /**
     * Reposts itself every 7000 ms until closed. It only moves when the view is on screen, the
     * activity window has focus and there is more than one title. With 24 titles at position 23,
     * showFeature(24) wraps to 0.
     */
    private final Runnable advance = new Runnable() {
        public void run() {
            if (closed) return;
            if (isShown() && host.hasWindowFocus()) {
                hero.hasFocus();
                if (featured.size() > 1) showFeature(position + 1);
            }
            ui.postDelayed(this, 7000);
        }
    };

    /**
     * Private so construction goes through render, which catches any failure. The order matters:
     * the cached listings are shown before deciding whether to fetch, and that decision reads
     * `featured`.
     */
    private HomeCatalogue(Activity context) {
        super(context);
        waiting = new HashMap<>();
        host = context;
        art = SharedPosterCache.get(host);
        preferences = host.getSharedPreferences("catalogue_favourites_v1", Context.MODE_PRIVATE);
        setOrientation(VERTICAL);
        setBackgroundColor(0xff0c0c12);
        setPadding(0, 0, 0, dp(16));

        TextView title = text("Discover", 20, 0xfff6f4fa);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setPadding(dp(4), dp(20), 0, dp(8));
        addView(title, new LayoutParams(-1, -2));

        LinearLayout header = new LinearLayout(host);
        header.setPadding(dp(18), 0, dp(18), 0);
        // The loop passes only the index to headerAction: 0 opens search, 1 sports, 2 saved
        // titles.
        String[] labels = {"Search", "My sports", "Favourites"};
        String[] pages = {"Movies", "Football", "Saved"};
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            Button button = action(labels[i], new Runnable() { public void run() { headerAction(index); } });
            // Width 0 with weight 1 gives the three buttons equal shares of the row.
            LayoutParams p = new LayoutParams(0, dp(50), 1);
            if (i > 0) p.leftMargin = dp(12);
            header.addView(button, p);
        }
        addView(header, new LayoutParams(-1, dp(50)));

        hero = new Slider(host);
        hero.setBackground(shape(0xff1b1924, 16));
        hero.setClipToOutline(true);
        hero.setFocusable(true);
        hero.setContentDescription("Featured titles. Swipe or use left and right to change title. Long press for favourites.");
        // Only ACTION_UP is handled, so a key press moves the slider once. Left moves back one,
        // right moves forward one, and both are consumed; other keys fall through.
        hero.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int key, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_UP) return false;
                if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    manualMove(key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                    return true;
                }
                return false;
            }
        });
        // Returns true even with no titles, so the long press is consumed either way.
        hero.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (!featured.isEmpty()) titleMenu(featured.get(position));
                return true;
            }
        });
        // Height in dp: 230, plus 20 on screens at least 600 dp wide, plus 90 when fontScale
        // exceeds 1.3. For example, a 600 dp wide screen at scale 1.5 gets 340 dp.
        int heroHeight = 230 + (getResources().getConfiguration().screenWidthDp >= 600 ? 20 : 0);
        if (getResources().getConfiguration().fontScale > 1.3f) heroHeight += 90;
        LayoutParams p = new LayoutParams(-1, dp(heroHeight));
        p.topMargin = dp(8);
        addView(hero, p);
        artwork = new FrameLayout(host);
        hero.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
        pager = text("", 12, 0xfff6f4fa);
        pager.setGravity(Gravity.CENTER);
        pager.setBackground(shape(0xdd0a0a0a, 12));
        pager.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { manualMove(1); } });
        pager.setContentDescription("Next featured title");
        // A 56×28 dp counter sits in the top-end corner, 12 dp in from both edges. Tapping it acts
        // like a forward swipe.
        FrameLayout.LayoutParams overlay = new FrameLayout.LayoutParams(dp(56), dp(28), Gravity.TOP | Gravity.END);
        overlay.setMargins(0, dp(12), dp(12), 0);
        hero.addView(pager, overlay);

        // Stays hidden unless a refresh ends with at least one failed section.
        status = text("Loading popular movies and series…", 12, 0xffbcb5c5);
        status.setPadding(0, dp(6), 0, dp(6));
        status.setVisibility(GONE);
        addView(status);
        favouriteRail = new LinearLayout(host);
        favouriteRail.setOrientation(VERTICAL);
        rails = new LinearLayout(host);
        rails.setOrientation(VERTICAL);
        // The rails container is added before the favourites container, so favourites appear below
        // the fetched listings.
        addView(rails);
        addView(favouriteRail);
        renderFavourites();

        providerBox = new LinearLayout(host);
        providerBox.setOrientation(VERTICAL);
        // Toggles the provider library. Expanding asks the host activity, by reflection, to fill
        // providerBox through its method homeOriginal. On failure a toast is shown and
        // providerExpanded stays false, so the next tap tries again.
        Button original = action("Your IPTV library  ›", new Runnable() { public void run() {
            if (providerExpanded) {
                providerBox.removeAllViews(); providerExpanded = false;
            } else try {
                call(host, "homeOriginal", new Class<?>[]{LinearLayout.class}, providerBox);
                providerExpanded = true;
            } catch (Exception ignored) { Toast.makeText(host, "Provider library could not open", Toast.LENGTH_SHORT).show(); }
        }});
        LayoutParams l = new LayoutParams(-1, dp(48)); l.topMargin = dp(20); addView(original, l);
        addView(providerBox);
        TextView credit = text("Film and series information: TMDB", 8, 0xffbcb5c5);
        credit.setPadding(0, dp(18), 0, 0); addView(credit);

        // Reacts only to the key "items" of the favourites store. It rebuilds the favourites rail
        // and every tracked star glyph.
        changes = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences store, String key) {
                if ("items".equals(key) && !closed) { renderFavourites(); refreshStars(); }
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(changes);
        // Attaching starts the slider timer. Detaching is final: it removes every callback posted
        // to `ui`, interrupts both pools, forgets pending image views and unregisters the
        // listener.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) { ui.postDelayed(advance, 7000); }
            public void onViewDetachedFromWindow(View view) {
                closed = true; ui.removeCallbacksAndMessages(null);
                network.shutdownNow(); images.shutdownNow(); waiting.clear();
                preferences.unregisterOnSharedPreferenceChangeListener(changes);
            }
        });
        // Cached listings appear at once when they include "movies". A missing or unparsable cache
        // shows the placeholder instead.
        try {
            JSONObject cache = new JSONObject(host.getSharedPreferences("catalogue_home_cache", Context.MODE_PRIVATE).getString("data", "{}"));
            if (cache.has("movies")) populate(cache); else showLoading();
        } catch (Exception ignored) { showLoading(); }
        // fetched_at defaults to 0, so a store that has never completed a refresh always triggers
        // a fetch.
        long cacheTime = host.getSharedPreferences("catalogue_home_cache", Context.MODE_PRIVATE).getLong("fetched_at", 0);
        // Fetches when nothing is featured, when the clock reads earlier than the stored time, or
        // when 300000 ms or more have passed. A cache written four minutes ago with titles present
        // is reused as is.
        if (featured.isEmpty() || System.currentTimeMillis() < cacheTime
                || System.currentTimeMillis() - cacheTime >= 5 * 60_000L) fetch();
        // Styling runs last so it sees the finished tree. Throwable is caught so a styling error
        // cannot stop the screen from being built.
        try {
            PremiumStyle.home(this);
        } catch (Throwable ignoredVisualUpdate) {}
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) is 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(host); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setIncludeFontPadding(false); return view;
    }
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
    }
    /**
     * Builds the shared button style with a minimum height of 48 dp. The focused and pressed
     * states get a lighter shape. The empty-state entry is added last because a StateListDrawable
     * uses the first entry that matches.
     */
    private Button action(String label, final Runnable click) {
        Button button = new Button(host); button.setText(label); button.setAllCaps(false);
        button.setTextSize(13); button.setTextColor(0xfff5f5f7); button.setMinWidth(0);
        button.setMinimumWidth(0); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        button.setPadding(dp(14), 0, dp(14), 0);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(0xff292d35, 14));
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape(0xff292d35, 14));
        drawable.addState(new int[0], shape(0xff1a191e, 14));
        button.setBackground(drawable);
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { click.run(); } });
        return button;
    }

    /**
     * getDeclaredMethod looks only at methods declared on the target's own runtime class, not its
     * superclasses. Lookup and invocation errors propagate to the caller.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... values) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types); method.setAccessible(true);
        return method.invoke(target, values);
    }

    /**
     * Initialises CatalogueDisk039 first, then builds and adds the view. If construction throws,
     * nothing is added and false is returned.
     */
    public static boolean render(Activity host, LinearLayout root) {
        CatalogueDisk039.init(host);
        try {
            root.addView(new HomeCatalogue(host), new LayoutParams(-1, -2));
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Search and sports are opened through classes looked up by name. Any reflection failure falls
     * back to MoviesCatalogue.navigate with the page that matches the index, so every button still
     * leads somewhere.
     */
    private void headerAction(int index) {
        try {
            if (index == 0) {
                Class<?> search = Class.forName("tv.ralnenix.client.premium.LibrarySearch");
                Method method = search.getDeclaredMethod("open", Activity.class, String.class);
                method.setAccessible(true); method.invoke(null, host, "");
            } else if (index == 1) {
                Class<?> bridge = Class.forName("tv.ralnenix.client.premium.Bridge");
                Method method = bridge.getDeclaredMethod("sports", Activity.class);
                method.setAccessible(true); method.invoke(null, host);
            } else MoviesCatalogue.navigate(host, "Saved");
        } catch (Exception ignored) {
            MoviesCatalogue.navigate(host, index == 0 ? "Movies" : index == 1 ? "Football" : "Saved");
        }
    }

    private void showLoading() {
        // Placeholder drawn into the slider until real titles arrive.
        artwork.removeAllViews(); TextView text = text("Popular on Lumora", 26, 0xfff6f4fa);
        text.setGravity(Gravity.CENTER); artwork.addView(text, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Guards background results: work is dropped once the view has detached or the activity is
     * finishing.
     */
    private boolean valid() { return !closed && !host.isFinishing(); }

    /**
     * Starts one task per section, using the stored cache object as the base that results are
     * merged into. Every merge happens inside ui.post, so the shared `cache` object is only
     * changed on the main thread. `remaining` counts finished sections, and the last to finish
     * sets the status. For example, if only series fails, the third callback sees failed = 1,
     * shows the warning and leaves fetched_at unchanged, so the next screen refetches.
     */
    private void fetch() {
        final SharedPreferences cachePrefs = host.getSharedPreferences("catalogue_home_cache", Context.MODE_PRIVATE);
        JSONObject cachedObject;
        try {
            cachedObject = new JSONObject(cachePrefs.getString("data", "{}"));
        } catch (Exception ignored) {
            cachedObject = new JSONObject();
        }
        final JSONObject cache = cachedObject;
        // Parallel arrays: section 0 is popular movies, 1 popular series, 2 movies stored under
        // "latest".
        final String[] media = {"movie", "tv", "movie"};
        final String[] keys = {"movies", "series", "latest"};
        final AtomicInteger remaining = new AtomicInteger(3);
        final AtomicInteger failed = new AtomicInteger(0);
        for (int index = 0; index < 3; index++) {
            final int section = index;
            network.submit(() -> {
                JSONArray selected = null;
                try {
                    // Returning here also skips the UI post. That only happens when valid() is
                    // already false, and then the UI callback would have done nothing anyway.
                    if (!valid()) return;
                    String token = CatalogueCredentials.token(host);
                    String today = MovieBrowseData.today();
                    // The latest section always uses movie category 1; the other two look up their
                    // media's "Popular" category.
                    int category = section == 2 ? 1 : MovieBrowseData.category(media[section], "Popular");
                    JSONObject source = CatalogueRequests.get(
                            MovieBrowseData.path(media[section], category, 1, "", today), token);
                    JSONArray source_results = source.optJSONArray("results");
                    // A response without a results array counts as a failed section.
                    if (source_results == null) throw new IOException("Invalid catalogue");
                    selected = new JSONArray();
                    for (JSONObject item : MovieBrowseData.project(media[section], source_results, category, today)) {
                        // Tags each entry with its media type, so the slider, rails, menu and star
                        // refresh can tell movies from series.
                        item.put("catalogue_media", media[section]);
                        selected.put(item);
                    }
                } catch (Exception ignored) {
                    failed.incrementAndGet();
                }
                final JSONArray result = selected;
                ui.post(() -> {
                    if (!valid()) return;
                    try {
                        if (result != null) {
                            // Replaces only this section, then saves the whole cache string, so
                            // sections that did load survive a failure elsewhere.
                            cache.put(keys[section], result);
                            cachePrefs.edit().putString("data", cache.toString()).apply();
                            // Redraws only when nothing in this view has focus or the slider is
                            // empty. populate removes all rail views, and skipping it keeps the
                            // view under remote or keyboard focus in place.
                            if (!hasFocus() || featured.isEmpty()) populate(cache);
                        }
                        if (remaining.decrementAndGet() == 0) {
                            if (failed.get() == 0) {
                                cachePrefs.edit().putLong("fetched_at", System.currentTimeMillis()).apply();
                                status.setText("Popular movies and series");
                                status.setVisibility(GONE);
                            } else {
                                status.setText("Some listings could not refresh. Showing available titles.");
                                status.setVisibility(VISIBLE);
                            }
                        }
                    } catch (Exception ignored2) {}
                });
            });
        }
    }

    /**
     * Takes item i of movies, then item i of series, for i below 12. With 20 movies and 5 series
     * this gives m0, s0 … m4, s4, then m5 to m11, which is 17 titles. The slider keeps its index,
     * clamped to the new last entry, and the rails are rebuilt from scratch.
     */
    private void populate(JSONObject data) {
        featured.clear();
        JSONArray movies = data.optJSONArray("movies");
        JSONArray series = data.optJSONArray("series");
        for (int i = 0; i < 12; i++) {
            if (movies != null && i < movies.length()) featured.add(movies.optJSONObject(i));
            if (series != null && i < series.length()) featured.add(series.optJSONObject(i));
        }
        if (!featured.isEmpty()) showFeature(Math.min(position, featured.size() - 1));
        rails.removeAllViews();
        rail(rails, "Popular movies", movies, "Movies");
        rail(rails, "Popular series", series, "Series");
        rail(rails, "New releases", data.optJSONArray("latest"), "Movies");
    }

    /**
     * Frame that tells a horizontal swipe apart from vertical scrolling. A move is claimed once it
     * passes 28 dp sideways and is more than 1.5 times the vertical travel. For example, 40 dp
     * across and 20 dp down swipes, but 40 across and 30 down does not, because 40 is below 45.
     */
    private final class Slider extends FrameLayout {
        private float x, y; private boolean swiping;
        Slider(Context context) { super(context); }
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                x = event.getX(); y = event.getY(); swiping = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = Math.abs(event.getX() - x), dy = Math.abs(event.getY() - y);
                if (dx > dp(28) && dx > dy * 1.5f) {
                    // Stops the enclosing scroll view from taking over the rest of the gesture.
                    swiping = true; getParent().requestDisallowInterceptTouchEvent(true); return true;
                }
            }
            return false;
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && swiping) {
                // Lifting left of the start point goes to the next title; lifting to the right
                // goes to the previous one.
                manualMove(event.getX() < x ? 1 : -1); swiping = false; return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) swiping = false;
            // Returning true while swiping keeps the rest of the event stream coming to this view.
            return swiping || super.onTouchEvent(event);
        }
    }

    /**
     * Restarts the timer with a 10000 ms delay so the automatic advance does not follow a manual
     * change right away.
     */
    private void manualMove(int direction) {
        if (featured.isEmpty()) return;
        showFeature(position + direction); ui.removeCallbacks(advance); ui.postDelayed(advance, 10000);
    }

    private void showFeature(int index) {
        if (featured.isEmpty()) return;
        // The double modulo wraps negative indexes: with 5 titles, -1 % 5 is -1, -1 + 5 is 4, and
        // 4 % 5 is 4.
        position = ((index % featured.size()) + featured.size()) % featured.size();
        final JSONObject item = featured.get(position);
        final String media = item.optString("catalogue_media", "movie");
        artwork.removeAllViews();
        ImageView art = new ImageView(host); art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setContentDescription(item.optString("title") + " artwork");
        artwork.addView(art, new FrameLayout.LayoutParams(-1, -1));
        // Uses the wide backdrop when its path is non-empty and falls back to the poster; wide =
        // true requests the w780 size.
        loadImage(art, item.optString(item.optString("backdrop_path", "").isEmpty() ? "poster_path" : "backdrop_path"), true);
        View shade = new View(host);
        // A dark gradient drawn over the artwork and under the text.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xfa0b0b0b, 0x700b0b0b, 0xb80b0b0b}));
        artwork.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout meta = new LinearLayout(host); meta.setOrientation(VERTICAL);
        meta.setPadding(dp(16), dp(12), dp(16), dp(12));
        meta.addView(text("tv".equals(media) ? "FEATURED SERIES" : "FEATURED FILM", 12, 0xfff6f4fa));
        String date = item.optString("tv".equals(media) ? "first_air_date" : "release_date", "");
        // A year is appended only when the date has at least four characters, so "2019-05-01"
        // becomes " (2019)". Titles use 24 sp on screens at least 600 dp wide and 20 sp otherwise.
        TextView title = text(item.optString("title") + (date.length() >= 4 ? " (" + date.substring(0, 4) + ")" : ""), getResources().getConfiguration().screenWidthDp >= 600 ? 24 : 20, 0xfff6f4fa);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams tp = new LayoutParams(-1, -2); tp.topMargin = dp(12); meta.addView(title, tp);
        TextView plot = text(item.optString("overview"), 13, 0xffbcb5c5); plot.setMaxLines(2); plot.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams pp = new LayoutParams(-1, -2); pp.topMargin = dp(12); meta.addView(plot, pp);
        LinearLayout actions = new LinearLayout(host);
        LayoutParams ap = new LayoutParams(-1, dp(50)); ap.topMargin = dp(10);
        Button play = action("Watch now", new Runnable() { public void run() {
            MoviesCatalogue.watchTitle(host, media, item);
        }}); play.setBackground(shape(0xff292d35, 12));
        actions.addView(play, new LinearLayout.LayoutParams(0, -1, 1));
        Button info = action("More info", () -> MoviesCatalogue.openTitle(host, media, item));
        LinearLayout.LayoutParams more = new LinearLayout.LayoutParams(0, -1, 1); more.leftMargin = dp(12);
        actions.addView(info, more);
        meta.addView(actions, ap);
        // The text block is anchored to the bottom of the slider, above the shade.
        artwork.addView(meta, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // The counter is 1-based: position 0 of 24 shows "1 / 24".
        pager.setText((position + 1) + " / " + featured.size());
    }

    /**
     * Reads "rating", then "vote_average", then 0. The UK locale keeps a dot decimal, so 7.26
     * gives "2019  ·  ★ 7.3". A rating of 0 leaves only the year.
     */
    private String metadata(JSONObject item, String media) {
        String date = item.optString("tv".equals(media) ? "first_air_date" : "release_date");
        String year = date.length() >= 4 ? date.substring(0, 4) : "";
        double rating = item.optDouble("rating", item.optDouble("vote_average", 0));
        return year + (rating > 0 ? "  ·  ★ " + String.format(Locale.UK, "%.1f", rating) : "");
    }

    /**
     * The click only toggles the stored favourite and does not change the button text. The glyph
     * is redrawn by refreshStars when the store reports a change to "items". The item is kept as
     * the tag so that refresh can recompute it.
     */
    private Button star(final JSONObject item, final String media) {
        Button button = action("", new Runnable() {
            public void run() {
                try {
                    CatalogueFavourites.toggle(host, media, item);
                } catch (Exception ignored) {
                    Toast.makeText(host, "Favourite could not be saved", Toast.LENGTH_SHORT).show();
                }
            }
        });
        button.setTextSize(22); button.setTag(item); stars.add(new WeakReference<>(button));
        updateStar(button, item, media);
        return button;
    }

    private void updateStar(Button button, JSONObject item, String media) {
        boolean saved = CatalogueFavourites.contains(host, media, item);
        button.setText(saved ? "★" : "☆");
        button.setContentDescription((saved ? "Remove " : "Save ") + item.optString("title")
                + (saved ? " from favourites" : " to favourites"));
    }

    /**
     * Prunes references whose buttons are gone, then recomputes each glyph from the tagged item,
     * treating a missing media type as movie.
     */
    private void refreshStars() {
        for (Iterator<WeakReference<Button>> iterator = stars.iterator(); iterator.hasNext();) {
            Button button = iterator.next().get();
            if (button == null) { iterator.remove(); continue; }
            JSONObject item = (JSONObject) button.getTag();
            updateStar(button, item, item.optString("catalogue_media", "movie"));
        }
    }

    /**
     * Rebuilt from the store each time. The rail header is built even with no favourites, but the
     * whole container is then hidden.
     */
    private void renderFavourites() {
        favouriteRail.removeAllViews();
        favouriteRail.setVisibility(VISIBLE);
        JSONArray favourites = new JSONArray();
        for (JSONObject item : CatalogueFavourites.all(host, null)) favourites.put(item);
        rail(favouriteRail, "Favourites", favourites, "Saved");
        if (favourites.length() == 0) {
            favouriteRail.setVisibility(GONE);
            TextView empty = text("Save movies and series with the star on each title.", 12, MUTED);
            empty.setPadding(0, 0, 0, dp(12)); favouriteRail.addView(empty);
        }
    }

    /**
     * Adds a header with "View all" and, when items exist, one horizontal row of at most 16 cells;
     * non-object entries are skipped. A null or empty array gives the header alone. Cells are 142
     * dp wide on screens at least 600 dp wide, otherwise a quarter of the screen width. At 360 dp
     * that is 90 dp wide with a 135 dp poster, a 2:3 ratio.
     */
    private void rail(LinearLayout parent, final String name, final JSONArray items, final String page) {
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, dp(16), 0, dp(6));

        TextView label = text(name, 16, 0xfff6f4fa);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        header.addView(label, new LayoutParams(0, -2, 1));

        Button open = action("View all", new Runnable() {
            public void run() {
                // New releases matches fetch section 2, so it opens movie category 1 rather than a
                // page.
                if ("New releases".equals(name)) {
                    MoviesCatalogue.openCategory(host, "movie", 1);
                    return;
                }
                MoviesCatalogue.navigate(host, page);
            }
        });
        open.setBackgroundColor(Color.TRANSPARENT);
        header.addView(open, new LayoutParams(-2, dp(48)));
        parent.addView(header);
        if (items == null || items.length() == 0) return;
        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(host);
        int smallest = getResources().getConfiguration().screenWidthDp;
        int remSize = smallest >= 600 ? 142 : smallest / 4;
        for (int i = 0; i < Math.min(16, items.length()); i++) {
            final JSONObject item = items.optJSONObject(i); if (item == null) continue;
            final String media = item.optString("catalogue_media", "movie");
            LinearLayout cell = new LinearLayout(host); cell.setOrientation(VERTICAL);
            cell.setFocusable(true); cell.setClickable(true);
            cell.setContentDescription(item.optString("title") + ", " + ("tv".equals(media) ? "series" : "movie") + ". View details");
            cell.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
                MoviesCatalogue.openTitle(host, media, item);
            }});
            cell.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View view) {
                titleMenu(item); return true;
            }});
            cell.setBackgroundResource(android.R.color.transparent);
            FrameLayout poster = new FrameLayout(host); poster.setBackground(shape(0xff1b1924, 12)); poster.setClipToOutline(true);
            ImageView image = new ImageView(host); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(item.optString("title") + " poster");
            poster.addView(image, new FrameLayout.LayoutParams(-1, -1));
            loadImage(image, item.optString("poster_path"), false);
            cell.addView(poster, new LayoutParams(-1, dp(remSize * 3 / 2)));
            String year = item.optString("tv".equals(media) ? "first_air_date" : "release_date", "");
            TextView caption = text(item.optString("title") + (year.length() >= 4 ? " (" + year.substring(0, 4) + ")" : ""), 14, 0xfff6f4fa);
            caption.setPadding(0, dp(7), dp(4), 0); caption.setMaxLines(2);
            // Fixing captions at exactly two lines keeps every cell in a row the same height.
            caption.setMinLines(2); caption.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(caption, new LayoutParams(-1, -2));
            LayoutParams p = new LayoutParams(dp(remSize), -2); p.rightMargin = dp(8); row.addView(cell, p);
        }
        scroll.addView(row); parent.addView(scroll, new LayoutParams(-1, -2));
    }

    /**
     * The add or remove label is chosen when the menu opens. Choice 0 opens details, and choice 1
     * toggles the favourite with a toast on failure.
     */
    private void titleMenu(final JSONObject item) {
        final String media = item.optString("catalogue_media", "movie");
        boolean saved = CatalogueFavourites.contains(host, media, item);
        PageTheme.show(new AlertDialog.Builder(host).setTitle(item.optString("title")).setItems(
                new String[]{"More info", saved ? "Remove from favourites" : "Add to favourites"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) MoviesCatalogue.openTitle(host, media, item);
                else try { CatalogueFavourites.toggle(host, media, item); } catch (Exception ignored) {
                    Toast.makeText(host, "Favourite could not be saved", Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("Cancel", null));
    }

    /**
     * Only paths starting with "/" and without ".." become image URLs. The URL is stored as the
     * view's tag, so a view later given another URL ignores the older download. A memory hit is
     * applied at once. A URL already in flight just adds the view to its waiting list. Otherwise
     * one download starts.
     */
    private void loadImage(final ImageView view, String path, boolean wide) {
        if (path == null || !path.startsWith("/") || path.contains("..")) return;
        final String url = "https://image.tmdb.org/t/p/" + (wide ? "w780" : "w342") + path;
        view.setTag(url); Bitmap cached = art.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        List<WeakReference<ImageView>> pending = waiting.get(url);
        if (pending != null) { pending.add(new WeakReference<>(view)); return; }
        pending = new ArrayList<>(); pending.add(new WeakReference<>(view)); waiting.put(url, pending);
        try { images.submit(() -> {
            Bitmap bitmap = null; HttpURLConnection connection = null;
            try {
                // Checks the disk cache first and goes to the network only on a miss. Redirects
                // are not followed, so any non-200 reply, including 3xx, fails.
                byte[] bytes = SharedPosterCache.read(host, url);
                if (bytes == null) {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(8000); connection.setReadTimeout(10000);
                    connection.setInstanceFollowRedirects(false);
                    if (connection.getResponseCode() != 200) throw new IOException("Artwork unavailable");
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] chunk = new byte[8192]; int read;
                        while ((read = input.read(chunk)) != -1) {
                            // Aborts when the thread is interrupted by shutdownNow, or when the
                            // total would exceed 4,000,000 bytes. For example, 3,995,000 bytes
                            // plus an 8192-byte chunk trips the limit.
                            if (Thread.currentThread().isInterrupted() || output.size() + read > 4_000_000)
                                throw new IOException("Artwork canceled");
                            output.write(chunk, 0, read);
                        }
                    }
                    bytes = output.toByteArray();
                    SharedPosterCache.write(host, url, bytes);
                }
                // Bytes that fail to decode give null, which is neither cached nor shown.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) art.put(url, bitmap);
            } catch (Exception ignored) { } catch (OutOfMemoryError ignored) { art.evictAll(); }
            finally { if (connection != null) connection.disconnect(); }
            final Bitmap result = bitmap;
            ui.post(() -> {
                // The entry is removed even on failure, so a later request for the URL starts a
                // fresh download.
                List<WeakReference<ImageView>> views = waiting.remove(url);
                if (!valid() || result == null || views == null) return;
                for (WeakReference<ImageView> reference : views) {
                    ImageView target = reference.get();
                    if (target != null && url.equals(target.getTag())) target.setImageBitmap(result);
                }
            });
        }); } catch (RejectedExecutionException ignored) { waiting.remove(url); }
    }

    /**
     * Lists stored favourites in another root. A row opens the title, and its star removes the
     * favourite and the row. With no favourites, nothing is added. The list is capped at four 64
     * dp rows, so 2 items take 128 dp and 7 items take 256 dp and scroll. Any exception stops the
     * build silently, keeping whatever was already added.
     */
    public static void saved(final Activity host, final LinearLayout root) {
        try {
            List<JSONObject> saved = CatalogueFavourites.all(host, null);
            if (saved.isEmpty()) return;
            TextView heading = new TextView(host);
            heading.setText("Movies & series");
            heading.setTextSize(18);
            heading.setTextColor(0xfff5f5f7);
            int pad = Math.round(12 * host.getResources().getDisplayMetrics().density);
            heading.setPadding(0, pad, 0, pad);
            root.addView(heading);
            final LinearLayout list = new LinearLayout(host);
            list.setOrientation(LinearLayout.VERTICAL);
            ScrollView scroll = new ScrollView(host);
            scroll.addView(list);
            int rowHeight = Math.round(64 * host.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.min(saved.size() * rowHeight, rowHeight * 4));
            root.addView(scroll, scrollParams);
            for (final JSONObject item : saved) {
                LinearLayout row = new LinearLayout(host);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackgroundColor(0xff1a191e);
                TextView label = new TextView(host);
                label.setText(item.optString("title") + "  ·  "
                        + ("tv".equals(item.optString("catalogue_media")) ? "Series" : "Movie"));
                label.setTextColor(0xfff5f5f7);
                label.setTextSize(14);
                label.setMaxLines(2);
                label.setPadding(pad, pad, pad, pad);
                label.setClickable(true);
                label.setFocusable(true);
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MoviesCatalogue.openTitle(host,
                                item.optString("catalogue_media", "movie"), item);
                    }
                });
                row.addView(label, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                Button remove = new Button(host);
                remove.setText("★");
                remove.setTextColor(0xfff5f5f7);
                remove.setBackgroundColor(0xff1a191e);
                remove.setPadding(0, 0, 0, 0);
                remove.setMinWidth(0);
                remove.setMinimumWidth(0);
                remove.setContentDescription("Remove " + item.optString("title") + " from favourites");
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            CatalogueFavourites.toggle(host,
                                    item.optString("catalogue_media", "movie"), item);
                            list.removeView(row);
                        } catch (Exception ignored) {
                            Toast.makeText(host, "Favourite could not be removed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The remove button is a 48 dp square touch target.
                int target = Math.round(48 * host.getResources().getDisplayMetrics().density);
                row.addView(remove, new LinearLayout.LayoutParams(target, target));
                list.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Heading for the provider favourites that follow in the same root.
            TextView divider = new TextView(host);
            divider.setText("Provider favourites");
            divider.setTextColor(0xff9a9eaa);
            divider.setTextSize(13);
            divider.setPadding(0, pad, 0, pad);
            root.addView(divider);
        } catch (Exception ignored) { }
    }
}

/*
 * Replaces the host activity's "Saved" page content with a shelf of saved items. install hides the
 * content layout's existing children and adds a vertical layout with four segment buttons, a count
 * line, an undo bar, a card grid and a note. refresh collects catalogue favourites and saved
 * provider entries into Item records, skips the rebuild when a signature matches the last one, and
 * hands off to apply, which filters by segment into the list the Cards adapter draws. A
 * per-activity Bookmark, kept while the session provider object stays the same, carries the chosen
 * segment and item key across reopenings. Each user action first checks current() and does nothing
 * once the activity, page, content layout or session provider has changed.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

import org.json.JSONObject;

/** Saved page shelf that shows saved catalogue and provider items in a filterable grid. */
public final class SavedShelf {
    /**
     * Key for storing the shelf on the parent layout through setTag(int, Object), so a later
     * install call finds and reuses the same instance.
     */
    private static final int TAG = 0x7f0f7b21;
    /**
     * Weak keys let a finished activity and its bookmark be collected; each activity has at most
     * one bookmark.
     */
    private static final WeakHashMap<Activity, Bookmark> bookmarks = new WeakHashMap<>();
    /**
     * scope is the session provider object the bookmark belongs to; key and tab hold the last
     * selected item and segment; returning marks that an item was opened, so the next refresh
     * should reselect it.
     */
    private static final class Bookmark { Object scope; String key; int tab; boolean returning; }
    /**
     * An entry has either catalogue or provider set, never both, and that choice decides how open
     * and setSaved treat it. key is the identity used for de-duplication, reselection and adapter
     * ids.
     */
    private static final class Item {
        String key, id, media, kind, name, art; JSONObject catalogue; Object provider;
    }
    private final Activity host;
    private final boolean isTv;
    private final LinearLayout original, root;
    private final LinearLayout undoBar;
    private final TextView count, empty, note, undoText;
    private final Button[] tabs = new Button[4];
    private final ShelfGrid grid;
    private final Cards cards;
    private final Bookmark place;
    /**
     * Holds the visibility each hidden child had before install set it GONE, so restoreOriginal
     * can put it back. Views are matched by instance, hence the identity map.
     */
    private final IdentityHashMap<View, Integer> hidden = new IdentityHashMap<>();
    private ArrayList<Item> all = new ArrayList<>(), visible = new ArrayList<>();
    /**
     * stamp is the last refresh signature; a signature is never empty, so clearing stamp forces
     * the next refresh to rebuild. missing counts saved provider ids with no matching entry, and
     * removed is the one item the undo bar can save again.
     */
    private Object scope; private int tab; private int missing; private boolean loading; private Item removed; private String stamp = "";

    /**
     * The bookmark is reused only when it belongs to the same session provider object; otherwise a
     * fresh one starts at segment 0 with no selection. The finished tree is added to parent with
     * height 0 and weight 1, so it fills the leftover height.
     */
    private SavedShelf(Activity browser, LinearLayout parent) throws Exception {
        host = browser; original = parent; isTv = PageTheme.tv(browser); scope = session();
        Bookmark existing = bookmarks.get(browser);
        place = existing != null && existing.scope == scope ? existing : new Bookmark();
        place.scope = scope; bookmarks.put(browser, place); tab = place.tab;
        root = new LinearLayout(browser); root.setTag("studio-saved-shelf"); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(4), dp(4), dp(4), dp(8)); root.setBackgroundColor(0xff0b0b0d);
        root.addView(text("My List", isTv ? 28 : 26, 0xfff2eff5));
        TextView blurb = text("Your films, series and live TV, together", 13, 0xffa2a4ae); blurb.setPadding(0, dp(6), 0, dp(18)); root.addView(blurb);
        LinearLayout segments = new LinearLayout(browser); String[] titles = {"All", "Movies", "Series", "Live TV"};
        for (int i = 0; i < 4; i++) {
            final int which = i; Button button = new Button(browser); tabs[i] = button; button.setText(titles[i]);
            button.setAllCaps(false); button.setTextSize(isTv ? 14 : 12); button.setSingleLine(true);
            button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
            button.setPadding(dp(8), 0, dp(8), 0);
            button.setTextColor(0xffece7f1); button.setStateListAnimator(null); button.setBackgroundTintList(null);
            button.setBackground(surface());
            // which is a per-iteration copy, so each listener selects its own segment.
            button.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) { choose(which); } });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(44), 1f);
            // The last button has no right margin, so the four equal-weight buttons fill the row
            // exactly.
            p.rightMargin = i == 3 ? 0 : dp(6); segments.addView(button, p);
        }
        root.addView(segments);
        // The polite live region lets screen readers announce the new count after filtering or a
        // removal.
        count = text("", 12, 0xffa2a4ae); count.setPadding(0, dp(14), 0, dp(12)); count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(count);
        undoBar = new LinearLayout(browser); undoBar.setGravity(Gravity.CENTER_VERTICAL); undoBar.setPadding(dp(12), 0, dp(4), 0);
        undoBar.setBackground(StudioShell.box(browser, 0xff202126, 8));
        undoText = text("", 12, 0xffe4dbe9); undoText.setMaxLines(2); undoBar.addView(undoText, new LinearLayout.LayoutParams(0, dp(48), 1f));
        Button undo = new Button(browser); undo.setText("Undo"); undo.setAllCaps(false); undo.setTextSize(13); undo.setTextColor(0xffe8d7f2);
        undo.setBackground(surface()); undo.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) { undo(); } });
        undoBar.addView(undo, new LinearLayout.LayoutParams(dp(76), dp(44))); undoBar.setVisibility(View.GONE); root.addView(undoBar);
        grid = new ShelfGrid(browser); grid.setTag("studio-saved-grid"); grid.setHorizontalSpacing(dp(14)); grid.setVerticalSpacing(dp(20));
        grid.setPadding(dp(3), dp(3), dp(3), dp(12)); grid.setClipToPadding(false); grid.setClipChildren(false); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // The selector draws a 2dp outline on the focused or pressed cell and nothing otherwise;
        // it is drawn on top because each card paints its own background.
        StateListDrawable selector = new StateListDrawable(); GradientDrawable focus = StudioShell.box(browser, 0, 8);
        focus.setStroke(dp(2), 0xffe8d7f2); selector.addState(new int[]{android.R.attr.state_focused}, focus);
        selector.addState(new int[]{android.R.attr.state_pressed}, focus); selector.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        grid.setSelector(selector); grid.setDrawSelectorOnTop(true); grid.setFocusable(true); grid.setFocusableInTouchMode(true); grid.setClickable(true); grid.setLongClickable(true);
        // Blocking descendant focus keeps D-pad focus on the grid, which moves by selection; cards
        // are also non-focusable. The column count set here is only a start, since ShelfGrid
        // recomputes it from the measured width.
        grid.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); grid.setVerticalScrollBarEnabled(false); grid.setNumColumns(isTv ? 5 : 2);
        cards = new Cards(); grid.setAdapter(cards);
        // Tracking selection keeps the bookmark on the focused card, so the item and segment
        // survive leaving and reopening the page.
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> ignored, View v, int position, long id) {
            if (position >= 0 && position < visible.size()) { place.key = visible.get(position).key; place.tab = tab; } }
            public void onNothingSelected(AdapterView<?> ignored) {} });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(AdapterView<?> ignored, View v, int position, long id) {
            // The bound check matters because apply can replace visible with a shorter list.
            if (position < visible.size()) open(visible.get(position)); } });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { public boolean onItemLongClick(AdapterView<?> ignored, View v, int position, long id) {
            // Returning true consumes the long press, so no click follows the menu.
            if (position < visible.size()) menu(visible.get(position)); return true; } });
        // The grid and the empty message both take height 0 and weight 1; apply shows only one of
        // them, so the visible one gets the space.
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1f));
        empty = text("", 16, 0xffc2b9ca); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(24), dp(34), dp(24), dp(34));
        root.addView(empty, new LinearLayout.LayoutParams(-1, 0, 1f));
        note = text("", 12, 0xff928998); note.setPadding(0, dp(8), 0, 0); root.addView(note);
        parent.addView(root, new LinearLayout.LayoutParams(-1, 0, 1f));
    }

    /**
     * Does nothing unless the host's page is "Saved". A shelf from another session is dropped and
     * its hidden children restored; a new shelf is built when none is attached; then refresh runs
     * and every other child of content is hidden. Any failure removes the shelf, restores the
     * children and clears the tag, leaving the page as it was.
     */
    public static void install(Activity browser) {
        LinearLayout parent = null; SavedShelf shelf = null;
        try {
            if (browser == null || !"Saved".equals(StudioShell.f(browser, "page"))) return;
            parent = (LinearLayout) StudioShell.f(browser, "content");
            shelf = parent.getTag(TAG) instanceof SavedShelf ? (SavedShelf) parent.getTag(TAG) : null;
            if (shelf != null && shelf.scope != session()) { shelf.restoreOriginal(); parent.removeView(shelf.root); shelf = null; }
            if (shelf == null || shelf.root.getParent() != parent) {
                shelf = new SavedShelf(browser, parent); parent.setTag(TAG, shelf);
            }
            shelf.refresh();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child != shelf.root) {
                    // Only the first visibility seen is stored: on a repeat install the child is
                    // already GONE, and storing that would lose its real state.
                    if (!shelf.hidden.containsKey(child)) shelf.hidden.put(child, child.getVisibility());
                    child.setVisibility(View.GONE);
                }
            }
        } catch (Throwable ignored) { if (shelf != null && parent != null) { shelf.restoreOriginal(); parent.removeView(shelf.root); parent.setTag(TAG, null); } }
    }

    /**
     * Only views still inside the original layout are restored; children removed meanwhile are
     * skipped.
     */
    private void restoreOriginal() {
        for (Map.Entry<View, Integer> entry : hidden.entrySet()) if (entry.getKey().getParent() == original) entry.getKey().setVisibility(entry.getValue());
    }
    private int dp(int value) { return StudioShell.d(host, value); }
    private TextView text(String value, int spValue, int colour) { return StudioShell.text(host, value, spValue, colour); }
    private Drawable surface() { return ControlPalette.surface(host, false); }
    private static Object field(Object source, String name) throws Exception { return StudioShell.f(source, name); }
    /**
     * The returned object is compared by identity (==) as the session scope, so a new provider
     * instance counts as a new session.
     */
    private static Object session() throws Exception {
        Field provider = Class.forName("tv.ralnenix.client.Session").getDeclaredField("provider");
        provider.setAccessible(true); return provider.get(null);
    }
    /**
     * getDeclaredMethod finds only methods declared on the exact runtime class, not inherited
     * ones; setAccessible permits private targets.
     */
    private static Object invoke(Object source, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = source.getClass().getDeclaredMethod(name, types); method.setAccessible(true); return method.invoke(source, args);
    }
    private static Object catalogue(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = Class.forName("tv.ralnenix.client.online.CatalogueFavourites").getDeclaredMethod(name, types);
        method.setAccessible(true); return method.invoke(null, args);
    }
    /**
     * Any exception, including failed reflection, counts as not current, so callers quietly do
     * nothing.
     */
    private boolean current() {
        try { return !host.isFinishing() && !host.isDestroyed() && scope == session() && "Saved".equals(field(host, "page"))
                && field(host, "content") == original && root.getParent() == original; }
        catch (Exception ignored) { return false; }
    }

    /**
     * Catalogue favourites come first, then provider entries whose id is in the host's saved set.
     * A null provider list means entries are not loaded yet, so only the catalogue items appear.
     */
    private void refresh() throws Exception {
        if (!current()) return;
        ArrayList<Item> items = new ArrayList<>(); ArrayList<String> keys = new ArrayList<>();
        @SuppressWarnings("unchecked") List<JSONObject> catalogueItems = (List<JSONObject>) catalogue("all", new Class[] {Context.class, String.class}, host, null);
        for (JSONObject catalogueItem : catalogueItems) {
            Item item = new Item(); item.catalogue = catalogueItem;
            // Id fallback chain: catalogue_key, then tmdb_id, then id; an object holding only
            // "id":"42" gets id "42".
            item.id = catalogueItem.optString("catalogue_key", catalogueItem.optString("tmdb_id", catalogueItem.optString("id")));
            item.media = catalogueItem.optString("catalogue_media", "movie"); item.kind = SavedListRules.kind(item.media);
            item.key = SavedListRules.key("catalogue", item.media, item.id); item.name = catalogueItem.optString("title", catalogueItem.optString("name", "Untitled"));
            item.art = SavedListRules.poster(catalogueItem.optString("poster_path")); items.add(item); keys.add(item.key);
        }
        @SuppressWarnings("unchecked") Set<String> saved = (Set<String>) field(host, "saved");
        Object filters = field(host, "favouriteFilters"); @SuppressWarnings("unchecked")
        List<Object> providers = filters == null ? null : (List<Object>) field(filters, "entries");
        Set<String> resolved = new HashSet<>();
        if (providers != null) for (Object provider : providers) {
            String id = String.valueOf(field(provider, "id"));
            if (!saved.contains(id)) continue;
            Item item = new Item(); item.provider = provider; item.id = id; item.name = String.valueOf(field(provider, "name"));
            item.kind = SavedListRules.kind(String.valueOf(field(provider, "kind"))); item.art = String.valueOf(field(provider, "art"));
            item.key = SavedListRules.key("provider", "", id); items.add(item); keys.add(item.key); resolved.add(id);
        }
        // loading is true only when providers are unloaded, some ids are saved, and the favourite
        // task is a Future still running.
        Object future = field(host, "favouriteTask"); loading = providers == null && saved.size() > 0 && future instanceof Future && !((Future<?>) future).isDone();
        // The signature covers the loading flag, the saved count and each item's key, name and
        // art, e.g. "false/2|k1:A:x|k2:B:y"; when unchanged, the grid and its selection are left
        // untouched.
        StringBuilder signature = new StringBuilder().append(loading).append('/').append(saved.size());
        for (Item item : items) signature.append('|').append(item.key).append(':').append(item.name).append(':').append(item.art);
        if (signature.toString().equals(stamp)) return; stamp = signature.toString();
        // missing counts saved ids that found no provider entry: 5 saved and 3 resolved gives 2
        // and the note "2 saved items are unavailable…". Catalogue items never enter this count.
        all = new ArrayList<>(SavedListRules.unique(items, keys)); missing = Math.max(0, saved.size() - resolved.size());
        note.setText(loading ? "Loading your saved provider items…" : missing > 0 ? missing + " saved item" + (missing == 1 ? " is" : "s are")
                + " unavailable in the current library. Your saved choices are kept." : "");
        note.setVisibility(note.getText().length() > 0 ? View.VISIBLE : View.GONE); apply(false);
        // returning is cleared before restore, so only the first refresh after coming back
        // reselects.
        if (place.returning) { place.returning = false; restore(); }
    }

    private void choose(int segment) {
        // Clearing the key drops the old segment's selection; apply(true) then selects the first
        // card.
        if (segment == tab) return; tab = segment; place.tab = tab; place.key = null; apply(true);
    }

    /**
     * Empty text priority: loading, then nothing collected with some missing, then nothing
     * collected at all, then a segment filter that left nothing.
     */
    private void apply(boolean focusStart) {
        visible = new ArrayList<>();
        for (Item item : all) if (SavedListRules.accepts(tab, item.kind)) visible.add(item);
        for (int i = 0; i < 4; i++) tabs[i].setSelected(i == tab);
        count.setText(visible.size() + " saved " + (visible.size() == 1 ? "item" : "items"));
        boolean showGrid = !visible.isEmpty(); grid.setVisibility(showGrid ? View.VISIBLE : View.GONE);
        empty.setVisibility(showGrid ? View.GONE : View.VISIBLE);
        empty.setText(loading ? "Loading your saved items…" : all.isEmpty() && missing > 0
                ? "Your saved items are unavailable in this library.\nReconnect to load them. Your saved choices are kept."
                : all.isEmpty() ? "Your favourites belong here\nSave a film, series or channel to build your list."
                : "Nothing available in this section yet");
        // Selection jumps to the first card only for a segment change, not for a plain refresh.
        cards.notifyDataSetChanged(); if (focusStart && showGrid) grid.setSelection(0);
    }

    private void remember(Item item) { place.key = item.key; place.tab = tab; place.returning = true; }
    /**
     * If the bookmarked item is absent from the visible list, because it was removed or filtered
     * out, nothing is selected. On TV, focus and the top-aligned selection are posted so they
     * apply after layout.
     */
    private void restore() {
        if (place.key == null) return;
        for (int i = 0; i < visible.size(); i++) if (place.key.equals(visible.get(i).key)) {
            final int index = i; grid.setSelection(index); grid.post(new Runnable() { public void run() {
                if (!current()) return; if (isTv) { grid.requestFocus(); grid.setSelectionFromTop(index, 0); } } }); return;
        }
    }

    /**
     * remember runs before opening, so the refresh on return reselects the card. On failure
     * returning is cleared so a later refresh does not jump. Provider items with a title go to a
     * host method taking that title; the rest open the channel dialog with the provider's media.
     */
    private void open(Item item) {
        if (!current()) return; remember(item);
        try {
            if (item.catalogue != null) {
                Method open = Class.forName("tv.ralnenix.client.online.MoviesCatalogue").getDeclaredMethod("openTitle", Activity.class, String.class, JSONObject.class);
                open.setAccessible(true); open.invoke(null, host, item.media, item.catalogue);
            } else { Object title = field(item.provider, "title");
                if (title != null) invoke(host, "lambda$renderFeature$77", new Class[] {Class.forName("tv.ralnenix.client.OnDemand$Title")}, title);
                else invoke(host, "channelDialog", new Class[] {Class.forName("tv.ralnenix.client.Playlist$Channel")}, field(item.provider, "media"));
            }
        } catch (Exception ignored) { place.returning = false; Toast.makeText(host, "This saved item could not open. Please try again.", Toast.LENGTH_SHORT).show(); }
    }

    private void menu(final Item item) {
        if (!current()) return;
        // The first option's label depends on kind; index 0 opens and index 1 removes.
        PageTheme.show(new AlertDialog.Builder(host).setTitle(item.name).setItems(new String[] { "Live TV".equals(item.kind) ? "Open channel" : "Open details", "Remove from My List" },
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface ignored, int selected) {
                    if (selected == 0) open(item); else remove(item); } }).setNegativeButton("Cancel", null).create());
    }

    /**
     * The toggle calls flip state, so each is made only when the current state differs from
     * wanted; state is then read again to confirm. Returns false when not current or the change
     * did not take, which remove and undo treat as failure.
     */
    private boolean setSaved(Item item, boolean wanted) throws Exception {
        if (!current()) return false; if (item.catalogue != null) {
            Class<?>[] sig = {Context.class, String.class, JSONObject.class};
            if (Boolean.TRUE.equals(catalogue("contains", sig, host, item.media, item.catalogue)) != wanted) catalogue("toggle", sig, host, item.media, item.catalogue);
            return Boolean.TRUE.equals(catalogue("contains", sig, host, item.media, item.catalogue)) == wanted;
        }
        @SuppressWarnings("unchecked") Set<String> saved = (Set<String>) field(host, "saved");
        if (saved.contains(item.id) != wanted) invoke(host, "toggle", new Class[] {String.class}, item.id);
        return ((Set<?>) field(host, "saved")).contains(item.id) == wanted;
    }

    private void remove(Item item) {
        // Only the latest removal can be undone; a second removal replaces removed. Clearing stamp
        // forces refresh to rebuild.
        try { if (!setSaved(item, false)) throw new Exception(); removed = item; place.returning = false;
            undoText.setText("Removed “" + item.name + "”"); undoBar.setVisibility(View.VISIBLE); stamp = ""; refresh();
            // On TV, focus moves to the first card, or to the segment button when the segment is
            // now empty, because the removed card no longer exists.
            if (isTv) restoreNearest();
        } catch (Exception ignored) { Toast.makeText(host, "Could not update this favourite. Please try again.", Toast.LENGTH_SHORT).show(); }
    }

    private void undo() {
        Item item = removed; if (item == null) return;
        // On failure the undo bar stays visible so the user can retry.
        try { if (!setSaved(item, true)) throw new Exception(); removed = null; undoBar.setVisibility(View.GONE); stamp = ""; refresh(); }
        catch (Exception ignored) { Toast.makeText(host, "Could not restore this favourite. Please try again.", Toast.LENGTH_SHORT).show(); }
    }

    private void restoreNearest() { grid.post(new Runnable() { public void run() {
        if (!current()) return; if (!visible.isEmpty()) { grid.requestFocus(); grid.setSelection(0); } else tabs[tab].requestFocus(); } }); }

    @SuppressWarnings({"unchecked"})
    private void artwork(ImageView target, Item item) {
        // Live TV items bind with the LOGO role and others with POSTER, looked up by constant
        // name. Any failure leaves the placeholder text showing.
        try { Object binder = field(host, "artwork"); Class<?> role = Class.forName("tv.ralnenix.client.ArtworkBinding$Role");
            Field enumField = role.getDeclaredField("Live TV".equals(item.kind) ? "LOGO" : "POSTER");
            enumField.setAccessible(true); invoke(binder, "bind", new Class[] {ImageView.class, String.class, role}, target, item.art, enumField.get(null));
        } catch (Exception ignored) {}
    }

    private final class Cards extends BaseAdapter {
        public int getCount() { return visible.size(); }
        public Object getItem(int position) { return visible.get(position); }
        public long getItemId(int position) { return visible.get(position).key.hashCode(); }
        /**
         * A new card is built on every call and recycled is ignored. Before layout the column
         * width can be below 48dp; the fallback splits the grid width, or a default, across
         * columns: phone, 2 columns, no width gives (320−14)/2 = 153dp.
         */
        public View getView(int position, View recycled, ViewGroup parent) {
            final Item item = visible.get(position); int w = grid.getColumnWidth();
            if (w < dp(48)) { int available = grid.getWidth() > 0 ? grid.getWidth() : dp(isTv ? 760 : 320);
                int columns = Math.max(1, grid.getNumColumns()); w = Math.max(dp(80), (available - (columns - 1) * dp(14)) / columns); }
            // Height follows the selected segment, not the item: width 200px gives 130px on Live
            // TV and 300px elsewhere, including channels under All.
            boolean logo = "Live TV".equals(item.kind); int posterHeight = Math.round(w * (tab == 3 ? 0.65f : 1.5f));
            LinearLayout card = new LinearLayout(host); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(3), dp(3), dp(3), dp(8));
            card.setBackground(surface()); card.setFocusable(false); card.setClickable(false); card.setLongClickable(false);
            card.setContentDescription(item.name + ", " + item.kind + ". Select to open; hold Select for options.");
            FrameLayout artFrame = new FrameLayout(host); artFrame.setBackground(StudioShell.box(host, 0xff1d2026, 7)); artFrame.setClipToOutline(true);
            // The placeholder lies beneath the image and shows the name, or LIVE TV for channels,
            // until artwork loads or when it fails.
            TextView placeholder = text(logo ? "LIVE TV" : item.name, isTv ? 15 : 14, 0xffb3a4bf); placeholder.setGravity(Gravity.CENTER);
            placeholder.setPadding(dp(12), dp(12), dp(12), dp(12));
            placeholder.setMaxLines(4); artFrame.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
            ImageView artwork = new ImageView(host); artwork.setScaleType(logo ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            if (logo) artwork.setPadding(dp(18), dp(18), dp(18), dp(18)); artwork.setContentDescription(item.name + (logo ? " logo" : " poster"));
            artFrame.addView(artwork, new FrameLayout.LayoutParams(-1, -1)); card.addView(artFrame, new LinearLayout.LayoutParams(-1, posterHeight));
            artwork(artwork, item);
            TextView name = text(item.name, isTv ? 14 : 13, 0xfff0eaf4); name.setPadding(dp(7), dp(9), dp(7), 0);
            // Exactly two lines in a fixed height keep every card in a row the same height.
            name.setMaxLines(2); name.setMinLines(2); name.setEllipsize(TextUtils.TruncateAt.END); card.addView(name, new LinearLayout.LayoutParams(-1, dp(isTv ? 42 : 40)));
            TextView kind = text(logo ? "LIVE TV" : (item.kind.equals("Series") ? "SERIES" : "FILM"), 10, 0xffaeb4be); kind.setPadding(dp(7), dp(4), dp(7), 0); card.addView(kind);
            return card; }
    }

    private final class ShelfGrid extends GridView {
        ShelfGrid(Context context) { super(context); }
        /**
         * Columns are the width in dp divided by 146 on TV, clamped to 3–6, or by 145 on phones,
         * clamped to 2–4: a 411dp phone gets 2, 720dp gets 4, a 960dp TV gets 6. Cards are
         * refreshed only when the count changes.
         */
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight); int device = Math.round(width / host.getResources().getDisplayMetrics().density);
            int columns = Math.max(isTv ? 3 : 2, Math.min(isTv ? 6 : 4, device / (isTv ? 146 : 145)));
            if (columns != getNumColumns()) { setNumColumns(columns); if (cards != null) cards.notifyDataSetChanged(); }
        }
    }
}

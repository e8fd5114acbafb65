/*
 * Replaces a panel's catalogue grid adapter with a wrapper that keeps the panel's original card
 * adapter as the data source and draws each item as a focusable poster card with a title. install
 * reads the panel's grid and cards members. The wrapper forwards count, items and ids to the
 * original adapter, and an observer registered in the constructor passes its change and invalidate
 * events on. A click on a card opens details. A long press offers a dialog that toggles the item
 * in favourites, tells the panel and redraws the grid, or shows a toast if saving fails.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.premium.PageTheme;
import tv.ralnenix.premium.PosterReuse;

/**
 * getView first tries PosterReuse for an existing card and otherwise builds one. If the grid has
 * no column width yet, the width is estimated from the screen. For example, at 1080 px with 3
 * columns, where dp(32) is 96, dp(16) is 48 and dp(12) is 36, the width is (1080 - 96 - 2 * 48) /
 * 3 = 296 and the poster height is (296 - 36) * 3 / 2 = 390. The poster loads only when
 * poster_path starts with "/", through the panel's private poster method found by reflection, and
 * any error leaves it blank. A title X with a date beginning 1999 shows as X (1999), unless that
 * text is already there. A tv item also adds its first origin country.
 */
final class CataloguePosterFavourites extends BaseAdapter { private final Object panel; private final Activity host; private final String media; private final BaseAdapter original; private CataloguePosterFavourites(Object panel, Activity host, String media, BaseAdapter original) {this.panel = panel; this.host = host; this.media = media; this.original = original; original.registerDataSetObserver(new DataSetObserver() {@Override public void onChanged() {notifyDataSetChanged();} @Override public void onInvalidated() {notifyDataSetInvalidated();}});} private int dp(int v) {return ReferenceBrowseLayout.dp(host, v);} static void install(Object p, Activity h, String m) throws Exception {((GridView) ReferenceBrowseLayout.get(p, "grid")).setAdapter(new CataloguePosterFavourites(p, h, m, (BaseAdapter) ReferenceBrowseLayout.get(p, "cards")));} @Override public int getCount() {return original.getCount();} @Override public Object getItem(int p) {return original.getItem(p);} @Override public long getItemId(int p) {return original.getItemId(p);} @Override public View getView(int p, View c, ViewGroup parent) {android.view.View reusable = PosterReuse.find(this, p, c, parent); if (reusable != null) return reusable; final JSONObject item = (JSONObject) getItem(p); int width = ((android.widget.GridView) parent).getColumnWidth(); if (width <= 0) width = (host.getResources().getDisplayMetrics().widthPixels - dp(32) - dp(16) * (ReferenceBrowseLayout.columns(host) - 1)) / ReferenceBrowseLayout.columns(host); final LinearLayout row = new LinearLayout(host); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(6), dp(6), dp(6), dp(10)); row.setMinimumHeight(ReferenceBrowseLayout.cardHeight(host, width)); StateListDrawable bg = new StateListDrawable(); GradientDrawable focus = ReferenceBrowseLayout.shape(host, 0xff1d2026, 12); focus.setStroke(dp(1), 0xffdce0e6); bg.addState(new int[]{android.R.attr.state_focused}, focus); bg.addState(new int[]{android.R.attr.state_pressed}, focus); bg.addState(new int[0], ReferenceBrowseLayout.shape(host, 0xff1a191e, 12)); row.setBackground(bg); row.setFocusable(true); row.setClickable(true); final ImageView poster = new ImageView(host); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(ReferenceBrowseLayout.shape(host, 0xff141418, 8)); poster.setClipToOutline(true); poster.setContentDescription(item.optString("title") + " poster"); row.addView(poster, new LinearLayout.LayoutParams(-1, Math.max(1, (width - dp(12)) * 3 / 2))); try { Method m = panel.getClass().getDeclaredMethod("poster", String.class, ImageView.class); m.setAccessible(true); String path = item.optString("poster_path", ""); if (path.startsWith("/")) m.invoke(panel, "https://image.tmdb.org/t/p/w342" + path, poster); } catch (Exception ignored) {} final TextView title = new TextView(host); String d = item.optString("tv".equals(media) ? "first_air_date" : "release_date", ""); String t = item.optString("title"); if (d.length() >= 4 && !t.contains("(" + d.substring(0, 4) + ")")) t = t + " (" + d.substring(0, 4) + ")"; JSONArray countries = item.optJSONArray("origin_country"); if ("tv".equals(media) && countries != null && countries.length() > 0 && !countries.optString(0).isEmpty()) t = t + " (" + countries.optString(0) + ")"; title.setText(t); title.setIncludeFontPadding(false); title.setTextColor(0xffeeeeef); title.setTextSize(14f); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); title.setMaxLines(2); title.setMinLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dp(4), dp(10), dp(3), 0); row.addView(title, new LinearLayout.LayoutParams(-1, ReferenceBrowseLayout.titleHeight(host))); row.setContentDescription(t + ". Select for details; long press for favourites."); row.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {MoviesCatalogue.panelTitle(panel, item);}}); row.setOnLongClickListener(new View.OnLongClickListener() {@Override public boolean onLongClick(View v) {final boolean fav = CatalogueFavourites.contains(host, media, item); PageTheme.show(new AlertDialog.Builder(host).setTitle(item.optString("title")).setItems(new String[]{"More info", fav ? "Remove from favourites" : "Add to favourites"}, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {if (which == 0) MoviesCatalogue.panelTitle(panel, item); else try {CatalogueFavourites.toggle(host, media, item); MoviesCatalogue.favouritesChanged(panel); notifyDataSetChanged();}catch(Exception e){Toast.makeText(host,"Favourite could not be saved",Toast.LENGTH_SHORT).show();}}}).setNegativeButton("Cancel", null)); return true;}}); PosterReuse.bind(row, item, parent, this); return row;} }

/*
 * Builds and shows a details dialog for one series on behalf of a panel object, reading the
 * panel's fields (host, destroyed, network, token) and calling its private methods (poster,
 * episodes) by reflection. open lays out placeholder text, shows the dialog, then runs a loader
 * that fetches the full series JSON on the panel's network executor. The loader posts results back
 * to the UI thread, where they are applied only while active() still holds. The primary button
 * either retries a failed load or opens the season picker built by seasons() from the loaded JSON.
 * A weak per-panel map means opening details again for the same panel dismisses the earlier
 * dialog, and the dismiss listener cancels any pending fetch.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.premium.PageTheme;

final class SeriesDetails {
  /**
   * Maps a panel to its current details dialog; weak keys and WeakReference values let the panel
   * and the dialog be collected without explicit cleanup.
   */
  private static final Map<Object, WeakReference<AlertDialog>> shown = new WeakHashMap<>();
  private static Object get(Object owner, String field) throws Exception { return ReferenceBrowseLayout.get(owner, field); }
  /**
   * getDeclaredMethod matches exact parameter types and does not search superclasses, so the
   * target must be declared on the owner's runtime class itself; setAccessible allows private
   * targets.
   */
  private static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception { Method method = owner.getClass().getDeclaredMethod(name, types); method.setAccessible(true); return method.invoke(owner, args); }

  /**
   * Returns silently if the activity is finishing or the panel is destroyed; otherwise it throws
   * when the id is invalid, and any reflection failure propagates to the caller.
   */
  static void open(final Object panel, final JSONObject movie) throws Exception {
    final Activity host = (Activity) get(panel, "host");
    if (host.isFinishing() || (Boolean) get(panel, "destroyed")) return;
    final String id = movie.optString("tmdb_id", "");
    // Only a positive decimal id without leading zeros passes: "1399" is accepted, while "0",
    // "012" and "" are rejected.
    if (!id.matches("[1-9][0-9]*")) throw new IllegalArgumentException("Series identifier missing");
    WeakReference<AlertDialog> prior = shown.get(panel);
    AlertDialog old = prior == null ? null : prior.get();
    if (old != null) old.dismiss();
    final AlertDialog dialog = new AlertDialog.Builder(host).create();
    shown.put(panel, new WeakReference<AlertDialog>(dialog));
    // One-element arrays act as mutable holders the anonymous listeners share; a null in loaded[0]
    // means the primary button must (re)load rather than open seasons.
    final JSONObject[] loaded = new JSONObject[]{null};
    final Future<?>[] task = new Future<?>[]{null};
    final boolean[] dismissed = new boolean[]{false};
    LinearLayout root = new LinearLayout(host);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(host, 20), dp(host, 20), dp(host, 20), dp(host, 16));
    root.setBackground(ReferenceBrowseLayout.shape(host, 0xff1B1924, 14));
    LimitedScroll scroll = new LimitedScroll(host);
    LinearLayout body = new LinearLayout(host);
    body.setOrientation(LinearLayout.VERTICAL);
    LinearLayout top = new LinearLayout(host);
    top.setGravity(Gravity.CENTER_VERTICAL);
    final ImageView poster = new ImageView(host);
    poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
    poster.setBackground(ReferenceBrowseLayout.shape(host, 0xff121019, 5));
    poster.setClipToOutline(true);
    poster.setContentDescription(movie.optString("title") + " poster");
    top.addView(poster, new LinearLayout.LayoutParams(dp(host, 82), dp(host, 124)));
    String path = movie.optString("poster_path", "");
    // Only paths starting with "/" are requested, at the w342 size; any failure is swallowed so
    // the dialog still shows, just without an image.
    if (path.startsWith("/")) try { call(panel, "poster", new Class<?>[]{String.class, ImageView.class}, "https://image.tmdb.org/t/p/w342" + path, poster); } catch (Exception ignored) {}
    LinearLayout facts = new LinearLayout(host);
    facts.setOrientation(LinearLayout.VERTICAL);
    TextView label = text(host, "DETAILS", 9, 0xffBCB5C5); label.setLetterSpacing(.08f); facts.addView(label);
    // The title falls back to "name" and then to "Series" when neither key is present.
    TextView title = text(host, movie.optString("title", movie.optString("name", "Series")), 22, 0xffF6F4FA); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); title.setMaxLines(4); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.topMargin = dp(host, 9); facts.addView(title, tp);
    final TextView released = text(host, metadata(movie), 12, 0xffBCB5C5); released.setPadding(0, dp(host, 10), 0, 0); facts.addView(released);
    LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, -2, 1); fp.leftMargin = dp(host, 16); top.addView(facts, fp);
    body.addView(top, new LinearLayout.LayoutParams(-1, -2));
    final TextView counts = text(host, "Loading season and episode counts…", 14, 0xffF6F4FA); counts.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); counts.setPadding(0, dp(host, 16), 0, dp(host, 2)); body.addView(counts);
    View rule = new View(host); rule.setBackgroundColor(0xff1D2026); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, dp(host, 1)); rp.topMargin = dp(host, 16); rp.bottomMargin = dp(host, 18); body.addView(rule, rp);
    TextView storyLabel = text(host, "Overview", 12, 0xffBCB5C5); storyLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); body.addView(storyLabel);
    final TextView overview = text(host, story(movie), 15, 0xffF6F4FA); overview.setLineSpacing(dp(host, 3), 1f); LinearLayout.LayoutParams op=new LinearLayout.LayoutParams(-1,-2); op.topMargin=dp(host,8); body.addView(overview,op);
    final TextView genres = text(host, "", 11, 0xffBCB5C5); genres.setPadding(0, dp(host,12), 0, 0); body.addView(genres);
    TextView disclaimer=text(host,"Counts show episodes listed in the catalogue, not verified playable streams.",10,0xffBCB5C5); disclaimer.setPadding(0,dp(host,12),0,dp(host,2)); body.addView(disclaimer);
    scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1,-2));
    // Stays disabled until a load either succeeds with at least one season or fails, which enables
    // it as a retry.
    final Button primary = button(host, "Loading seasons…", true); primary.setEnabled(false); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,dp(host,50)); bp.topMargin=dp(host,20); root.addView(primary,bp);
    LinearLayout buttons=new LinearLayout(host);
    // On success the label is re-read from the favourites store; on failure a toast is shown and
    // the label is left unchanged.
    final Button favourite=button(host, "",false); updateFavourite(favourite, host, movie); favourite.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { try { CatalogueFavourites.toggle(host, "tv", movie); updateFavourite(favourite, host, movie); MoviesCatalogue.favouritesChanged(panel); } catch (Exception error) { Toast.makeText(host, "Favourite could not be saved", Toast.LENGTH_SHORT).show(); } }});
    buttons.addView(favourite,new LinearLayout.LayoutParams(0,-1,1));
    Button back=button(host,"Back",false); back.setOnClickListener(new View.OnClickListener(){public void onClick(View view){dialog.dismiss();}}); LinearLayout.LayoutParams backp=new LinearLayout.LayoutParams(0,-1,1); backp.leftMargin=dp(host,8); buttons.addView(back,backp);
    LinearLayout.LayoutParams buttonRow=new LinearLayout.LayoutParams(-1,dp(host,50)); buttonRow.topMargin=dp(host,8); root.addView(buttons,buttonRow);
    // Stop pending work and forget this dialog once it closes.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface ignored){ dismissed[0]=true; if(task[0]!=null) task[0].cancel(true); WeakReference<AlertDialog> current=shown.get(panel); if(current!=null&&current.get()==dialog) shown.remove(panel);}});
    // Runs on the UI thread, both from open and from a retry click, so it first resets the button
    // and counts back to the loading state.
    final Runnable load = new Runnable() { public void run() {
      primary.setEnabled(false); primary.setText("Loading seasons…"); counts.setText("Loading season and episode counts…");
      // The Future is stored so dismissal can cancel the fetch; if reading the executor or
      // submitting throws, the outer catch sets the retry state directly because it is already on
      // the UI thread.
      try { task[0] = ((ExecutorService) get(panel, "network")).submit(new Runnable() { public void run() { try {
        // The response's id, read as a string, must equal the requested id, or the failure branch
        // runs instead. Genre names are joined with " · " and blank ones are skipped, so Drama, ""
        // and Crime give "Drama · Crime".
        JSONObject full = CatalogueRequests.get("tv/" + id + "?language=en-GB", (String) get(panel, "token")); if(!id.equals(full.optString("id"))) throw new Exception("Series identity mismatch"); host.runOnUiThread(new Runnable(){public void run(){ if(!active(panel,host,dialog,dismissed)) return; loaded[0]=full; counts.setText(SeriesInfoData.counts(full)); released.setText(metadata(full)); overview.setText(story(full)); JSONArray g=full.optJSONArray("genres"); StringBuilder names=new StringBuilder(); if(g!=null) for(int i=0;i<g.length();i++){JSONObject item=g.optJSONObject(i); if(item!=null&&!item.optString("name").isEmpty()){if(names.length()>0)names.append(" · ");names.append(item.optString("name"));}} genres.setText(names.toString()); boolean ready=!SeriesInfoData.seasons(full).isEmpty(); primary.setText(ready?"Choose season":"No seasons listed"); primary.setEnabled(ready);}});
      } catch(Exception error){ host.runOnUiThread(new Runnable(){public void run(){ if(!active(panel,host,dialog,dismissed)) return; loaded[0]=null; counts.setText("Season and episode counts unavailable"); primary.setText("Retry series details"); primary.setEnabled(true);}});}}});
      } catch(Exception error){ counts.setText("Series details could not load"); primary.setText("Retry series details"); primary.setEnabled(true);} }};
    // Before a successful load this is a retry; afterwards it passes the cached full JSON to the
    // season picker.
    primary.setOnClickListener(new View.OnClickListener(){public void onClick(View view){ if(loaded[0]==null) load.run(); else seasons(panel,host,dialog,movie,loaded[0]);}});
    dialog.setView(root,0,0,0,0); PageTheme.show(dialog); FirestickNavigation.dialog(dialog);
    // Width is the smaller of the screen width minus 32dp and 620dp, for example 984px on a 1080px
    // screen at density 3. The first load starts last because active() discards results unless the
    // dialog is showing.
    if(dialog.getWindow()!=null){dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);dialog.getWindow().setLayout(Math.min(host.getResources().getDisplayMetrics().widthPixels-dp(host,32),dp(host,620)),-2);} load.run();
  }

  /**
   * Lists the parsed seasons; upcoming or zero-episode rows are greyed and disabled, while a
   * missing count (-1) stays selectable. A valid pick dismisses these details before calling the
   * panel's episodes method with the season number.
   */
  private static void seasons(final Object panel, final Activity host, final AlertDialog details, final JSONObject movie, JSONObject full) {
    final List<JSONObject> values=SeriesInfoData.seasons(full);
    // Returning false from areAllItemsEnabled makes the list consult isEnabled for each row, which
    // is what lets the disabled seasons be skipped.
    ArrayAdapter<JSONObject> adapter=new ArrayAdapter<JSONObject>(host,android.R.layout.simple_list_item_1,values){@Override public boolean isEnabled(int position){JSONObject item=getItem(position); return !upcoming(item)&&SeriesInfoData.count(item,"episode_count")!=0;}@Override public View getView(int position,View reuse,ViewGroup parent){JSONObject item=getItem(position);TextView row=text(host,SeriesInfoData.seasonLabel(item)+(upcoming(item)?" · Upcoming":""),14,isEnabled(position)?0xffEEEEEF:0xff8A8790);row.setPadding(dp(host,20),dp(host,14),dp(host,20),dp(host,14));row.setMinHeight(dp(host,56));return row;} @Override public boolean areAllItemsEnabled(){return false;}};
    // The click re-checks the same rule as isEnabled, so a disabled row reaching the listener does
    // nothing; any exception, including one from the reflective call, becomes a toast.
    PageTheme.show(new AlertDialog.Builder(host)
      .setTitle(movie.optString("title") + " · Seasons").setAdapter(adapter,new DialogInterface.OnClickListener(){public void onClick(DialogInterface ignored,int which){ try{ JSONObject item=values.get(which); if(upcoming(item)||SeriesInfoData.count(item,"episode_count")==0) return; details.dismiss(); call(panel,"episodes",new Class<?>[]{JSONObject.class,int.class},movie,item.getInt("season_number")); } catch(Exception error){ Toast.makeText(host,"Episodes could not load",Toast.LENGTH_SHORT).show(); }}})
      .setNegativeButton("Back",null));
  }
  /**
   * Only a well-formed yyyy-mm-dd air date can make a season upcoming; because that form is
   * zero-padded and fixed-width, string order matches calendar order. A missing or malformed date
   * counts as already aired.
   */
  private static boolean upcoming(JSONObject season){String date=season.optString("air_date",""); return date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")&&date.compareTo(MovieBrowseData.today())>0;}
  private static void updateFavourite(Button button,Activity host,JSONObject movie){button.setText(CatalogueFavourites.contains(host,"tv",movie)?"In favourites":"Add to favourites");}
  /**
   * A blank or whitespace-only overview is replaced by a placeholder so the text view is never
   * empty.
   */
  private static String story(JSONObject movie){String overview=movie.optString("overview",""); return overview.trim().isEmpty()?"Synopsis unavailable.":overview;}
  /**
   * Takes the first four characters of first_air_date as the year and uses "rating" only when
   * vote_average is absent or not numeric. A year with a rating of 8.26 gives the year followed by
   * " · ★ 8.3"; a rating of 0 or less shows the year alone. Locale.UK keeps the decimal point.
   */
  private static String metadata(JSONObject movie){String first=movie.optString("first_air_date",""); String year=first.length()>=4?first.substring(0,4):""; double rating=movie.optDouble("vote_average",movie.optDouble("rating",0)); return year+(rating>0?(year.isEmpty()?"":" · ")+"★ "+String.format(Locale.UK,"%.1f",rating):"");}
  /**
   * Treats any reflection failure as inactive, so late results are dropped rather than applied to
   * a closed dialog or a destroyed panel.
   */
  private static boolean active(Object owner,Activity host,AlertDialog dialog,boolean[] dismissed){try{return !dismissed[0]&&dialog.isShowing()&&!host.isFinishing()&&!(Boolean)get(owner,"destroyed");}catch(Exception error){return false;}}
  /**
   * In button, p selects the primary background shade; every other style setting is the same for
   * both kinds.
   */
  private static int dp(Activity h,int v){return ReferenceBrowseLayout.dp(h,v);} private static TextView text(Activity h,String s,int sp,int c){TextView t=new TextView(h);t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setIncludeFontPadding(false);return t;} private static Button button(Activity h,String s,boolean p){Button b=new Button(h);b.setText(s);b.setAllCaps(false);b.setTextColor(0xffF6F4FA);b.setTextSize(14);b.setMinHeight(dp(h,50));b.setMinimumHeight(dp(h,50));b.setPadding(dp(h,10),0,dp(h,10),0);b.setGravity(Gravity.CENTER);b.setBackground(ReferenceBrowseLayout.shape(h,p?0xff30343C:0xff1D2026,9));return b;}
  // Caps the height at 60% of the screen minus 100dp, but never below 100dp.
  private static final class LimitedScroll extends ScrollView { private final Activity h; LimitedScroll(Activity host){super(host);h=host;setVerticalScrollBarEnabled(false);}@Override protected void onMeasure(int width,int height){super.onMeasure(width,View.MeasureSpec.makeMeasureSpec(Math.max(dp(h,100),(int)(h.getResources().getDisplayMetrics().heightPixels*.6)-dp(h,100)),View.MeasureSpec.AT_MOST));}}
}

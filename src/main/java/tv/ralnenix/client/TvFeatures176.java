/*
 * Adds television-only behaviour to activities: a screen inset the user picks, which is saved
 * under "screen_margin" in the "tv_ui176" preferences, a previous-channel history, and extra menu
 * entries. It reads private activity fields (controls, channelPanel, provider, liveChannel,
 * ownsPlayback, liveList, page) and calls switchChannel by reflection, so those members must be
 * declared on the activity's own class; reflection failures are swallowed or shown as a toast.
 * main records each activity's root view so resume can rerun TvScreenFit217 on it, and player
 * applies the inset to the player controls and channel panel. append and action work as a pair,
 * first delegating to CinemaMenu208 and then adding and handling "Previous channel" and "TV screen
 * fit".
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;

import tv.ralnenix.premium.PageTheme;

public final class TvFeatures176 {
  /**
   * One history is shared by the whole process: note adds to it, previous reads from it and clear
   * empties it.
   */
  private static final TvState176.History history = new TvState176.History();
  /**
   * Weak keys keep one Padding object per view only while that view is reachable, so repeated
   * adjustments of the same view go through the same object.
   */
  private static final WeakHashMap<View, TvState176.Padding> padding = new WeakHashMap<View, TvState176.Padding>();
  private static final WeakHashMap<View, TvState176.Padding> margins = new WeakHashMap<View, TvState176.Padding>();
  private static final WeakHashMap<Activity, WeakReference<View>> roots = new WeakHashMap<Activity, WeakReference<View>>();

  /**
   * getDeclaredField searches only the runtime class itself, not its superclasses, so a field
   * declared on a parent class throws NoSuchFieldException.
   */
  private static Object field(Object object, String name) throws Exception {
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }

  /**
   * The method must be declared on the runtime class itself with exactly these parameter types;
   * any exception it throws surfaces as InvocationTargetException.
   */
  private static void invoke(Object object, String name, Class<?>[] types, Object... arguments) throws Exception {
    Method method = object.getClass().getDeclaredMethod(name, types);
    method.setAccessible(true);
    method.invoke(object, arguments);
  }

  private static boolean tv(Activity activity) {
    return activity != null && !activity.isFinishing() && TvUi.television(activity);
  }

  /**
   * The stored step is normalized by TvState176.margin and then converted from dp to pixels; a
   * margin of 16 at density 1.5 gives 24px.
   */
  private static int extra(Activity activity) {
    int step = activity.getSharedPreferences("tv_ui176", Activity.MODE_PRIVATE).getInt("screen_margin", 0);
    return Math.round(TvState176.margin(step) * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Creates the Padding for a view the first time that view is seen.
   */
  private static int[] adjusted(WeakHashMap<View, TvState176.Padding> map, View view, int[] value, int extra) {
    TvState176.Padding padding = map.get(view);
    if (padding == null) { padding = new TvState176.Padding(); map.put(view, padding); }
    return padding.apply(value, extra);
  }

  private static void pad(View view, int extra) {
    if (view == null) return;
    int[] current = new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
    int[] next = adjusted(padding, view, current, extra);
    // setPadding is called only when the values differ, avoiding a redundant layout pass.
    if (!Arrays.equals(current, next)) view.setPadding(next[0], next[1], next[2], next[3]);
  }

  public static void main(final Activity a, View root) {
    if (!tv(a) || root == null) return;
    roots.put(a, new WeakReference<View>(root));
    // The computed inset is discarded here.
    extra(a);
    TvScreenFit217.apply(root);
  }

  public static void resume(Activity a) {
    if (!tv(a)) return;
    WeakReference<View> reference = roots.get(a);
    // Does nothing if main was never called for this activity or its root has been collected.
    if (reference == null || reference.get() == null) return;
    View root = reference.get();
    extra(a);
    TvScreenFit217.apply(root);
  }

  public static void player(Activity a) {
    if (!tv(a)) return;
    try {
      // Records the current channel in the history before the layout is adjusted.
      note(a);
      int extra = extra(a);
      pad((View) field(a, "controls"), extra);
      View channels = (View) field(a, "channelPanel");
      // Margins are adjusted only when the panel's params support them, and the params are set
      // again so the new values are applied.
      if (channels != null && channels.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) channels.getLayoutParams();
        int[] current = new int[]{params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin};
        int[] next = adjusted(margins, channels, current, extra);
        if (!Arrays.equals(current, next)) {
          params.setMargins(next[0], next[1], next[2], next[3]);
          channels.setLayoutParams(params);
        }
      }
    } catch (Exception ignored) {}
  }

  public static void addScreenFit(final Activity a, final LinearLayout layout) {
    if (!tv(a) || layout == null) return;
    layout.addView(TvUi.button(a, "TV screen fit", new Runnable() { public void run() { screenFit(a); } }));
  }

  public static void screenFit(final Activity a) {
    if (!tv(a)) return;
    final int[] values = new int[]{0, 8, 16, 24};
    int current = TvState176.margin(a.getSharedPreferences("tv_ui176", Activity.MODE_PRIVATE).getInt("screen_margin", 0));
    int selected = 0;
    // The stored margin is matched against the option values, which are in the same order as the
    // labels; with no match the dialog preselects Standard.
    for (int i = 0; i < values.length; i++) if (values[i] == current) selected = i;
    PageTheme.show(new AlertDialog.Builder(a).setTitle("TV screen fit")
      .setSingleChoiceItems(new String[]{"Standard", "Small inset", "Medium inset", "Large inset"}, selected, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Ignores out-of-range choices and activities that are finishing or no longer on a
          // television.
          if (which < 0 || which >= values.length || !tv(a)) return;
          // SharedPreferences.apply updates the in-memory values immediately, so the resume and
          // player calls that follow already read the new margin.
          a.getSharedPreferences("tv_ui176", Activity.MODE_PRIVATE).edit().putInt("screen_margin", values[which]).apply();
          resume(a);
          player(a);
          dialog.dismiss();
        }
      }).setNegativeButton("Close", null));
  }

  public static void note(Activity a) {
    if (!tv(a)) return;
    try {
      Object owner = field(a, "ownsPlayback");
      Xtream.Connection provider = (Xtream.Connection) field(a, "provider");
      Playlist.Channel current = (Playlist.Channel) field(a, "liveChannel");
      // Records the channel only if the activity owns playback, its provider is the session's
      // current provider, the channel can be switched to, and its name is not a section label.
      if (Boolean.TRUE.equals(owner) && provider == Session.provider && current != null && LiveBrowser.canSwitch(current, provider) && !ChannelLabels.section(current.name)) {
        history.note(provider, Session.channels, current, current.id);
      }
    } catch (Exception ignored) {}
  }

  private static Playlist.Channel previous(Activity a) {
    try {
      Xtream.Connection provider = (Xtream.Connection) field(a, "provider");
      Playlist.Channel current = (Playlist.Channel) field(a, "liveChannel");
      Object value = history.previous(provider, Session.channels, current == null ? null : current.id);
      // The candidate is returned only when the provider still matches the session and the channel
      // can be switched to; any reflection failure returns null.
      return provider == Session.provider && value instanceof Playlist.Channel && LiveBrowser.canSwitch((Playlist.Channel) value, provider) ? (Playlist.Channel) value : null;
    } catch (Exception e) { return null; }
  }

  public static void append(Activity a, List<String> entries) {
    // CinemaMenu208 adds its entries first, even on non-television devices.
    CinemaMenu208.append(a, entries);
    if (!tv(a) || entries == null) return;
    // The current channel is noted first so the history is up to date before previous is asked.
    note(a);
    if (previous(a) != null) entries.add("Previous channel");
    entries.add("TV screen fit");
  }

  public static boolean action(final Activity a, String action) {
    if (CinemaMenu208.action(a, action)) return true;
    if (!"TV screen fit".equals(action) && !"Previous channel".equals(action)) return false;
    // On non-television devices these two actions are reported as handled but do nothing.
    if (!tv(a)) return true;
    if ("TV screen fit".equals(action)) { screenFit(a); return true; }
    if (!"Previous channel".equals(action)) return false;
    try {
      Playlist.Channel channel = previous(a);
      // Switches only while the activity owns playback; with no usable previous channel a toast
      // explains why instead.
      if (channel != null && Boolean.TRUE.equals(field(a, "ownsPlayback"))) invoke(a, "switchChannel", new Class<?>[]{Playlist.Channel.class}, channel);
      else Toast.makeText(a, "No previous channel in this library", Toast.LENGTH_SHORT).show();
    } catch (Exception e) { Toast.makeText(a, "Previous channel is unavailable", Toast.LENGTH_SHORT).show(); }
    return true;
  }

  public static void shortcuts(final Activity a, final ListView list) {
    if (!tv(a) || list == null) return;
    // Captures the provider, library and adapter as they are at install time; a later long press
    // does nothing if any of them, the activity's liveList or its page has changed.
    final Object provider = Session.provider;
    final Object library = Session.channels;
    final ListAdapter adapter = list.getAdapter();
    list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
        try {
          if (!tv(a) || Session.provider != provider || Session.channels != library || list.getAdapter() != adapter || field(a, "liveList") != list || !"Channels".equals(field(a, "page"))) return true;
          // A long press on a valid row acts as an ordinary click, and the listener always returns
          // true, so the long press is always consumed.
          if (position >= 0 && position < list.getCount()) list.performItemClick(row, position, id);
        } catch (Exception ignored) {}
        return true;
      }
    });
  }

  /**
   * Empties the shared channel history.
   */
  public static void clear() { history.clear(); }
}

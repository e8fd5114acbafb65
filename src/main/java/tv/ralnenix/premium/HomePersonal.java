/*
 * Inserts a Continue Watching row under the home hero and keeps the favourites rail right after
 * it. apply makes one HomePersonal per home view, caches it under a view tag and calls refresh on
 * every call. refresh reorders the rail and renames its "Favourites" labels. On its first run
 * only, it tries a home data sync and a fallback home selection. It rebuilds the row only when the
 * host's continueTitles object changes: the host's continueRail method fills the row, and refine
 * then restyles it.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Adds a Continue Watching row to the Studio home surface, reusing the
 * host's existing home state.
 */
final class HomePersonal {
  /**
   * View tag key that holds the cached HomePersonal for a home view.
   */
  private static final int KEY = 2131721105;
  /**
   * Last continueTitles object rendered. It is compared by reference, so a list changed in place
   * is not rendered again.
   */
  Object rendered;
  /**
   * Set before the sync is tried, so the sync and the fallback run at most once per instance even
   * when they fail.
   */
  boolean synced;
  final View home;
  final Activity host;
  final LinearLayout root;
  final LinearLayout continuing;

  /**
   * Throws if home is not a LinearLayout or its host field is not an Activity; apply then caches
   * nothing and tries again on its next call. The row starts hidden, right after the hero; if the
   * hero is not a child of root, indexOfChild gives -1 and the row goes first.
   */
  HomePersonal(View home) throws Exception {
    this.home = home;
    host = (Activity) StudioShell.readField(home, "host");
    root = (LinearLayout) home;
    continuing = new LinearLayout(host);
    continuing.setOrientation(LinearLayout.VERTICAL);
    continuing.setTag("studio-home-continuing");
    continuing.setVisibility(View.GONE);
    View hero = (View) StudioShell.readField(home, "hero");
    root.addView(
        continuing,
        root.indexOfChild(hero) + 1,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  static void apply(View home) {
    try {
      HomePersonal personal =
          (HomePersonal) home.getTag(KEY);
      if (personal == null) {
        personal = new HomePersonal(home);
        home.setTag(KEY, personal);
      }
      personal.refresh();
    } catch (Exception ignored) {
      // Best effort: failures leave the home unchanged.
    }
  }

  /**
   * Looks up only methods declared on the target's own class, not inherited ones, and lifts access
   * checks; an absent method throws NoSuchMethodException.
   */
  static Object invoke(Object target, String name, Class<?>[] types, Object... values)
      throws Exception {
    Method method = target.getClass().getDeclaredMethod(name, types);
    method.setAccessible(true);
    return method.invoke(target, values);
  }

  void refresh() throws Exception {
    LinearLayout favouriteRail =
        (LinearLayout) StudioShell.readField(home, "favouriteRail");
    LinearLayout rails = (LinearLayout) StudioShell.readField(home, "rails");
    // The rail belongs at the slot after the row; Math.min keeps the insert index within the child
    // count.
    int railTarget = root.indexOfChild(continuing) + 1;
    if (root.indexOfChild(favouriteRail) != railTarget) {
      root.removeView(favouriteRail);
      root.addView(favouriteRail, Math.min(railTarget, root.getChildCount()));
    }
    rename(favouriteRail);
    // One-time home data sync, then a fallback home selection if nothing is loaded yet.
    if (!synced) {
      synced = true;
      try {
        // The sync method is found by name and by a single parameter that accepts the host, then
        // called statically; a missing class or method is ignored.
        Class<?> data = Class.forName("tv.ralnenix.client.premium.HomeData");
        Method deployed = null;
        for (Method method : data.getDeclaredMethods()) {
          if ("sync".equals(method.getName())
              && method.getParameterTypes().length == 1
              && method.getParameterTypes()[0].isInstance(host)) {
            deployed = method;
            break;
          }
        }
        if (deployed != null) {
          deployed.setAccessible(true);
          deployed.invoke(null, host);
        }
      } catch (Exception ignored) {
      }
      try {
        // Asks the host to select home only when no home movies are loaded and no selection is
        // already running.
        if (StudioShell.readField(host, "homeMovies") == null
            && !Boolean.TRUE.equals(StudioShell.readField(host, "selectingHome"))) {
          invoke(host, "selectHome", new Class<?>[0]);
        }
      } catch (Exception ignored) {
      }
    }

    Object titles = StudioShell.readField(host, "continueTitles");
    if (titles != rendered) {
      rendered = titles;
      continuing.removeAllViews();
      if (titles instanceof List && !((List<?>) titles).isEmpty()) {
        // The host builds the row's children itself; refine then adjusts what it built.
        invoke(host, "continueRail", new Class<?>[] {LinearLayout.class}, continuing);
        continuing.setVisibility(View.VISIBLE);
        refine(continuing);
      } else {
        continuing.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Walks the whole subtree. Buttons are skipped, so only plain labels reading exactly
   * "Favourites" become "My List".
   */
  private void rename(View view) {
    if (view instanceof TextView && !(view instanceof Button)) {
      TextView text = (TextView) view;
      if ("Favourites".equals(text.getText().toString())) {
        text.setText("My List");
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        rename(group.getChildAt(index));
      }
    }
  }

  /**
   * Walks the row's subtree: it hides the removal hint, styles the header, tints progress bars and
   * pads horizontal scroll views with a 20 dp margin.
   */
  private void refine(View view) {
    int margin = StudioShell.dp(host, 20);
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      String value = text.getText().toString();
      if (value.equals("Hold a title to remove it from this row")) {
        text.setVisibility(View.GONE);
      } else if (value.equals("Continue watching")) {
        // 21 on TV layouts and 19 elsewhere; setTextSize with one argument uses sp.
        text.setTextSize(PageTheme.tv(host) ? 21 : 19);
        text.setTextColor(0xfff0ebf4);
        text.setPadding(margin, StudioShell.dp(host, 14), 0, StudioShell.dp(host, 10));
      }
    }
    if (view instanceof ProgressBar) {
      ProgressBar progress = (ProgressBar) view;
      progress.setProgressTintList(
          ColorStateList.valueOf(0xffaeb4be));
      progress.setProgressBackgroundTintList(
          ColorStateList.valueOf(0xff1d2026));
    }
    if (view instanceof HorizontalScrollView) {
      view.setPadding(margin, 0, margin, StudioShell.dp(host, 8));
      ((HorizontalScrollView) view).setClipToPadding(false);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        refine(group.getChildAt(index));
      }
    }
  }
}

/*
 * Resizes and restyles the home hero for the featured title at the current position. It reads the
 * home view's artwork frame, featured list, position, hero and pager with StudioShell.readField,
 * sets the hero height from the font scale, then walks the artwork children to size the image and
 * the copy column and to shade a plain View. A signature tag on each child skips children already
 * laid out for the same width, height and poster mode. Any exception ends the pass silently.
 */
package tv.ralnenix.premium;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

final class HomeHero {
  /**
   * View tag key under which each artwork child keeps the signature of its last applied layout.
   */
  private static final int SIGNATURE_TAG = 2131721217;

  static void apply(View home, boolean awaiting) {
    try {
      FrameLayout artwork = (FrameLayout) StudioShell.readField(home, "artwork");
      List<JSONObject> featured =
          (List<JSONObject>) StudioShell.readField(home, "featured");
      int index = ((Number) StudioShell.readField(home, "position")).intValue();
      View hero = (View) StudioShell.readField(home, "hero");
      TextView pager = (TextView) StudioShell.readField(home, "pager");
      // The pager's visibility is set before the early return, so it follows the featured count
      // even when nothing else is laid out.
      pager.setVisibility(featured.size() > 1 ? View.VISIBLE : View.GONE);
      // Layout runs only when the caller passes awaiting as true and the position points at a real
      // entry; an empty list or a stale index returns here.
      if (!awaiting || featured.isEmpty() || index < 0 || index >= featured.size()) return;
      JSONObject title = featured.get(index);
      // A missing or empty backdrop_path marks the title as poster-only, which changes the image
      // width, the scale type and the shade.
      boolean poster = title.optString("backdrop_path", "").isEmpty();
      int height = StudioShell.dp(
          home.getContext(), HeroRules.height(home.getResources().getConfiguration().fontScale));
      ViewGroup.LayoutParams hp = hero.getLayoutParams();
      if (hp.height != height) {
        hp.height = height;
        hero.setLayoutParams(hp);
      }
      int measured = artwork.getWidth();
      // Before the first layout the width is 0, so the screen width minus 200 dp is used, with a
      // floor of 320 dp; a 960 dp screen gives 760 dp.
      if (measured <= 0) {
        measured = StudioShell.dp(
            home.getContext(),
            Math.max(320, home.getResources().getConfiguration().screenWidthDp - 200));
      }
      int art = HeroRules.imageWidth(measured, height, poster);
      int copy = HeroRules.copyWidth(measured, height);
      for (int child = 0; child < artwork.getChildCount(); child++) {
        View native_v = artwork.getChildAt(child);
        // The signature joins width, height and poster mode, for example "1520:600:false". A
        // matching tag means the child already has these settings.
        String signature = measured + ":" + height + ":" + poster;
        if (signature.equals(native_v.getTag(SIGNATURE_TAG))) continue;
        native_v.setTag(SIGNATURE_TAG, signature);
        if (native_v instanceof ImageView) {
          ImageView image = (ImageView) native_v;
          image.setLayoutParams(new FrameLayout.LayoutParams(
              art, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
          image.setAdjustViewBounds(false);
          image.setScaleType(
              poster ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
          image.setBackgroundColor(0xff0b0b0d);
          image.setContentDescription(
              title.optString("title", title.optString("name", "Featured title"))
              + (poster ? " poster" : " backdrop"));
        } else if (native_v instanceof LinearLayout
            && "studio-feature-copy".equals(native_v.getTag())) {
          FrameLayout.LayoutParams cp = (FrameLayout.LayoutParams) native_v.getLayoutParams();
          if (cp.width != copy) {
            cp.width = copy;
            native_v.setLayoutParams(cp);
          }
          ((LinearLayout) native_v).setGravity(Gravity.START);
        } else if (native_v.getClass() == View.class) {
          native_v.setBackground(new HeroShade(art, poster));
        }
      }
    } catch (Exception ignored) {
      // Best effort: layout errors are ignored.
    }
  }
}

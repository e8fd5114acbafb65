/*
 * Rearranges the F1 page when PageTheme.tv holds, moving the race panel that holds the circuit
 * view together with the timing strip only once. At 700 dp of content width or more they share a
 * row, with the weather panel below the strip in a right-hand rail; below that width they stack.
 * The tower is then reinserted one place after their old position. Every call sets the circuit
 * view's height and drops a CircuitInk foreground, and any error is ignored.
 */
package tv.ralnenix.premium;

import tv.ralnenix.client.R;
import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

final class F1TvLayout {
  private static final int KEY = R.id.studio_f1_tv_layout;

  static boolean dispatch(Activity activity, KeyEvent event) { return F1Repair.dispatch(activity, event); }

  private static int dp(View v, int value) { return StudioShell.d(v.getContext(), value); }

  static void apply(View root, LinearLayout content, LinearLayout strip, Button one, Button two, Button three, Button four) {
    if (!PageTheme.tv(root.getContext())) return;
    try {
      View live = (View) StudioShell.f(root, "circuit");
      if (live == null || !F1Repair.inside(live, content) || !(live.getParent() instanceof View)) return;
      View race = (View) live.getParent();
      int width = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
      // Zero width means the root has not been measured yet, so nothing changes until a later
      // call.
      if (width <= 0) return;
      // The KEY tag on strip records that the move was done, so later calls only adjust the
      // height.
      if (strip.getTag(KEY) == null && race.getParent() == content && strip.getParent() == content) {
        strip.setTag(KEY, true);
        F1TvPresentation.card(strip);
        // The earlier of the two old positions, read before either view is removed, becomes the
        // insertion point.
        int index = Math.min(content.indexOfChild(race), content.indexOfChild(strip));
        content.removeView(race);
        content.removeView(strip);
        // Width is compared in dp; for example 1920 px at density 2 gives 960 dp, so the
        // side-by-side row is built.
        if (width / root.getResources().getDisplayMetrics().density >= 700f) {
          LinearLayout row = new LinearLayout(root.getContext()); row.setTag("studio-f1-split"); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.TOP);
          LinearLayout.LayoutParams raceLp = new LinearLayout.LayoutParams(0, -2, 1.35f); raceLp.rightMargin = dp(root, 12); row.addView(race, raceLp);
          LinearLayout rail = new LinearLayout(root.getContext()); rail.setOrientation(LinearLayout.VERTICAL);
          rail.addView(strip, new LinearLayout.LayoutParams(-1, -2));
          Object weather = StudioShell.f(root, "weatherLabel");
          if (weather instanceof View && ((View) weather).getParent() instanceof View) {
            View panel = (View) ((View) weather).getParent();
            if (panel.getParent() == content) { content.removeView(panel); rail.addView(panel, new LinearLayout.LayoutParams(-1, -2)); }
          }
          row.addView(rail, new LinearLayout.LayoutParams(0, -2, 1f)); content.addView(row, index, new LinearLayout.LayoutParams(-1, -2));
        } else { content.addView(race, index, new LinearLayout.LayoutParams(-1, -2)); content.addView(strip, index + 1, new LinearLayout.LayoutParams(-1, -2)); }
        Object tower = StudioShell.f(root, "tower");
        if (tower instanceof View && ((View) tower).getParent() == content) {
          View leaderboard = (View) tower; content.removeView(leaderboard);
          content.addView(leaderboard, Math.min(index + 1, content.getChildCount()), new LinearLayout.LayoutParams(-1, -2));
        }
      }
      // 240 dp in the split layout and 260 dp when stacked, applied only when the current height
      // differs.
      int circuitHeight = width / root.getResources().getDisplayMetrics().density >= 700f ? 240 : 260;
      ViewGroup.LayoutParams params = live.getLayoutParams();
      if (params.height != dp(root, circuitHeight)) { params.height = dp(root, circuitHeight); live.setMinimumHeight(params.height); live.setLayoutParams(params); }
      if (live.getForeground() instanceof CircuitInk) live.setForeground(null);
    } catch (Exception ignored) {}
  }
}

/*
 * Restyles the F1 page for a dark TV look in order: background, navigation tabs, cards for content
 * panels, text sizes and colours across the tree, a two-column team legend, the timing tower and
 * the live label. Each change is marked with a resource-id tag, so repeated calls skip views
 * already styled. F1Repair.apply runs before and again after F1Watch.apply, ahead of the tree
 * walk. Any exception silently ends the remaining steps.
 */
package tv.ralnenix.premium;

import tv.ralnenix.client.R;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class F1TvPresentation {
  private static final int STYLE = R.id.studio_f1_tv_typography;
  private static final int ROW = R.id.studio_f1_tv_timing_row;
  private static final int CARD = R.id.studio_f1_tv_card;
  private static final int LEGEND = 2131722116;
  private static int dp(View v, int value) { return StudioShell.d(v.getContext(), value); }

  public static void apply(View v) {
    try {
      F1Repair.apply(v); if (v.getTag(STYLE) == null) { v.setTag(STYLE, true); v.setBackgroundColor(0xFF0B0B0B); }
      tabs(v);
      LinearLayout content = (LinearLayout) StudioShell.f(v, "content");
      // Only direct LinearLayout children of content become cards.
      for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof LinearLayout) card((LinearLayout) content.getChildAt(i));
      F1Watch.apply(v, content);
      F1Repair.apply(v); walk(v);
      legend(content);
      Object tower = StudioShell.f(v, "tower"); if (tower instanceof LinearLayout && F1Repair.inside((View) tower, content)) timing((LinearLayout) tower);
      Object live = StudioShell.f(v, "liveLabel");
      if (live instanceof TextView && ((TextView) live).getTag(CARD) == null) { TextView label = (TextView) live; label.setTag(CARD, true); label.setTextSize(11); label.setTextColor(0xFFB8B8B8); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); label.setPadding(0, dp(v, 4), 0, dp(v, 8)); }
    } catch (Exception ignored) {}
  }

  /**
   * Collects the Button values of the navigation map and treats the first button's parent as the
   * tab row. It stretches that row to the root's inner width minus the outer parent's padding,
   * stopping when that width is not positive, as before layout. Each untagged button gets an equal
   * weighted share, 42 dp tall, with a 6 dp gap after all but the last in map order, and a
   * Constructors label becomes Teams.
   */
  private static void tabs(View root) throws Exception {
    Object map = StudioShell.f(root, "navigation"); if (!(map instanceof Map)) return;
    List<Button> buttons = new ArrayList<>(); for (Object value : ((Map<?, ?>) map).values()) if (value instanceof Button) buttons.add((Button) value);
    if (buttons.isEmpty() || !(buttons.get(0).getParent() instanceof LinearLayout)) return;
    LinearLayout tabs = (LinearLayout) buttons.get(0).getParent();
    int width = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
    if (tabs.getParent() instanceof View) { View outer = (View) tabs.getParent(); width -= outer.getPaddingLeft() + outer.getPaddingRight(); } if (width <= 0) return;
    ViewGroup.LayoutParams row = tabs.getLayoutParams(); if (row.width != width) { row.width = width; tabs.setLayoutParams(row); }
    for (int i = 0; i < buttons.size(); i++) { Button b = buttons.get(i); if (b.getTag(CARD) != null) continue; b.setTag(CARD, true); b.setTextSize(12); b.setPadding(dp(root, 6), 0, dp(root, 6), 0); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(root, 42), 1f); p.rightMargin = i + 1 < buttons.size() ? dp(root, 6) : 0; b.setLayoutParams(p); if ("Constructors".contentEquals(b.getText())) b.setText("Teams"); }
  }

  /**
   * Skips panels already carded and the split row that F1TvLayout builds; the rest get a
   * StudioShell.box background, 14 dp side and 12 dp top and bottom padding, and a 12 dp bottom
   * margin set only when different.
   */
  static void card(LinearLayout panel) {
    if (panel.getTag(CARD) != null || "studio-f1-split".equals(panel.getTag())) return;
    panel.setTag(CARD, true);
    GradientDrawable background = StudioShell.box(panel.getContext(), 0xFF141414, 6); dp(panel, 1);
    panel.setBackground(background); panel.setPadding(dp(panel, 14), dp(panel, 12), dp(panel, 14), dp(panel, 12));
    ViewGroup.LayoutParams layout = panel.getLayoutParams(); if (layout instanceof LinearLayout.LayoutParams) { LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) layout; if (p.bottomMargin != dp(panel, 12)) { p.bottomMargin = dp(panel, 12); panel.setLayoutParams(p); } }
  }

  /**
   * Recursively restyles each untagged non-button TextView once, skipping surface, texture and web
   * views and anything inside them. Sizes are read back in sp: 48 px at scaledDensity 2 is 24 sp,
   * which becomes 19 sp medium; 12 sp or less becomes 11, anything between becomes 13, and four
   * listed colours become one grey.
   */
  private static void walk(View v) {
    if (v instanceof SurfaceView || v instanceof TextureView || v instanceof WebView) return;
    if (v instanceof TextView && !(v instanceof Button) && v.getTag(STYLE) == null) {
      v.setTag(STYLE, true); TextView text = (TextView) v; float sp = text.getTextSize() / v.getResources().getDisplayMetrics().scaledDensity; text.setIncludeFontPadding(false); text.setLineSpacing(dp(v, 2), 1.0f);
      if (sp >= 19) { text.setTextSize(19); text.setTextColor(0xFFEEEEEE); text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }
      else { text.setTextSize(sp <= 12 ? 11 : 13); int c = text.getCurrentTextColor(); if (c == 0xFFADAAED || c == 0xFFA999AF || c == 0xFFADAAAD || c == 0xFFAAA0B3) text.setTextColor(0xFFA9A9A9); }
    }
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i));
  }

  /**
   * Finds content rows whose first TextView starts with Teams ·, retitles them and regroups their
   * remaining TextView labels into horizontal pairs of equal width, so five labels give rows of 2,
   * 2 and 1. The LEGEND tag prevents a second regroup.
   */
  private static void legend(LinearLayout content) {
    for (int item = 0; item < content.getChildCount(); item++) {
      View child = content.getChildAt(item); if (!(child instanceof LinearLayout)) continue;
      LinearLayout row = (LinearLayout) child;
      if (row.getChildCount() < 2 || !(row.getChildAt(0) instanceof TextView) || row.getTag(LEGEND) != null) continue;
      TextView title = (TextView) row.getChildAt(0);
      if (!title.getText().toString().startsWith("Teams ·")) continue;
      row.setTag(LEGEND, true); title.setText("Team colours");
      ArrayList<View> labels = new ArrayList<>();
      for (int i = 1; i < row.getChildCount(); i++) if (row.getChildAt(i) instanceof TextView) labels.add(row.getChildAt(i));
      for (View value : labels) row.removeView(value);
      for (int i = 0; i < labels.size(); i += 2) {
        LinearLayout pair = new LinearLayout(row.getContext()); pair.setOrientation(LinearLayout.HORIZONTAL);
        for (int j = i; j < Math.min(labels.size(), i + 2); j++) pair.addView(labels.get(j), new LinearLayout.LayoutParams(0, dp(row, 28), 1f));
        row.addView(pair, new LinearLayout.LayoutParams(-1, -2));
      }
    }
  }

  /**
   * Styles each untagged tower row that has at least five children. Rows without an Integer tag
   * are compact: 32 dp tall with smaller grey text and no background change. Other rows lose their
   * focus listener and get a focus selector over stripes that alternate by child index. Cell 1
   * takes the remaining width and up to two lines, while cells 0, 2, 3 and 4 get fixed widths of
   * 36, 88, 64 and 36 dp.
   */
  private static void timing(LinearLayout tower) {
    for (int row = 0; row < tower.getChildCount(); row++) {
      View child = tower.getChildAt(row); if (!(child instanceof LinearLayout) || child.getTag(ROW) != null) continue;
      LinearLayout r = (LinearLayout) child; if (r.getChildCount() < 5) continue; r.setTag(ROW, true);
      boolean compact = !(r.getTag() instanceof Integer);
      r.setPadding(dp(r, 10), dp(r, 8), dp(r, 10), dp(r, 8)); r.setMinimumHeight(dp(r, compact ? 32 : 44));
      if (!compact) { r.setOnFocusChangeListener(null); StateListDrawable selector = new StateListDrawable(); GradientDrawable focus = StudioShell.box(r.getContext(), 0xFF292929, 4); dp(r, 2); selector.addState(new int[]{android.R.attr.state_focused}, focus); selector.addState(new int[]{}, StudioShell.box(r.getContext(), row % 2 == 0 ? 0xFF191919 : 0xFF141414, 4)); r.setBackground(selector); }
      int[] widths = {36, 0, 88, 64, 36};
      for (int i = 0; i < 5; i++) if (r.getChildAt(i) instanceof TextView) { TextView cell = (TextView) r.getChildAt(i); cell.setTextSize(compact ? 10 : 12); cell.setMaxLines(i == 1 ? 2 : 1); cell.setEllipsize(TextUtils.TruncateAt.END); cell.setGravity(Gravity.CENTER_VERTICAL | (i == 0 || i == 1 ? Gravity.START : Gravity.END)); if (i != 1) cell.setTextColor(compact ? 0xFF999999 : 0xFFDDDDDD); cell.setLayoutParams(new LinearLayout.LayoutParams(i == 1 ? 0 : dp(r, widths[i]), -2, i == 1 ? 1 : 0)); }
    }
  }
}

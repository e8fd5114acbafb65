/*
 * Restyles connection and feature screens for a dark theme. connection applies NativeLoginStyle,
 * then sets a gradient shell and a bordered card behind the wrapper, and walks the tree with
 * neutral to recolour inputs, buttons and labels. It then repaints close as primary, runs
 * MobileLoginLayout and rebuilds the loading panel with compact. compact strips a LoadingPanel and
 * reassembles its status, motion line, stage labels and cancel button under a new heading. feature
 * recolours "Watch" buttons and passes every view to NavigationPrimary.apply before
 * FireTvPolish.finish, and paging hides a row's non-label children.
 */
package tv.ralnenix.client;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.ralnenix.premium.FireTvPolish;

public final class NativeConnectionStyle {
  private static final int CARD = 0xFF23262D;
  private static final int LINE = 0xFF40434B;
  private static final int TEXT = 0xFFF3F4F7;
  private static final int MUTED = 0xFFB4B7C1;
  private static final int PURPLE = 0xFF30343C;

  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * 12 dp corners; the stroke colour and a 1 dp width are handed to ButtonBorder172.clear.
   */
  private static GradientDrawable surface(Context context, int color, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(context, 12));
    ButtonBorder172.clear(drawable, dp(context, 1), stroke);
    return drawable;
  }

  public static void paging(LinearLayout row) {
    if (row == null) return;
    for (int index = row.getChildCount() - 1; index >= 0; index--) {
      View child = row.getChildAt(index);
      // Only plain text labels stay; buttons and other controls are hidden.
      if ((child instanceof TextView) && !(child instanceof Button)) continue;
      // Hidden children are also made unfocusable so D-pad navigation cannot land on them; GONE
      // releases their layout space.
      child.setFocusable(false);
      child.setVisibility(android.view.View.GONE);
    }
  }

  // Repaints "Watch now" buttons across the tree, applies the nav style, then
  // hands the view to FireTvPolish.
  public static void feature(View view) {
    if (view == null) return;
    watch(view);
    // Runs only after the whole tree has been through watch.
    FireTvPolish.finish(view);
  }

  /**
   * Depth-first: children are handled before their parent, so NavigationPrimary.apply reaches
   * every view, leaves first and the root last.
   */
  private static void watch(View view) {
    // "Watch now" / "Watch" buttons get the primary surface.
    if (view instanceof Button) {
      Button candidate = (Button) view;
      String label = String.valueOf(candidate.getText());
      // Exact, case-sensitive comparison with no trimming, so a label like "Watch now " keeps its
      // existing background.
      if (label.equals("Watch now") || label.equals("Watch")) {
        candidate.setBackground(button(view.getContext(), true));
        candidate.setTextColor(TEXT);
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        watch(group.getChildAt(index));
      }
    }
    // Apply the nav style to this subtree.
    NavigationPrimary.apply(view);
  }

  public static void connection(
      final Dialog dialog,
      LinearLayout shell,
      LinearLayout wrapper,
      Button close,
      LoadingPanel loading) {
    if (shell == null || wrapper == null || close == null) return;
    // Login styling runs first; everything below overrides parts of it.
    NativeLoginStyle.apply(dialog, shell, wrapper, close);
    Context context = shell.getContext();
    try {
      shell.setBackground(new GradientDrawable(
          GradientDrawable.Orientation.TL_BR,
          new int[] {0xFF171A22, 0xFF0C0E13}));
      ((View) wrapper.getParent()).setBackground(surface(context, CARD, LINE));
      // neutral paints every Button in the shell as secondary, including close, which is why close
      // is repainted afterwards.
      neutral(shell, context);
      // This button is painted with the primary surface.
      close.setBackground(button(context, true));
      close.setTextColor(TEXT);
      MobileLoginLayout.apply(shell, wrapper);
      if (loading != null) compact(loading);
    } catch (Exception ignored) {
      Log.w("RivalTV-UI", "Connection styling could not be applied");
    }
  }

  /**
   * EditText and Button both extend TextView, so the more specific checks must come first or
   * inputs and buttons would only get the muted label colour.
   */
  private static void neutral(View current, Context context) {
    if (current instanceof EditText) {
      EditText edit = (EditText) current;
      edit.setBackground(button(context, false));
      edit.setTextColor(TEXT);
      edit.setHintTextColor(0xFF8E929E);
    } else if (current instanceof Button) {
      ((Button) current).setBackground(button(context, false));
      ((Button) current).setTextColor(TEXT);
    } else if (current instanceof TextView) {
      ((TextView) current).setTextColor(MUTED);
    }
    if (current instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) current;
      for (int i = 0; i < group.getChildCount(); i++) neutral(group.getChildAt(i), context);
    }
  }

  private static void detach(View view) {
    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
  }

  /**
   * status, cancel and motion must be non-null, since detach reads their parents; stages may hold
   * nulls but must itself be non-null. removeAllViews also drops any other children the panel had.
   */
  public static void compact(LoadingPanel panel) {
    Context context = panel.getContext();
    TextView status = panel.status;
    Button cancel = panel.cancel;
    LoadingPanel.MotionLine motion = panel.motion;
    TextView[] stages = panel.stages;
    detach(status);
    detach(cancel);
    detach(motion);
    for (TextView stage : stages) if (stage != null) detach(stage);
    panel.removeAllViews();
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER_VERTICAL);
    panel.setMinimumHeight(0);
    panel.setPadding(dp(context, 24), dp(context, 16), dp(context, 24), dp(context, 18));
    panel.setBackground(surface(context, 0xFF18181B, 0xFF38383D));

    LinearLayout head = new LinearLayout(context);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = new TextView(context);
    title.setText(panel.heading);
    title.setTextColor(TEXT);
    title.setTextSize(22);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    // Zero width with weight 1 lets the title fill the head row.
    head.addView(title, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    cancel.setTextColor(TEXT);
    cancel.setTextSize(13);
    cancel.setBackground(button(context, false));
    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
        dp(context, 96), dp(context, 48));
    panel.addView(head, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    status.setTextColor(MUTED);
    status.setTextSize(14);
    // Status is limited to two lines so long messages cannot push the stage row and cancel button
    // down.
    status.setMaxLines(2);
    status.setPadding(0, dp(context, 8), 0, dp(context, 12));
    panel.addView(status, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    panel.addView(motion, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 3)));

    // Stage row: even weights share the width between the stage labels.
    LinearLayout stageRow = new LinearLayout(context);
    stageRow.setPadding(0, dp(context, 12), 0, 0);
    // Each non-null stage is 36 dp tall with 4 dp side margins; with weight 1 and zero width,
    // three stages on a row split its width into thirds.
    for (TextView stage : stages) {
      if (stage == null) continue;
      stage.setTextSize(12);
      stage.setPadding(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 8));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          0, dp(context, 36), 1);
      params.setMargins(dp(context, 4), 0, dp(context, 4), 0);
      stageRow.addView(stage, params);
    }
    // The stage row is only added when at least one stage exists.
    if (stageRow.getChildCount() > 0) {
      panel.addView(stageRow, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    LinearLayout.LayoutParams cancelFull = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 44));
    cancelFull.setMargins(0, dp(context, 16), 0, 0);
    panel.addView(cancel, cancelFull);
    // layout returns FrameLayout params, so they are only applied when the panel already sits in a
    // FrameLayout.
    if (panel.getLayoutParams() instanceof FrameLayout.LayoutParams) {
      panel.setLayoutParams(layout(context));
    }
  }

  /**
   * Clamps width between 260 dp and 560 dp, leaving a 20 dp margin each side. E.g. density 2 and
   * 720 px: min(1120,640)=640, then max(520,640)=640. At 480 px: min(1120,400)=400, but the floor
   * raises it to 520.
   */
  public static FrameLayout.LayoutParams layout(Context context) {
    int width = Math.min(dp(context, 560), context.getResources().getDisplayMetrics().widthPixels
        - dp(context, 40));
    width = Math.max(dp(context, 260), width);
    return new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER);
  }

  /**
   * true selects the primary look, false the secondary one used by neutral and cancel.
   */
  private static StateListDrawable button(Context context, boolean primary) {
    return CrispPalette121.surface(context, primary);
  }
}

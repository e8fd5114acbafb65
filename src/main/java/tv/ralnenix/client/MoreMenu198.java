/*
 * Restyles an already-built AlertDialog list into a dark rounded card. It snapshots the list's
 * labels, swaps in a plain text-row adapter that keeps the original enabled state, and moves the
 * list view and the negative button into a new vertical layout under a title. It then sizes the
 * dialog window from the screen and item count. While the dialog is open, hold uses reflection to
 * cancel the activity's pending "hideControls" callback and set its "hideScheduled" flag. On
 * dismissal the flag is cleared and, 80 ms later, the activity's "revealControls" method runs and
 * the earlier focused view regains focus. Any failure inside show returns quietly and releases the
 * hold.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

public final class MoreMenu198 {
  /**
   * Text colour applied by type to the title, every row and the Done button.
   */
  private static final int TEXT = 0xFFF2F2F6;

  /**
   * Converts dp to pixels and rounds, e.g. 16 at density 2.0 gives 32 px, and 13 at density 1.5
   * gives 19.5, rounded to 20.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Solid rounded rectangle whose corner radius is given in dp and converted here.
   */
  private static GradientDrawable shape(Context context, int fill, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(context, radius));
    return drawable;
  }

  /**
   * A view that still has a parent cannot be added to another ViewGroup (addView throws
   * IllegalStateException), so the list and button are removed from the dialog's layout before
   * being moved into the shell.
   */
  private static void detach(View view) {
    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
  }

  /**
   * Font padding is turned off so row and button heights come only from the explicit padding and
   * minimum heights.
   */
  private static void type(TextView view, int sp) {
    view.setTextSize(sp);
    view.setTextColor(TEXT);
    view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    view.setIncludeFontPadding(false);
  }

  /**
   * getDeclaredField only searches the activity's runtime class, not its superclasses, so a field
   * declared higher up throws NoSuchFieldException.
   */
  private static Object field(Activity activity, String name) throws Exception {
    Field field = activity.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(activity);
  }

  /**
   * Both steps share one try block: if the handler or runnable lookup fails, hideScheduled is not
   * written either, and the error is swallowed.
   */
  static void hold(Activity activity, boolean enabled) {
    try {
      ((Handler) field(activity, "handler")).removeCallbacks((Runnable) field(activity, "hideControls"));
      Field scheduled = activity.getClass().getDeclaredField("hideScheduled");
      scheduled.setAccessible(true);
      scheduled.setBoolean(activity, enabled);
    } catch (Exception ignored) {
    }
  }

  public static void show(final Activity activity, final AlertDialog dialog) {
    try {
      ListView source = dialog.getListView();
      Button done = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
      Window target = dialog.getWindow();
      // For an AlertDialog the list, button and window are only available once it has been shown;
      // if any is missing, nothing is changed and no hold is taken.
      if (source == null || done == null || target == null || source.getAdapter() == null) return;
      final ListAdapter original = source.getAdapter();
      int count = original.getCount();
      final CharSequence[] labels = new CharSequence[count];
      // String.valueOf turns a null item into the text "null"; rows show these snapshotted
      // strings, not the original adapter's views.
      for (int i = 0; i < count; i++) labels[i] = String.valueOf(original.getItem(i));

      final android.widget.LinearLayout shell = new android.widget.LinearLayout(activity);
      // Captured before the content is replaced so the dismiss handler can return focus to it.
      final android.view.View currentFocus = activity.getCurrentFocus();
      android.widget.LinearLayout.LayoutParams shellParams = new android.widget.LinearLayout.LayoutParams(-1, -2);
      shell.setOrientation(android.widget.LinearLayout.VERTICAL);
      shell.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 12));
      shell.setBackground(shape(activity, 0xFF15161D, 16));

      TextView title = new TextView(activity);
      title.setText("Playback options");
      type(title, 18);
      title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      title.setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 16));
      shell.addView(title, shellParams);

      // Positions and ids map one-to-one onto the original adapter, so the ListView's existing
      // item-click handling still receives the same indices.
      source.setAdapter(new BaseAdapter() {
        @Override public int getCount() { return labels.length; }
        @Override public Object getItem(int pos) { return labels[pos]; }
        @Override public long getItemId(int pos) { return pos; }
        @Override public boolean isEnabled(int pos) { return original.isEnabled(pos); }
        @Override public boolean areAllItemsEnabled() { return original.areAllItemsEnabled(); }
        @Override public View getView(int pos, View old, ViewGroup parent) {
          TextView row = old instanceof TextView ? (TextView) old : new TextView(activity);
          type(row, 15);
          row.setText(labels[pos]);
          // Reset any state a recycled row may carry from another picker.
          row.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
          row.setSingleLine(false);
          row.setHorizontallyScrolling(false);
          // A recycled row may keep an earlier scroll offset; pin it to the start.
          row.scrollTo(0, 0);
          // Clears any compound drawable a recycled row carries.
          row.setCompoundDrawables(null, null, null, null);
          row.setMaxLines(2);
          // Long labels wrap to at most two lines, then end with an ellipsis.
          row.setEllipsize(TextUtils.TruncateAt.END);
          row.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
          row.setMinimumHeight(dp(activity, 50));
          row.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
          // Rows stay unfocusable so the ListView keeps focus and draws the selection with the
          // selector set below.
          row.setFocusable(false);
          row.setBackgroundColor(Color.TRANSPARENT);
          return row;
        }
      });

      source.setPadding(0, 0, 0, 0);
      source.setDivider(new ColorDrawable(Color.TRANSPARENT));
      // The divider is transparent, so this only leaves a 2 dp gap between rows.
      source.setDividerHeight(dp(activity, 2));
      source.setSelector(shape(activity, 0x665E497A, 10));
      Focus135.behind(source);
      source.setClipToPadding(true);
      source.setVerticalScrollBarEnabled(true);
      detach(source);
      // Zero height with weight 1 makes the list take whatever height remains between the title
      // and the Done button.
      shell.addView(source, new android.widget.LinearLayout.LayoutParams(-1, 0, 1));

      detach(done);
      done.setText("Done");
      type(done, 14);
      done.setAllCaps(false);
      done.setMinHeight(0);
      // setMinHeight (TextView) and setMinimumHeight (View) are separate limits; both are zeroed
      // so the 48 dp layout height governs.
      done.setMinimumHeight(0);
      done.setPadding(dp(activity, 20), 0, dp(activity, 20), 0);
      StateListDrawable doneBg = new StateListDrawable();
      doneBg.addState(new int[] { android.R.attr.state_focused }, shape(activity, 0xFF30343C, 10));
      doneBg.addState(new int[] { android.R.attr.state_pressed }, shape(activity, 0xFF30343C, 10));
      // StateListDrawable uses the first matching state, so the empty default state has to be
      // added last.
      doneBg.addState(new int[0], shape(activity, 0xFF1D2026, 10));
      done.setBackground(doneBg);
      android.widget.LinearLayout.LayoutParams doneParams = new android.widget.LinearLayout.LayoutParams(-1, dp(activity, 48));
      doneParams.topMargin = dp(activity, 12);
      shell.addView(done, doneParams);
      // Ids are only linked when both views have one, so D-pad down from the list reaches Done and
      // up returns.
      if (source.getId() > 0 && done.getId() > 0) {
        source.setNextFocusDownId(done.getId());
        source.setNextFocusForwardId(done.getId());
        done.setNextFocusUpId(source.getId());
      }

      // Replaces any dismiss listener already on the dialog.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override public void onDismiss(DialogInterface ignored) {
          hold(activity, false);
          activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override public void run() {
              // Skips restoring when the activity is closing or another window, such as a second
              // dialog, holds focus.
              if (activity.isFinishing() || !activity.hasWindowFocus()) return;
              try {
                java.lang.reflect.Method controls = activity.getClass().getDeclaredMethod("revealControls");
                controls.setAccessible(true);
                controls.invoke(activity);
                // Focus is only restored to a view that is still visible, enabled and attached to
                // a window.
                if (currentFocus != null && currentFocus.isShown() && currentFocus.isEnabled()
                    && currentFocus.getWindowToken() != null) currentFocus.requestFocus();
              } catch (Exception ignored) {
              }
            }
          }, 80L);
        }
      });
      // Taken just before the content swap; the catch below releases it if anything later throws.
      hold(activity, true);
      dialog.setContentView(shell);

      // A transparent window background lets the shell's rounded corners show.
      target.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
      int tv = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
          == Configuration.UI_MODE_TYPE_TELEVISION ? 1 : 0;
      int gutter = dp(activity, tv != 0 ? 48 : 24);
      // Width is at most 420 dp. E.g. density 2 and 720 px wide: gutter 48 px, 720-96=624,
      // min(840,624)=624 px. On a 1920 px TV: gutter 96, 1728 available, so 840 px.
      int width = Math.min(dp(activity, 420), Math.max(1, metrics.widthPixels - gutter * 2));
      // Estimates 54 dp per row, scaled up by font scale but never down. E.g. 5 items at fontScale
      // 1.3 gives 351.
      int rows = Math.round(count * 54 * Math.max(1f, activity.getResources().getConfiguration().fontScale));
      // Adds a fixed 132 dp to the row estimate and caps it at the screen height minus gutters,
      // with a 160 dp floor on that cap. E.g. 5 rows, scale 1, density 2, 1080 px tall:
      // dp(402)=804 px vs max(320,984)=984, so 804 px.
      int height = Math.min(dp(activity, rows + 132), Math.max(dp(activity, 160), metrics.heightPixels - gutter * 2));
      target.setLayout(width, height);
      WindowManager.LayoutParams attributes = target.getAttributes();
      attributes.gravity = Gravity.CENTER;
      attributes.dimAmount = 0.30f;
      target.setAttributes(attributes);

      source.requestFocus();
      // Starts with the first entry highlighted.
      source.setSelection(0);
    } catch (Exception ignored) {
      hold(activity, false);
    }
  }
}

/*
 * Limits tower redraws to at most one pending animation-frame callback per panel view. applied,
 * for the position, intervals, laps and stints topics, and flush, through the panel's ui Handler,
 * both end in schedule, where the KEY tag marks a pending callback. That callback calls drawTower
 * only if F1LiveState.consume returns true and the view is attached, not closed or paused, and on
 * the Circuit page.
 */
package tv.ralnenix.premium;

import tv.ralnenix.client.R;
import android.os.Handler;
import android.view.View;

import java.lang.reflect.Method;

public final class F1UiBatch {
  private static final int KEY = R.id.studio_f1_ui_batch;

  public static void applied(Object timing) {
    try {
      String path = String.valueOf(StudioShell.f(timing, "val$topic"));
      if (!path.equals("v1/position") && !path.equals("v1/intervals") && !path.equals("v1/laps") && !path.equals("v1/stints")) return;
      Object panel = StudioShell.f(StudioShell.f(timing, "this$1"), "this$0");
      F1LiveState.applied(panel); schedule(panel);
    } catch (Exception ignored) {}
  }

  public static void flush(Object runnable) {
    try {
      Object panel = StudioShell.f(runnable, "this$0");
      int ticket = ((Number) StudioShell.f(runnable, "val$ticket")).intValue();
      Handler ui = (Handler) StudioShell.f(panel, "ui");
      ui.post(new Runnable() { @Override public void run() {
        // Schedules only while the panel's generation still equals the ticket taken from the
        // runnable, so flushes from an older generation do nothing.
        try { if (ticket == ((Number) StudioShell.f(panel, "generation")).intValue()) schedule(panel); }
        catch (Exception ignored) {}
      }});
    } catch (Exception ignored) {}
  }

  public static void schedule(Object state) {
    try {
      View view = (View) state;
      if (Boolean.TRUE.equals(view.getTag(KEY))) return;
      view.setTag(KEY, Boolean.TRUE);
      view.postOnAnimation(new Runnable() { @Override public void run() {
        // Cleared before the checks, so a later schedule can post again even when this frame does
        // not draw.
        view.setTag(KEY, null);
        try {
          if (!F1LiveState.consume(state) || !view.isAttachedToWindow()
              || Boolean.TRUE.equals(StudioShell.f(state, "closed")) || Boolean.TRUE.equals(StudioShell.f(state, "paused"))
              || !"Circuit".equals(StudioShell.f(state, "page"))) return;
          Method draw = state.getClass().getDeclaredMethod("drawTower"); draw.setAccessible(true); draw.invoke(state);
        } catch (Exception ignored) {}
      }});
    } catch (Exception ignored) {}
  }
}

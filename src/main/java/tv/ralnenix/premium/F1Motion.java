/*
 * Animates car markers on a circuit view by playing back recent location samples with a short
 * delay. offer filters a JSON batch by session and time on the calling thread, then posts it to
 * the owner's ui handler, which adds it to a per-view State only if the owner's generation still
 * equals the batch's ticket and the owner is neither closed nor replaying. location adds single
 * samples straight into the same State. beforeDraw advances the State's playhead, writes
 * interpolated x and y into the circuit's positions map, and keeps requesting frames while
 * buffered samples lie ahead of the playhead. One State exists per view; a new session key
 * replaces it and drops the earlier buffer.
 */
package tv.ralnenix.premium;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class F1Motion {
    /**
     * View tag key under which the per-view State is stored on the circuit view.
     */
    private static final int KEY = 0x7f0f7f68;

    /**
     * True once offer or location has attached a State to this view.
     */
    public static boolean active(View circuit) {
        return circuit.getTag(KEY) instanceof State;
    }

    /**
     * Read failures, including a missing or wrongly typed owner member, end in the catch, and the
     * batch is dropped without notice.
     */
    public static void offer(Object loader, int session, JSONArray samples) {
        try {
            final Object owner = StudioShell.f(loader, "this$0");
            final int ticket = ((Number) StudioShell.f(loader, "val$ticket")).intValue();
            final List<double[]> batch = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (int i = 0; i < samples.length(); i++) {
                JSONObject item = samples.optJSONObject(i);
                // A sample without session_key reads as -1, so it never matches a real session.
                if (item == null || item.optInt("session_key", -1) != session) continue;
                long at = F1SessionRules.time(item.optString("date"));
                // Only samples from the last 40 s (or slightly ahead of the clock) are animated.
                if (at < now - 40_000 || at > now + 5_000) continue;
                double x = item.optDouble("x", Double.NaN);
                double y = item.optDouble("y", Double.NaN);
                if (Double.isNaN(x) || Double.isNaN(y)) continue;
                // Each point is packed as {driver, time, x, y}; a missing driver_number becomes
                // -1, which F1MotionData.add rejects.
                batch.add(new double[] {item.optInt("driver_number", -1), at, x, y});
            }
            // Posts nothing when no sample survived the filters.
            if (batch.isEmpty()) return;
            ((Handler) StudioShell.f(owner, "ui")).post(new Runnable() {
                @Override public void run() {
                    try {
                        // A ticket that no longer equals the owner's generation belongs to an
                        // earlier request, so its batch is discarded.
                        if (ticket != ((Number) StudioShell.f(owner, "generation")).intValue()
                                || Boolean.TRUE.equals(StudioShell.f(owner, "closed"))
                                || Boolean.TRUE.equals(StudioShell.f(owner, "replaying"))) return;
                        View circuit = (View) StudioShell.f(owner, "circuit");
                        if (circuit == null) return;
                        State state = state(circuit, session);
                        // Held weakly so the State does not keep the owner alive; beforeDraw reads
                        // the owner's paused, closed and replaying values through it.
                        state.panel = new WeakReference<>(owner);
                        for (double[] point : batch) {
                            state.data.add((int) point[0], (long) point[1], point[2], point[3]);
                        }
                        // The redraw that follows runs beforeDraw, which starts the animation
                        // loop.
                        circuit.invalidate();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Reuses the attached State only when its session matches; otherwise a fresh State replaces
     * the tag and the old samples are lost.
     */
    private static State state(View circuit, int session) {
        Object tag = circuit.getTag(KEY);
        if (tag instanceof State) {
            State state = (State) tag;
            if (state.session == session) return state;
        }
        State state = new State(session);
        circuit.setTag(KEY, state);
        return state;
    }

    /**
     * Unlike offer, this path has no ticket or owner check, accepts samples up to 40 s on either
     * side of the clock, and leaves NaN coordinates for add to reject.
     */
    public static void location(View circuit, JSONObject sample) {
        try {
            if (sample.optInt("session_key", -1) <= 0
                    || sample.optInt("driver_number", -1) < 0) return;
            long sampleTime = F1SessionRules.time(sample.optString("date"));
            if (Math.abs(System.currentTimeMillis() - sampleTime) > 40_000) return;
            state(circuit, sample.optInt("session_key", -1)).data.add(
                    sample.optInt("driver_number", -1),
                    sampleTime,
                    sample.optDouble("x", Double.NaN),
                    sample.optDouble("y", Double.NaN));
        } catch (Exception ignored) {
        }
    }

    public static void beforeDraw(View circuit) {
        try {
            Object tag = circuit.getTag(KEY);
            // Nothing animates while no State exists or the view is hidden or detached, so the
            // frame loop stops off screen.
            if (!(tag instanceof State) || !circuit.isShown() || !circuit.isAttachedToWindow()) return;
            State state = (State) tag;
            Object owner = state.panel == null ? null : state.panel.get();
            if (owner != null && (Boolean.TRUE.equals(StudioShell.f(owner, "paused"))
                    || Boolean.TRUE.equals(StudioShell.f(owner, "closed"))
                    || Boolean.TRUE.equals(StudioShell.f(owner, "replaying")))) return;
            // Any replay positions take precedence, and live animation leaves the map untouched.
            if (!((Map<?, ?>) StudioShell.f(circuit, "replayPositions")).isEmpty()) return;
            // Uptime is used because it is monotonic, so tick measures real elapsed time between
            // frames.
            long tick = state.data.tick(SystemClock.uptimeMillis());
            Map<?, JSONObject> positions = (Map<?, JSONObject>) StudioShell.f(circuit, "positions");
            for (Map.Entry<?, JSONObject> entry : positions.entrySet()) {
                // Drivers with no sample at or before the playhead keep their current entry.
                double[] point = state.data.position((Integer) entry.getKey(), tick);
                if (point == null) continue;
                // One JSONObject per driver is reused across frames instead of allocating a new
                // one each time.
                JSONObject moved = state.drawing.get(entry.getKey());
                if (moved == null) {
                    moved = new JSONObject();
                    state.drawing.put((Integer) entry.getKey(), moved);
                }
                moved.put("date", entry.getValue().optString("date"));
                moved.put("x", point[0]);
                moved.put("y", point[1]);
                // Replaces the map value in place, so whatever draws the circuit reads the
                // interpolated point.
                entry.setValue(moved);
            }
            if (circuit.getForeground() instanceof CircuitInk) {
                circuit.setForeground(null);
            }
            // At 33 ms per frame this runs near 30 frames per second and stops once the playhead
            // reaches the newest sample or that sample is 40 s old.
            if (state.data.moving()
                    && System.currentTimeMillis() - state.data.newest() < 40_000) {
                circuit.postInvalidateDelayed(33);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Per-view animation state bound to one session key.
     */
    private static final class State {
        final F1MotionData data = new F1MotionData();
        final Map<Integer, JSONObject> drawing = new HashMap<>();
        final int session;
        WeakReference<Object> panel;

        State(int session) {
            this.session = session;
        }
    }
}

/*
 * Pure helpers for remote-control movement over a row-major grid and for an exact-match activation
 * check.
 */
package tv.ralnenix.premium;

import android.view.KeyEvent;

public final class RemotePolicy117 {
    public static int step(int current, int count, int columns, int key) {
        // Clamps the index into range and columns to at least 1; an empty grid gives -1. With 10
        // items in 4 columns, index 7 stays put on DOWN, since 11 is past the end, and on RIGHT,
        // since it ends a row; UP gives 3.
        if (count <= 0) return -1; int index = Math.max(0, Math.min(count - 1, current)); columns = Math.max(1, columns);
        if (key == KeyEvent.KEYCODE_DPAD_UP) return index >= columns ? index - columns : index;
        if (key == KeyEvent.KEYCODE_DPAD_DOWN) return index + columns < count ? index + columns : index;
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) return index % columns > 0 ? index - 1 : index;
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) return index % columns < columns - 1 && index + 1 < count ? index + 1 : index;
        return index;
    }
    public static boolean sameRecord(Object first, Object second) { return first == second; }
    public static boolean activate(Object focused, Object earlier, int currentIndex, int earlierIndex, long currentId, long earlierId, boolean pending, boolean playback) {
        return focused != null && focused == earlier && currentIndex >= 0 && currentIndex == earlierIndex && currentId == earlierId && !pending && !playback;
    }
}

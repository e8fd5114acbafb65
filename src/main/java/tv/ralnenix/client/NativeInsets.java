/*
 * Pads the attached view by the combined system-bar and display-cutout insets, read through
 * AndroidX, and returns the raw insets so children still receive them.
 */
package tv.ralnenix.client;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

public final class NativeInsets implements View.OnApplyWindowInsetsListener {
    public WindowInsets onApplyWindowInsets(View v, WindowInsets raw) {
        Insets i = WindowInsetsCompat.toWindowInsetsCompat(raw, v).getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(i.left, i.top, i.right, i.bottom); return raw;
    }
}

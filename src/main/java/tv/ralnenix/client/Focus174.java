/*
 * Wraps an optional focus listener. The delegate runs first; then, only in television UI mode, the
 * view is scaled to 1.025 while focused and back to 1 when focus leaves.
 */
package tv.ralnenix.client;

import android.content.res.Configuration;
import android.view.View;

/** Adds restrained TV-only feedback without mutating existing listeners. */
public final class Focus174 implements View.OnFocusChangeListener {
    private final View.OnFocusChangeListener delegate;

    public Focus174(View.OnFocusChangeListener delegate) {
        this.delegate = delegate;
    }

    @Override public void onFocusChange(View view, boolean focused) {
        if (delegate != null) {
            delegate.onFocusChange(view, focused);
        }
        // Masking isolates the mode type, because uiMode also carries night-mode bits.
        if ((view.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION) {
            float scale = focused ? 1.025f : 1f;
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }
}

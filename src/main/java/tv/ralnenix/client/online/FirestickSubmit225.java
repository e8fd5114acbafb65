/*
 * Submits a search after the editor dialog closes by retrying until the field's window has focus
 * again, then calling finishSearch225.
 */
package tv.ralnenix.client.online;

import android.widget.EditText;

public final class FirestickSubmit225 implements Runnable {
    private final EditText input;
    private int attempts;

    public FirestickSubmit225(EditText input) {
        this.input = input;
    }

    @Override
    public void run() {
        EditText source = input;
        // A detached or hidden field drops the submit silently.
        if (!source.isAttachedToWindow() || !source.isShown()) {
            return;
        }
        if (!source.hasWindowFocus()) {
            // Retries at most 10 times, 50 ms apart (about half a second), then gives up without
            // submitting; the count is kept per instance.
            if (attempts < 10) {
                attempts++;
                source.postDelayed(this, 50);
            }
            return;
        }
        FirestickNavigation.finishSearch225(source);
    }

}

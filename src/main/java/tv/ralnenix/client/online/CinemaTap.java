/*
 * Dims a card to 0.8 alpha while a finger is down and restores full opacity on lift or cancel,
 * without taking the touch from the card.
 */
package tv.ralnenix.client.online;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/** Touch feedback for cinema cards: a card dims while a finger is on it, then clicks as usual. */
final class CinemaTap {
    static void card(LinearLayout item) {
        item.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) view.setAlpha(0.8f);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) view.setAlpha(1f);
            // Returning false leaves the event unconsumed, so the card's own click handling still
            // runs.
            return false; }});
    }
}

/*
 * On television devices, adds a Player controls button to a header row and wires D-pad focus
 * between that header and an embedded WebView. install links focus ids, attaches one listener
 * object for keys and focus that forwards the center key to the page as Enter, then focuses the
 * WebView. header is called with each key event and sends Menu presses back to the header. On
 * other UI modes both calls do nothing, and header returns false.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import tv.ralnenix.client.NativeStyle;

/** Gives embedded WebViews a focusable Android control so Menu can return to the header. */
public final class CinemaRemote81 {
    private CinemaRemote81() {}

    public static void install(Activity activity, final WebView web, LinearLayout header) {
        if (!isTv(activity)) return;
        Button menu = NativeStyle.button(activity, "Player controls");
        // Generated ids are needed because next-focus links refer to view ids, which either view
        // may lack.
        menu.setId(View.generateViewId());
        menu.setContentDescription("Player controls. D-pad to navigate, Select to activate. Menu returns to header. Back exits.");
        web.setId(View.generateViewId());
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setNextFocusUpId(menu.getId());
        menu.setNextFocusDownId(web.getId());
        // Focusable header controls present now point down at the WebView; the button appended
        // below gets its own down link above.
        for (int i = 0; i < header.getChildCount(); i++) {
            View control = header.getChildAt(i);
            if (control.isFocusable()) control.setNextFocusDownId(web.getId());
        }
        menu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { web.requestFocus(View.FOCUS_DOWN); }
        });
        header.addView(menu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        // Turns each D-pad center press into one Enter down/up pair for the page,
        // ignoring long-press repeats.
        final Select select = new Select(web);
        web.setOnKeyListener(select);
        web.setOnFocusChangeListener(select);
        web.requestFocus(View.FOCUS_DOWN);
    }

    /** Forwards the center key as Enter while the WebView has focus. */
    private static final class Select implements View.OnKeyListener, View.OnFocusChangeListener {
        private final WebView web;
        /**
         * True between a forwarded down and its up, keeping each forwarded press paired.
         */
        private boolean selectDown;

        Select(WebView web) { this.web = web; }

        @Override public void onFocusChange(View view, boolean focused) {
            // Losing focus clears the flag so an up delivered elsewhere cannot block the next
            // press.
            if (!focused) selectDown = false;
        }

        @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (!web.hasFocus() || keyCode != KeyEvent.KEYCODE_DPAD_CENTER) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Repeats and a second down without an up are consumed but not forwarded.
                if (event.getRepeatCount() != 0 || selectDown) return true;
                selectDown = true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // An up with no forwarded down is swallowed, so the page never sees a lone Enter
                // up.
                if (!selectDown) return true;
                selectDown = false;
            } else {
                // Other actions, such as ACTION_MULTIPLE, fall through to default handling.
                return false;
            }
            // Copies times, action, meta state, device, scan code, flags and source, replacing
            // only the key code with Enter and setting the repeat count to 0.
            web.dispatchKeyEvent(new KeyEvent(event.getDownTime(), event.getEventTime(),
                event.getAction(), KeyEvent.KEYCODE_ENTER, 0, event.getMetaState(),
                event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource()));
            return true;
        }
    }

    /** Consumes Menu while the WebView has focus and moves focus back to the header on release. */
    public static boolean header(Activity activity, WebView web, LinearLayout header, KeyEvent event) {
        if (!isTv(activity) || web == null || header == null || !header.isShown()
            || !web.hasFocus() || event.getKeyCode() != KeyEvent.KEYCODE_MENU) return false;
        // Both down and up are consumed so Menu never reaches the page; focus moves only on an
        // uncanceled up.
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            // Walks from the last child, so the appended Player controls button is tried first;
            // the loop stops at the first control that takes focus.
            for (int i = header.getChildCount() - 1; i >= 0; i--) {
                View control = header.getChildAt(i);
                if (control.isFocusable() && control.isShown() && control.requestFocus()) break;
            }
        }
        return true;
    }

    private static boolean isTv(Activity activity) {
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION;
    }
}

/*
 * Turns an explicit search submit into immediate results and moves focus to the result list. Each
 * EditText carries a Pending record in its tags. A submit from the library, local or cinema search
 * screen records the current text as submitted and runs any debounced search at once. results,
 * also fired by adapter observers, focuses the list and selects row 0 once data appears while that
 * exact text is still in the field. Most screen state is read and written by reflection on private
 * or captured fields, and failures there are swallowed.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

public final class SearchActions {
    private static final int KEY = 0x7f0f7e21;
    /**
     * watcher is the library screen's text watcher, handler and task the local screen's posted
     * search, submitted the text still awaiting results, and observing blocks a second observer on
     * the online grid.
     */
    static final class Pending {
        Object watcher;
        Handler handler;
        Runnable task;
        String submitted;
        boolean observing;
    }
    /**
     * Created on first use and kept in the input's tag, so every hook for the same input shares
     * one record.
     */
    static Pending state(EditText input) {
        Pending state = (Pending) input.getTag(KEY);
        if (state == null) {
            state = new Pending();
            input.setTag(KEY, state);
        }
        return state;
    }
    /**
     * Android's GO, SEARCH, NEXT and DONE editor actions, or the Enter and numpad Enter key codes.
     */
    public static boolean accepts(int actionId, int keyCode) {
        return actionId == 5 || actionId == 3 || actionId == 2 || actionId == 6
                || keyCode == 66 || keyCode == 160;
    }
    /**
     * An IME action with no event submits at once; a key submits only on ACTION_UP, so one press
     * runs one search, while consume still claims the ACTION_DOWN.
     */
    static boolean submitEvent(int actionId, KeyEvent event) {
        return accepts(actionId, event == null ? -1 : event.getKeyCode())
                && (event == null || event.getAction() == KeyEvent.ACTION_UP);
    }
    static boolean consume(int actionId, KeyEvent event) {
        return accepts(actionId, event == null ? -1 : event.getKeyCode());
    }
    static void hide(EditText input) {
        try {
            InputMethodManager method = (InputMethodManager) input.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (method != null) method.hideSoftInputFromWindow(input.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }
    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
    static void put(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
    /**
     * Invokes the first declared method of the runtime class with that name and argument count;
     * inherited methods are not searched.
     */
    static Object call(Object owner, String name, Object... arguments) throws Exception {
        for (Method method : owner.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == arguments.length) {
                method.setAccessible(true);
                return method.invoke(owner, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }
    /**
     * Every later adapter change re-checks results, so data arriving after a submit can still take
     * focus.
     */
    public static void bind(final EditText input, Object watcher, final ListView list) {
        state(input).watcher = watcher;
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                results(input, list);
            }
        });
        Watchmode.attachSearch(input);
    }
    public static void pending(EditText input, Handler handler, Runnable task) {
        Pending state = state(input);
        state.handler = handler;
        state.task = task;
        state.submitted = null;
    }
    public static void started(EditText input) {
        state(input).task = null;
    }
    /**
     * Clears the library's pending slot only if it still holds this task, so a newer scheduled
     * search is not dropped.
     */
    public static void libraryStarted(Object owner) {
        try {
            Object parent = get(owner, "this$1");
            Runnable[] pending = (Runnable[]) get(parent, "val$pending");
            if (pending[0] == owner) pending[0] = null;
        } catch (Exception ignored) {
        }
    }
    public static boolean library(Object owner, int actionId, KeyEvent event) {
        try {
            if (submitEvent(actionId, event)) {
                EditText input = (EditText) get(owner, "val$input");
                ListView list = (ListView) get(owner, "val$list");
                Pending state = state(input);
                hide(input);
                state.submitted = input.getText().toString();
                if (state.watcher != null) {
                    // The watcher's captured pending array holds the scheduled search; removing it
                    // from val$ui and nulling the slot before running keeps it from firing a
                    // second time.
                    Runnable[] pending = (Runnable[]) get(state.watcher, "val$pending");
                    Runnable task = pending[0];
                    if (task != null) {
                        Handler handler = (Handler) get(state.watcher, "val$ui");
                        handler.removeCallbacks(task);
                        pending[0] = null;
                        task.run();
                    }
                }
                results(input, list);
            }
        } catch (Exception ignored) {
        }
        // Matching keys are consumed even when reading the screen fields failed.
        return consume(actionId, event);
    }
    public static boolean local(Activity activity, EditText input, GridView grid, int actionId, KeyEvent event) {
        if (submitEvent(actionId, event)) {
            Pending state = state(input);
            hide(input);
            state.submitted = input.getText().toString();
            Runnable task = state.task;
            if (task != null) {
                state.handler.removeCallbacks(task);
                state.task = null;
                task.run();
            }
            results(input, grid);
        }
        return consume(actionId, event);
    }
    public static void results(EditText input, AbsListView list) {
        Pending state = state(input);
        // Acts once per submit. The field must still hold the submitted text, so typing after a
        // submit cancels the jump, and the list must be visible, enabled and non-empty.
        if (state.submitted == null || !state.submitted.equals(input.getText().toString())
                || !list.isAttachedToWindow() || !list.isShown() || !list.isEnabled()
                || list.getAdapter() == null || list.getAdapter().getCount() <= 0) return;
        // Cleared before moving focus so further adapter changes for the same term don't pull
        // focus back.
        state.submitted = null;
        boolean television = (input.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        View focused = list.getRootView().findFocus();
        // Focus counts as within the search area unless it sits on an unrelated view elsewhere.
        boolean ownSearchFocus = input.hasFocus() || list.hasFocus() || focused == null
                || (focused instanceof Button && focused.getParent() == input.getParent());
        if (PolishRules.takeSearchFocus(television, ownSearchFocus && list.hasWindowFocus())) {
            list.requestFocus();
        } else if (television || !input.hasFocus()) {
            return;
        }
        list.setSelection(0);
    }
    /**
     * Fills the panel's search field, resets paging and reloads; any failure shows a toast
     * instead.
     */
    public static void cinema(Activity activity, String term) {
        try {
            Object panel = get(activity, "cinemaPanel");
            ((EditText) get(panel, "search")).setText(term);
            prepare(panel, term);
            call(panel, "load");
        } catch (Exception error) {
            Toast.makeText(activity, "Search could not load. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }
    public static void onlinePending(Object owner) {
        try {
            EditText input = (EditText) get(owner, "search");
            GridView grid = (GridView) get(owner, "grid");
            Pending state = state(input);
            state.submitted = input.getText().toString();
            // observing ensures the grid adapter gets one observer per input however often this
            // runs.
            if (!state.observing) {
                state.observing = true;
                grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        results(input, grid);
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }
    public static boolean onlineEditor(Object owner, int actionId, KeyEvent event) {
        if (submitEvent(actionId, event)) {
            try {
                // Submission is handed to MoviesCatalogue.submit, looked up by name and called
                // statically with the owner.
                Method submit = Class.forName("tv.ralnenix.client.online.MoviesCatalogue")
                        .getDeclaredMethod("submit", Object.class);
                submit.setAccessible(true);
                submit.invoke(null, owner);
            } catch (Exception ignored) {
            }
        }
        return consume(actionId, event);
    }
    public static void cinemaSubmit(Object owner) {
        try {
            EditText input = (EditText) get(owner, "search");
            hide(input);
            // Paging is reset and the text marked submitted before load, so any adapter change
            // after load finds the submit already recorded.
            prepare(owner, input.getText().toString());
            onlinePending(owner);
            call(owner, "load");
        } catch (Exception ignored) {
        }
    }
    /**
     * Stores the trimmed term, returns to page 1 and clears history; a missing field throws to the
     * caller.
     */
    static void prepare(Object owner, String term) throws Exception {
        put(owner, "lastTerm", term.trim());
        put(owner, "page", 1);
        ((Collection<?>) get(owner, "history")).clear();
    }
}

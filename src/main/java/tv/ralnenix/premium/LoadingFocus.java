/*
 * Redirects TV D-pad navigation while a busy action is showing. show points each sibling's
 * down-focus at the action and the action's up-focus at the first sibling with an id. hide
 * restores each sibling's saved down target and, if the action held focus, moves it to the first
 * available sibling. Siblings are Targets, either weakly held views or caller-supplied
 * implementations, and their original down ids are captured at construction. The active flag makes
 * repeated show or hide calls do nothing.
 */
package tv.ralnenix.premium;

/** Keeps a dismissed busy action from trapping or losing TV directional focus. */
public final class LoadingFocus {
    public interface Target {
        int id();
        int down();
        void down(int viewId);
        void up(int viewId);
        boolean focused();
        boolean available();
        void focus();
    }

    private final Target action;
    private final java.util.ArrayList<Entry> entries = new java.util.ArrayList<>();
    /**
     * Set by show and cleared by hide, so each restore pairs with one redirect.
     */
    private boolean active;

    private static final class Entry {
        final Target target;
        final int down;

        Entry(Target target) {
            this.target = target;
            // Captured once at construction, so hide restores the ids as they were then, not as
            // they were at show.
            down = target.down();
        }
    }

    public LoadingFocus(android.view.ViewGroup group, android.view.View action) {
        this.action = new ViewTarget(action);
        for (int index = 0; index < group.getChildCount(); index++) {
            android.view.View child = group.getChildAt(index);
            // Only children focusable at construction are tracked; children added later are
            // ignored.
            if (child.isFocusable()) entries.add(new Entry(new ViewTarget(child)));
        }
    }

    public LoadingFocus(java.util.List<Target> group, Target action) {
        this.action = action;
        for (Target target : group) entries.add(new Entry(target));
    }

    public void show() {
        // An action without a positive id cannot be a focus target, so show does nothing and hide
        // stays inert.
        if (action.id() <= 0 || active) return;
        active = true;
        Target first = null;
        for (Entry entry : entries) {
            // Siblings without an id, including collected views that report -1, are not
            // redirected.
            if (entry.target.id() <= 0) continue;
            if (first == null) first = entry.target;
            entry.target.down(action.id());
        }
        if (first != null) action.up(first.id());
    }

    public void hide() {
        if (!active) return;
        active = false;
        // Read before the down ids are restored, so focus moves only when the action held it.
        boolean hadFocus = action.focused();
        Target next = null;
        for (Entry entry : entries) {
            entry.target.down(entry.down);
            if (next == null && entry.target.available()) next = entry.target;
        }
        if (hadFocus && next != null) next.focus();
    }

    private static final class ViewTarget implements Target {
        /**
         * Weakly held so a removed view can be collected; after that every method returns -1,
         * false or does nothing.
         */
        final java.lang.ref.WeakReference<android.view.View> reference;

        ViewTarget(android.view.View view) {
            reference = new java.lang.ref.WeakReference<>(view);
        }

        public int id() {
            android.view.View view = reference.get();
            return view == null ? -1 : view.getId();
        }

        public int down() {
            android.view.View view = reference.get();
            return view == null ? -1 : view.getNextFocusDownId();
        }

        public void down(int viewId) {
            android.view.View view = reference.get();
            if (view != null) view.setNextFocusDownId(viewId);
        }

        public void up(int viewId) {
            android.view.View view = reference.get();
            if (view != null) view.setNextFocusUpId(viewId);
        }

        public boolean focused() {
            android.view.View view = reference.get();
            return view != null && view.hasFocus();
        }

        public boolean available() {
            android.view.View view = reference.get();
            return view != null && view.isShown() && view.isFocusable();
        }

        public void focus() {
            android.view.View view = reference.get();
            if (view != null) view.requestFocus();
        }
    }
}

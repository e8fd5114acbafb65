package tv.ralnenix.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Horizontal tab strip that keeps the selected tab visible in touch mode.
 */
public final class MobileNavigation137 extends HorizontalScrollView {
    public MobileNavigation137(Context context) {
        super(context);
    }

    /** Minimal horizontal scroll needed to keep a child inside the content box. */
    public static int target(int current, int viewport, int left, int right,
                             int child_left, int child_right, int content) {
        // Smallest scroll that shows the child inside the padded area. A child wider than that
        // area, or past its left edge, is aligned left; one past the right edge is aligned right.
        // The result is clamped to 0..content - visible. For example, with current 0, viewport
        // 300, padding 10 and 10, a child at 350..420 and content 600: visible is 280, and next is
        // 420 - 280 = 140.
        int visible = Math.max(0, viewport - left - right);
        int next = current;
        if (child_right - child_left > visible || child_left < current) {
            next = child_left;
        } else if (child_right > current + visible) {
            next = child_right - visible;
        }
        int maximum = Math.max(0, content - visible);
        return Math.max(0, Math.min(next, maximum));
    }

    private View selected() {
        if (getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
            return null;
        }
        ViewGroup row = (ViewGroup) getChildAt(0);
        for (int index = 0; index < row.getChildCount(); index++) {
            View child = row.getChildAt(index);
            if (child.isSelected()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Does nothing unless child is still selected, is a direct child of the content row, and both
     * have a laid-out width.
     */
    private void reveal(View child, int old_scroll) {
        if (child == null || !child.isSelected() || getChildCount() == 0
            || child.getParent() != getChildAt(0) || getWidth() <= 0
            || child.getWidth() <= 0) {
            return;
        }
        int next = target(old_scroll, getWidth(), getPaddingLeft(),
            getPaddingRight(), child.getLeft(), child.getRight(),
            getChildAt(0).getWidth());
        scrollTo(next, getScrollY());
    }

    public static void reveal(HorizontalScrollView scroll, View child) {
        // No-op for any other HorizontalScrollView type.
        if (!(scroll instanceof MobileNavigation137)) return;
        int old_scroll = scroll.getScrollX();
        ((MobileNavigation137) scroll).reveal(child, old_scroll);
    }

    @Override public void requestChildFocus(View child, View focused) {
        // The superclass may scroll to the focused child. The result is then computed from the
        // earlier position, so only the minimal move needed for the selected tab remains.
        int old_scroll = getScrollX();
        super.requestChildFocus(child, focused);
        // Only in touch mode. With D-pad focus, the superclass scrolling stands.
        if (isInTouchMode()) {
            reveal(selected(), old_scroll);
        }
    }

    @Override protected void onLayout(boolean changed, int left, int top,
                                      int right, int bottom) {
        int old_scroll = getScrollX();
        super.onLayout(changed, left, top, right, bottom);
        if (isInTouchMode()) {
            reveal(selected(), old_scroll);
        }
    }
}

package tv.ralnenix.client;

import android.widget.AbsListView;

/** Keeps the selected-row wash behind list text. */
public final class Focus135 {
    /**
     * The selector is drawn under row content so the highlight does not cover text.
     */
    public static void behind(AbsListView list) {
        list.setDrawSelectorOnTop(false);
    }
}

/*
 * When scrolling settles to idle (state 0) and the activity has no demandTitle, records the loaded
 * title at the top of the list as the browse point.
 */
package tv.ralnenix.client;

import android.widget.AbsListView;

class MainActivity$15 implements AbsListView.OnScrollListener {
    final MainActivity activity;
    final MainActivity.TitleAdapter val$adapter;

    MainActivity$15(MainActivity activity, MainActivity.TitleAdapter adapter) {
        this.activity = activity;
        this.val$adapter = adapter;
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        if (state == 0 && activity.demandTitle == null) {
            // middle holds the first visible position, not the centre row.
            int middle = view.getFirstVisiblePosition();
            OnDemand.Title center = val$adapter.peek(middle);
            if (center != null) {
                activity.rememberBrowse(center, middle);
            }
        }
    }
}

/*
 * Re-sizes a GridView's columns whenever the layout changes, choosing the column count and width
 * from the width inside the grid's padding.
 */
package tv.ralnenix.client.online;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

class GridColumnFitter implements View.OnLayoutChangeListener {
    final GridView grid;
    final Context context;

    GridColumnFitter(GridView grid, Context context) {
        this.grid = grid;
        this.context = context;
    }

    @Override
    public void onLayoutChange(
        View view,
        int left, int top, int right, int bottom,
        int oldLeft, int oldTop, int oldRight, int oldBottom
    ) {
        int width = right - left - grid.getPaddingLeft() - grid.getPaddingRight();
        if (width <= 0) return;
        // At density 2, a width of 1800 px reaches 900 dp and gives 6 columns. The gap is 24 px,
        // so each column is (1800 - 120) / 6 = 280 px.
        int columns = width >= CinemaTvVisual.dp(context, 900) ? 6 : 5;
        int gap = CinemaTvVisual.dp(context, 12);
        int column = (width - gap * (columns - 1)) / columns;
        // The setters are called only when a value differs, so a layout pass with unchanged sizes
        // does not trigger another one.
        if (grid.getNumColumns() != columns) grid.setNumColumns(columns);
        if (grid.getColumnWidth() != column) grid.setColumnWidth(column);
    }
}

/*
 * Adjusts each row of the timing tower in place: the third cell shows the gap in races or the last
 * lap otherwise, a fifth cell with completed laps is added to rows that have exactly four, and the
 * driver cell wraps to two lines with an ellipsis. Header rows, which lack an Integer tag, get the
 * labels "Gap" or "Last lap" and "Lap". Nothing happens unless F1Repair.inside accepts the tower
 * and content views, and errors are swallowed. F1Table.remember calls this before caching rows.
 */
package tv.ralnenix.premium;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;

public final class F1Timing {
    public static void apply(Object state) {
        try {
            LinearLayout tower = (LinearLayout) StudioShell.readField(state, "tower");
            View content = (View) StudioShell.readField(state, "content");
            if (tower == null || !F1Repair.inside(tower, content)) return;
            JSONObject session = (JSONObject) StudioShell.readField(state, "session");
            boolean race = "Race".equalsIgnoreCase(session.optString("session_type"));
            Map<?, ?> laps = (Map<?, ?>) StudioShell.readField(state, "laps");

            for (int index = 0; index < tower.getChildCount(); index++) {
                View child = tower.getChildAt(index);
                if (!(child instanceof LinearLayout)) continue;
                LinearLayout row = (LinearLayout) child;
                // Rows with fewer than four cells are left untouched.
                if (row.getChildCount() < 4) continue;
                boolean header = !(row.getTag() instanceof Integer);
                JSONObject lap = !header && row.getTag() instanceof Integer
                        && laps.get(row.getTag()) instanceof JSONObject
                        ? (JSONObject) laps.get(row.getTag())
                        : null;

                if (row.getChildAt(2) instanceof TextView) {
                    TextView timing = (TextView) row.getChildAt(2);
                    // In race sessions driver rows keep their current gap text; otherwise
                    // F1TimingRules.lap formats the lap entry, which may be null.
                    String value = header ? race ? "Gap" : "Last lap"
                            : race ? timing.getText().toString() : F1TimingRules.lap(lap);
                    if (!value.contentEquals(timing.getText())) timing.setText(value);
                }

                TextView count;
                // The column is added only to four-cell rows, so repeated calls add it once; a row
                // whose fifth child is not a TextView gets no count or name changes.
                if (row.getChildCount() == 4) {
                    count = new TextView(row.getContext());
                    count.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
                    count.setTextColor(0xffbbbbbb);
                    count.setTextSize(header ? 11 : 12);
                    count.setSingleLine(true);
                    // The new cell is 38 dp wide and wraps its content height (-2).
                    row.addView(count, new LinearLayout.LayoutParams(
                            StudioShell.dp(row.getContext(), 38.0F), -2));
                } else if (row.getChildAt(4) instanceof TextView) {
                    count = (TextView) row.getChildAt(4);
                } else {
                    continue;
                }
                String completed = header ? "Lap" : F1TimingRules.count(lap);
                if (!completed.contentEquals(count.getText())) count.setText(completed);

                if (row.getChildAt(1) instanceof TextView) {
                    TextView driver = (TextView) row.getChildAt(1);
                    if (driver.getMaxLines() != 2) driver.setMaxLines(2);
                    driver.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        } catch (Exception ignored) {
        }
    }
}

/*
 * On television only, relabels the four filter buttons with per-kind counts, gives them spoken
 * descriptions, and links D-pad focus between the buttons and the list. It reads FavouriteFilters'
 * private fields by name through reflection, and any failure, such as a renamed field or a wrong
 * type, is swallowed so the page stays as select left it. When the current filter shows no rows,
 * it puts a hint before the status summary.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

public final class FavouritePolish {
    /**
     * Finds only fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object source, String name) throws Exception {
        Field f = source.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(source);
    }

    public static void apply(Object state) {
        try {
            Activity host = (Activity) field(state, "owner");
            if ((host.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION) return;
            Button[] buttons = (Button[]) field(state, "buttons");
            List entries = (List) field(state, "entries");
            ListView list = (ListView) field(state, "list");
            if (buttons == null || buttons.length != 4 || entries == null || list == null) return;
            // counts[0] is the total, including kinds outside the three buckets, while buckets 1
            // to 3 count by kind; kinds Live TV, Movie, Episode and Sample give All 4, Live TV 1,
            // Movies 1, Series 1.
            int[] counts = new int[4];
            counts[0] = entries.size();
            Field kindField = null;
            for (Object item : entries) {
                if (item == null) continue;
                // The kind field is looked up again only when an item's class differs from the
                // last one.
                if (kindField == null || kindField.getDeclaringClass() != item.getClass()) {
                    kindField = item.getClass().getDeclaredField("kind");
                    kindField.setAccessible(true);
                }
                int bucket = FavouritePresentation.bucket((String) kindField.get(item));
                if (bucket > 0) counts[bucket]++;
            }
            String[] labels = {"All", "Live TV", "Movies", "Series"};
            int selected = ((Integer) field(state, "kind")).intValue();
            if (selected < 0 || selected > 3) return;
            // Ids are assigned only if absent, so the focus links below have real targets.
            if (list.getId() == View.NO_ID) list.setId(192545040);
            for (int i = 0; i < 4; i++) {
                Button b = buttons[i];
                String text = labels[i] + " \u00b7 " + counts[i];
                // Text is set only when it changed, avoiding a relayout on each select.
                if (!text.contentEquals(b.getText())) b.setText(text);
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                b.setSingleLine(true);
                b.setContentDescription(labels[i] + ", " + counts[i] + " saved items"
                        + (i == selected ? ", selected" : ""));
                if (b.getId() == View.NO_ID) b.setId(192545024 + i);
                b.setNextFocusDownId(list.getId());
            }
            for (int i = 0; i < 4; i++) {
                if (i > 0) buttons[i].setNextFocusLeftId(buttons[i - 1].getId());
                if (i < 3) buttons[i].setNextFocusRightId(buttons[i + 1].getId());
            }
            // Up from the list returns to the selected filter button.
            list.setNextFocusUpId(buttons[selected].getId());
            List visible = (List) field(state, "visible");
            if (visible != null && visible.isEmpty()) {
                TextView status = (TextView) field(state, "status");
                CharSequence summary = (CharSequence) field(state, "summary");
                // With no favourites at all the general hint is used; otherwise the hint names the
                // selected filter.
                String empty = FavouritePresentation.empty(counts[0] == 0 ? 0 : selected);
                status.setText(summary == null || summary.length() == 0
                        ? empty : empty + "\n" + summary);
            }
        } catch (Exception ignored) {
        }
    }
}

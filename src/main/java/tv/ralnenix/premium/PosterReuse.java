/*
 * find returns convertView unchanged when its tags show bind tied it to the same item and adapter
 * at the current column width and data revision, otherwise null; it also needs a GridView parent
 * and PageTheme.tv true for its context.
 */
package tv.ralnenix.premium;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.Map;
import java.util.WeakHashMap;

public final class PosterReuse {
    private static final int ITEM = 0x7F0F7F71;
    private static final int WIDTH = 0x7F0F7F72;
    private static final int OWNER = 0x7F0F7F73;
    private static final int REV = 0x7F0F7F74;
    private static final Map<Object, Revision> REVISIONS =
            new WeakHashMap<>();

    private static synchronized long revision(Object adapter) {
        // The observer is registered on first use, so the revision counts only changes after that;
        // the WeakHashMap value holds no reference to its adapter key.
        Revision r = REVISIONS.get(adapter);
        if (r == null) {
            r = new Revision();
            REVISIONS.put(adapter, r);
            ((ListAdapter) adapter).registerDataSetObserver(r);
        }
        return r.value;
    }

    public static View find(Object receiver, int position,
                            View convertView, ViewGroup parent) {
        try {
            if (convertView == null
                    || !PageTheme.tv(parent.getContext())
                    || !(receiver instanceof ListAdapter)
                    || !(parent instanceof GridView)) return null;
            ListAdapter adapter = (ListAdapter) receiver;
            Object item = adapter.getItem(position);
            // Item and owner compare by identity; revision and width are boxed and compared with
            // equals, so an unbound view with null tags fails.
            if (convertView.getTag(ITEM) != item
                    || convertView.getTag(OWNER) != receiver
                    || !Long.valueOf(revision(receiver))
                    .equals(convertView.getTag(REV))
                    || !Integer.valueOf(
                    ((GridView) parent).getColumnWidth())
                    .equals(convertView.getTag(WIDTH))) return null;
            return convertView;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void bind(View view, Object item, ViewGroup parent,
                            Object adapter) {
        // Views outside a GridView get no tags, so find never reuses them.
        if (!(parent instanceof GridView)) return;
        view.setTag(ITEM, item);
        view.setTag(WIDTH, ((GridView) parent).getColumnWidth());
        view.setTag(OWNER, adapter);
        view.setTag(REV, revision(adapter));
    }

    private static final class Revision extends DataSetObserver {
        long value;

        @Override
        public void onChanged() {
            // Any change bumps the count, so every view bound earlier fails the revision check.
            value++;
        }

        @Override
        public void onInvalidated() {
            value++;
        }
    }
}

/*
 * Drives the Favourites page's four filter buttons (All, Live TV, Movies, Series) and the list
 * beneath them. bind hands it the resolved entries, select narrows them to the matching kinds and
 * installs a new adapter, and every select ends by letting FavouritePolish restyle the bar. On
 * television, remember records the focused row's id and pixel offset, inherit carries that
 * bookmark into a newly built instance, and restoreBookmark, posted from bind, scrolls back to it
 * once. A bookmark is only taken over or applied under the account scope it was recorded in.
 */
package tv.ralnenix.client;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class FavouriteFilters {
    /**
     * FavouritePolish reads owner, buttons, entries, list, status, summary, kind and visible by
     * name through reflection, so renaming any of them silently stops that restyling.
     */
    private final MainActivity owner;
    private final Button[] buttons;
    /**
     * entries is the full copied set; visible is the filtered subset in the adapter, so list
     * positions index into visible.
     */
    private List entries, visible;
    private ListView list;
    private TextView status;
    /**
     * Status text captured at bind time, before any "N shown" prefix is added.
     */
    private CharSequence summary;
    private int kind;
    private String boundScope;
    private String bookmarkId, bookmarkScope;
    private int bookmarkTop;
    private boolean restorePending;

    FavouriteFilters(MainActivity host, LinearLayout page) {
        owner = host;
        buttons = new Button[4];
        String[] names = {"All","Live TV","Movies","Series"};
        LinearLayout bar=new LinearLayout(host);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        for(int i=0;i<4;i++){
            Button b=TvUi.button(host, names[i], new FavouriteFilterClick(this, i));
            buttons[i]=b;
            b.setSingleLine(true);
            int h=TvUi.dp(host, 8);
            b.setPadding(h,0,h,0);
            // Zero width with weight 1 splits the bar into four equal buttons.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f);
            lp.rightMargin=TvUi.dp(host, 4);
            bar.addView(b, lp);
        }
        page.addView(bar);
        select(0);
    }

    /**
     * Filter indices match FavouritePresentation.bucket: 0 accepts everything, and Episode falls
     * under Series so episodes show there.
     */
    static boolean accepts(int filter, String kind){
        switch(filter){
            case 0: return true;
            case 1: return "Live TV".equals(kind);
            case 2: return "Movie".equals(kind);
            case 3: return "Series".equals(kind) || "Episode".equals(kind);
            default: return false;
        }
    }

    /**
     * Linear search by entry id; returns -1 for a null list, a null id or no match.
     */
    static int find(List rows, String id){
        if(rows==null || id==null) return -1;
        for(int i=0;i<rows.size();i++) if(id.equals(((FavouriteResolution.Entry)rows.get(i)).id)) return i;
        return -1;
    }

    private static String scope(){
        // Without a provider all bookmarks share the "local" scope.
        return Session.provider == null ? "local" : Session.provider.progressScope();
    }

    public void bind(ListView list, List entries, TextView status){
        this.list=list;
        // Copied so later changes to the caller's list do not alter what the filters show.
        this.entries=new ArrayList(entries);
        this.status=status;
        summary=status.getText();
        boundScope=scope();
        select(kind);
        // Posted so the bookmark is applied after the list has taken the adapter set by select.
        list.post(new FavouriteReturnPost(this));
    }

    public void inherit(FavouriteFilters old){
        // Takes over a bookmark only if the old instance still has one pending and it was taken
        // under the current account scope; otherwise this instance starts at the top.
        if(old==null || !old.restorePending || old.bookmarkScope==null || !old.bookmarkScope.equals(scope())) return;
        bookmarkScope=old.bookmarkScope;
        bookmarkId=old.bookmarkId;
        bookmarkTop=old.bookmarkTop;
        kind=old.kind;
        // kind is set first, so select sees no change and only syncs the buttons and rows to the
        // inherited filter.
        select(kind);
        restorePending=true;
    }

    public void remember(){
        // Recorded only on television, while the bound scope is still current and rows are shown.
        if(!TvUi.television(owner) || boundScope==null || !boundScope.equals(scope()) || list==null || visible==null) return;
        View f=list.findFocus();
        // Falls back from the focused row to the selected position, then to the first visible row;
        // for example a focused row at position 12 with first visible 10 is child 2, whose top
        // becomes bookmarkTop.
        int p=f==null ? -1 : list.getPositionForView(f);
        if(p<0) p=list.getSelectedItemPosition();
        if(p<0) p=list.getFirstVisiblePosition();
        if(p<0 || p>= visible.size()) return;
        bookmarkId=((FavouriteResolution.Entry)visible.get(p)).id;
        bookmarkScope=scope();
        View row=list.getChildAt(p-list.getFirstVisiblePosition());
        bookmarkTop=row==null ? 0 : row.getTop();
        restorePending=true;
    }

    public void restoreBookmark(){
        // One-shot: the flag is cleared before the other checks, so a failed restore is not
        // retried.
        if(owner.isFinishing() || owner.isDestroyed() || !restorePending) return;
        restorePending=false;
        if(bookmarkScope==null || !bookmarkScope.equals(scope())) return;
        // Looked up by id rather than position, so the row is found even if the rows were rebuilt
        // in a different order.
        final int p=find(visible, bookmarkId);
        if(p<0 || list==null) return;
        list.requestFocus();
        list.setSelectionFromTop(p,bookmarkTop);
    }

    public void select(int k){
        if(k>=0 && k<=3){
            // Switching to another filter drops a pending restore.
            if(k != kind) restorePending=false;
            kind=k;
            for(int i=0;i<buttons.length;i++){
                boolean on=i==k;
                buttons[i].setSelected(on);
                // Underline is cleared on every button and set again only on the selected one.
                int flags=buttons[i].getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG;
                buttons[i].setPaintFlags(on ? flags | Paint.UNDERLINE_TEXT_FLAG : flags);
            }
            if(entries!=null && list!=null){
                final List rows=new ArrayList();
                for(Object o:entries){
                    FavouriteResolution.Entry e=(FavouriteResolution.Entry)o;
                    if(accepts(k,e.kind)) rows.add(e);
                }
                visible=rows;
                list.setAdapter(new MainActivityFavouriteAdapter(owner, rows));
                // For example, 3 matching rows under summary S read "3 shown · S"; All shows S
                // unchanged.
                status.setText(k==0
                           ? summary
                           : rows.size()+" shown \u00b7 "+summary);
            }
        }
        // Runs even when k is out of range or nothing is bound yet, so the bar is restyled in
        // every case.
        FavouritePolish.apply(FavouriteFilters.this);

    }
}

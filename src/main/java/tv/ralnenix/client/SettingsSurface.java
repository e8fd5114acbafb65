/*
 * The caller keeps one instance and passes it back to both methods. capture records the scroll
 * offset and the child-index path from the scroll view down to the focused view. restore posts a
 * runnable that reapplies them after the next layout. The epoch counter and the pending flag keep
 * a stale posted restore from acting after a newer capture, and keep capture from overwriting a
 * snapshot whose restore is still waiting. A snapshot is tied by identity to Session.provider and
 * Session.channels, and restore does nothing once either has been replaced.
 */
package tv.ralnenix.client;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/** Saves and restores the Settings page's scroll position and focused view. */
public final class SettingsSurface{
    private Object provider,channels;
    private int scrollY,epoch;
    private int[] path;
    private Class<?> focusClass;
    private String focusLabel;
    private boolean valid,pending;

    /**
     * When boundaryApplied is false, saved is returned unchanged, possibly null, and the epoch is
     * not bumped. Otherwise each call bumps the epoch, which cancels any posted restore.
     */
    public static SettingsSurface capture(SettingsSurface saved,boolean boundaryApplied,
                                          String title,ScrollView scroll){
        if(!boundaryApplied) return saved; SettingsSurface state=saved==null?new SettingsSurface():saved;
        state.epoch++;
        // Only snapshot the Settings page, and not while a restore is still pending.
        if(!"Settings".equals(title)||scroll==null||state.pending){
            // Clearing pending here lets the next capture take a snapshot.
            state.pending=false; return state;
        }
        state.provider=Session.provider; state.channels=Session.channels;
        state.scrollY=Math.max(0,scroll.getScrollY()); state.path=null; state.focusClass=null; state.focusLabel=null;
        View focus=scroll.findFocus();
        if(focus!=null&&focus!=scroll){ ArrayList<Integer> indexes=new ArrayList<>();
            View current=focus;
            // The walk climbs parents, recording the child index at each level, for at most 32
            // levels. If it stops before reaching the scroll view, no path is kept but the scroll
            // offset still is.
            while(current!=scroll&&indexes.size()<32){
                ViewParent parent=current.getParent();
                if(!(parent instanceof ViewGroup)) break;
                ViewGroup group=(ViewGroup)parent; int index=group.indexOfChild(current);
                if(index<0) break;
                indexes.add(index); current=group;
            }
            if(current==scroll){
                state.path=new int[indexes.size()];
                // The indexes are reversed to run from the scroll view downward: focus at child 1
                // of the scroll view's child 0 gives indexes [1,0] and path [0,1].
                for(int i=0;i<state.path.length;i++) state.path[i]=indexes.get(state.path.length-i-1);
                state.focusClass=focus.getClass();
                if(focus instanceof TextView) state.focusLabel=((TextView)focus).getText().toString();
            }
        }
        state.valid=true; state.pending=false; return state;
    }

    public static void restore(final SettingsSurface state,final ScrollView scroll){
        if(state==null||scroll==null||!state.valid||!state.sameSession()) return;
        // The ticket lets the posted runnable detect a capture made after it was queued.
        final int ticket=state.epoch; state.pending=true;
        if(!scroll.post(new Runnable(){ @Override public void run(){
            if(state.epoch!=ticket) return; state.pending=false;
            if(!state.sameSession()||scroll.getWindowToken()==null||!scroll.isShown()) return;
            scroll.scrollTo(0,state.scrollY); if(state.path==null) return;
            View node=scroll;
            for(int raw:state.path){
                if(!(node instanceof ViewGroup)) return;
                ViewGroup group=(ViewGroup)node;
                // If the layout changed and an index is out of range, the walk stops after
                // scrolling and focus is left alone.
                if(raw<0||raw>=group.getChildCount()) return;
                node=group.getChildAt(raw);
            }
            // The target must be the exact recorded class, and also shown, enabled and focusable.
            // A text view must also carry the same label.
            if(node.getClass()!=state.focusClass||!node.isShown()||!node.isEnabled()||!node.isFocusable()) return;
            if(state.focusLabel!=null&&(!(node instanceof TextView)
                    ||!state.focusLabel.equals(((TextView)node).getText().toString()))) return;
            node.requestFocus();
        }})) if(state.epoch==ticket) state.pending=false;
    }

    /**
     * Compares by reference, so a reconnect that builds new objects counts as a different session.
     */
    private boolean sameSession(){ return provider==Session.provider&&channels==Session.channels; }
}

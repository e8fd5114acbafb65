/*
 * Shows one featured card at a time and turns horizontal swipes and D-pad left/right presses into
 * paging requests for the Paging callback. move receives 1 for forward (a swipe to the left or
 * DPAD_RIGHT) and -1 for back. Touch dispatch reports gesture start and end through interaction(),
 * and key dispatch reports every key event the same way. card() replaces the shown child, while
 * settle() and detach cancel child animations and drop ImageView drawables from removed children.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Carousel with focus-bound keyboard and swipe paging. */
final class FeaturedCarousel extends FrameLayout {
    /**
     * Implemented by the owner. interaction() fires on touch down, on up or cancel, and on every
     * dispatched key event, whether or not the carousel consumes it.
     */
    interface Paging {
        void move(int direction);

        void interaction();
    }

    private final Paging paging;
    /**
     * The touch-down point is the origin for both the drag-start test and the final swipe
     * distance.
     */
    private float downX;
    private float downY;
    /**
     * Set once a move crosses the horizontal threshold within the current gesture; ACTION_UP pages
     * only when it is true.
     */
    private boolean dragging;
    private boolean moving;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL, as seen by dispatchTouchEvent.
     */
    private boolean touching;

    FeaturedCarousel(Context c, Paging paging) {
        super(c);
        this.paging = paging;
        setFocusable(true);
        // Children get the first chance at focus. The D-pad paging in dispatchKeyEvent only works
        // while the carousel itself holds focus.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClipChildren(true);
        setClipToPadding(true);
        setBackgroundResource(R.drawable.card_focus);
        setContentDescription("Featured titles. Swipe or use left and right to browse.");
    }

    /**
     * Returns false when touch exploration is on, when either system animation scale is zero, or
     * when any lookup throws. A missing setting defaults to 1, so it counts as enabled.
     */
    static boolean animations(Context c) {
        try {
            AccessibilityManager am = (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am != null && am.isTouchExplorationEnabled()) return false;
            return Settings.Global.getFloat(c.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,1f) > 0f
                    && Settings.Global.getFloat(c.getContentResolver(),
                    Settings.Global.TRANSITION_ANIMATION_SCALE,1f) > 0f;
        } catch (Exception ignored) { return false; }
    }

    boolean touching(){return touching;}
    boolean moving(){return moving;}

    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        // The down state is recorded before children see the event, so intercept and touch
        // handling measure from the same origin.
        if(a==MotionEvent.ACTION_DOWN){touching=true;downX=e.getX();downY=e.getY();dragging=false;paging.interaction();}
        boolean r = super.dispatchTouchEvent(e);
        // touching is cleared after super, so it stays true while the up event itself is
        // delivered.
        if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){touching=false;paging.interaction();}
        return r;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        switch(e.getActionMasked()){
            case MotionEvent.ACTION_DOWN: downX=e.getX(); downY=e.getY(); dragging=false; break;
            case MotionEvent.ACTION_MOVE:
                // Takes over the gesture only when horizontal travel passes the TvUi.dp(…, 24)
                // threshold and is more than 1.4 times the vertical travel. For example, 40 across
                // and 25 down gives 40 > 35, so it intercepts if 40 also clears the threshold. The
                // parent is then told not to intercept.
                if(Math.abs(e.getX()-downX)>TvUi.dp(getContext(),24) && Math.abs(e.getX()-downX)>Math.abs(e.getY()-downY)*1.4f){
                    dragging=true; getParent().requestDisallowInterceptTouchEvent(true); return true;
                }
        }
        return false;
    }

    /**
     * Returns true for every event so the carousel keeps receiving move and up events even when no
     * child consumed the down.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if(e.getActionMasked()==MotionEvent.ACTION_MOVE&&Math.abs(e.getX()-downX)>TvUi.dp(getContext(),24)&&Math.abs(e.getX()-downX)>Math.abs(e.getY()-downY)*1.4f){dragging=true;getParent().requestDisallowInterceptTouchEvent(true);}
        // Paging needs an active drag plus horizontal travel beyond TvUi.dp(…, 48). Ending left of
        // the start (x < downX) means move(1). performClick runs on every up, swipe or not.
        if(e.getActionMasked()==MotionEvent.ACTION_UP){ if(dragging&&Math.abs(e.getX()-downX)>TvUi.dp(getContext(),48)) paging.move(e.getX()<downX?1:-1); dragging=false; performClick(); return true; }
        if(e.getActionMasked()==MotionEvent.ACTION_CANCEL) dragging=false;
        return true;
    }

    @Override public boolean performClick(){ super.performClick(); return true; }

    @Override public boolean dispatchKeyEvent(KeyEvent e){
        paging.interaction();
        // Only the first press (repeatCount 0) pages, so holding a direction key moves a single
        // card. Other keys and repeats fall through to default dispatch.
        if(isFocused()&&e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0&&(e.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT||e.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT)){
            paging.move(e.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT?1:-1); return true; }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Removes old only if it is still this carousel's child, clearing its images first. moving is
     * cleared in every case.
     */
    private void release(View old){ if(old.getParent()==this){retire(old);removeView(old);} moving=false; }
    private static void disable(View v){
        v.setEnabled(false); v.setFocusable(false);
        if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++)disable(g.getChildAt(i));}
    }
    /**
     * Walks the whole subtree and clears the tag and drawable of each ImageView so removed cards
     * stop referencing their images.
     */
    private static void retire(View v){
        if(v instanceof ImageView){v.setTag(null);((ImageView)v).setImageDrawable(null);} if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++)retire(g.getChildAt(i));}
    }
    /**
     * Cancels animations and resets translation on every child, then removes all children except
     * the last-added one, retiring each as it goes. With no children it does nothing.
     */
    void settle(){moving=false;for(int i=0;i<getChildCount();i++){View v=getChildAt(i);v.animate().cancel();v.setTranslationX(0f);}while(getChildCount()>1){retire(getChildAt(0));removeViewAt(0);}}
    /**
     * The remaining child is retired but left attached, so its images are dropped while
     * off-window.
     */
    @Override protected void onDetachedFromWindow(){settle();if(getChildCount()>0)retire(getChildAt(0));touching=false;super.onDetachedFromWindow();}
    static boolean autoAllowed(android.content.Context c){
        Object value=c.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Also true when the service lookup does not yield an AccessibilityManager, including
        // null.
        return !(value instanceof AccessibilityManager)||!((AccessibilityManager)value).isTouchExplorationEnabled();
    }

    void card(View next, int direction) {
        settle();
        // Every existing child is removed, so the new card is always the only child.
        while(getChildCount()>0){retire(getChildAt(0));removeViewAt(0);}
        moving=false;
        addView(next,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    }
}

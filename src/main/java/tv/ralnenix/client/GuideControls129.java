/*
 * Replaces the guide screen's row of action buttons with one compact header row. A scan of the
 * view tree finds the original buttons by their text or tag; the header keeps the heading, adds a
 * search icon button and a Filters button, and hides the originals. The new buttons only forward
 * clicks to the hidden originals through performClick, and Filters opens a dialog listing
 * whichever originals are enabled. install can run again on the same layout: the first run stores
 * the shared State on the row, and later runs find that row and point the State at the newly
 * scanned buttons.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.ralnenix.premium.PageTheme;

public final class GuideControls129 {
    static final String ROW = "guide-controls129";
    static final String CATEGORY = "guide-category129";
    /**
     * Rounds to the nearest pixel, e.g. 13 dp at density 1.5 gives 19.5 + .5 = 20.
     */
    static int dp(Context c, int v) { return (int)(v * c.getResources().getDisplayMetrics().density + .5f); }
    static TextView heading(LinearLayout r) {
        // Button extends TextView, so buttons are skipped explicitly. Only direct children of r
        // are checked, and the first exact text match wins.
        for (int i = 0; i < r.getChildCount(); i++) { View v = r.getChildAt(i); if (!(v instanceof TextView) || v instanceof Button) continue; TextView t = (TextView)v; String s = t.getText().toString(); if (s.equals("TV guide") || s.equals("Live TV")) return t; }
        return null;
    }
    static GradientDrawable background(Context c, boolean focus) { GradientDrawable d = new GradientDrawable(); d.setColor(focus ? 0xff292d35 : 0xff202127); d.setCornerRadius(dp(c,10)); ButtonBorder172.clear(d, dp(c,1), focus ? 0xffdce0e6 : 0xff36383f); return d; }
    /**
     * Focused and pressed share the focused background. The empty state set matches everything, so
     * it must be added last, because StateListDrawable uses the first state that matches.
     */
    static Button button(final Activity a, String label) { Button b = new Button(a); b.setText(label); b.setTextColor(0xfff5f5f7); b.setTextSize(14); b.setAllCaps(false); b.setSingleLine(true); b.setGravity(Gravity.CENTER); b.setPadding(dp(a,10),0,dp(a,10),0); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(dp(a,48)); StateListDrawable s = new StateListDrawable(); s.addState(new int[]{android.R.attr.state_focused}, background(a,true)); s.addState(new int[]{android.R.attr.state_pressed}, background(a,true)); s.addState(new int[0], background(a,false)); b.setBackgroundDrawable(s); VisualFinish149.button(b); return b; }
    static void hide(Button b) {
        if (b == null) return; b.setVisibility(View.GONE); ViewParent p = b.getParent();
        // Climbs the ancestors and collapses each one whose children are all GONE, so no empty
        // container keeps its padding. It stops at the first ancestor that still has a child that
        // is not GONE; an INVISIBLE child counts as not GONE.
        while (p instanceof ViewGroup) { ViewGroup g = (ViewGroup)p; boolean empty = true; for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).getVisibility()!=View.GONE) empty = false; if (!empty) break; g.setVisibility(View.GONE); p = g.getParent(); }
    }
    /**
     * The subtree tagged ROW is skipped so the header's own buttons are never taken as originals.
     * If two buttons share a label, the later one in tree order wins. The category check is
     * independent of the label checks.
     */
    static void scan(View v, State s) { if (ROW.equals(v.getTag())) return; if (v instanceof Button) { Button b = (Button)v; String t = b.getText().toString(); if (t.equals("Find a channel")) s.search=b; else if (t.equals("Favourite schedules")) s.favourite=b; else if (t.equals("All visible channels")) s.all=b; else if (t.equals("Refresh guide")) s.refresh=b; if (CATEGORY.equals(b.getTag())) s.category=b; }
        if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup)v; for (int i = 0; i < g.getChildCount(); i++) scan(g.getChildAt(i), s); }
    }
    static void menu(final Activity a, final State s) {
        final ArrayList<Button> items = new ArrayList<Button>(); ArrayList<String> labels = new ArrayList<String>();
        // items and labels grow in step, so the dialog's index which maps straight to the button
        // to click.
        if (s.category!=null && s.category.isEnabled()) { items.add(s.category); labels.add("Categories \u00b7 "+s.category.getText()); }
        if (s.all!=null && s.all.isEnabled()) { items.add(s.all); labels.add("All visible channels"); }
        if (s.favourite!=null && s.favourite.isEnabled()) { items.add(s.favourite); labels.add("Favourite schedules"); }
        if (s.refresh!=null && s.refresh.isEnabled()) { items.add(s.refresh); labels.add("Refresh guide"); }
        if (items.isEmpty()) return;
        // isEnabled is checked again because a button can be disabled while the dialog is open.
        AlertDialog d = new AlertDialog.Builder(a).setTitle("Guide filters").setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener(){public void onClick(DialogInterface di,int which){if(which>=0&&which<items.size()){Button b=items.get(which); if(b.isEnabled()) b.performClick();}}}).setNegativeButton("Close", null).create();
        PageTheme.show(d);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xfff5f5f7);
    }
    static final class SearchIcon extends Drawable { private final int size; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        SearchIcon(Context c){ size=dp(c,22); p.setColor(0xfff5f5f7); p.setStrokeWidth(dp(c,2)); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);} 
        /**
         * The lens has a radius of 27% of the width and its centre at 42%. The handle starts near
         * the lens edge on the diagonal and ends at 90%. For 22 px bounds, r is about 5.9 and the
         * centre is at 9.2.
         */
        public void draw(Canvas c){ Rect b=getBounds(); float r=b.width()*.27f, x=b.left+b.width()*.42f, y=b.top+b.height()*.42f; c.drawCircle(x,y,r,p); c.drawLine(x+r*.72f,y+r*.72f,b.left+b.width()*.9f,b.top+b.height()*.9f,p);} 
        public int getIntrinsicWidth(){return size;} public int getIntrinsicHeight(){return size;} public void setAlpha(int a){p.setAlpha(a);} public void setColorFilter(ColorFilter f){p.setColorFilter(f);} public int getOpacity(){return PixelFormat.TRANSLUCENT;} }
    static class State { LinearLayout row; Button search, favourite, filters, category, all, refresh; }
    public static void install(final Activity a, final LinearLayout root) { try {
        State fresh = new State(); scan(root,fresh); final State current = fresh;
        // Nothing changes unless the search and favourite buttons exist and at least one of
        // category, all or refresh exists.
        if (current.search==null || current.favourite==null || (current.category==null && current.all==null && current.refresh==null)) return;
        // On a repeat call, the State comes from the key the first call stored it under, so the
        // listeners made then keep using the same object.
        LinearLayout existing = (LinearLayout)root.findViewWithTag(ROW); final State s = existing==null?current:(State)existing.getTag(192545065); if (existing==null) {
        s.row = new LinearLayout(a); s.row.setTag(ROW); s.row.setOrientation(LinearLayout.HORIZONTAL); s.row.setGravity(Gravity.CENTER_VERTICAL); s.row.setPadding(0,dp(a,4),0,dp(a,8));
        // The row takes the heading's old index, and the heading gets weight 1 to fill the width.
        // Without a heading, a weighted spacer pushes the buttons to the right, and the row goes
        // at index 0.
        TextView h = heading(root); int idx = h==null?0:root.indexOfChild(h); if (h!=null) { root.removeView(h); h.setTextSize(21); h.setSingleLine(true); s.row.addView(h,new LinearLayout.LayoutParams(0,dp(a,48),1)); h.setGravity(Gravity.CENTER_VERTICAL); }
        else { View spacer=new View(a); s.row.addView(spacer,new LinearLayout.LayoutParams(0,1,1)); }
        // s.search is read at click time, so a later install that replaces it changes the target.
        Button search = button(a,""); search.setContentDescription("Find a channel"); search.setCompoundDrawablesWithIntrinsicBounds(new SearchIcon(a),null,null,null); search.setPadding(dp(a,13),0,dp(a,13),0); search.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ if(s.search!=null && s.search.isEnabled()) s.search.performClick(); }}); s.row.addView(search,new LinearLayout.LayoutParams(dp(a,48),dp(a,48)));
        s.filters = button(a,"Filters");
        s.filters.setContentDescription("Guide filters and refresh"); LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(dp(a,96),dp(a,48)); fp.leftMargin=dp(a,8); s.row.addView(s.filters,fp); s.filters.setOnClickListener(new View.OnClickListener(){public void onClick(View v){menu(a,s);}}); s.row.setTag(192545065,s); root.addView(s.row,idx,new LinearLayout.LayoutParams(-1,-2));
        } else {
            // The State is updated in place so the existing listeners reach the newly scanned
            // buttons.
            s.search = current.search;
            s.favourite = current.favourite;
            s.category = current.category;
            s.all = current.all;
            s.refresh = current.refresh;
        }
        // Hides any button labelled "Channels" that sits beside the category button.
        if (s.category!=null && s.category.getParent() instanceof ViewGroup) { ViewGroup p=(ViewGroup)s.category.getParent(); for (int i=0;i<p.getChildCount();i++){ View c=p.getChildAt(i); if(c instanceof Button && c!=s.category && ((Button)c).getText().toString().equals("Channels")) c.setVisibility(View.GONE);} }
        // Focus is recorded before hiding, because hiding a focused view loses its focus. If one
        // of them had focus, it moves to Filters.
        boolean f = (s.search!=null&&s.search.hasFocus()) || (s.favourite!=null&&s.favourite.hasFocus()) || (s.category!=null&&s.category.hasFocus()) || (s.all!=null&&s.all.hasFocus()) || (s.refresh!=null&&s.refresh.hasFocus());
        hide(s.search); hide(s.favourite); hide(s.category); hide(s.all); hide(s.refresh); if(f) s.filters.requestFocus();
    } catch(Exception ignored){} }
}

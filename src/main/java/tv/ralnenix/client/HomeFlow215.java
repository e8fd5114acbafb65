/*
 * Restyles home shelves in a view tree and sizes their poster cards. A shelf is a
 * HorizontalScrollView whose single LinearLayout row starts with a poster card: a LinearLayout
 * holding a FrameLayout, then a TextView, and tagged with an object whose class name ends in
 * MainActivity$PosterCard. Each shelf and the header row just before it are restyled and recorded
 * in weak maps, so owns() can report them without keeping them alive. install adds one layout
 * listener per shelf that reruns size when the width or font scale changes. size returns early
 * until the shelf has a width, so the listener does the first real sizing.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class HomeFlow215{
/**
 * Keys are weak so views dropped from the hierarchy can be collected; only membership matters and
 * the Boolean values are never read.
 */
private static final WeakHashMap<View,Boolean>managed=new WeakHashMap<View,Boolean>();
/**
 * Shelves that already carry the layout listener, so calling apply again on the same tree does not
 * stack listeners.
 */
private static final WeakHashMap<HorizontalScrollView,Boolean>installed=new WeakHashMap<HorizontalScrollView,Boolean>();
public static boolean owns(View v){return v!=null&&managed.containsKey(v);}
/**
 * Every TV-versus-phone choice below (padding, text sizes, gaps, whether widths are set) comes
 * from this UI-mode check.
 */
static boolean tv(View v){return (v.getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK)==Configuration.UI_MODE_TYPE_TELEVISION;}
/**
 * Converts dp to pixels with rounding, e.g. 2 dp at density 2.625 gives round(5.25) = 5.
 */
static int dp(View v,int d){return Math.round(d*v.getResources().getDisplayMetrics().density);}
static boolean poster(View v){if(!(v instanceof LinearLayout))return false;LinearLayout l=(LinearLayout)v;return l.getChildCount()>=2&&l.getChildAt(0) instanceof FrameLayout&&l.getChildAt(1) instanceof TextView&&l.getTag()!=null&&l.getTag().getClass().getName().endsWith("MainActivity$PosterCard");}
public static void apply(Activity a,LinearLayout root){walk(root);}
/**
 * Recursion stops at a HorizontalScrollView, so shelves nested inside another shelf are never
 * visited.
 */
static void walk(View v){if(v instanceof HorizontalScrollView)shelf((HorizontalScrollView)v);else if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++)walk(g.getChildAt(i));}}
/**
 * The tag "home189-recent" marks the shelf whose type labels are kept rather than hidden. The
 * header is taken only from the sibling directly before the shelf in its parent. install runs
 * before size because size bails out while the width is still zero.
 */
static void shelf(HorizontalScrollView h){if(h.getChildCount()!=1||!(h.getChildAt(0) instanceof LinearLayout))return;LinearLayout r=(LinearLayout)h.getChildAt(0);if(r.getChildCount()==0||!poster(r.getChildAt(0)))return;boolean tv=tv(h);managed.put(h,Boolean.TRUE);boolean recent="home189-recent".equals(h.getTag());h.setPadding(dp(h,tv?4:0),dp(h,3),dp(h,tv?12:0),dp(h,3));h.setClipToPadding(false);r.setPadding(0,0,0,0);ViewGroup.LayoutParams lp=h.getLayoutParams();if(lp instanceof LinearLayout.LayoutParams){LinearLayout.LayoutParams ll=(LinearLayout.LayoutParams)lp;ll.height=ViewGroup.LayoutParams.WRAP_CONTENT;ll.topMargin=0;ll.bottomMargin=dp(h,tv?20:16);h.setLayoutParams(ll);}for(int i=0;i<r.getChildCount();i++)if(poster(r.getChildAt(i))){card((LinearLayout)r.getChildAt(i),tv,recent);NativeFinish215.poster((LinearLayout)r.getChildAt(i));}if(h.getParent() instanceof ViewGroup){ViewGroup p=(ViewGroup)h.getParent();int ix=p.indexOfChild(h);if(ix>0&&p.getChildAt(ix-1) instanceof LinearLayout)header((LinearLayout)p.getChildAt(ix-1),tv);}install(h);size(h);}
/**
 * Example on a phone: inner width 1080 px at density 2.625 is 411 dp, giving 3 columns at font
 * scale 1; the gap is 21 px, so tileWidth = (1080 - 42) / 3 = 346. With 5 px side padding, art
 * height = (346 - 10) * 3 / 2 = 504, a 2:3 poster. On TV the card keeps its own width. Params are
 * reapplied only when a value differs, which avoids triggering needless relayouts. The last card
 * gets no right margin.
 */
static void size(HorizontalScrollView h){if(h.getChildCount()!=1||!(h.getChildAt(0) instanceof LinearLayout))return;LinearLayout r=(LinearLayout)h.getChildAt(0);boolean tv=tv(h);int va=h.getWidth()-h.getPaddingLeft()-h.getPaddingRight();if(va<=0)return;float d=h.getResources().getDisplayMetrics().density;int g=dp(h,tv?10:8);int target=HomeLayout212.tileWidth(va,HomeLayout212.columns(Math.round(va/d),h.getResources().getConfiguration().fontScale),g);for(int i=0;i<r.getChildCount();i++){View c=r.getChildAt(i);if(!poster(c))continue;LinearLayout card=(LinearLayout)c;LinearLayout.LayoutParams cp=(LinearLayout.LayoutParams)card.getLayoutParams();int next=tv?cp.width:target,rm=i+1<r.getChildCount()?g:0;if(cp.width!=next||cp.rightMargin!=rm||cp.height!=ViewGroup.LayoutParams.WRAP_CONTENT){cp.width=next;cp.leftMargin=0;cp.weight=0f;cp.rightMargin=rm;cp.height=ViewGroup.LayoutParams.WRAP_CONTENT;card.setLayoutParams(cp);}if(!tv){View art=card.getChildAt(0);ViewGroup.LayoutParams ap=art.getLayoutParams();int h3=Math.max(1,((next-card.getPaddingLeft()-card.getPaddingRight())*3)/2);if(ap.height!=h3||ap.width!=ViewGroup.LayoutParams.MATCH_PARENT){ap.width=ViewGroup.LayoutParams.MATCH_PARENT;ap.height=h3;art.setLayoutParams(ap);}}}}
/**
 * Title text is cleaned and limited to two ellipsized lines. From child index 2 on, only labels
 * that HomeLayout212.redundant accepts are touched. In the recent shelf they are rewritten to
 * "Series" if the text ends in SERIES, otherwise "Movie". In other shelves they are hidden and
 * made unfocusable so focus skips them.
 */
static void card(LinearLayout c,boolean tv,boolean recent){c.setPadding(dp(c,tv?6:2),dp(c,2),dp(c,tv?6:2),dp(c,4));c.setMinimumHeight(0);TextView t=(TextView)c.getChildAt(1);t.setText(HomeLayout212.title(String.valueOf(t.getText())));t.setTextSize(tv?17:13);t.setTypeface(Typeface.create("sans-serif-medium",0));t.setIncludeFontPadding(false);t.setLines(2);t.setEllipsize(TextUtils.TruncateAt.END);t.setPadding(dp(c,1),dp(c,7),dp(c,1),0);t.setLineSpacing(0f,1.08f);if(!tv){t.setTextColor(0xFFF2F2F2);t.setMinimumHeight(0);ViewGroup.LayoutParams lp=t.getLayoutParams();lp.width=ViewGroup.LayoutParams.MATCH_PARENT;lp.height=ViewGroup.LayoutParams.WRAP_CONTENT;t.setLayoutParams(lp);}for(int i=2;i<c.getChildCount();i++){if(!(c.getChildAt(i) instanceof TextView))continue;TextView meta=(TextView)c.getChildAt(i);String s=String.valueOf(meta.getText());if(!HomeLayout212.redundant(s))continue;if(recent){meta.setText(s.trim().toUpperCase().endsWith("SERIES")?"Series":"Movie");meta.setTextSize(tv?12:10);meta.setPadding(dp(c,1),dp(c,3),0,0);meta.setVisibility(View.VISIBLE);}else{meta.setVisibility(View.GONE);meta.setFocusable(false);}}}

/**
 * last and scale start at -1, so the first layout with a positive width always sizes the cards.
 * After that, only a new width or font scale does, so repeat layouts pass through cheaply.
 */
public static void install(HorizontalScrollView h){if(installed.containsKey(h))return;installed.put(h,Boolean.TRUE);h.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){int last=-1;float scale=-1f;public void onLayoutChange(View v,int l,int t2,int r,int b,int ol,int ot,int or,int ob){float s=v.getResources().getConfiguration().fontScale;int w=h.getWidth();if(w>0&&(w!=last||s!=scale)){last=w;scale=s;size(h);}}});}
static GradientDrawable fill(int c,int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(r);return d;}
/**
 * A Button reading "View all" or "Browse" becomes a fixed 76x48 dp "Browse" button. Its states are
 * added pressed, then focused, then default, because a StateListDrawable uses the first matching
 * entry. Other Buttons are left as they are. Every non-Button TextView is treated as the heading
 * label.
 */
static void header(LinearLayout h,boolean tv){managed.put(h,Boolean.TRUE);h.setMinimumHeight(dp(h,tv?50:48));h.setPadding(0,0,0,0);ViewGroup.LayoutParams lp=h.getLayoutParams();if(lp instanceof LinearLayout.LayoutParams){LinearLayout.LayoutParams ll=(LinearLayout.LayoutParams)lp;ll.height=ViewGroup.LayoutParams.WRAP_CONTENT;ll.topMargin=dp(h,6);ll.bottomMargin=dp(h,2);h.setLayoutParams(ll);}for(int j=0;j<h.getChildCount();j++){View child=h.getChildAt(j);if(child instanceof TextView){TextView label=(TextView)child;if(child instanceof Button){Button b=(Button)child;if("View all".equals(String.valueOf(b.getText()))||"Browse".equals(String.valueOf(b.getText()))){b.setText("Browse");b.setTextSize(tv?15:13);b.setAllCaps(false);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(dp(b,48));b.setMinimumHeight(dp(b,48));b.setPadding(dp(b,8),0,dp(b,8),0);ViewGroup.LayoutParams butL=b.getLayoutParams();butL.width=dp(b,76);butL.height=dp(b,48);if(butL instanceof ViewGroup.MarginLayoutParams)((ViewGroup.MarginLayoutParams)butL).setMargins(0,0,0,0);b.setLayoutParams(butL);StateListDrawable sl=new StateListDrawable();sl.addState(new int[]{android.R.attr.state_pressed},fill(0xFF25232B,dp(b,9)));sl.addState(new int[]{android.R.attr.state_focused},fill(0xFF414650,dp(b,9)));sl.addState(new int[]{},fill(0x00000000,dp(b,9)));b.setBackground(sl);b.setTextColor(0xFFE1E3E9);}continue;}label.setText(HomeLayout212.heading(String.valueOf(label.getText())));if(!tv)label.setTextColor(0xFFF2F2F2);label.setTextSize(tv?20:18);label.setTypeface(Typeface.create("sans-serif-medium",0));label.setIncludeFontPadding(false);label.setPadding(0,0,0,0);}}}

}

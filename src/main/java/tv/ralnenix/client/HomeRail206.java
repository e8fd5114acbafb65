/*
 * Sizes phone rail posters to the screen. install returns at once on television. Otherwise it adds
 * a layout listener that, for each new inner width, sets every card's width from a column count in
 * dp. It also gives the card's leading FrameLayout art a 2:3 height. placeholder clears an image
 * whose frame also shows a non-empty text box.
 */
package tv.ralnenix.client;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Screen-sized posters for phone home rails. */
public final class HomeRail206{
public static int columns(int w){return w>=600?5:w>=320?3:2;}
public static int tileWidth(int available,int columns,int gap){return Math.max(1,(available-gap*(columns-1))/columns);}
public static void install(final HorizontalScrollView rail){
if((rail.getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK)==Configuration.UI_MODE_TYPE_TELEVISION)return;
// last starts at 0, so the first positive inner width always sizes the cards, and an unchanged
// width is skipped.
rail.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){int last;public void onLayoutChange(View v,int l,int t,int r,int b,int ol,int ot,int nr,int ob){
int available=rail.getWidth()-rail.getPaddingLeft()-rail.getPaddingRight();if(available<=0||available==last||rail.getChildCount()==0)return;
// Example: 1080 px at density 3 is 360 dp, giving 3 columns; the gap is 24 px, so w = (1080 - 48)
// / 3 = 344. last is stored before the row check, so a non-LinearLayout child is not retried at
// that width.
last=available;if(!(rail.getChildAt(0) instanceof LinearLayout))return;LinearLayout row=(LinearLayout)rail.getChildAt(0);float d=rail.getResources().getDisplayMetrics().density;int g=(int)(8*d+.5f),w=HomeRail206.tileWidth(available,HomeRail206.columns((int)(available/d)),g);
// Cards whose params are not LinearLayout.LayoutParams are skipped, but they still count when
// deciding which card is last and gets no right margin.
for(int i=0;i<row.getChildCount();i++){View card=row.getChildAt(i);ViewGroup.LayoutParams lp=card.getLayoutParams();if(!(lp instanceof LinearLayout.LayoutParams))continue;LinearLayout.LayoutParams ll=(LinearLayout.LayoutParams)lp;ll.width=w;ll.rightMargin=i+1<row.getChildCount()?g:0;card.setLayoutParams(ll);
if(card instanceof ViewGroup&&((ViewGroup)card).getChildCount()>0&&((ViewGroup)card).getChildAt(0) instanceof FrameLayout){View art=((ViewGroup)card).getChildAt(0);ViewGroup.LayoutParams ap=art.getLayoutParams();ap.width=ViewGroup.LayoutParams.MATCH_PARENT;ap.height=Math.max(1,((w-card.getPaddingLeft()-card.getPaddingRight())*3)/2);art.setLayoutParams(ap);}}
}});}
/**
 * Returns true and removes the drawable only when the frame's first child is a LinearLayout whose
 * first child is a TextView with text.
 */
public static boolean placeholder(ImageView v){if(!(v.getParent() instanceof FrameLayout))return false;FrameLayout f=(FrameLayout)v.getParent();if(f.getChildCount()==0||!(f.getChildAt(0) instanceof LinearLayout))return false;LinearLayout box=(LinearLayout)f.getChildAt(0);if(box.getChildCount()==0||!(box.getChildAt(0) instanceof TextView)||((TextView)box.getChildAt(0)).getText().length()==0)return false;v.setImageDrawable(null);return true;}
}

/*
 * Rearranges an already-built detail page in place: it resizes the poster and text row inside the
 * hero frame tagged "detail-hero", tightens the page's direct-child buttons and relabels the
 * season heading. It also hides long synopsis text and the provider details behind buttons. Those
 * new buttons and the existing back button are moved into one horizontal action row, wrapped in a
 * horizontal scroll view and inserted into the page. On a series page the work only runs when the
 * page already has a horizontal scroll view among its children, and the last step gives every
 * button in the page tree the shared rounded state background.
 */
package tv.ralnenix.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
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

import tv.ralnenix.premium.PageTheme;

/** Compacts the series detail page: hero row, synopsis, provider details and action buttons. */
public final class SeriesCompact202 {
    /**
     * Static counter for ids given to action buttons that have none; it is shared by every call
     * and grows by one per id assigned.
     */
    private static int nextId=0x00E90300;

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 9 dp at density 1.5 is 13.5 + 0.5,
     * which truncates to 14.
     */
    private static int dp(View v,int d){
        return (int)(d*v.getResources().getDisplayMetrics().density+0.5f);
    }

    private static GradientDrawable fill(View v,int color){
        GradientDrawable d=new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(v,9));
        return d;
    }

    /**
     * Overwrites the padding and minimum height of any button passed in, including ones already
     * sized by the scan in apply.
     */
    private static void style(Button b) {
        b.setAllCaps(false);
        b.setTextSize(14f);
        b.setTextColor(0xFFF6F4FA);
        // Clears the TextView minimum height, so the 44 dp view minimum set next is the floor that
        // applies.
        b.setMinHeight(0);
        b.setMinimumHeight(dp(b,44));
        b.setPadding(dp(b,16),dp(b,7),dp(b,16),dp(b,7));
        // A StateListDrawable uses the first state set that matches, so focused wins over pressed,
        // which wins over selected. The empty set matches anything, so it must stay last as the
        // fallback.
        StateListDrawable s=new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused},fill(b,0xFF30343C));
        s.addState(new int[]{android.R.attr.state_pressed},fill(b,0xFF30343C));
        s.addState(new int[]{android.R.attr.state_selected},fill(b,0xFF292D35));
        s.addState(new int[0],fill(b,0xFF1D2026));
        b.setBackground(s);
    }

    /**
     * Walks the whole subtree depth first and styles every Button it finds; buttons nested in the
     * hero or the action row are reached too.
     */
    private static void controls(View v){
        if(v instanceof Button) style((Button)v);
        else if(v instanceof ViewGroup){
            ViewGroup g=(ViewGroup)v;
            for(int i=0;i<g.getChildCount();i++) controls(g.getChildAt(i));
        }
    }

    private static Button button(LinearLayout page,String text){
        Button b=new Button(page.getContext()); b.setText(text); style(b); return b;
    }

    /**
     * When seriesPage is true and no direct child is a HorizontalScrollView, the method returns
     * before changing anything.
     */
    public static void apply(LinearLayout page,boolean seriesPage){
        boolean present=false; for(int i=0;i<page.getChildCount();i++)
            if(page.getChildAt(i) instanceof HorizontalScrollView){present=true; break;}
        if(seriesPage && !present) return;
        // On a television UI mode the poster and the title text are drawn larger.
        boolean tv=(page.getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;

        View heroView=page.findViewWithTag("detail-hero");
        if(heroView instanceof FrameLayout){
            FrameLayout hero=(FrameLayout)heroView;
            for(int i=0;i<hero.getChildCount();i++){
                View child=hero.getChildAt(i);
                // Only hero rows with exactly two children, a FrameLayout poster followed by a
                // LinearLayout of texts, are reshaped; other children are skipped.
                if(!(child instanceof LinearLayout)) continue;
                LinearLayout row=(LinearLayout)child;
                if(row.getChildCount()!=2 || !(row.getChildAt(0) instanceof FrameLayout)
                        || !(row.getChildAt(1) instanceof LinearLayout)) continue;
                row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(dp(page,12),dp(page,12),dp(page,12),dp(page,12));
                // The poster keeps a 2:3 shape: 72 dp by 108 dp (72*3/2) on phones, and 100 dp by
                // 150 dp on TV.
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(page,tv?100:72),dp(page,(tv?100:72)*3/2));
                p.rightMargin=dp(page,14); row.getChildAt(0).setLayoutParams(p);
                LinearLayout text=(LinearLayout)row.getChildAt(1);
                // Zero width with weight 1 lets the text column take whatever width the poster and
                // its margin leave.
                text.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
                // The text at index 0 is sized as the title (21 sp, or 24 sp on TV) and every
                // later text gets 15 sp.
                for(int j=0;j<text.getChildCount();j++) if(text.getChildAt(j) instanceof TextView)
                    ((TextView)text.getChildAt(j)).setTextSize(j==0 ? (tv?24:21) : 15);
            }
            ViewGroup.LayoutParams lp=hero.getLayoutParams();
            // The bottom margin is changed only when the hero sits in a LinearLayout; other layout
            // params are left alone.
            if(lp instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams)lp).bottomMargin=dp(page,8);
            hero.setMinimumHeight(0);
        }

        // Find the synopsis and provider details texts and the back button, and
        // compact the page's own buttons.
        TextView description=null,provider=null; View synopsis=null,providerLabel=null,back=null;
        // Only direct children of the page are examined, so texts or buttons nested deeper are not
        // found here.
        for(int i=0;i<page.getChildCount();i++){
            View v=page.getChildAt(i); boolean isButton=v instanceof Button;
            if(isButton){ Button b=(Button)v;
                // The back button is recognised only by its exact label.
                if("Back to titles".equals(b.getText().toString())) back=b;
                b.setMinHeight(0);
                b.setMinimumHeight(dp(page,44));
                b.setPadding(dp(page,14),dp(page,6),dp(page,14),dp(page,6));
                // Each button gets fresh wrap-content params (-2) with a 4 dp bottom margin,
                // replacing whatever params it had.
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2); lp.bottomMargin=dp(page,4);
                v.setLayoutParams(lp);
            }
            // Buttons are also TextViews, so isButton keeps them out of the heading checks.
            if(v instanceof TextView && !isButton){ TextView t=(TextView)v; String s=t.getText().toString();
                if("Choose a season".equalsIgnoreCase(s)){ t.setText("Seasons"); t.setTextSize(13f); t.setTextColor(0xFFBCB5C5); t.setPadding(0,dp(page,10),0,dp(page,6)); }
                // A heading is paired only with the very next sibling, and only when that sibling
                // is a TextView.
                if("Synopsis".equalsIgnoreCase(s) && i+1<page.getChildCount() && page.getChildAt(i+1) instanceof TextView){
                    synopsis=v; description=(TextView)page.getChildAt(i+1);
                }
                if("Provider details".equalsIgnoreCase(s) && i+1<page.getChildCount() && page.getChildAt(i+1) instanceof TextView){ providerLabel=v; provider=(TextView)page.getChildAt(i+1); }
            }
        }
        LinearLayout actions=new LinearLayout(page.getContext()); actions.setOrientation(LinearLayout.HORIZONTAL);
        // A value of -1 means no anchor was found, and the row is then appended at the end of the
        // page.
        int insertAt=-1;
        if(description!=null){
            if(synopsis!=null) synopsis.setVisibility(View.GONE);
            description.setTextSize(tv?15f:14f); description.setTextColor(0xFFDED8E5); description.setLineSpacing(dp(page,2),1f);
            description.setPadding(0,dp(page,10),0,dp(page,12));
            CharSequence full=description.getText();
            // Only text longer than 160 characters is clamped to three lines with a Read more
            // toggle. Shorter text is restyled but adds no button and sets no anchor.
            if(full.length()>160){
                description.setMaxLines(3); description.setEllipsize(TextUtils.TruncateAt.END);
                Button more=button(page,"Read more");
                final TextView shown=description;
                // Each listener keeps its own open flag. Expanding lifts the line limit and
                // removes the ellipsis, and collapsing restores both.
                more.setOnClickListener(new View.OnClickListener(){ boolean open;
                    @Override public void onClick(View ignored){open=!open; shown.setMaxLines(open?Integer.MAX_VALUE:3);
                        shown.setEllipsize(open?null:TextUtils.TruncateAt.END);
                        ((Button)ignored).setText(open?"Show less":"Read more");} });
                actions.addView(more,new LinearLayout.LayoutParams(-2,-2));
                // The action row goes directly below the description.
                insertAt=page.indexOfChild(description)+1;
            }
        }
        // The text is captured now, so the dialog shows the provider text as it was when apply
        // ran.
        if(provider!=null){ final String full=provider.getText().toString();
            provider.setVisibility(View.GONE);
            if(providerLabel!=null) providerLabel.setVisibility(View.GONE);
            Button open=button(page,"Cast & details");
            open.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View ignored){
                Context context=page.getContext(); PageTheme.show(new AlertDialog.Builder(context)
                    .setTitle("Cast & details")
                    .setMessage(full)
                    .setPositiveButton("Close",null));} });
            final LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);
            // Only a button that follows another button in the row gets the 8 dp gap.
            if(actions.getChildCount()>0) lp.leftMargin=dp(page,8);
            actions.addView(open,lp);
            // Without a Read more button, the row takes the provider text's old index and lands
            // just above the hidden text.
            if(insertAt<0) insertAt=page.indexOfChild(provider);
        }
        // Removing the back button from above the anchor shifts later children up by one. For
        // example, with back at 3 and insertAt at 7, the target becomes 6.
        if(back!=null){ int at=page.indexOfChild(back); if(at>=0 && at<insertAt) insertAt--;
            page.removeView(back); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);
            if(actions.getChildCount()>0) lp.leftMargin=dp(page,8); actions.addView(back,lp); }
        if(actions.getChildCount()>0){
            HorizontalScrollView scroll=new HorizontalScrollView(page.getContext());
            // With fillViewport off, the row keeps its natural width and scrolls sideways when it
            // is wider than the page.
            scroll.setHorizontalScrollBarEnabled(false); scroll.setFillViewport(false); scroll.addView(actions);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(page,2); lp.bottomMargin=dp(page,10);
            // insertAt is shifted down when back is removed from above it; the min keeps the
            // index in range.
            page.addView(scroll,insertAt<0 ? page.getChildCount() : Math.min(page.getChildCount(),insertAt),lp);
        }

        // Give the action controls ordinary sibling focus links.
        for(int i=0;i<actions.getChildCount();i++) if(actions.getChildAt(i).getId()==View.NO_ID)
            actions.getChildAt(i).setId(nextId++);
        // The links rely on the ids set just above. The first control has no left link and the
        // last has no right link.
        for(int i=0;i<actions.getChildCount();i++){
            View v=actions.getChildAt(i);
            if(i>0) v.setNextFocusLeftId(actions.getChildAt(i-1).getId());
            if(i+1<actions.getChildCount()) v.setNextFocusRightId(actions.getChildAt(i+1).getId());
        }
        // This runs last so the new row's buttons and the moved back button get the shared style;
        // the scan's 14/6 dp padding is replaced by 16/7 dp.
        controls(page);
    }
}

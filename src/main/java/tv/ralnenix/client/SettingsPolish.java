/*
 * Restyles the Settings page only when it has the expected shape: tag "settings-page", exactly
 * three children, and children 1 and 2 each a row of two LinearLayout cards, with each card
 * holding two TextViews. Every check runs before any view is changed, so a mismatch leaves the
 * page untouched. On TV the cards share each row equally; elsewhere the rows stack vertically with
 * full-width cards.
 */
package tv.ralnenix.client;

import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Uniform Settings navigation actions with compact descriptions. */
public final class SettingsPolish{
    /**
     * Rounds to the nearest pixel: 5 dp at density 1.5 gives 8.
     */
    private static int dp(View v,int d){ return Math.round(d*v.getResources().getDisplayMetrics().density); }

    public static void apply(LinearLayout page){
        // Child 0 is never examined or restyled.
        if(page==null||!"settings-page".equals(page.getTag())||page.getChildCount()!=3) return;
        boolean tv=(page.getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
        LinearLayout[] rows=new LinearLayout[2];
        for(int i=0;i<2;i++){
            View view=page.getChildAt(i+1);
            // The assignment inside the test stores the row for the styling pass below.
            if(!(view instanceof LinearLayout)||(rows[i]=(LinearLayout)view).getChildCount()!=2) return;
            for(int j=0;j<2;j++){
                if(!(rows[i].getChildAt(j) instanceof LinearLayout)) return;
                LinearLayout inner=(LinearLayout)rows[i].getChildAt(j);
                if(inner.getChildCount()!=2||!(inner.getChildAt(0) instanceof TextView)
                        ||!(inner.getChildAt(1) instanceof TextView)) return;
            }
        }
        for(int i=0;i<2;i++){
            LinearLayout row=rows[i];
            if(!tv) row.setOrientation(LinearLayout.VERTICAL);
            for(int j=0;j<2;j++){
                LinearLayout button=(LinearLayout)row.getChildAt(j);
                // On TV, zero width with weight 1 splits the row equally between the two cards;
                // elsewhere each card fills the width of the vertical column.
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
                        tv?0:ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,tv?1f:0f);
                lp.setMargins(dp(page,tv?6:0),dp(page,5),dp(page,tv?6:0),dp(page,5));
                button.setLayoutParams(lp);
                button.setMinimumHeight(dp(page,tv?92:82));
                button.setPadding(dp(page,18),dp(page,14),dp(page,18),dp(page,14));
                // Child 0 is treated as the title, kept to one ellipsised line, and child 1 as the
                // detail, kept to two lines.
                TextView title=(TextView)button.getChildAt(0), detail=(TextView)button.getChildAt(1);
                title.setTextSize(tv?19:18); title.setTextColor(Color.rgb(245,245,247));
                title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
                detail.setTextSize(13); detail.setTextColor(Color.rgb(174,177,186));
                detail.setMaxLines(2); detail.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }
}

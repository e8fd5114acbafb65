/*
 * Restyles host panels by reading their private fields through reflection, changing backgrounds,
 * colours and layout while keeping the host's views and listeners. `feature` walks the feature
 * viewport and highlights Watch buttons. `connection` colours the login form, then hands the
 * connection panel to `compact`, which rebuilds it as a card. Each public entry catches all
 * exceptions, so a missing field or wrong type silently skips the remaining steps. Button
 * backgrounds come from `CrispPalette121.surface`.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import tv.ralnenix.client.CrispPalette121;

/** Restyles existing host panels through reflection, leaving their views
 *  and callbacks in place. */
public final class TonePolish {
    private static final int PURPLE=0xff30343c;
    /**
     * `CARD` and `LINE` are the fill and stroke of the card that `compact` builds; all colours are
     * opaque ARGB.
     */
    private static final int CARD=0xff23262d;
    private static final int LINE=0xff40434b;
    private static final int TEXT=0xfff3f4f7;
    private static final int MUTED=0xffb4b7c1;

    /**
     * Searches from the runtime class up through its superclasses, so private fields declared in a
     * parent are found too. A subclass field with the same name wins. If no class declares `n`,
     * `NoSuchFieldException` is thrown carrying the name.
     */
    private static Object get(Object o,String n)throws Exception{
        Class<?> c=o.getClass();
        while(c!=null){
            try{Field f=c.getDeclaredField(n);f.setAccessible(true);
                return f.get(o);}catch(NoSuchFieldException e){
                c=c.getSuperclass();}
        }
        throw new NoSuchFieldException(n);
    }

    /**
     * Converts dp to pixels with rounding; for example, 12dp at density 2.75 gives 33px.
     */
    private static int dp(Context c,int v){return Math.round(
            v*c.getResources().getDisplayMetrics().density);}

    /**
     * A rounded rectangle with a 12dp corner radius and a 1dp border in `stroke`.
     */
    private static GradientDrawable surface(Context c,int fill,int stroke){
        GradientDrawable d=new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(dp(c,12));
        d.setStroke(dp(c,1),stroke); return d;
    }

    /* Highlights "Watch" buttons inside the feature viewport. */
    public static void feature(Activity a){
        try{watch((View)get(a,"featureViewport"));}catch(Exception ignored){}
    }
    /**
     * Depth-first walk. Only the exact, case-sensitive texts "Watch now" and "Watch" match, so
     * "Watch later" is left alone.
     */
    private static void watch(View v){
        if(v instanceof Button){
            Button b=(Button)v; String s=String.valueOf(b.getText());
            if(s.equals("Watch now") || s.equals("Watch")){
                b.setBackground(button(v.getContext(),true));
                b.setTextColor(TEXT);
            }
        }
        if(v instanceof ViewGroup){
            ViewGroup g=(ViewGroup)v;
            for(int i=0;i<g.getChildCount();i++)watch(g.getChildAt(i));
        }
    }

    /* Restyles the login form, its fields and connect button, then compacts
       the connection status panel. */
    public static void connection(Activity a){
        try{
            LinearLayout form=(LinearLayout)get(a,"loginFormShell");
            form.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xff171a22,0xff0c0e13}));
            LinearLayout fields=(LinearLayout)get(a,"loginFields");
            // If the fields have no parent, the next line throws, and the catch skips every later
            // step.
            View card=(View)fields.getParent();
            card.setBackground(surface(a,0xff23262d,0xff40434b));
            // `neutral` gives every button the unfilled style. It must run before `connect` is
            // restyled below, or the connect button would lose its filled look.
            neutral(form,a);
            Button connect=(Button)get(a,"loginConnect");
            connect.setBackground(button(a,true));
            connect.setTextColor(TEXT);
            LinearLayout status=(LinearLayout)get(a,"connectionPanel");
            compact(a,status);
        }catch(Exception ignored){}
    }

    /**
     * `EditText` is tested before `Button` and plain `TextView` because both subclass `TextView`.
     * Fields and buttons get the unfilled style and are not descended into. Other text is muted,
     * and groups are walked recursively.
     */
    private static void neutral(View v,Context c){
        if(v instanceof EditText){
            EditText e=(EditText)v;
            e.setBackground(button(c,false));
            e.setTextColor(TEXT); e.setHintTextColor(0xff8e929e);
        }else if(v instanceof Button){
            ((Button)v).setBackground(button(c,false));
            ((Button)v).setTextColor(TEXT);
        }else{
            if(v instanceof TextView)((TextView)v).setTextColor(MUTED);
            if(v instanceof ViewGroup){
                ViewGroup g=(ViewGroup)v;
                for(int i=0;i<g.getChildCount();i++)
                    neutral(g.getChildAt(i),c);
            }
        }
    }

    private static void detach(View v){
        if(v.getParent() instanceof ViewGroup)
            ((ViewGroup)v.getParent()).removeView(v);
    }

    /* Rebuilds the status panel as a card: title row with cancel, status
       text, progress bar and a row of stage labels. */
    private static void compact(Activity a,LinearLayout s)throws Exception{
        // Reads the panel's private `status`, `cancel`, `motion` and `stages` fields. A null
        // `stages` array throws in the loop, and `connection` catches it.
        TextView status=(TextView)get(s,"status");
        Button cancel=(Button)get(s,"cancel");
        View progress=(View)get(s,"motion");
        TextView[] stages=(TextView[])get(s,"stages");
        // Each view is detached from its own parent before reuse, which covers views nested inside
        // inner rows.
        detach(status);detach(cancel);detach(progress);
        for(TextView t:stages)if(t!=null)detach(t);
        s.removeAllViews();
        s.setOrientation(LinearLayout.VERTICAL);
        s.setGravity(Gravity.CENTER_VERTICAL);
        s.setMinimumHeight(0);
        s.setPadding(dp(a,22),dp(a,16),dp(a,22),dp(a,18));
        s.setBackground(surface(a,CARD,LINE));

        LinearLayout row=new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title=new TextView(a);
        title.setText("Setting up your library");
        title.setTextColor(TEXT); title.setTextSize(20f);
        title.setTypeface(Typeface.create("sans-serif-medium",
                Typeface.NORMAL));
        // The title takes the remaining width next to a fixed 96×48dp cancel button.
        row.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        cancel.setTextColor(TEXT); cancel.setTextSize(13f);
        cancel.setBackground(button(a,true));
        row.addView(cancel,new LinearLayout.LayoutParams(dp(a,96),dp(a,48)));
        s.addView(row,new LinearLayout.LayoutParams(-1,-2));

        status.setTextColor(MUTED); status.setTextSize(14f);
        status.setMaxLines(2);
        status.setPadding(0,dp(a,8),0,dp(a,12));
        s.addView(status,new LinearLayout.LayoutParams(-1,-2));
        s.addView(progress,new LinearLayout.LayoutParams(-1,dp(a,3)));
        LinearLayout strip=new LinearLayout(a);
        // Null stage entries are skipped, and each label gets an equal share of the strip.
        for(TextView t:stages)if(t!=null){
            t.setTextSize(12f);
            t.setPadding(dp(a,4),dp(a,12),dp(a,4),0);
            strip.addView(t,new LinearLayout.LayoutParams(0,-2,1));
        }
        // The strip is added only when at least one stage label exists.
        if(strip.getChildCount()>0)
            s.addView(strip,new LinearLayout.LayoutParams(-1,-2));
        // The panel is resized only when its parent is a FrameLayout. Width is the screen width
        // minus 40dp, clamped to 260–560dp. At density 2 on a 1080px screen, 1080−80=1000 stays
        // between 520 and 1120, giving 1000px. On a 500px screen the lower bound wins, giving
        // 520px, which is wider than the screen.
        if(s.getLayoutParams() instanceof FrameLayout.LayoutParams){
            int width=Math.max(dp(a,260),Math.min(dp(a,560),
                    a.getResources().getDisplayMetrics().widthPixels
                            -dp(a,40)));
            s.setLayoutParams(new FrameLayout.LayoutParams(width,-2,
                    Gravity.CENTER));
        }
    }

    /**
     * `true` is used for primary actions and `false` for fields and secondary buttons.
     */
    private static StateListDrawable button(Context c,boolean fill){
        return CrispPalette121.surface(c,fill);}
}

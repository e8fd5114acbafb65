/*
 * Builds replacement screens inside a host activity's content area, reaching the host's fields and
 * helpers through `Bridge`. `initial` decides from session and account state whether to show a
 * branded opener. `stage` mounts a caller's panel and falls back to `LoadingPanel` when that
 * fails. Both go through `mount`, which empties the activity's `content` layout. `refreshCard`
 * rebuilds an existing card into a compact status row. Every public method catches its own
 * exceptions and reports failure as `false`, `null` or no change.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class StartupUX {
    /** Shows an opening screen when a saved account exists but nothing is loaded yet. */
    public static boolean initial(Activity a){
        try{
            // The opener appears only when no provider is in the session, the channel list is
            // empty, and the account store's `exists` call returns exactly `Boolean.TRUE`. Null
            // and false both return false, and a null channel list throws and is caught as false.
            if(Bridge.session("provider")!=null
                    || !((List<?>)Bridge.session("channels")).isEmpty()
                    || !Boolean.TRUE.equals(Bridge.call(
                            Bridge.get(a,"accountStore"),"exists"))) return false;
            LinearLayout opener=new LinearLayout(a);
            opener.setOrientation(LinearLayout.VERTICAL);
            opener.setPadding(Bridge.dp(a,24),Bridge.dp(a,24),
                    Bridge.dp(a,24),Bridge.dp(a,24));
            TextView mark=Bridge.note(a,"RivalTV");
            mark.setTextSize(30f);
            mark.setTextColor(0xfff5f5f5);
            mark.setTypeface(Typeface.create("sans-serif-medium",
                    Typeface.NORMAL));
            opener.addView(mark);
            TextView line=Bridge.note(a,"Opening your library…");
            line.setTextColor(0xffadadad);
            line.setPadding(0,Bridge.dp(a,12),0,0);
            opener.addView(line);
            // `mount` clears the content area first, so the opener becomes the only view on
            // screen.
            mount(a,opener);
            return true;
        }catch(Exception ignored){return false;}
    }

    /**
     * Wraps `v` in a dark backdrop that fills the content area: full width, wrapped height,
     * centred vertically, with 16dp side margins. Lookup or cast errors propagate to the caller.
     */
    private static void mount(Activity a,View v)throws Exception{
        LinearLayout c=(LinearLayout)Bridge.get(a,"content");
        c.removeAllViews();
        FrameLayout f=new FrameLayout(a);
        f.setBackgroundColor(0xff0b0b0b);
        FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(-1,-2,
                Gravity.CENTER_VERTICAL);
        p.leftMargin=Bridge.dp(a,16); p.rightMargin=Bridge.dp(a,16);
        f.addView(v,p);
        c.addView(f,
                new LinearLayout.LayoutParams(-1,-1));
    }

    /** Mounts the panel into the content area; falls back to LoadingPanel if that fails. */
    public static Dialog stage(Activity a,LinearLayout panel,Runnable cancel){
        try{
            mount(a,panel);
            // The returned dialog is never shown. It only gives callers a non-null handle, because
            // the panel lives in the content area. `cancel` is used only on the fallback path
            // below.
            return new Dialog(a);
        }catch(Exception ignored){}
        // `LoadingPanel.show(a,panel,cancel)` is invoked reflectively; if that also fails, null is
        // returned.
        try{return (Dialog)Bridge.call(Bridge.cls("LoadingPanel"),"show",
                a,panel,cancel);}
        catch(Exception e){return null;}
    }

    /** Rebuilds the card as a compact one-line status row with a cancel button
     *  while a background refresh runs. */
    public static void refreshCard(LinearLayout card,TextView status,
                                   Button cancel,boolean refreshing){
        // Only the refreshing state is handled. Passing false leaves the card exactly as it is.
        if(!refreshing)return;
        try{
            Context ctx=card.getContext();
            // A view can have only one parent, so `status` and `cancel` are detached from wherever
            // they sit. `card.removeAllViews` alone would miss them if they are nested deeper, and
            // the later `addView` calls would then throw.
            if(status.getParent() instanceof ViewGroup)
                ((ViewGroup)status.getParent()).removeView(status);
            if(cancel.getParent() instanceof ViewGroup)
                ((ViewGroup)cancel.getParent()).removeView(cancel);
            card.removeAllViews();
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(Bridge.dp(ctx,14),Bridge.dp(ctx,6),
                    Bridge.dp(ctx,14),Bridge.dp(ctx,6));
            card.setBackground(SharpStyle.surface(
                    ctx,0xff181818,0,10));
            status.setText("Updating in background…");
            status.setTextColor(0xffadadad);
            status.setTextSize(13);
            // `setMinHeight` (the TextView minimum) and `setMinimumHeight` (the View minimum) are
            // separate limits. Both are cleared so the text can shrink to one line.
            status.setMinHeight(0);
            status.setMinimumHeight(0);
            status.setMaxLines(1);
            status.setPadding(0,0,Bridge.dp(ctx,12),0);
            // Zero width with weight 1 gives the status all the width left after the fixed 88×48dp
            // cancel button.
            card.addView(status,new LinearLayout.LayoutParams(
                    0,-2,1));
            SharpStyle.action(cancel);
            cancel.setText("Cancel");
            card.addView(cancel,new LinearLayout.LayoutParams(
                    Bridge.dp(ctx,88),Bridge.dp(ctx,48)));
        }catch(Exception ignored){}
    }
}

package tv.ralnenix.client;

import androidx.media3.common.Player;

/** Pure sizing and percentage policy for the television Live panel. */
public final class LivePanelPolicy232 {
    private LivePanelPolicy232() {}

    /**
     * Aims for 34.6% of the width, clamped to 288 to 360 dp, but at least 40 dp narrower than the
     * screen. For 300 dp this gives 260 dp.
     */
    public static int panelWidth(float dpWidth) {
        int viewport=Math.max(0,(int)dpWidth-40);
        int desired=Math.max(288,Math.min(360,Math.round(dpWidth*0.346f)));
        return Math.min(viewport,desired);
    }

    /** Programme completion in thousandths; -1 when the time lies outside the programme. */
    public static int progress(long start,long end,long now) {
        if(start<0||end<=start||now<start||now>=end)return -1;
        // Capped at 999 so a running programme never shows full. Minute 15 of an hour gives 250.
        return (int)Math.min(999,(double)(now-start)/(end-start)*1000.0);
    }

    public static String remaining(long start,long end,long now) {
        if(progress(start,end,now)<0)return "";
        // Rounds up to whole minutes: 61 s gives 2 min, 90 min gives "1h 30m left" and 120 min
        // gives "2h left".
        long minutes=(end-now+59999)/60000;
        if(minutes<60)return minutes+" min left";
        long h=minutes/60,m=minutes%60;
        return h+"h"+(m==0?"":" "+m+"m")+" left";
    }

    /** User-facing playback state; a failure always takes precedence. */
    public static String playback(boolean failed,boolean presented,boolean requested,
            boolean playing,int state) {
        if(failed)return "Playback needs attention";
        if(!presented)return "Connecting";
        // Ended is checked before the play request, so an ended stream never shows Paused.
        if(state==Player.STATE_ENDED)return "Ended";
        if(!requested)return "Paused";
        if(state==Player.STATE_BUFFERING)return "Buffering";
        return playing?"On air":"Connecting";
    }
}

/*
 * Time rules for catch-up playback, all in epoch milliseconds. replay and restart decide whether a
 * programme window is eligible within a lookback of 1 to 30 days. minutes gives the length rounded
 * up, stamp formats a UTC time, and valid caps a programme at one day.
 */
package tv.ralnenix.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ReplayRules146 {
    public static final long DAY=86_400_000L,SPAN=10_800_000L,HALF=1_800_000L;

    /** Rounds down to the previous half-hour boundary of epoch time. */
    public static long anchor(long start){return start-(((start%HALF)+HALF)%HALF);}

    public static boolean replay(long start,long end,long now,int days,boolean enabled){
        // Replay needs a finished programme that started no earlier than days before now.
        return enabled&&days>0&&days<=30&&valid(start,end)&&end<=now&&start>=now-days*DAY;
    }

    public static boolean restart(long start,long end,long now,int days){
        // Restart needs a programme that began at least a minute ago and is still running.
        return days>0&&days<=30&&valid(start,end)&&start<=now-60_000L&&end>now&&start>=now-days*DAY;
    }

    public static int minutes(long start,long end){
        if(!valid(start,end))throw new IllegalArgumentException("Invalid programme");
        // Partial minutes round up: 90,000 ms gives (90,000+59,999)/60,000 = 2.
        return (int)((end-start+59_999L)/60_000L);
    }

    public static String stamp(long millis){
        // A new SimpleDateFormat is made on each call, set to UTC, so epoch 0 gives
        // 1970-01-01:00-00.
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd:HH-mm",Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));return format.format(new Date(millis));
    }

    /**
     * Start 1,000 with end 86,401,000 passes; one millisecond longer fails.
     */
    public static boolean valid(long start,long end){return start>0&&end>start&&end-start<=DAY;}
}

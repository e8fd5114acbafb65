/*
 * Polls live data for one session: connect() starts position handling through F1LivePoll and
 * schedules F1LivePoll.poll at once, then 5 seconds after each run ends, on a two-thread pool.
 * stop() closes the data client and shuts the pool down, so a relay cannot be connected again.
 */
package tv.ralnenix.client.sports;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import tv.ralnenix.premium.F1LivePoll;

final class F1Relay {
    private final F1Data api;
    private final ScheduledExecutorService timer=Executors.newScheduledThreadPool(2);
    private volatile boolean closed;

    F1Relay(Context context){api=new F1Data(context);}

    void connect(int sessionKey,F1Stream.Listener listener){
        F1LivePoll.startPositions(this,sessionKey,listener);
        timer.scheduleWithFixedDelay(new Runnable(){@Override public void run(){F1LivePoll.poll(F1Relay.this,sessionKey,listener);}},0,5,TimeUnit.SECONDS);
    }
    void stop(){closed=true;F1LivePoll.stop(this);api.close();timer.shutdownNow();}
}

/*
 * Coordinates one background preparation with a consumer that may want it: complete marks it ready
 * only within 8 seconds of start, and claim answers WAIT, READY or FALLBACK. deliver hands the
 * result over once, only after a claim and within 30 seconds of readiness.
 */
package tv.ralnenix.client.online;

/** Gate deciding whether a preparation is waited for, delivered, or falls back. */
public final class PreparationGate040 {
    public static final int FALLBACK=0,WAIT=1,READY=2;
    private final long started; private boolean ready,claimed,delivered,canceled; private long readyAt;
    public PreparationGate040(long now){started=now;}
    public synchronized int claim(long now){
        // A clock reading earlier than started or readyAt is treated as expired.
        if(canceled||delivered||now<started||(!ready&&now-started>=8_000L)||(ready&&(now<readyAt||now-readyAt>=30_000L))) return FALLBACK;
        claimed=true; return ready?READY:WAIT;
    }
    public synchronized boolean complete(long now){if(canceled||delivered||now<started||now-started>=8_000L)return false;ready=true;readyAt=now;return true;}
    public synchronized boolean deliver(long now){
        if(!claimed||!ready||canceled||delivered||now<readyAt||now-readyAt>=30_000L) return false;
        delivered=true; return true;
    }
    /**
     * Dismiss fails once a consumer has claimed, while cancel always takes effect.
     */
    public synchronized boolean dismiss(){if(claimed)return false;canceled=true;return true;}
    public synchronized void cancel(){canceled=true;}
    public synchronized boolean claimed(){return claimed;} public synchronized boolean canceled(){return canceled;}
    public synchronized boolean ready(){return ready;} public synchronized boolean delivered(){return delivered;}
}

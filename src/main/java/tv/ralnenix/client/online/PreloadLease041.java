/*
 * Tracks one preloaded URI through claim and adoption, with a 20-second validity window from
 * creation that cancel can end early. A lease must be claimed before adopt succeeds, and adopt
 * needs a navigation request for the same URI at offset zero; once adopted, claim and cancel are
 * refused.
 */
package tv.ralnenix.client.online;

/** State machine for one preload lease. */
public final class PreloadLease041 {
    private static final long TTL=20_000L;
    private final String uri; private final long started;
    private boolean claimed,adopted,canceled;
    public PreloadLease041(String u,long now){uri=u;started=now;}
    /**
     * Adoption lifts the wait and size limits; otherwise both must be below their thresholds.
     */
    public synchronized boolean load(long waitMs,int bytes){return !canceled&&(adopted||(waitMs<1_500_000L&&bytes<4_194_304));}
    public synchronized boolean claim(long now){if(!valid(now)||adopted)return false;claimed=true;return true;}
    public synchronized boolean adopt(String u,long offset,boolean navigation,long now){
        if(!valid(now)||!claimed||adopted||!navigation||offset!=0L||!uri.equals(u))return false;adopted=true;return true;}
    public synchronized boolean cancel(boolean retry){if(adopted)return false;if(retry&&claimed)return false;canceled=true;return true;}
    public synchronized boolean adopted(){return adopted;}
    public synchronized boolean valid(long now){return !canceled&&now>=started&&now-started<TTL;}
    public String uri(){return uri;}
}

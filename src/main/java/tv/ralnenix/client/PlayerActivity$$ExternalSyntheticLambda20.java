/*
 * Runnable holding one PlayerActivity: when run it calls SupportTrace.stopButton with that
 * activity and then finishes it, in that order.
 */
package tv.ralnenix.client;

public final class PlayerActivity$$ExternalSyntheticLambda20 implements Runnable {
    public final PlayerActivity f$0;

    public PlayerActivity$$ExternalSyntheticLambda20(PlayerActivity playerActivity) {
        this.f$0 = playerActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PlayerActivity activity = this.f$0;
        SupportTrace.stopButton(activity);
        activity.finish();
    }
}

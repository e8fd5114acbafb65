/*
 * A delayed retry posted by finish: if the binding is still valid, it clears the quick-retry
 * cooldown and reruns onPreDraw as if a frame had arrived.
 */
package tv.ralnenix.client;

final class ArtworkRetry implements Runnable {
    private final ArtworkLoader.Binding binding;

    ArtworkRetry(ArtworkLoader.Binding binding) { this.binding = binding; }

    @Override public void run() {
        ArtworkLoader.Binding owner = binding;
        if (!owner.valid) return;
        if (owner.quickRetry) owner.loader.failures.allowRetry(owner.key);
        owner.enqueued = false; owner.onPreDraw();
    }
}

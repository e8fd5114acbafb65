package tv.ralnenix.client;

/** Runs a scheduled tune on the player for a given generation. */
public final class ChannelTune162 implements Runnable {
    private final PlayerActivity owner;
    private final Playlist.Channel channel;
    private final int generation;

    /**
     * Holds the generation captured when the tune was scheduled. run() passes it back to the owner
     * together with this instance.
     */
    public ChannelTune162(PlayerActivity owner,
                          Playlist.Channel channel, int generation) {
        this.owner = owner;
        this.channel = channel;
        this.generation = generation;
    }

    @Override
    public void run() {
        owner.executeTune162(this, channel, generation);
    }
}

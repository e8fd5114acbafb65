package tv.ralnenix.client;

/** Bounded ExoPlayer tuning profiles. */
public final class PlaybackProfile193 {
    /** @return { buffer min, buffer max, start, rebuffer } or null for Auto. */
    public static int[] durations(int profile) {
        if (profile == 1) return new int[] { 15000, 30000, 750, 1500 };
        if (profile == 2) return new int[] { 30000, 60000, 4000, 6000 };
        // Any profile other than 1 or 2 means Auto.
        return null;
    }

    /** Conservative raw-video heap: 8–32 MiB, approximately one eighth of the device memory class. */
    public static int memoryBytes(int memoryClassMb) {
        // Clamped to 8–32 MiB. A class of 96 gives 12 MiB, 48 gives 8 MiB and 512 gives 32 MiB.
        return Math.max(8, Math.min(32, memoryClassMb / 8)) * 1024 * 1024;
    }

    public static String label(int profile) {
        return profile == 1 ? "Faster start" : profile == 2 ? "More buffering" : "Auto";
    }
}

/*
 * Reflection helpers read declared fields and methods of an object's own runtime class, and
 * recover uses them to switch a failing live stream to another format. recover checks a chain of
 * conditions on the player object, its channel and provider, and the Session's static provider.
 * Only when all of them hold does it restart playback on the alternate URI; any failed check or
 * exception returns false.
 */
package tv.ralnenix.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class LiveOutputRecovery141 {
    /**
     * Only the runtime class itself is searched, so members inherited from a superclass are not
     * found and the call throws.
     */
    static Field member(Object x, String n) throws Exception {
        Field f = x.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }
    static Object get(Object x, String n) throws Exception {
        return member(x, n).get(x);
    }
    /**
     * The parameter types must match the declared signature exactly, or getDeclaredMethod throws.
     */
    static Method method(Object x, String n, Class<?>... p) throws Exception {
        Method m = x.getClass().getDeclaredMethod(n, p);
        m.setAccessible(true);
        return m;
    }
    /**
     * On a [PLAY-HTTP-460] error for a live provider channel playing as m3u8,
     * restarts playback with the provider's alternate "ts" live URI.
     * Returns true only when the switch was made.
     */
    public static boolean recover(Object x, String info) {
        // The cheap string check runs before any reflection is done.
        if (x == null || info == null || !info.contains("[PLAY-HTTP-460]")) return false;
        try {
            if (!member(x, "ownsPlayback").getBoolean(x)) return false;
            Object channel = get(x, "liveChannel");
            Object provider = get(x, "provider");
            if (channel == null || provider == null) return false;
            if (!member(channel, "providerLive").getBoolean(channel)) return false;
            if (member(provider, "cached").getBoolean(provider)) return false;
            // The provider must be the very instance held in Session.provider, compared by
            // identity rather than equals.
            Field current = Class.forName("tv.ralnenix.client.Session")
                .getDeclaredField("provider");
            current.setAccessible(true);
            if (current.get(null) != provider) return false;

            String uri = (String) get(x, "uri");
            // liveFormat must report "m3u8" for the current URI, and "ts" for an alternate that
            // differs from it.
            if (!"m3u8".equals(method(provider, "liveFormat", String.class).invoke(provider, uri)))
                return false;
            String alternate = (String) method(provider, "alternateLive",
                String.class).invoke(provider, uri);
            if (alternate == null || alternate.equals(uri)
                || !"ts".equals(method(provider, "liveFormat", String.class)
                    .invoke(provider, alternate))) return false;

            // Every field and method is looked up before anything is changed, so a missing member
            // throws before any state is modified.
            Field generation = member(x, "generation");
            Field resume = member(x, "resumePosition");
            Field resumeWhenReady = member(x, "resumePlay");
            Field u = member(x, "uri");
            Field playing = Class.forName("tv.ralnenix.client.Session")
                .getDeclaredField("playingUri");
            playing.setAccessible(true);
            Method release = method(x, "releasePlayer");
            Method begin = method(x, "beginPlayback");
            // Order matters: generation is bumped, the player is released, the resume position is
            // reset to 0 with resumePlay on, the new URI is written to both the player and
            // Session, and only then does beginPlayback run.
            generation.setInt(x, generation.getInt(x) + 1);
            release.invoke(x);
            resume.setLong(x, 0L);
            resumeWhenReady.setBoolean(x, true);
            u.set(x, alternate);
            playing.set(null, alternate);
            begin.invoke(x);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}

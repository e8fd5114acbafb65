/*
 * Remembers which concrete channel ID was last played for each provider scope, group and base
 * channel name. Key and ID are both stored as SHA-256 hex digests in a private preferences file.
 * Each value holds the hashed ID, a bar and the write time in milliseconds. record writes only for
 * the active, non-cached session provider and caps the file at 128 entries. label reads the same
 * key to append a last-played marker, and failures in either are swallowed.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.Map;

public final class ChannelMemory180 {
    private static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes("UTF-8"));
        char[] text = new char[digest.length * 2];
        char[] hex = "0123456789abcdef".toCharArray();
        for (int i = 0; i < digest.length; i++) {
            // Each byte becomes two lowercase hex digits, high nibble first; masking with 15 drops
            // the sign bits that the shift brings in for negative bytes.
            text[i * 2] = hex[(digest[i] >>> 4) & 15];
            text[i * 2 + 1] = hex[digest[i] & 15];
        }
        return new String(text);
    }

    private static String key(Xtream.Connection provider,
                              Playlist.Channel channel) throws Exception {
        String channelKey =
                ChannelVersions168.base(channel.name);
        // Channels with an empty base name, such as section headers or names under three
        // characters, get no key. The NUL separators keep scope, group and name from running
        // together.
        return channelKey.length() == 0 ? null : hash(provider
                .preferenceScope() + "\0"
                + ChannelVersions168.normal(channel.group) + "\0"
                + channelKey);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("channel_memory180",
                Context.MODE_PRIVATE);
    }

    /** Store only a hashed fingerprint, never a raw source channel ID. */
    public static void record(Context context,
                              Xtream.Connection provider,
                              Playlist.Channel channel) {
        if (provider == null || channel == null
                || Session.provider != provider
                || provider.cached) return;
        try {
            String key = key(provider, channel);
            if (key == null) return;
            String id = hash(channel.id);
            SharedPreferences preferences = prefs(context);
            // The write is skipped when the same channel is already stored, so replaying it
            // neither refreshes the timestamp nor calls apply.
            if (preferences.getString(key, "").startsWith(id + "|")) return;
            SharedPreferences.Editor editor = preferences.edit();
            Map<String, ?> values = preferences.getAll();
            // Eviction runs only when adding a new key at 128 or more entries; overwriting an
            // existing key leaves the count unchanged.
            if (values.size() >= 128 && !values.containsKey(key)) {
                // Evict the entry with the oldest timestamp.
                String oldest = null;
                long oldestTime = Long.MAX_VALUE;
                for (Map.Entry<String, ?> value : values.entrySet()) {
                    String text = String.valueOf(value.getValue());
                    int split = text.indexOf('|') + 1;
                    long time = 0;
                    // A malformed value parses as time 0, which makes it the first candidate for
                    // eviction.
                    try { time = Long.parseLong(
                            text.substring(split)); } catch (RuntimeException ignored) {}
                    if (time < oldestTime) {
                        oldestTime = time;
                        oldest = value.getKey();
                    }
                }
                if (oldest != null) editor.remove(oldest);
            }
            editor.putString(key, id + "|" + System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    /** Mark only the channel that was actually matched in this category. */
    public static String label(Context context,
                               Xtream.Connection provider,
                               Playlist.Channel channel) {
        if (provider == null || channel == null
                || Session.provider != provider) {
            return channel == null ? "" : channel.name;
        }
        try {
            String key = key(provider, channel);
            // The hashed ID must match the stored prefix, so another version of the same channel
            // in the group is not marked.
            if (key != null && prefs(context).getString(key, "")
                    .startsWith(hash(channel.id) + "|")) {
                return channel.name + " \u00b7 Last played";
            }
        } catch (Exception ignored) {}
        return channel.name;
    }
}

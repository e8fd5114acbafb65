/*
 * Sizes artwork for three display roles, builds per-role cache keys, checks whether a finished
 * load still belongs to its target, and keeps a bounded, thread-safe map of 30-second retry
 * cooldowns for failed loads.
 */
package tv.ralnenix.client;

import java.util.LinkedHashMap;

final class ArtworkBinding {
    enum Role { POSTER(600, 900), WIDE(1280, 720), LOGO(160, 120);
        final int width;
        final int height;

        Role(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Doubles the sample size while the image at twice that sample would still reach the role's
     * width or height. For example, 2400x3600 as POSTER: at 1, 1200 ≥ 600 gives 2; at 2, 600 ≥ 600
     * gives 4; at 4, 300 and 450 both fall short, so the result is 4.
     */
    static int sample(int naturalWidth, int naturalHeight, Role role) {
        int sample = 1;
        while (naturalWidth / (sample * 2) >= role.width
                || naturalHeight / (sample * 2) >= role.height) {
            sample *= 2;
        }
        return sample;
    }

    static int fitWidth(int sourceWidth, int sourceHeight, Role role) {
        // Fits inside the role box keeping the aspect ratio and never upscales. Long math avoids
        // overflow, and max(1, …) avoids division by zero. Example: 1920x1080 as LOGO gives width
        // min(1920, 160, 213) = 160 and height min(1080, 120, 90) = 90.
        long scaledWidth = Math.min(sourceWidth,
                Math.min((long) role.width,
                        (long) sourceWidth * role.height / Math.max(1, sourceHeight)));
        return Math.max(1, (int) scaledWidth);
    }

    static int fitHeight(int sourceWidth, int sourceHeight, Role role) {
        long scaledHeight = Math.min(sourceHeight,
                Math.min((long) role.height,
                        (long) sourceHeight * role.width / Math.max(1, sourceWidth)));
        return Math.max(1, (int) scaledHeight);
    }

    static String key(String url, Role role) {
        return role.name() + ":" + url;
    }

    /**
     * Reference equality plus the newest request number and attachment: a stale or detached result
     * fails.
     */
    static boolean current(Object wanted, Object bound, int request, int latest, boolean attached) {
        return wanted == bound && request == latest && attached;
    }

    static final class Failures {
        /**
         * Insertion order makes the first key the oldest entry.
         */
        private final LinkedHashMap<String, Long> retryAfter = new LinkedHashMap<>();

        synchronized boolean cooling(String key, long now) {
            Long retryAt = retryAfter.get(key);
            if (retryAt == null) return false;
            // Expired entries are removed lazily, on lookup.
            if (now >= retryAt) {
                retryAfter.remove(key);
                return false;
            }
            return true;
        }

        synchronized void record(String key, long now) {
            // Removing before putting moves a re-failed key to the end, so eviction drops the
            // least recently failed key once the map is past 128.
            retryAfter.remove(key);
            retryAfter.put(key, now + 30_000L);
            while (retryAfter.size() > 128) {
                retryAfter.remove(retryAfter.keySet().iterator().next());
            }
        }

        synchronized void clear() {
            retryAfter.clear();
        }

        synchronized int size() {
            return retryAfter.size();
        }

        synchronized void allowRetry(String key) {
            retryAfter.remove(key);
        }
    }
}

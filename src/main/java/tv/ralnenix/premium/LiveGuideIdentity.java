/*
 * Rewrites channel labels that start with a UK or GB prefix into a "UK: " form and maps two Sky
 * Sports spellings to fixed names. It then hands a copy of the channel carrying that label,
 * together with the fetched schedule, to GuideFallback127.resolve and returns its result. Labels
 * without such a prefix, null labels and any reflection failure return the schedule unchanged.
 */
package tv.ralnenix.premium;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class LiveGuideIdentity {
    static Object resolve(Object channel, Object schedule) {
        try {
            String label = (String) StudioShell.readField(channel, "name");
            // Matches a leading [uk] or [gb] tag, or uk or gb followed by '-', ':' or '|',
            // ignoring case. For example, 'UK | Sky Sports PL' strips to 'Sky Sports PL' and
            // becomes 'UK: Sky Sports Premier League'.
            if (label != null && label.matches("(?i)^\\s*(?:\\[(?:uk|gb)\\]|(?:uk|gb)\\s*[-:|]).*")) {
                String core = LiveLabelRules.strip(label);
                if (core.equalsIgnoreCase("Sky Sports PL"))
                    core = "Sky Sports Premier League";
                else if (core.equalsIgnoreCase("Sky Sports Main Events"))
                    core = "Sky Sports Main Event";
                label = "UK: " + core;
                // Build a copy of the channel under the normalised name and let the fallback resolve it
                Class<?> type = channel.getClass();
                // The channel type needs a constructor taking six strings and a boolean; arguments
                // are passed as id, label, group, url, epgId, logoUrl, providerLive.
                Constructor<?> ctor = type.getDeclaredConstructor(String.class, String.class, String.class,
                        String.class, String.class, String.class, boolean.class);
                ctor.setAccessible(true);
                Object alias = ctor.newInstance(
                        StudioShell.readField(channel, "id"), label, StudioShell.readField(channel, "group"),
                        StudioShell.readField(channel, "url"), StudioShell.readField(channel, "epgId"),
                        StudioShell.readField(channel, "logoUrl"), StudioShell.readField(channel, "providerLive"));
                Class<?> fallback = Class.forName("tv.ralnenix.client.GuideFallback127");
                Method resolve = fallback.getDeclaredMethod("resolve", Object.class, Object.class);
                resolve.setAccessible(true);
                return resolve.invoke(null, alias, schedule);
            }
        } catch (Exception ignored) {
        }
        return schedule;
    }
}

/*
 * Before a channel's guide loads, returns a cached guide that has a programme on air and reports
 * itself fresh, or null so the caller loads normally. GuideCache168's static forced map and peek
 * are reached reflectively, and any failure also yields null.
 */
package tv.ralnenix.premium;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

public final class GuideSpeed {
    public static Object before(Object guide, Object channel) {
        try {
            Class<?> cache = Class.forName("tv.ralnenix.client.GuideCache168");
            Field forcedField = cache.getDeclaredField("forced");
            forcedField.setAccessible(true);
            // While holding the cache class lock, a channel id in the guide's forced set is
            // removed and null is returned, so a forced reload bypasses the cache only once.
            synchronized (cache) {
                Set<?> forced = (Set<?>) ((Map<?, ?>)
                        forcedField.get(null)).get(guide);
                if (forced != null && forced.remove(StudioShell.f(channel, "id")))
                    return null;
            }
            Object cached = call(cache, "peek", guide, StudioShell.f(channel, "id"));
            long now = System.currentTimeMillis();
            if (!current(cached, now)) return null;
            return Boolean.TRUE.equals(LiveGuideCard.call(cached, "fresh",
                    long.class, now)) ? cached : null;
        } catch (Exception ex) { return null; }
    }
    /**
     * Picks the first declared method whose name and argument count match, with parameter types
     * unchecked, and invokes it statically; among same-arity overloads, getDeclaredMethods gives
     * no fixed order.
     */
    static Object call(Class<?> type, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) if (method.getName().equals(name)
                && method.getParameterTypes().length == args.length) {
            method.setAccessible(true); return method.invoke(null, args); }
        throw new NoSuchMethodException(name);
    }
    /**
     * True when the guide's current method returns non-null; any exception counts as false.
     */
    static boolean current(Object guide, long now) {
        try { return guide != null && LiveGuideCard.call(guide, "current",
                long.class, now) != null; } catch (Exception ignored) { return false; }
    }
}

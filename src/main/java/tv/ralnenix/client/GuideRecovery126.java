/*
 * Prefixes guide text with "Cached guide" when the activity's liveSchedule field holds a schedule
 * that GuideCache168.saved has as a key, reading the field by reflection and the map under
 * GuideCache168's class lock.
 */
package tv.ralnenix.client;

import android.app.Activity;

import java.lang.reflect.Field;

/** Marks player guide text that comes from the saved (disk) guide rather than a fresh load. */
final class GuideRecovery126 {
    static String decorate(Activity a, String text) {
        try {
            Field field = a.getClass().getDeclaredField("liveSchedule");
            field.setAccessible(true);
            Object schedule = field.get(a);
            boolean saved;
            synchronized (GuideCache168.class) { saved = schedule != null && GuideCache168.saved.containsKey(schedule); }
            // An empty text becomes the label alone; otherwise the label is joined with a middle
            // dot.
            if (saved) return text.isEmpty() ? "Cached guide" : "Cached guide · " + text;
        } catch (Exception ignored) {}
        // Any reflective failure, such as an activity without that field, leaves the text as it
        // was.
        return text;
    }
}

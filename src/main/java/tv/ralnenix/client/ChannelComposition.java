/*
 * Works out layout sizes and subtitle text for channel rows. The font scale is clamped to 1–2,
 * with NaN or infinite values becoming 1, and it sets the category width and minimum row height. A
 * subtitle joins a saved marker with either the group, when it differs from the category, or the
 * current programme from a fresh schedule.
 */
package tv.ralnenix.client;

final class ChannelComposition {
    static float scale(float fontScale) {
        return Float.isNaN(fontScale) || Float.isInfinite(fontScale)
                ? 1F : Math.max(1F, Math.min(2F, fontScale));
    }

    static int categoryWidth(float fontScale) {
        // A scale of 1.4 gives 184; exactly 1.3 still gives 164.
        return scale(fontScale) > 1.3F ? 184 : 164;
    }

    static int minimumRow(float fontScale) {
        // Scale 1.5 gives round(72) = 72, and the max keeps rows at 48 or more.
        return Math.max(48, Math.round(48 * scale(fontScale)));
    }

    static String context(String group, String category) {
        return group == null || group.equals(category)
                ? "" : group;
    }

    static String subtitle(boolean favourite, String group,
                           String category, Epg.Schedule schedule, long now) {
        String context = context(group, category);
        if (schedule != null && schedule.fresh(now)) {
            Epg.Programme current = schedule.current(now);
            if (current != null) {
                context = "Now · " + current.title
                        + " · " + Epg.range(current);
            }
        }
        // A favourite with empty context yields just "Saved", with no dangling separator.
        return (favourite ? "Saved" + (context.isEmpty() ? "" : " · ") : "")
                + context;
    }

    static String browserSubtitle(String state, String group,
                                  String category) {
        String context = context(group, category);
        return state + (state.isEmpty() || context.isEmpty() ? "" : " · ")
                + context;
    }

    private ChannelComposition() {}
}

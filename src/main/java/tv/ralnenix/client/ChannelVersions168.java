/*
 * Finds other versions of a channel: entries in the same group whose names reduce to the same base
 * once quality, codec and frame-rate tags and trailing symbols are stripped. show scans the
 * session channel list on a background daemon thread and interrupts any earlier scan. Back on the
 * UI thread, it checks that the activity, session provider, channel list and private page field
 * are unchanged, then shows a notice or a pickable list. Choosing an entry calls the activity's
 * private providerPlay or play method by reflection, depending on whether the channel is
 * provider-live.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import tv.ralnenix.premium.PageTheme;

public final class ChannelVersions168 {
    // Trailing quality and codec markers, stripped when grouping versions
    // of the same channel.
    static final Pattern QUALITY = Pattern.compile(
            "(?i)(?:\\s+|\\s*\\[|\\s*\\()(?:4K|8K|UHD|FHD|HD|SD|HEVC|"
            + "H\\.?26[45]|(?:50|60)\\s*FPS)(?:\\s*\\]|\\s*\\))?\\s*$");
    static final Pattern TAIL =
            Pattern.compile("[\\s\\u25c9\\u2299\\u25ce\\u2022\\u25cf\\u25cb\\u00ae\\u2122]+$");

    static String normal(String text) {
        // Trims, lower-cases with the root locale and collapses whitespace runs to single spaces.
        // Null becomes an empty string, so groups compare without null checks.
        return text == null ? "" : text.trim().toLowerCase(java.util.Locale.ROOT)
                .replaceAll("\\s+", " ");
    }

    static String base(String name) {
        // Names containing three hashes are treated as section headers and never get a base.
        if (name == null || name.contains("###")) return "";
        name = TAIL.matcher(name).replaceAll("");
        // Stripping repeats until nothing changes, so stacked tags fall away one per pass: "Sky
        // News HD HEVC" loses HEVC, then HD, leaving "sky news".
        String old; do {
            old = name;
            name = QUALITY.matcher(name).replaceAll("");
        } while (!old.equals(name));
        String channel = normal(name);
        // Bases shorter than three characters count as no base, so such a channel lists only
        // itself.
        return channel.length() < 3 ? "" : channel;
    }

    static List<Playlist.Channel> versions(
            List<Playlist.Channel> channels, Playlist.Channel selected) {
        List<Playlist.Channel> result = new ArrayList<>();
        result.add(selected);
        String key = base(selected.name);
        if (key.isEmpty()) return result;
        Set<String> seen = new HashSet<>();
        // Tracking IDs skips the selected channel and any repeated ID later in the list.
        seen.add(selected.id);
        int scanned = 0;
        for (Playlist.Channel item : channels) {
            // The loop stops on interruption from a newer request or after 100,000 items, and
            // returns whatever was found so far.
            if (Thread.currentThread().isInterrupted()
                    || ++scanned > 100_000) break;
            // EPG IDs rule out a match only when both sides have one and they differ; a missing
            // EPG ID on either side still groups.
            if (item == null || seen.contains(item.id)
                    || !normal(item.group).equals(normal(selected.group))
                    || !key.equals(base(item.name))
                    || (!normal(item.epgId).isEmpty()
                    && !normal(selected.epgId).isEmpty()
                    && !normal(item.epgId)
                    .equals(normal(selected.epgId)))) continue;
            seen.add(item.id);
            result.add(item);
            // The list is capped at 24 entries, the selected channel included.
            if (result.size() == 24) break;
        }
        return result;
    }

    static Object get(Object owner, String name) throws Exception {
        java.lang.reflect.Field field =
                owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void call(Activity activity, String method,
                     Class<?>[] types, Object... arguments) throws Exception {
        java.lang.reflect.Method call = activity.getClass()
                .getDeclaredMethod(method, types);
        call.setAccessible(true);
        call.invoke(activity, arguments);
    }

    /**
     * Synchronised so that replacing and starting the pending scan thread cannot interleave with
     * another call.
     */
    public static synchronized void show(final Activity activity,
            final Playlist.Channel selected) {
        if (activity == null || selected == null || activity.isFinishing()) return;
        final Xtream.Connection provider = Session.provider;
        final List<Playlist.Channel> channels = Session.channels;
        final Object page;
        // If the activity has no page field, no dialog is offered. The captured value is compared
        // later to detect navigation.
        try { page = get(activity, "page"); }
        catch (Exception ignored) { return; }
        // Interrupting only signals the old scan, which stops at its next interruption check.
        if (pending != null) pending.interrupt();
        pending = new Thread(new Runnable() {
            public void run() {
                try {
                    final List<Playlist.Channel> found =
                            versions(channels, selected);
                    if (Thread.currentThread().isInterrupted()) return;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The state captured before the scan must still hold; a different
                                // provider, channel list reference or page means the results no
                                // longer apply.
                                if (activity.isFinishing()
                                        || Session.provider != provider
                                        || Session.channels != channels
                                        || !Objects.equals(page,
                                        get(activity, "page"))) return;
                                // Only the selected channel was found, so a notice replaces the
                                // list.
                                if (found.size() < 2) {
                                    PageTheme.show(new AlertDialog.Builder(activity)
                                            .setTitle("Channel versions")
                                            .setMessage("No other matching versions in this category.")
                                            .setPositiveButton("Close", null));
                                    return;
                                }
                                String[] labels =
                                        new String[found.size()];
                                // Labels reuse the last-played marker, and the first entry, always
                                // the selected channel, is tagged as selected.
                                for (int i = 0; i < labels.length; i++)
                                    labels[i] = ChannelMemory180.label(
                                            activity, provider, found.get(i))
                                            + (i == 0 ? " · Selected" : "");
                                PageTheme.show(new AlertDialog.Builder(activity)
                                        .setTitle("Channel versions")
                                        .setItems(labels,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int position) {
                                                        try {
                                                            // The same staleness checks run again at click time,
                                                            // since the session or page can change while the
                                                            // dialog stays open.
                                                            if (position < 0
                                                                    || position >= found.size()
                                                                    || activity.isFinishing()
                                                                    || Session.provider
                                                                    != provider
                                                                    || Session.channels
                                                                    != channels
                                                                    || !Objects.equals(page,
                                                                    get(activity, "page")))
                                                                return;
                                                            Playlist.Channel chosen =
                                                                    found.get(position);
                                                            if (chosen.providerLive)
                                                                call(activity, "providerPlay",
                                                                        new Class<?>[]{
                                                                                Playlist.Channel.class},
                                                                        chosen);
                                                            else
                                                                call(activity, "play",
                                                                        new Class<?>[]{
                                                                                String.class, String.class},
                                                                        chosen.url, chosen.name);
                                                        } catch (Exception ignored) {}
                                                    }
                                                })
                                        .setNegativeButton("Back", null));
                            } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception ignored) {}
            }
        }, "Ralnenix-channel-versions");
        // As a daemon, an unfinished scan does not keep the JVM alive.
        pending.setDaemon(true);
        pending.start();
    }

    /**
     * Most recent scan thread, written under the class lock in show, so a new request can
     * interrupt the previous one.
     */
    private static Thread pending;
}

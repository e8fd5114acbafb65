/*
 * Keeps named groups of account strings in memory, with both groups and members in insertion
 * order. Every public instance method synchronizes on the model, and the read methods return new
 * lists, so callers can't change the stored sets through them. create cleans the name and rejects
 * blanks, case-insensitive duplicates and any group past MAX_GROUPS. add finds the group by exact
 * name and limits each group to MAX_MEMBERS accounts of at most 180 characters.
 */
package tv.ralnenix.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Data model for local account groups.
 */
public final class MemberModel193 {
    public static final int MAX_GROUPS = 20;
    public static final int MAX_MEMBERS = 200;

    /**
     * Keys are the cleaned names. Every lookup is exact and case-sensitive, so callers should pass
     * names as returned by names().
     */
    private final LinkedHashMap<String, LinkedHashSet<String>> groups =
            new LinkedHashMap<String, LinkedHashSet<String>>();

    /** Drops control and format characters, keeps at most 32 characters and trims. */
    public static String name(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        // The 32 limit counts kept characters before trimming, so leading spaces use up room and
        // the result can be shorter, for example "  ab" becomes "ab".
        for (int i = 0; i < raw.length() && out.length() < 32; i++) {
            char c = raw.charAt(i);
            if (!Character.isISOControl(c) && Character.getType(c) != Character.FORMAT) {
                out.append(c);
            }
        }
        return out.toString().trim();
    }

    /** Returns a copy of the group names in insertion order. */
    public synchronized List<String> names() {
        return new ArrayList<String>(groups.keySet());
    }

    public synchronized List<String> members(String groupName) {
        LinkedHashSet<String> group = groups.get(groupName);
        // An unknown group gives an empty list, not null.
        return group == null
                ? new ArrayList<String>()
                : new ArrayList<String>(group);
    }

    public synchronized boolean create(String raw) {
        String group = name(raw);
        // Duplicates are checked without regard to case, so an existing "Family" blocks "family".
        if (group.length() == 0 || groups.size() >= MAX_GROUPS) return false;
        for (String existing : groups.keySet()) {
            if (existing.equalsIgnoreCase(group)) return false;
        }
        groups.put(group, new LinkedHashSet<String>());
        return true;
    }

    public synchronized boolean add(String groupName, String account) {
        LinkedHashSet<String> group = groups.get(groupName);
        if (group == null || account == null || account.length() == 0
                || account.length() > 180) {
            return false;
        }
        // Adding an existing member is a no-op that still succeeds.
        if (group.contains(account)) return true;
        // The limit is checked after the duplicate test, so adding an existing member to a full
        // group still returns true.
        if (group.size() >= MAX_MEMBERS) return false;
        group.add(account);
        return true;
    }

    /**
     * An unknown group or account is ignored without error.
     */
    public synchronized void remove(String groupName, String account) {
        LinkedHashSet<String> group = groups.get(groupName);
        if (group != null) group.remove(account);
    }

    public synchronized void delete(String groupName) {
        groups.remove(groupName);
    }
}

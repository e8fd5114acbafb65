/*
 * Stores hidden categories as SHA-256 tokens of account, service and category instead of the
 * names, and maps them back. bulk() adds or removes tokens in a saved set. hidden() recovers which
 * of the given categories that set covers, and visible() filters a list by those recovered names.
 */
package tv.ralnenix.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CategoryVisibility {
    interface Group<T> { String get(T item); }

    static void bulk(String account, String service, Collection<String> categories, Set<String> hidden, boolean visible) {
        for (String category : categories) {
            // The same account, service and category always give the same token, so showing a
            // category removes exactly the token that hiding it added.
            String tokenText = token(account, service, category);
            if (visible) hidden.remove(tokenText);
            else hidden.add(tokenText);
        }
    }

    static String token(String account, String service, String category) {
        try {
            // Newlines separate the three fields, so shifting text between fields changes the
            // hashed input unless a field itself contains a newline.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((account + "\n" + service + "\n" + category).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Writes each byte as two lowercase hex digits, high nibble first, giving 64
            // characters.
            for (byte b : hash) { out.append("0123456789abcdef".charAt((b & 0xff) >>> 4)); out.append("0123456789abcdef".charAt(b & 0xf)); }
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException("Category preference unavailable"); }
    }

    static Set<String> hidden(String account, String service, Collection<String> categories, Set<String> saved) {
        Set<String> out = new HashSet<String>();
        // Only categories passed in can be recovered; tokens for any other categories stay in
        // saved but are ignored.
        for (String category : categories) if (saved.contains(token(account, service, category))) out.add(category);
        return out;
    }

    static <T> List<T> visible(List<T> values, Map<String, Integer> counts, Set<String> hidden, Group<T> group) {
        // An empty hidden set returns the input list itself. Otherwise the result is a
        // CatalogueStore's own visible() or a new unmodifiable list.
        if (hidden.isEmpty()) return values;
        if (values instanceof CatalogueStore) return ((CatalogueStore) values).visible(hidden);
        List<T> out = new ArrayList<T>();
        // group maps each item to its category name, which is checked against the hidden names.
        for (T value : values) if (!hidden.contains(group.get(value))) out.add(value);
        return Collections.unmodifiableList(out);
    }

}

/*
 * Parses strict numeric IPv4 and IPv6 literals into an InetAddress from raw bytes, so no name
 * lookup happens, and rejects numeric-looking text that is not in canonical dotted-decimal or
 * colon-hex form. parse routes bracketed or colon-bearing input to ipv6 and digits-and-dots input
 * to ipv4, and returns null when neither shape applies. ipv6 splits at a single "::" and fills
 * each side through groups, which hands an embedded trailing dotted quad to ipv4. Every rejection
 * is built by bad, so callers see one IOException message.
 */
package tv.ralnenix.client;

import java.io.IOException;
import java.net.InetAddress;

final class NumericAddress {
    /**
     * Shared factory so every rejection carries the same message; callers throw the returned
     * exception themselves.
     */
    static IOException bad() { return new IOException("Invalid numeric destination."); }

    static byte[] ipv4(String value) throws IOException {
        // The -1 limit keeps trailing empty pieces, so "1.2.3." splits into four parts with an
        // empty last one and is rejected below.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) throw bad();
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Rejects empty octets, more than three digits and leading zeros such as "010"; a lone
            // "0" passes.
            if (parts[i].length() == 0 || parts[i].length() > 3
                    || parts[i].length() > 1 && parts[i].charAt(0) == '0') throw bad();
            int item = 0;
            for (int j = 0; j < parts[i].length(); j++) {
                char c = parts[i].charAt(j);
                if (c < '0' || c > '9') throw bad();
                item = item * 10 + c - '0';
            }
            // Three digits can reach 999, so "256" passes the length test and is caught here.
            if (item > 255) throw bad();
            result[i] = (byte) item;
        }
        return result;
    }

    /**
     * Fills result from offset and returns the next free index; empty input returns offset
     * unchanged, which is how an empty side of "::" counts as zero groups.
     */
    static int groups(String value, int[] result, int offset) throws IOException {
        if (value.length() == 0) return offset;
        String[] parts = value.split(":", -1);
        int index = offset;
        for (int i = 0; i < parts.length; i++) {
            // An empty piece means a stray colon: "1:::2" leaves ":2" on the right, which splits
            // into "" and "2".
            if (parts[i].length() == 0) throw bad();
            if (parts[i].indexOf('.') >= 0) {
                // A dotted quad must be the last piece and needs two free slots, so index may be
                // at most 6.
                if (i != parts.length - 1 || index > 6) throw bad();
                byte[] bytes = ipv4(parts[i]);
                result[index++] = (bytes[0] & 0xff) << 8 | bytes[1] & 0xff;
                result[index++] = (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
            } else {
                // At most four hex digits keep a group within 16 bits, and index 8 would be a
                // ninth group.
                if (parts[i].length() > 4 || index >= 8) throw bad();
                int group = 0;
                for (int j = 0; j < parts[i].length(); j++) {
                    char c = parts[i].charAt(j);
                    int digit = c >= '0' && c <= '9' ? c - '0' :
                            c >= 'a' && c <= 'f' ? 10 + c - 'a' :
                            c >= 'A' && c <= 'F' ? 10 + c - 'A' : -1;
                    if (digit < 0) throw bad();
                    group = group << 4 | digit;
                }
                result[index++] = group;
            }
        }
        return index;
    }

    static byte[] ipv6(String value) throws IOException {
        if (value.indexOf('%') >= 0) throw bad();
        int marker = value.indexOf("::");
        int[] head = new int[8], tail = new int[8];
        int headCount, tailCount;
        if (marker < 0) {
            headCount = groups(value, head, 0);
            if (headCount != 8) throw bad();
            tailCount = 0;
        } else {
            // A second "::" would leave the length of the zero run undefined.
            if (value.indexOf("::", marker + 2) >= 0) throw bad();
            String left = value.substring(0, marker), right = value.substring(marker + 2);
            // An embedded IPv4 part may only follow the gap, never precede it.
            if (left.indexOf('.') >= 0) throw bad();
            headCount = groups(left, head, 0);
            tailCount = groups(right, tail, 0);
            // "::" must stand for at least one zero group: seven explicit groups give 7 and pass,
            // eight give 8 and fail.
            if (headCount + tailCount >= 8) throw bad();
        }
        // Bytes neither loop writes stay zero and form the compressed run.
        byte[] result = new byte[16];
        for (int i = 0; i < headCount; i++) {
            result[i * 2] = (byte) (head[i] >> 8);
            result[i * 2 + 1] = (byte) head[i];
        }
        for (int i = 0; i < tailCount; i++) {
            // Tail groups are right-aligned: with two tail groups they land in slots 6 and 7.
            int slot = 8 - tailCount + i;
            result[slot * 2] = (byte) (tail[i] >> 8);
            result[slot * 2 + 1] = (byte) tail[i];
        }
        return result;
    }

    static InetAddress parse(String destination) throws IOException {
        if (destination == null || destination.length() == 0) throw bad();
        // Either bracket alone counts, so the next check can reject a lone "[" or "]".
        boolean bracketed = destination.startsWith("[") || destination.endsWith("]");
        if (bracketed) {
            if (!destination.startsWith("[") || !destination.endsWith("]") || destination.length() < 3) throw bad();
            destination = destination.substring(1, destination.length() - 1);
            if (destination.indexOf(':') < 0) throw bad();
        }
        if (destination.indexOf(':') >= 0) return InetAddress.getByAddress(ipv6(destination));
        if (destination.matches("[0-9.]+")) return InetAddress.getByAddress(ipv4(destination));
        // Catches numeric forms that passed neither branch, such as hex parts like "0x7f.0.0.1" or
        // "0x7f000001".
        if (destination.matches("(?i)(?:0x[0-9a-f]+|[0-9]+)(?:\\.(?:0x[0-9a-f]+|[0-9]+))*"))
            throw bad();
        if (destination.indexOf('[') >= 0 || destination.indexOf(']') >= 0
                || destination.indexOf('%') >= 0) throw bad();
        // No numeric form matched, so no address is produced.
        return null;
    }

}

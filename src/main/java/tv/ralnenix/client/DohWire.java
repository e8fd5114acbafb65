/*
 * Builds and checks DNS wire-format messages for A and AAAA lookups. query encodes a
 * single-question recursive request for a validated hostname. parse accepts a response only if its
 * ID, flags, question, record layout and CNAME chain all match that request. It returns the
 * addresses owned by the last name in the chain, with a TTL capped at 60 seconds. Reader is the
 * bounds-checked cursor shared by name and record parsing, and every rejection throws the same
 * bad() exception.
 */
package tv.ralnenix.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Bounded RFC 1035 message encoder/parser for encrypted DNS queries. */
public final class DohWire {
    /**
     * Every check uses this one message, so callers cannot tell which rule a response broke.
     */
    static IOException bad() { // a shared exception never exposes response bytes or content
        return new IOException("Encrypted DNS response rejected.");
    }

    /**
     * Drops one trailing dot, lowercases, and requires labels of 1 to 63 characters from a-z, 0-9
     * and inner hyphens; "Example.COM." becomes "example.com", while "a..b" fails because split
     * with -1 keeps the empty label.
     */
    static String host(String fqdn) throws IOException {
        if (fqdn == null || fqdn.length() > 253) throw bad();
        String host = fqdn.endsWith(".") ? fqdn.substring(0, fqdn.length() - 1) : fqdn;
        if (host.length() == 0) throw bad();
        host = host.toLowerCase(Locale.US);
        for (String label : host.split("\\.", -1)) {
            if (label.length() == 0 || label.length() > 63 || label.charAt(0) == '-' || label.endsWith("-")) throw bad();
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-')) throw bad();
            }
        }
        return host;
    }

    /**
     * Writes the low 16 bits big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of
     * each int.
     */
    static void u16(ByteArrayOutputStream out, int value) {
        out.write(value >>> 8);
        out.write(value);
    }

    public static byte[] query(String hostname, int type, int id) throws IOException {
        String host = host(hostname);
        if (type != 1 && type != 28) throw bad();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: the ID, flags 0x0100 (recursion desired), one question, then zero answer,
        // authority and additional counts; an id wider than 16 bits is cut to its low 16.
        u16(out, id); u16(out, 0x0100); u16(out, 1);
        u16(out, 0); u16(out, 0); u16(out, 0);
        // host() has already rejected empty labels, so each length byte is between 1 and 63.
        for (String label : host.split("\\.")) {
            out.write(label.length());
            for (int i = 0; i < label.length(); i++) out.write(label.charAt(i));
        }
        // A zero byte ends the name, followed by QTYPE (1 for A, 28 for AAAA) and QCLASS 1 for IN.
        out.write(0); u16(out, type); u16(out, 1);
        return out.toByteArray();
    }

    static final class Reader {
        final byte[] b; int p;
        Reader(byte[] b) throws IOException {
            // 12 bytes is the fixed header size; messages over 16 KiB are rejected before any
            // parsing.
            if (b == null || b.length < 12 || b.length > 16 * 1024) throw bad();
            this.b = b;
        }
        int byteAt(int at) throws IOException {
            if (at < 0 || at >= b.length) throw bad();
            return b[at] & 0xff;
        }
        int word() throws IOException { int v = (byteAt(p) << 8) | byteAt(p + 1); p += 2; return v; }
        /**
         * Joins two words into an unsigned 32-bit value held in a long, so the TTL is never
         * negative.
         */
        long ttl() throws IOException { return ((long) word() << 16) | word(); }

        /** Reads a possibly compressed name and validates it as a hostname. */
        String name() throws IOException {
            // Reads through a local index so that p can be set to just after the first pointer
            // rather than to wherever the jumps end.
            int at = p;
            StringBuilder out = new StringBuilder();
            int resume = -1;
            // Each iteration reads either one label or one pointer, so 128 bounds the total work
            // even for a hostile message.
            for (int hops = 0; hops < 128; hops++) {
                int len = byteAt(at++);
                if (len == 0) {
                    p = resume < 0 ? at : resume;
                    return out.length() == 0 ? "" : host(out.toString());
                }
                // When the top two bits are set, the byte starts a 14-bit offset pointer; for
                // example, bytes 0xC0 0x0C point to offset 12, the first byte after the header.
                if ((len & 0xc0) == 0xc0) {
                    int low = byteAt(at++);
                    int target = ((len & 0x3f) << 8) | low;
                    // at - 2 is the pointer's own position, so each jump must go strictly
                    // backwards, which rules out loops and self references.
                    if (target >= at - 2) throw bad();
                    // Only the first pointer records where parsing resumes.
                    if (resume < 0) resume = at; at = target; continue;
                }
                if ((len & 0xc0) != 0 || len > 63) throw bad();
                if (out.length() > 0) out.append('.');
                if (out.length() + len > 253) throw bad();
                for (int i = 0; i < len; i++) {
                    int c = byteAt(at++);
                    // Bytes above 0x7f fail here; host() then checks the joined name against the
                    // hostname alphabet.
                    if (c > 0x7f) throw bad();
                    out.append((char) c);
                }
            }
            throw bad();
        }
    }

    public static final class Result {
        public final List<InetAddress> addresses; public final long ttl;
        Result(List<InetAddress> addresses, long ttl) {
            this.addresses = Collections.unmodifiableList(addresses); this.ttl = ttl;
        }
    }

    public static Result parse(byte[] message, String expectedHost, int expectedType, int expectedId) throws IOException {
        String host = host(expectedHost); Reader r = new Reader(message);
        if (r.word() != (expectedId & 0xffff)) throw bad();
        int flags = r.word();
        // Requires QR set, opcode 0, TC clear, the reserved Z bit clear and RCODE 0, so NXDOMAIN
        // and other error codes are rejected.
        if ((flags & 0x8000) == 0 || (flags & 0x7800) != 0 || (flags & 0x0200) != 0
            || (flags & 0x0040) != 0 || (flags & 0x000f) != 0) throw bad();
        if (r.word() != 1) throw bad();
        int answers = r.word(); int authority = r.word(); int additional = r.word();
        int records = answers + authority + additional;
        // Each count is at most 65535, so the int sum cannot overflow; more than 256 records are
        // rejected.
        if (records > 256) throw bad();
        // The echoed question must be exactly the queried name, the requested type and class IN.
        if (!host.equals(r.name()) || r.word() != expectedType || r.word() != 1) throw bad();

        Map<String, String> cnames = new HashMap<String, String>();
        Map<String, List<InetAddress>> owned = new HashMap<String, List<InetAddress>>();
        // minimum starts at 60 so the answer TTL never exceeds 60 seconds; negative stays -1
        // unless a matching SOA is seen.
        long minimum = 60, negative = -1;
        for (int i = 0; i < records; i++) {
            String owner = r.name();
            int type = r.word(); int klass = r.word(); long ttl = r.ttl(); int length = r.word();
            // The record's data must fit inside the message.
            int end = r.p + length; if (end < r.p || end > message.length) throw bad();
            if (i < answers) {
                if (klass != 1) throw bad();
                minimum = Math.min(minimum, ttl);
                if (type == 5) {
                    // A CNAME target must fill its record data exactly; a second CNAME for the
                    // same owner is rejected.
                    String alias = r.name(); if (r.p != end || alias.length() == 0 || cnames.containsKey(owner)) throw bad();
                    cnames.put(owner, alias);
                } else if (type == 1 || type == 28) {
                    // Address records must match the queried type, with 4 bytes for A or 16 for
                    // AAAA.
                    if (type != expectedType || length != (type == 1 ? 4 : 16)) throw bad();
                    byte[] raw = Arrays.copyOfRange(message, r.p, end);
                    InetAddress address = InetAddress.getByAddress(raw);
                    List<InetAddress> values = owned.get(owner);
                    if (values == null) { values = new ArrayList<InetAddress>(); owned.put(owner, values); }
                    values.add(address);
                } else if (type != 46) { // ignore RRSIG, reject all other answer types
                    throw bad();
                }
            } else if (i < answers + authority && type == 6 && klass == 1
                    && (host.equals(owner) || host.endsWith("." + owner))) {
                // Read every SOA field; the record must end exactly at its declared length.
                r.name(); r.name(); r.ttl(); r.ttl(); r.ttl(); r.ttl();
                // The seventh SOA field, MINIMUM, is used as the negative-caching TTL.
                long negativeTtl = r.ttl(); if (r.p != end) throw bad();
                // The negative TTL is the smaller of the SOA record's TTL and MINIMUM, capped at
                // 60.
                negative = Math.min(60, Math.min(ttl, negativeTtl));
            }
            // Jumps to the record end, which skips the data of non-matching authority records and
            // of all additional records.
            r.p = end;
        }
        // Bytes left over after the last record cause rejection.
        if (r.p != message.length) throw bad();

        // Follow the CNAME chain from the queried host; every alias must lie on it.
        Set<String> seen = new HashSet<String>(); String current = host;
        // Example: with a→b and b→c and addresses owned by c, seen ends as {a, b} and current as
        // c; the two sizes match and only c owns addresses, so the response passes.
        while (cnames.containsKey(current)) {
            // Rejects alias loops, chains longer than 8 aliases, and names that carry both an
            // alias and addresses.
            if (!seen.add(current) || seen.size() > 8 || owned.containsKey(current)) throw bad();
            current = cnames.get(current);
        }
        // A CNAME that is not on the chain from the queried host makes the sizes differ.
        if (cnames.size() != seen.size()) throw bad();
        // Addresses may belong only to the last name in the chain.
        for (String owner : owned.keySet()) if (!current.equals(owner)) throw bad();
        List<InetAddress> values = owned.get(current); if (values == null) values = new ArrayList<InetAddress>();
        // With no addresses the TTL is the capped SOA value, or 0 when no SOA matched; for
        // example, an answer minimum of 60 and an SOA result of 30 give 30.
        return new Result(new ArrayList<InetAddress>(values),
                values.isEmpty() ? (negative < 0 ? 0 : Math.min(minimum, negative)) : minimum);
    }
}

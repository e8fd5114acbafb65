/*
 * Builds a fixed-format, multi-line report on a connection destination. The report gives a
 * category for the selected address, its IP family, and whether the resolved list mixed addresses
 * that MediaAccess.publicAddress accepts with ones it rejects. category names the first special
 * range the address falls in, unwrapping NAT64-embedded IPv4 through Nat64Support. Any runtime
 * failure yields the same layout with unavailable values.
 */
package tv.ralnenix.client;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

/** Builds a diagnostic description of a rejected connection destination. */
public final class DestinationDetails {
    private DestinationDetails() {}

    static String category(InetAddress address) {
        if (address == null) return "unknown";
        byte[] b = address.getAddress();
        if (address.isAnyLocalAddress()) return "unspecified";
        if (address.isLoopbackAddress()) return "loopback";
        if (address.isLinkLocalAddress()) return "link-local";
        if (address.isSiteLocalAddress()) return "private/local";
        if (address.isMulticastAddress()) return "multicast";
        if (b.length == 16) {
            InetAddress embedded = Nat64Support.embedded(b);
            if (embedded != null) return "NAT64 embedded " + category(embedded);
            int b0 = b[0] & 0xff, b1 = b[1] & 0xff, b2 = b[2] & 0xff, b3 = b[3] & 0xff;
            // fc00::/7, the unique-local block.
            if ((b0 & 0xfe) == 0xfc) return "private/local";
            // 2001:db8::/32, or 3fff::/20 (third byte below 0x10).
            if (b0 == 0x20 && b1 == 0x01 && b2 == 0x0d && b3 == 0xb8 ||
                b0 == 0x3f && b1 == 0xff && (b2 & 0xf0) == 0) return "documentation";
            // 2002::/16, or 2001::/23 (third byte 0x00 or 0x01).
            if (b0 == 0x20 && b1 == 0x02 || b0 == 0x20 && b1 == 0x01 && b2 < 0x02)
                return "transition/special-purpose";
            return "outside accepted global range";
        }
        if (b.length != 4) return "unknown address family";
        int b0 = b[0] & 0xff, b1 = b[1] & 0xff, b2 = b[2] & 0xff;
        if (b0 == 10 || b0 == 172 && b1 >= 16 && b1 <= 31 || b0 == 192 && b1 == 168)
            return "private/local";
        if (b0 == 100 && b1 >= 64 && b1 <= 127) return "shared carrier range";
        if (b0 == 192 && b1 == 0 && b2 == 2 || b0 == 198 && b1 == 51 && b2 == 100 ||
            b0 == 203 && b1 == 0 && b2 == 113) return "documentation";
        if (b0 == 198 && (b1 == 18 || b1 == 19)) return "benchmark";
        return "reserved/special-purpose";
    }

    public static String describe(List<InetAddress> addresses, InetAddress selected) {
        // A null list or null selected address throws a runtime exception and yields the
        // unavailable report.
        try {
            boolean global = false, rejected = false;
            Iterator<InetAddress> it = addresses.iterator();
            while (it.hasNext()) {
                // Mixed is reported as yes only when at least one address passed and at least one
                // failed.
                if (MediaAccess.publicAddress(it.next())) global = true; else rejected = true;
            }
            String family = selected.getAddress().length == 4 ? "IPv4" :
                selected.getAddress().length == 16 ? "IPv6" : "unknown";
            return "Destination check\nRejection category: " + category(selected) +
                "\nIP family: " + family + "\nMixed public/blocked answers: " +
                (global && rejected ? "yes" : "no") + "\nRequest stage: unknown\nAttempt generation: unavailable";
        } catch (RuntimeException ignored) { return unavailable(); }
    }

    public static String unavailable() {
        return "Destination check\nRejection category: unavailable\nIP family: unknown\n" +
            "Mixed public/blocked answers: unknown\nRequest stage: unknown\nAttempt generation: unavailable";
    }

    /**
     * A null destination is replaced by the unavailable report, and a blank line separates the two
     * parts.
     */
    public static String append(String diagnostic, String destination) {
        return diagnostic + "\n\n" + (destination == null ? unavailable() : destination);
    }
}

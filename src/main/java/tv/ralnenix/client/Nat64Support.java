package tv.ralnenix.client;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/** Extracts the IPv4 address embedded in a NAT64 well-known-prefix (64:ff9b::/96) address, or returns null. */
public final class Nat64Support {
  private Nat64Support() {}

  public static InetAddress embedded(byte[] address) {
    // The first four bytes must be 00 64 ff 9b and bytes 4 to 11 zero. The last four bytes are the
    // IPv4 address. getByAddress throws only for a bad length, which the 4-byte copy rules out.
    if (address == null || address.length != 16 || address[0] != 0 || (address[1] & 0xFF) != 100
        || (address[2] & 0xFF) != 255 || (address[3] & 0xFF) != 155) return null;
    for (int i = 4; i < 12; i++) if (address[i] != 0) return null;
    try {
      return InetAddress.getByAddress(Arrays.copyOfRange(address, 12, 16));
    } catch (UnknownHostException e) {
      return null;
    }
  }
}

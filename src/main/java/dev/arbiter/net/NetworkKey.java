package dev.arbiter.net;

import dev.arbiter.geo.CountryDatabase;

import java.net.InetAddress;

/**
 * The network an address belongs to, as punishments and alt reports file it:
 * an IPv4 address stands for itself, an IPv6 address for its /64, since the
 * low half of one rotates. Text is only ever parsed as a literal, never
 * looked up.
 */
public final class NetworkKey {
    private NetworkKey() {}

    /** The network key for a textual address, such as "203.0.113.7" or "2001:db8:1:2::/64"; null for anything else. */
    public static String of(String ip) {
        InetAddress address = CountryDatabase.literalAddress(ip);
        if (address == null) {
            return null;
        }
        byte[] b = address.getAddress();
        return b.length == 4 ? address.getHostAddress() : groups(b, 4) + ":/64";
    }

    /** The address as text, without an IPv6 scope; an IPv4-mapped IPv6 address reads as IPv4. */
    public static String normalize(InetAddress address) {
        String text = address.getHostAddress();
        int scope = text.indexOf('%');
        return scope < 0 ? text : text.substring(0, scope);
    }

    /** The address with all but its first octets (IPv4) or groups (IPv6) replaced by {@code maskWith}. */
    public static String mask(String ip, int keepV4Octets, int keepV6Groups, String maskWith) {
        InetAddress address = CountryDatabase.literalAddress(ip);
        if (address == null) {
            return maskWith;
        }
        byte[] b = address.getAddress();
        if (b.length == 16) {
            return groups(b, keepV6Groups) + maskWith;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            out.append(i == 0 ? "" : ".").append(i < keepV4Octets ? String.valueOf(b[i] & 0xFF) : maskWith);
        }
        return out.toString();
    }

    /** The first {@code count} IPv6 groups, each followed by ':'. */
    private static String groups(byte[] b, int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            out.append(Integer.toHexString((b[2 * i] & 0xFF) << 8 | b[2 * i + 1] & 0xFF)).append(':');
        }
        return out.toString();
    }
}

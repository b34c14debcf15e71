package dev.arbiter.net;

import dev.arbiter.geo.CountryDatabase;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** An address block: one address, or a CIDR range such as 10.0.0.0/8 or 2001:db8::/32. */
public final class IpRange {
    private final byte[] base;
    private final int bits;

    private IpRange(byte[] base, int bits) {
        this.base = base;
        this.bits = bits;
    }

    /** The ranges among the specs; blank and unreadable entries are skipped. */
    public static List<IpRange> parseAll(List<String> specs) {
        List<IpRange> out = new ArrayList<>();
        for (String spec : specs) {
            String[] parts = spec.trim().split("/", 2);
            InetAddress address = CountryDatabase.literalAddress(parts[0]);
            if (address == null) {
                continue;
            }
            byte[] base = address.getAddress();
            try {
                int bits = parts.length == 1 ? base.length * 8 : Integer.parseInt(parts[1].trim());
                if (bits >= 0 && bits <= base.length * 8) {
                    out.add(new IpRange(base, bits));
                }
            } catch (NumberFormatException ignored) {
                // Not a prefix length: skipped like any other unreadable entry.
            }
        }
        return out;
    }

    /** Whether the address lies inside this block. */
    public boolean contains(InetAddress address) {
        byte[] b = address.getAddress();
        if (b.length != base.length) {
            return false;
        }
        for (int i = 0; i < bits; i++) {
            int bit = 0x80 >> (i % 8);
            if ((b[i / 8] & bit) != (base[i / 8] & bit)) {
                return false;
            }
        }
        return true;
    }
}

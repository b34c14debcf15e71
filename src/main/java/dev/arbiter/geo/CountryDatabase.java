package dev.arbiter.geo;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * An offline, in-memory country lookup over two range tables (IPv4 and IPv6) keyed by an
 * address's numeric value, each row an inclusive {@code start,end,country} range.
 *
 * <p>Rows are expected in ascending {@code start} order; a row whose start precedes the previous
 * kept row's start is skipped. Each table is kept as parallel primitive arrays so a lookup
 * binary-searches to the greatest range whose {@code start <= address} and confirms it covers.
 * IPv6 compares the 128-bit address as two unsigned 64-bit halves (high, then low).
 *
 * <p>Non-public addresses short-circuit to {@code null} before any search.
 */
public final class CountryDatabase {

    /** The IPv4 table file name, inside the directory passed to {@link #load}. */
    public static final String IPV4_FILE = "dbip-country-ipv4.csv";

    /** The IPv6 table file name, inside the directory passed to {@link #load}. */
    public static final String IPV6_FILE = "dbip-country-ipv6.csv";

    /** One version-keyed table: parallel arrays sorted by {@code start}. */
    private final RangeTable v4;
    /**
     * IPv6 rows use both halves, while every IPv4 row has a startHi of 0.
     */
    private final RangeTable v6;

    private CountryDatabase(RangeTable v4, RangeTable v6) {
        this.v4 = v4;
        this.v6 = v6;
    }

    /** An empty database — every {@link #lookup} returns null. */
    public static CountryDatabase empty() {
        // With size 0 the binary search loop never runs, so every lookup returns null.
        return new CountryDatabase(RangeTable.empty(), RangeTable.empty());
    }

    /**
     * Loads both tables from {@code dir}. An absent file contributes no rows; an unreadable one
     * logs a warning and contributes no rows. The other table still loads from its own file.
     */
    public static CountryDatabase load(Path dir, Logger logger) {
        // Each file is parsed for its own address length. An IPv6 literal in the IPv4 file, or the
        // reverse, counts as malformed and is not stored.
        RangeTable v4 = RangeTable.read(dir.resolve(IPV4_FILE), 4, logger);
        RangeTable v6 = RangeTable.read(dir.resolve(IPV6_FILE), 16, logger);
        return new CountryDatabase(v4, v6);
    }

    /** True when neither table loaded any range. */
    public boolean isEmpty() {
        return size() == 0;
    }

    /** The total range count across both tables. */
    public int size() {
        // Counts retained rows only; skipped rows are not included.
        return v4.size + v6.size;
    }

    /**
     * The ISO 3166-1 alpha-2 country for an address, or null when the address is absent,
     * non-public, or covered by no entry. Binary search per version.
     */
    public String lookup(InetAddress ip) {
        // The public check comes first, so a private address returns null even when a table row
        // covers it.
        if (ip == null || !isPublic(ip)) return null;
        byte[] bytes = ip.getAddress();
        // A 4-byte address searches with a high half of 0, matching how IPv4 rows were stored. A
        // 16-byte address is split into two big-endian halves.
        return bytes.length == 4 ? v4.lookup(0, uint32(bytes)) : v6.lookup(longAt(bytes, 0), longAt(bytes, 8));
    }

    /**
     * Public-routable check: true for a real unicast address, false for the wildcard address,
     * loopback, link-local, site-local (RFC 1918), carrier-grade NAT, ULA, and multicast.
     */
    public static boolean isPublic(InetAddress ip) {
        if (ip.isAnyLocalAddress() || ip.isLoopbackAddress() || ip.isLinkLocalAddress()
                || ip.isSiteLocalAddress() || ip.isMulticastAddress()) return false;
        byte[] b = ip.getAddress();
        if (b.length == 4) {
            if ((b[0] & 0xFF) == 100 && (b[1] & 0xFF) >= 64 && (b[1] & 0xFF) <= 127) return false; // CGNAT
            return true;
        }
        // fc00::/7 covers first bytes 0xFC and 0xFD, and clearing the low bit folds both to 0xFC.
        // The 0xFE mask also drops the byte's sign extension.
        return (b[0] & 0xFE) != 0xFC;    // exclude fc00::/7 ULA
    }

    /** An IPv4 address as its {@code long} numeric value (binary-searchable with no sign issues). */
    private static long uint32(byte[] b) {
        return ((long) (b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /** Eight big-endian bytes at {@code off} as an unsigned 64-bit half of an IPv6 address. */
    private static long longAt(byte[] b, int off) {
        long v = 0;
        // A half whose top bit is set comes out negative as a signed long, so all comparisons must
        // be unsigned.
        for (int i = off; i < off + 8; i++) v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    /** An alpha-2 code packed into one int — high char in the high half — for compact storage. */
    private static int packCode(String code) {
        // Expects exactly two chars; read() checks the length before calling. "US" gives
        // 0x00550053.
        return (code.charAt(0) << 16) | code.charAt(1);
    }

    /** Restores the two-character alpha-2 code. */
    private static String unpackCode(int packed) {
        // The unsigned shift restores a first char of 0x8000 or above, even though it made the
        // packed int negative.
        return new String(new char[] {(char) (packed >>> 16), (char) (packed & 0xFFFF)});
    }

    /** Compares two 128-bit values held as unsigned (high, low) 64-bit halves: high first, then low. */
    private static int compare(long aHi, long aLo, long bHi, long bLo) {
        // A signed comparison would sort halves from 0x8000000000000000 upward before zero. That
        // would break the start order the binary search depends on.
        int hi = Long.compareUnsigned(aHi, bHi);
        return hi != 0 ? hi : Long.compareUnsigned(aLo, bLo);
    }

    /**
     * One version table: parallel arrays sorted ascending by start, with a binary-search lookup.
     * IPv4 keys carry a {@code startHi} of 0 (a 32-bit address zero-extends); IPv6 uses both halves.
     */
    private static final class RangeTable {

        private long[] startHi;
        private long[] startLo;
        private long[] endHi;
        private long[] endLo;
        private int[] code;
        private int size;

        /**
         * All five arrays share one capacity and one index; size counts the filled slots.
         */
        private RangeTable(int capacity) {
            this.startHi = new long[capacity];
            this.startLo = new long[capacity];
            this.endHi = new long[capacity];
            this.endLo = new long[capacity];
            this.code = new int[capacity];
        }

        static RangeTable empty() {
            return new RangeTable(0);
        }

        /**
         * Reads {@code start,end,code} rows. Rows that do not parse, and rows whose start precedes
         * the last retained row's start, are skipped and tallied; the arrays are then trimmed to size.
         */
        static RangeTable read(Path file, int addrLen, Logger logger) {
            // A missing path or a directory gives an empty table without any log line.
            if (!Files.isRegularFile(file)) return empty();
            // This is only a starting capacity: add() doubles as needed and trim() cuts back.
            RangeTable table = new RangeTable(16_384);
            int malformed = 0;
            int outOfOrder = 0;
            try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                String line;
                while ((line = r.readLine()) != null) {
                    int c1 = line.indexOf(',');
                    // A row needs two commas. If the first is missing, c2 stays -1 and the row
                    // counts as malformed.
                    int c2 = c1 < 0 ? -1 : line.indexOf(',', c1 + 1);
                    if (c2 < 0) { malformed++; continue; }
                    // Everything after the second comma is taken as the code, so a fourth field
                    // ("a,b,US,x") makes it longer than two and the row is rejected. Only the
                    // length is checked; case and characters are kept as written.
                    String code = line.substring(c2 + 1).trim();
                    // literal() returns null for hostnames, unparseable text, and the other
                    // address family.
                    byte[] start = literal(line.substring(0, c1), addrLen);
                    byte[] end = literal(line.substring(c1 + 1, c2), addrLen);
                    if (code.length() != 2 || start == null || end == null) { malformed++; continue; }
                    long sh = addrLen == 4 ? 0L : longAt(start, 0);
                    long sl = addrLen == 4 ? uint32(start) : longAt(start, 8);
                    // Each start is compared only with the last retained row, and only a strictly
                    // smaller start is dropped. Equal starts are kept, and lookup then lands on
                    // the later one. Ends are stored as given.
                    if (table.size > 0 && compare(sh, sl, table.startHi[table.size - 1], table.startLo[table.size - 1]) < 0) {
                        outOfOrder++; continue;
                    }
                    table.add(sh, sl,
                            addrLen == 4 ? 0L : longAt(end, 0), addrLen == 4 ? uint32(end) : longAt(end, 8),
                            packCode(code));
                }
            } catch (IOException e) {
                // A failure partway through, including bytes that are not valid UTF-8, discards
                // every row already read from this file.
                logger.warning("Could not read " + file.getFileName() + ": " + e.getMessage());
                return empty();
            }
            // Logged at FINE, which the default INFO level does not show.
            if (malformed > 0 || outOfOrder > 0) {
                logger.fine("In " + file.getFileName() + ": skipped " + malformed + " unparseable and "
                        + outOfOrder + " out-of-order rows");
            }
            // Drops the spare capacity left by the 16_384 start or by doubling.
            table.trim();
            return table;
        }

        /** Trims the aligned arrays to {@code size} once the file is read. */
        private void trim() {
            if (size == code.length) return;
            startHi = Arrays.copyOf(startHi, size);
            startLo = Arrays.copyOf(startLo, size);
            endHi = Arrays.copyOf(endHi, size);
            endLo = Arrays.copyOf(endLo, size);
            code = Arrays.copyOf(code, size);
        }

        /** Appends one range to the aligned arrays, growing each geometrically. */
        private void add(long sh, long sl, long eh, long el, int packed) {
            if (size == code.length) {
                // The floor of 16 lets a zero-capacity table grow; doubling 0 alone would stay 0,
                // and the write below would go out of bounds.
                int grown = Math.max(16, size * 2);
                startHi = Arrays.copyOf(startHi, grown);
                startLo = Arrays.copyOf(startLo, grown);
                endHi = Arrays.copyOf(endHi, grown);
                endLo = Arrays.copyOf(endLo, grown);
                code = Arrays.copyOf(code, grown);
            }
            startHi[size] = sh;
            startLo[size] = sl;
            endHi[size] = eh;
            endLo[size] = el;
            code[size] = packed;
            size++;
        }

        /**
         * Binary-searches to the greatest range whose start is {@code <=} the subject and returns
         * its code when the end also covers the subject; null for a gap the dataset does not cover.
         */
        String lookup(long subjectHi, long subjectLo) {
            // This is an upper-bound search: idx ends at the last row whose start is at most the
            // subject. With starts [10, 20, 30], subject 25 gives idx 1, and subject 5 gives idx
            // -1 and null. It relies on the ascending starts that read() keeps.
            int lo = 0;
            int hi = size - 1;
            int idx = -1;
            while (lo <= hi) {
                // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
                int mid = (lo + hi) >>> 1;
                if (compare(startHi[mid], startLo[mid], subjectHi, subjectLo) <= 0) { idx = mid; lo = mid + 1; }
                else hi = mid - 1;
            }
            // A subject past that row's end falls in a gap and yields null.
            return (idx >= 0 && compare(subjectHi, subjectLo, endHi[idx], endLo[idx]) <= 0) ? unpackCode(code[idx]) : null;
        }
    }

    /**
     * Parses {@code text} as an IP literal, or null when it is not one. Only digits, dots,
     * colons, and the hex letters {@code a–f} are accepted, and hex letters only alongside a
     * colon, so a hostname is never handed to {@code InetAddress.getByName}.
     */
    public static InetAddress literalAddress(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.isEmpty()) return null;
        // Computed over the whole string first, so a hex letter before the first colon, as in
        // "fe80::1", is still accepted.
        boolean colon = s.indexOf(':') >= 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || c == '.' || c == ':';
            if (!ok) return null;
            // Hex letters belong to IPv6 literals only; without a colon the text is a hostname.
            if (!colon && c > '9') return null;
        }
        try {
            return InetAddress.getByName(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** Parses a literal to its big-endian bytes, or null when it is not a literal of the expected length. */
    private static byte[] literal(String text, int expectedLen) {
        InetAddress a = literalAddress(text);
        if (a == null) return null;
        byte[] b = a.getAddress();
        // The length separates the families: 4 bytes for IPv4, 16 for IPv6.
        return b.length == expectedLen ? b : null;
    }
}

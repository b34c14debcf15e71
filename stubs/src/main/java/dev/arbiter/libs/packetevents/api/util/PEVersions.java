/* Stand-in for the server's packet layer: the version in use. */
package dev.arbiter.libs.packetevents.api.util;

public final class PEVersions {

    public static final PEVersion CURRENT = new PEVersion();

    private PEVersions() {
    }
}

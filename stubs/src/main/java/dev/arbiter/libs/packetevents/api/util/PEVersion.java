/* Stand-in for the server's packet layer: its version. */
package dev.arbiter.libs.packetevents.api.util;

public final class PEVersion {
}

/* Stand-in for the server's packet layer: its update checker, which never checks. */
package dev.arbiter.libs.packetevents.api.util.updatechecker;

public final class UpdateChecker {
}

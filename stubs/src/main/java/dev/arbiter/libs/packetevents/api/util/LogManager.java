/* Stand-in for the server's packet layer: its log. */
package dev.arbiter.libs.packetevents.api.util;

import dev.arbiter.libs.packetevents.api.PacketEventsAPI;
import dev.arbiter.libs.packetevents.api.util.logger.JulLegacyLogManager;

import java.util.logging.Level;

public final class LogManager {

    private LogManager() {
    }

    public static LogManager construct(PacketEventsAPI<?> api) {
        return new LogManager();
    }

    public void info(String message) {
        JulLegacyLogManager.getLogger().info(message);
    }

    public void warn(String message, Throwable thrown) {
        JulLegacyLogManager.getLogger().log(Level.WARNING, message, thrown);
    }
}

/* Stand-in for the server's packet layer: its java.util.logging logger. */
package dev.arbiter.libs.packetevents.api.util.logger;

import java.util.logging.Logger;

public final class JulLegacyLogManager {

    private static final Logger LOGGER = Logger.getLogger("packetevents");

    private JulLegacyLogManager() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}

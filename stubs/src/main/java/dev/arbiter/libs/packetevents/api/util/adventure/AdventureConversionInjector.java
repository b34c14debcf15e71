/* Stand-in for the server's packet layer: text conversion, which it has no need to install. */
package dev.arbiter.libs.packetevents.api.util.adventure;

public final class AdventureConversionInjector {

    private AdventureConversionInjector() {
    }

    public static void inject() {
    }

    public static void uninject() {
    }
}

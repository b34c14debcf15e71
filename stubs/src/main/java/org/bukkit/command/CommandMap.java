/* Stand-in for Paper's CommandMap: the server's commands by lower-case name. */
package org.bukkit.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    /** The live map: what is put or removed here is what the server runs. */
    public Map<String, Command> getKnownCommands() {
        return known;
    }
}

/* Stand-in for Bukkit's TabCompleter: suggests a command's next argument. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}

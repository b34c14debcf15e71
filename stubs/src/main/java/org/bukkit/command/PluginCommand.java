/* Stand-in for Bukkit's PluginCommand: a plugin.yml command, run by its plug-in's executor and tab completer. */
package org.bukkit.command;

import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + plugin.getName()
                    + " - plugin is disabled.");
            return false;
        }
        try {
            // Unlike Bukkit, there is no permission check or usage message, and no executor gives
            // false.
            return executor != null && executor.onCommand(sender, this, label, args);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label
                    + "' in plugin " + plugin.getName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> out = completer == null || !plugin.isEnabled()
                ? null : completer.onTabComplete(sender, this, label, args);
        // Bukkit would offer player names instead of an empty list.
        return out == null ? List.of() : out;
    }
}

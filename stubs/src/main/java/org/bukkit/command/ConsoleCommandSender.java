/* Stand-in for Bukkit's ConsoleCommandSender: the server console (the stand-in's is standin.ConsoleSender). */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}

/* Stand-in for Bukkit's Command: a command, as handed to its executor and tab completer. */
package org.bukkit.command;

public class Command {
}

/* The stand-in server's console as a command sender (Bukkit's ConsoleCommandSender): it holds every permission. */
package standin;

import org.bukkit.command.ConsoleCommandSender;

final class ConsoleSender implements ConsoleCommandSender {
    private final GameServer server;

    ConsoleSender(GameServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        server.print("console", message);
    }
}

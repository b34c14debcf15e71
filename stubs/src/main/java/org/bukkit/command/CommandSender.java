/* Stand-in for Bukkit's CommandSender: the console or a player; an Adventure audience as on Paper. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible, Audience {
    String getName();

    /** Sends legacy text, § colour codes and all. */
    void sendMessage(String message);

    /** Prints the text; nobody can click here, so each link's address follows it in angle brackets. */
    @Override
    default void sendMessage(Component message) {
        StringBuilder text = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(message));
        links(message, text);
        sendMessage(text.toString());
    }

    private static void links(Component component, StringBuilder text) {
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.OPEN_URL) {
            text.append(" <").append(click.value()).append('>');
        }
        component.children().forEach(child -> links(child, text));
    }
}

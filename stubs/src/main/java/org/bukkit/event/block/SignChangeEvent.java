/* Stand-in for Bukkit's SignChangeEvent: a player wrote one side of a sign. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Has no getLine or setLine, unlike Bukkit's SignChangeEvent.
 */
public final class SignChangeEvent extends Event {
    private final Block block;
    private final Player player;
    private final String[] lines;
    private final Side side;

    public SignChangeEvent(Block block, Player player, String[] lines, Side side) {
        this.block = block;
        this.player = player;
        this.lines = lines;
        this.side = side;
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }

    public String[] getLines() {
        return lines;
    }

    public Side getSide() {
        return side;
    }
}

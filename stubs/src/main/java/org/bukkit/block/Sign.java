/* Stand-in for Bukkit's Sign: a sign's two faces of four lines, written to the block by update. */
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends BlockState {
    SignSide getSide(Side side);
}

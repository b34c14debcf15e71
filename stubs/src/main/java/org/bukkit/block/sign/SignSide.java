/* Stand-in for Bukkit's SignSide: the four lines on one face of a sign, written to the block by the sign's update. */
package org.bukkit.block.sign;

public interface SignSide {
    void setLine(int index, String line);
}

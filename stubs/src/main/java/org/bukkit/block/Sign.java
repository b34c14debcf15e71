/* Stand-in for Bukkit's Sign: a sign's four lines, written to the block by update. */
package org.bukkit.block;

public interface Sign extends BlockState {
    void setLine(int index, String line);
}

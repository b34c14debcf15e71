/* Stand-in for Bukkit's Enchantment: a few vanilla enchantments with their real max levels, targets and conflicts. */
package org.bukkit.enchantments;

import java.io.Serializable;
import java.lang.reflect.Field;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * Only ten vanilla enchantments exist here; canEnchantItem matches the material's name against a
 * pattern, so items Bukkit counts as enchantable but outside these patterns, such as shields or
 * elytra, never are here.
 */
public final class Enchantment implements Keyed, Serializable {
    private static final String ARMOR = ".*_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)";
    private static final String TOOL = ".*_(PICKAXE|SHOVEL|AXE|HOE)";
    private static final String WEAPON = ".*_(SWORD|AXE)";

    public static final Enchantment PROTECTION = new Enchantment("protection", 4, ARMOR, "protection");
    public static final Enchantment DEPTH_STRIDER = new Enchantment("depth_strider", 3, ".*_BOOTS", "strider");
    public static final Enchantment FROST_WALKER = new Enchantment("frost_walker", 2, ".*_BOOTS", "strider");
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5, WEAPON, "damage");
    public static final Enchantment SMITE = new Enchantment("smite", 5, WEAPON, "damage");
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", 1, TOOL, "drops");
    public static final Enchantment FORTUNE = new Enchantment("fortune", 3, TOOL, "drops");
    public static final Enchantment INFINITY = new Enchantment("infinity", 1, "BOW", "mending");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3,
            ARMOR + "|" + TOOL + "|" + WEAPON + "|BOW", null);
    public static final Enchantment MENDING = new Enchantment("mending", 1,
            ARMOR + "|" + TOOL + "|" + WEAPON + "|BOW", "mending");

    private final NamespacedKey key;
    private final int maxLevel;
    private final String targets;
    private final String exclusive;

    /**
     * @param targets   a pattern over the names of the materials it applies to
     * @param exclusive its group of mutually exclusive enchantments, or null
     */
    private Enchantment(String key, int maxLevel, String targets, String exclusive) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        this.targets = targets;
        this.exclusive = exclusive;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean canEnchantItem(ItemStack item) {
        return item.getType().name().matches(targets);
    }

    public boolean conflictsWith(Enchantment other) {
        return other != this && exclusive != null && exclusive.equals(other.exclusive);
    }

    @Override
    public String toString() {
        return key.toString();
    }

    /** Reads back as the constant of the same key. */
    private Object readResolve() throws IllegalAccessException {
        // Unlike Bukkit's Enchantment this one is Serializable; reading an item's bytes back swaps
        // each copy for its constant, so identity checks and map keys still hold.
        for (Field field : Enchantment.class.getFields()) {
            if (field.get(null) instanceof Enchantment constant && constant.key.equals(key)) {
                return constant;
            }
        }
        throw new IllegalStateException("unknown: " + key);
    }
}

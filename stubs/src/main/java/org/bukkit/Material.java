/* Stand-in for Bukkit's Material: the blocks and items the plug-in, its tests and the console name. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false), CAVE_AIR(false), VOID_AIR(false),
    STONE, BEDROCK, ICE, BLUE_ICE, SLIME_BLOCK, HONEY_BLOCK, SOUL_SAND, BAMBOO, MOVING_PISTON, POINTED_DRIPSTONE,
    WATER(false), LAVA(false), BUBBLE_COLUMN(false), KELP(false), KELP_PLANT(false), SEAGRASS(false),
    TALL_SEAGRASS(false), COBWEB(false), SWEET_BERRY_BUSH(false), POWDER_SNOW(false), BAMBOO_SAPLING(false),
    LADDER(false), VINE(false), SCAFFOLDING(false), OAK_SIGN(16, false),
    SHULKER_BOX(1, true), RED_SHULKER_BOX(1, true), DIAMOND, ENCHANTED_BOOK(1), WRITABLE_BOOK(1),
    WRITTEN_BOOK(16), POTION(1), BOW(1), DIAMOND_SWORD(1), DIAMOND_PICKAXE(1), DIAMOND_BOOTS(1);

    private final int maxStack;
    private final boolean solid;

    Material() {
        this(64, true);
    }

    Material(boolean solid) {
        this(64, solid);
    }

    /** An item that is never placed as a block. */
    Material(int maxStack) {
        this(maxStack, false);
    }

    Material(int maxStack, boolean solid) {
        this.maxStack = maxStack;
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** Whether the block stops movement; its collision shape is then the full cube. */
    public boolean isSolid() {
        return solid;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    /** The material with exactly this name, or null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Like {@link #getMaterial} but ignoring case, a "minecraft:" prefix and spaces. */
    public static Material matchMaterial(String name) {
        String upper = name.trim().toUpperCase(Locale.ROOT);
        if (upper.startsWith("MINECRAFT:")) {
            upper = upper.substring(10);
        }
        return getMaterial(upper.replaceAll("\\s+", "_").replaceAll("\\W", ""));
    }
}

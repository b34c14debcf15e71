/*
 * Copies the server's view of one player into that player's PlayerState each tick so the checks
 * can read it. AnticheatService's tick calls apply after WorldCapture has snapshotted the blocks
 * and before the latency ping is sent. apply advances the state first, then writes into its
 * EnvironmentTracker: movement flags, attributes with vanilla fallbacks, potion effects, the
 * blocks at the feet and across the widened collision box, nearby entity hitboxes, depth strider
 * level, and finally the exemption flag. Nothing is kept between calls except what the tracker
 * itself holds.
 */
package dev.arbiter.anticheat;

import dev.arbiter.anticheat.physics.Physics;
import dev.arbiter.anticheat.profile.EnvironmentTracker;
import dev.arbiter.anticheat.profile.PlayerState;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.BoundingBox;

/**
 * Mirrors server-side player state into {@link PlayerState} each tick, so the
 * checks can read it.
 */
public final class PlayerSync {
    /**
     * Tick length of the riptide and glide windows; the window is begun again on every tick the
     * server reports the action.
     */
    private static final int RIPTIDE_WINDOW_TICKS = 20;
    private static final int GLIDE_WINDOW_TICKS = 20;
    /** How far out to read entity boxes. */
    private static final double HITBOX_RADIUS = 8.0;
    /**
     * Blocks added on each horizontal side of the player's box before sampling touched blocks; no
     * vertical widening.
     */
    private static final double TOUCH_MARGIN = 0.1;
    private PlayerSync() {
    }

    public static void apply(Player player, PlayerState state) {
        // Runs before any of this tick's values are written into the state.
        state.tick();
        EnvironmentTracker environment = state.environment();
        environment.flying(player.isFlying());
        environment.allowedFlight(player.getAllowFlight());
        environment.gliding(player.isGliding());
        // Only called on ticks when gliding, so after landing the window is no longer requested.
        if (player.isGliding()) {
            environment.beginGlide(GLIDE_WINDOW_TICKS);
        }
        environment.insideVehicle(player.isInsideVehicle());
        environment.sneaking(player.isSneaking());
        environment.sprinting(player.isSprinting());
        environment.usingItem(player.isHandRaised());
        if (player.isRiptiding()) {
            environment.beginRiptide(RIPTIDE_WINDOW_TICKS);
        }
        // Each attribute tries the unprefixed name first, then the GENERIC_ name; the first
        // argument is the value used when neither resolves.
        environment.movementSpeed(attribute(player, 0.10, "MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED"));
        environment.jumpStrength(attribute(player, Physics.JUMP_VELOCITY, "JUMP_STRENGTH", "GENERIC_JUMP_STRENGTH"));
        // Read from the server's attributes, falling back to vanilla defaults.
        environment.gravityAttribute(attribute(player, 0.08, "GRAVITY", "GENERIC_GRAVITY"));
        environment.scaleAttribute(attribute(player, 1.0, "SCALE", "GENERIC_SCALE"));
        environment.stepHeight(attribute(player, 0.6, "STEP_HEIGHT", "GENERIC_STEP_HEIGHT"));
        syncEffects(player, environment);
        syncSurroundings(player, environment);
        // Counts entities within 0.4 blocks of the player's box on every axis.
        environment.touchingEntities(player.getNearbyEntities(0.4, 0.4, 0.4).size());
        // The server's view of nearby hitboxes, for the combat checks.
        syncNearbyHitboxes(player, state);
        environment.depthStrider(depthStrider(player));
        state.exempt(exempt(player));
    }

    /** Keeps the entity index close to the server's truth around the player. */
    private static void syncNearbyHitboxes(Player player, PlayerState state) {
        // A cube of 8 blocks around the player; each readable entity's size is handed to the
        // entity index by id.
        for (Entity nearby : player.getNearbyEntities(HITBOX_RADIUS, HITBOX_RADIUS, HITBOX_RADIUS)) {
            try {
                BoundingBox box = nearby.getBoundingBox();
                // The wider horizontal side becomes the width, so a 0.6 by 1.8 by 0.6 box records
                // width 0.6 and height 1.8; boxes with zero width or height are not recorded.
                double width = Math.max(box.getWidthX(), box.getWidthZ());
                if (width > 0 && box.getHeight() > 0) {
                    state.entities().dimensions(nearby.getEntityId(), width, box.getHeight());
                }
            } catch (RuntimeException | NoSuchMethodError ignored) {
                // An entity whose box cannot be read is skipped.
            }
        }
    }

    /**
     * @return whether this player is exempt: creative and spectator players always,
     *         anyone else only with the bypass permission.
     */
    private static boolean exempt(Player player) {
        return switch (player.getGameMode()) {
            case CREATIVE, SPECTATOR -> true;
            default -> player.hasPermission("arbiter.anticheat.bypass");
        };
    }

    private static void syncEffects(Player player, EnvironmentTracker environment) {
        // Cleared first so effects that ended since the last tick drop out.
        environment.clearEffects();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            environment.effect(effect.getType().getName().toUpperCase(Locale.ROOT), effect.getAmplifier());
        }
    }

    private static void syncSurroundings(Player player, EnvironmentTracker environment) {
        Location at = player.getLocation();
        World world = at.getWorld();
        // With no world, the surroundings keep whatever values the last tick wrote.
        if (world == null) {
            return;
        }
        Block feet = world.getBlockAt(at);
        Block below = feet.getRelative(0, -1, 0);
        String feetType = feet.getType().name().toLowerCase(Locale.ROOT);
        String belowType = below.getType().name().toLowerCase(Locale.ROOT);
        environment.inWater(waterlike(feet));
        environment.inLava(feet.getType() == Material.LAVA);
        environment.inWeb(feet.getType() == Material.COBWEB);
        environment.onClimbable(climbable(feetType));
        boolean bubble = feetType.contains("bubble_column");
        // The first flag is set for a bubble column whose data does not contain drag=true, the
        // second for one that does.
        environment.bubbleColumn(
                bubble && !feet.getBlockData().getAsString().contains("drag=true"),
                bubble && feet.getBlockData().getAsString().contains("drag=true"));
        // Friction comes from the block below the feet, while the special-surface flag considers
        // both that block and the feet block.
        environment.blockFriction(friction(belowType));
        environment.specialSurface(special(belowType) || special(feetType));
        // The checks above only look at the feet block; the collision box can reach
        // further than that.
        syncTouching(player, world, environment);
    }

    /**
     * Samples gameplay-meaningful blocks against the player's box, widened
     * horizontally, rather than the single block at the feet.
     */
    private static void syncTouching(Player player, World world, EnvironmentTracker environment) {
        BoundingBox box = player.getBoundingBox().expand(TOUCH_MARGIN, 0.0, TOUCH_MARGIN);
        boolean clamp = false, liquid = false, climb = false, honey = false;
        // The top row subtracts a tiny epsilon, so a box ending exactly on a block boundary does
        // not reach the block above: minY 64.2 and maxY 66.0 give rows 64 and 65. The horizontal
        // bounds have no such epsilon, so a face exactly on a boundary includes the next column.
        int y0 = (int) Math.floor(box.getMinY()), y1 = (int) Math.floor(box.getMaxY() - 1.0E-7);
        for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material material = block.getType();
                    if (material.isAir()) {
                        continue;
                    }
                    // Cobweb, powder snow and sweet berry bushes count as blocks that clamp
                    // motion; each flag is OR-ed across every non-air block in the box.
                    clamp |= material == Material.COBWEB
                            || material == Material.POWDER_SNOW || material == Material.SWEET_BERRY_BUSH;
                    liquid |= material == Material.LAVA || waterlike(block);
                    climb |= climbable(material.name().toLowerCase(Locale.ROOT));
                    honey |= material == Material.HONEY_BLOCK;
                }
            }
        }
        environment.touchingMotionClamp(clamp);
        environment.touchingLiquid(liquid);
        environment.touchingClimbable(climb);
        environment.touchingHoney(honey);
        environment.standingOnEntity(standingOnEntity(player));
    }

    /** Whether a nearby entity's top face lies just around the player's feet. */
    private static boolean standingOnEntity(Player player) {
        double feetY = player.getLocation().getY();
        for (Entity nearby : player.getNearbyEntities(0.5, 1.0, 0.5)) {
            double top = nearby.getBoundingBox().getMaxY();
            // Accepts a top face from 0.3 below to 0.1 above the feet: with feet at 64.0, a top at
            // 63.8 counts and one at 64.2 does not.
            if (top >= feetY - 0.3 && top <= feetY + 0.1) {
                return true;
            }
        }
        return false;
    }

    private static boolean waterlike(Block block) {
        Material material = block.getType();
        if (material == Material.WATER || material == Material.KELP || material == Material.KELP_PLANT
                || material == Material.SEAGRASS || material == Material.TALL_SEAGRASS
                || material == Material.BUBBLE_COLUMN) {
            return true;
        }
        // Any waterlogged block also counts as water.
        return block.getBlockData() instanceof Waterlogged logged && logged.isWaterlogged();
    }

    private static boolean climbable(String type) {
        // Substring matches, so any material name containing ladder or vine qualifies; scaffolding
        // must match exactly.
        return type.contains("ladder") || type.contains("vine") || type.equals("scaffolding");
    }

    private static boolean special(String type) {
        return type.contains("ice") || type.equals("slime_block") || type.equals("honey_block")
                || type.equals("soul_sand") || type.equals("powder_snow");
    }

    private static double friction(String type) {
        // Blue ice must be tested before the general ice substring, since blue_ice contains ice
        // and would otherwise get the ordinary ice friction.
        if (type.equals("blue_ice")) {
            return Physics.BLUE_ICE_FRICTION;
        }
        if (type.contains("ice")) {
            return Physics.ICE_FRICTION;
        }
        if (type.equals("slime_block")) {
            return Physics.SLIME_FRICTION;
        }
        return Physics.DEFAULT_FRICTION;
    }

    private static int depthStrider(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        // No boots gives 0; otherwise the highest level of any enchantment whose key path is
        // depth_strider, or 0 when there is none.
        if (boots == null) {
            return 0;
        }
        return boots.getEnchantments().entrySet().stream()
                .filter(entry -> entry.getKey().getKey().getKey().equalsIgnoreCase("depth_strider"))
                .mapToInt(Map.Entry::getValue).max().orElse(0);
    }

    private static double attribute(Player player, double fallback, String... names) {
        // Attribute names differ between API versions, so each candidate is probed by name.
        for (String name : names) {
            try {
                // An unknown name throws and a missing instance skips ahead, so each candidate is
                // probed in turn; the fallback is returned only when every name fails.
                AttributeInstance instance = player.getAttribute(Attribute.valueOf(name));
                if (instance == null) {
                    continue;
                }
                return instance.getValue();
            } catch (IllegalArgumentException | NoSuchFieldError ignored) {
            }
        }
        return fallback;
    }
}

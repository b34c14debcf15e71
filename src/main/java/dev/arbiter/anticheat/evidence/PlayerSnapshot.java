package dev.arbiter.anticheat.evidence;

import java.util.List;

/**
 * What a player was carrying at the moment evidence was captured.
 */
public record PlayerSnapshot(
        List<Item> inventory,
        List<Item> armor,
        Item offhand,
        List<Item> enderChest,
        List<Effect> effects,
        int heldSlot,
        double health,
        int food,
        String gameMode,
        // Abilities.
        double walkSpeed,
        boolean flying,
        boolean allowFlight) {

    /** One inventory item. */
    public record Item(int slot, String type, int amount, String name, List<String> enchants) {}

    /** One active potion effect, timed in whole seconds. */
    public record Effect(String type, int amplifier, int durationSeconds) {}
}

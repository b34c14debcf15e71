/*
 * An immutable snapshot of one item for the legality checks: material name, stack amount and
 * limit, plus its enchantments, potion effects and attribute modifiers.
 */
package dev.arbiter.items;

import java.util.List;

public record ItemInspection(
        String material,
        int amount,
        int maxStackSize,
        List<EnchantView> enchantments,
        List<EffectView> effects,
        List<AttributeView> attributes) {

    public record EnchantView(String key, int level, int vanillaMax, boolean applicable, List<String> conflicts) {
    }

    public record EffectView(String key, int amplifier, int duration) {
        public int seconds() {
            // Duration is in ticks, 20 per second; negative means infinite.
            return duration < 0 ? -1 : duration / 20;
        }
    }

    public record AttributeView(String key, double amount) {
    }
}

/*
 * Checks an inspected item against an item policy and returns readable reasons why it breaks the
 * policy, one string per finding; an empty list means the item passes. Checks run in a fixed
 * order: banned material, enchantment count, each enchantment's level, applicability and
 * conflicts, stack size, potion effect count, each effect's level and duration, then attribute
 * amounts. isIllegal only tests whether that list is non-empty, and the private helpers format
 * keys as title-cased words and amounts as short numbers.
 */
package dev.arbiter.items;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class IllegalItems {

    private IllegalItems() {
    }

    public static List<String> reasons(ItemInspection item, ItemPolicy policy) {
        List<String> reasons = new ArrayList<>();

        // bannedMaterials holds canonical upper-case names from ItemPolicy, so a match needs
        // material() in the same form.
        if (policy.bannedMaterials().contains(item.material())) {
            reasons.add(friendly(item.material()) + " is banned on this server");
        }
        // A limit of zero or less disables the check; the same holds for every numeric limit
        // below.
        if (policy.maxEnchantments() > 0 && item.enchantments().size() > policy.maxEnchantments()) {
            reasons.add(item.enchantments().size()
                    + " enchantments (more than the " + policy.maxEnchantments() + " an item can hold)");
        }

        // Sorted "a|b" keys of conflicting pairs already reported for this item, shared across all
        // its enchantments.
        List<String> reportedPairs = new ArrayList<>();
        for (ItemInspection.EnchantView e : item.enchantments()) {
            // The configured cap is tested first and the vanilla-max check runs only when the
            // level is within it, so one enchantment never gives both level reasons: with cap 10
            // and vanilla max 5, level 12 reports the cap, and level 7 reports vanilla max if
            // flagOverVanillaMax is set.
            if (policy.maxEnchantmentLevel() > 0 && e.level() > policy.maxEnchantmentLevel()) {
                reasons.add(name(e.key()) + " level " + e.level()
                        + " (beyond the allowed maximum of " + policy.maxEnchantmentLevel() + ")");
            } else if (policy.flagOverVanillaMax() && e.vanillaMax() > 0 && e.level() > e.vanillaMax()) {
                reasons.add(name(e.key()) + " level " + e.level()
                        + " (above its normal maximum of " + e.vanillaMax() + ")");
            }

            if (policy.flagInapplicable() && !e.applicable()) {
                reasons.add(name(e.key()) + " cannot go on " + friendly(item.material()));
            }

            if (policy.flagConflicting()) {
                for (String other : e.conflicts()) {
                    // Report each incompatible pair once, whichever side is checked first.
                    String pair = e.key().compareTo(other) < 0 ? e.key() + "|" + other : other + "|" + e.key();
                    // Checking sharpness builds "sharpness|smite", and checking smite later builds
                    // the same key, so the second report is skipped.
                    if (!reportedPairs.contains(pair)) {
                        reportedPairs.add(pair);
                        reasons.add(name(e.key()) + " conflicts with " + name(other));
                    }
                }
            }
        }

        // Compared with the item's own stack limit, so 64 of an item that stacks to 16 is flagged.
        if (policy.flagOversizedStacks() && item.amount() > item.maxStackSize()) {
            reasons.add("a stack of " + item.amount()
                    + " (this item stacks to " + item.maxStackSize() + ")");
        }

        if (policy.maxPotionEffects() > 0 && item.effects().size() > policy.maxPotionEffects()) {
            reasons.add(item.effects().size()
                    + " potion effects (more than the " + policy.maxPotionEffects()
                    + " one potion can hold)");
        }
        for (ItemInspection.EffectView e : item.effects()) {
            // The amplifier is zero-based, so amplifier 0 is level 1, and the limit applies to
            // that displayed level.
            int level = e.amplifier() + 1;
            if (policy.maxPotionLevel() > 0 && level > policy.maxPotionLevel()) {
                reasons.add(name(e.key()) + " level " + level
                        + " (beyond the allowed maximum of " + policy.maxPotionLevel() + ")");
            }
            // seconds() returns -1 for infinite effects, so an endless effect always exceeds any
            // positive limit.
            if (policy.maxPotionSeconds() > 0
                    && (e.seconds() < 0 || e.seconds() > policy.maxPotionSeconds())) {
                reasons.add(name(e.key())
                        + (e.seconds() < 0 ? " that never runs out" : " lasting " + e.seconds() + "s")
                        + " (beyond the allowed maximum of " + policy.maxPotionSeconds() + "s)");
            }
        }

        if (policy.maxAttributeAmount() > 0.0) {
            for (ItemInspection.AttributeView attribute : item.attributes()) {
                // The absolute value means large negative modifiers are flagged too: -150 with a
                // maximum of 100 is reported.
                if (Math.abs(attribute.amount()) > policy.maxAttributeAmount()) {
                    reasons.add(name(attribute.key()) + " changed by " + trim(attribute.amount())
                            + " (beyond the allowed maximum of " + trim(policy.maxAttributeAmount()) + ")");
                }
            }
        }

        return reasons;
    }

    public static boolean isIllegal(ItemInspection item, ItemPolicy policy) {
        return !reasons(item, policy).isEmpty();
    }

    /**
     * Turns underscores into spaces and upper-cases the first letter of each word while leaving
     * other letters as they are, so "fire_aspect" becomes "Fire Aspect".
     */
    private static String name(String key) {
        String cleaned = key.replace('_', ' ').trim();
        StringBuilder out = new StringBuilder(cleaned.length());
        boolean startOfWord = true;
        for (char c : cleaned.toCharArray()) {
            out.append(startOfWord ? Character.toUpperCase(c) : c);
            startOfWord = c == ' ';
        }
        return out.toString();
    }

    private static String friendly(String material) {
        // Lower-cases first, so "DIAMOND_SWORD" becomes "Diamond Sword".
        return name(material.toLowerCase(Locale.ROOT));
    }

    private static String trim(double amount) {
        // Whole values print without a decimal part, so 100.0 gives "100" while 2.5 stays "2.5".
        return amount == Math.rint(amount) ? Long.toString((long) amount) : Double.toString(amount);
    }
}

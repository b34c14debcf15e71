/* Stand-in for Bukkit's PotionEffect: an effect type at an amplifier for a duration in ticks; nothing on the stand-in server gives one. */
package org.bukkit.potion;

public interface PotionEffect {
    PotionEffectType getType();

    int getDuration();

    int getAmplifier();

    boolean isInfinite();
}

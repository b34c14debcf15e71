/* Stand-in for Bukkit's PotionEffect: an effect type at an amplifier for a duration in ticks; nothing on the stand-in server gives one. */
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    /** A duration of -1 never runs out. */
    public boolean isInfinite() {
        return duration == -1;
    }
}

/* Stand-in for Bukkit's PotionEffect: an effect type at an amplifier for a duration in ticks (-1: infinite). */
package org.bukkit.potion;

import java.io.Serializable;

public final class PotionEffect implements Serializable {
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

    public boolean isInfinite() {
        return duration == -1;
    }
}

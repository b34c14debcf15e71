/* Stand-in for Bukkit's Player: a player online (the stand-in server's are standin.OnlinePlayer). */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/**
 * Declares only part of Bukkit's Player methods, so code calling others will not compile against
 * it.
 */
public interface Player extends OfflinePlayer, CommandSender, Entity {
    InetSocketAddress getAddress();

    int getPing();

    /** Shows the kick screen and takes the player off the server. */
    void kickPlayer(String message);

    PlayerInventory getInventory();

    Inventory getEnderChest();

    Collection<PotionEffect> getActivePotionEffects();

    double getHealth();

    int getFoodLevel();

    GameMode getGameMode();

    float getWalkSpeed();

    boolean isFlying();

    boolean getAllowFlight();

    boolean isGliding();

    boolean isRiptiding();

    boolean isHandRaised();

    boolean isSneaking();

    boolean isSprinting();

    AttributeInstance getAttribute(Attribute attribute);

    Location getLocation();

    boolean teleport(Location to);

    World getWorld();

    List<Entity> getNearbyEntities(double x, double y, double z);

    boolean isInsideVehicle();
}

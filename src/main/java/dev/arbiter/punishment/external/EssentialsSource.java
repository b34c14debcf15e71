/*
 * Reads EssentialsX mutes by calling, through reflection, methods on the enabled Essentials plugin
 * instance and on its per-player user objects. The lookup method checks a single UUID and never
 * reports a ban. The list method walks every unique user in the user map and keeps those that are
 * muted and not yet expired, up to the limit. A listing that throws sets a shared volatile flag,
 * so later listings return nothing, while lookups carry on unchanged.
 */
package dev.arbiter.punishment.external;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Reads the mute state of EssentialsX straight off its user objects. */
public final class EssentialsSource implements PunishmentSource, PunishmentIndex {

  private final Object essentials;
  private final Method getUser;
  private final Method isMuted;
  private final Method muteTimeout;
  private final Method muteReason;
  private final Method userMap;
  private final Method allUsers;
  private final Method userName;

  private final Logger logger;
  private volatile boolean listingFailed;

  public EssentialsSource(Logger logger) {
    Plugin plugin = Bukkit.getPluginManager().getPlugin("Essentials");
    // A plugin that is installed but disabled leaves this null, so available() is false even
    // though the method handles below are still resolved from its class.
    this.essentials = plugin != null && plugin.isEnabled() ? plugin : null;
    Class<?> esType = plugin == null ? null : plugin.getClass();
    this.getUser = Reflect.method(esType, "getUser", UUID.class);
    Class<?> userType = Reflect.type("com.earth2me.essentials.User");
    this.isMuted = Reflect.method(userType, "isMuted");
    this.muteTimeout = Reflect.method(userType, "getMuteTimeout");
    this.muteReason = Reflect.method(userType, "getMuteReason");
    // The UserMap lists every known user, online or not, which is what the listing walks.
    this.userMap = Reflect.method(esType, "getUserMap");
    this.allUsers = Reflect.method(Reflect.type("com.earth2me.essentials.UserMap"), "getAllUniqueUsers");
    this.userName = Reflect.method(userType, "getName");
    this.logger = logger;
    Reflect.announce(logger, id(), available());
  }

  @Override public String id() { return "essentials"; }

  @Override public boolean available() { return essentials != null && getUser != null && isMuted != null; }

  @Override
  public ExternalStanding lookup(UUID uuid, String name, String ip) {
    if (!available()) return ExternalStanding.NONE;
    Object user = Reflect.call(getUser, essentials, uuid);
    // A missing user or one who is not muted gives NONE.
    if (user == null || !Reflect.bool(Reflect.call(isMuted, user))) return ExternalStanding.NONE;
    // A timeout of 0 is passed through unchanged, and the standing reads that as a permanent mute.
    long expires = Reflect.number(Reflect.call(muteTimeout, user), 0L);
    return new ExternalStanding(id(), true, false, expires,
        Reflect.text(Reflect.call(muteReason, user)));
  }

  @Override
  public List<ImportedPunishment> list(int limit) {
    // The listing also needs the user-map handles, and it stays off once a previous listing has
    // failed.
    if (!available() || userMap == null || allUsers == null || listingFailed) return List.of();
    List<ImportedPunishment> out = new ArrayList<>();
    try {
      Object map = Reflect.call(userMap, essentials);
      Object ids = map == null ? null : Reflect.call(allUsers, map);
      // Anything other than a Collection, including a null map, yields an empty list.
      if (!(ids instanceof Collection<?> uuids)) return List.of();
      long now = System.currentTimeMillis();
      for (Object raw : uuids) {
        // The size is checked before each add, so at most limit entries are returned, and a limit
        // of 0 or less returns none.
        if (out.size() >= limit) break;
        if (!(raw instanceof UUID id)) continue;
        Object user = Reflect.call(getUser, essentials, id);
        if (user == null || !Reflect.bool(Reflect.call(isMuted, user))) continue;
        Object timeout = Reflect.call(muteTimeout, user);
        // A timeout that is not a Number is treated as 0, that is, no expiry.
        long until = timeout instanceof Number n ? n.longValue() : 0L;
        if (until > 0 && until <= now) continue; // an expired mute is not a record to show
        Object name = userName == null ? null : Reflect.call(userName, user);
        Object reason = muteReason == null ? null : Reflect.call(muteReason, user);
        // No mute start time is read, only the end. Show the moment it was observed.
        out.add(new ImportedPunishment(id(), id, name == null ? null : String.valueOf(name),
            "MUTE", reason == null ? null : String.valueOf(reason), null,
            until > 0 ? Math.min(now, until) : now, until > 0 ? until : 0L));
      }
    } catch (RuntimeException | LinkageError failure) {
      // Entries gathered before the failure stay in the list and are still returned below.
      listingFailed = true;
      logger.warning("Essentials mutes could not be listed (" + failure.getMessage()
          + "). Enforcement is unaffected; they simply will not appear on the panel.");
    }
    return out;
  }
}

package dev.arbiter.punishment.external;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;

/**
 * The server's own ban list: vanilla has no mutes, but bans with expiry it has, and on servers
 * without a punishment plugin this is most of what "punished" means.
 */
public final class VanillaBanSource implements PunishmentSource, PunishmentIndex {

  private final Logger logger;

  public VanillaBanSource(Logger logger) {
    this.logger = logger;
    Reflect.announce(logger, id(), true); // always present
  }

  @Override public String id() { return "vanilla"; }

  @Override public boolean available() { return true; }

  /** Looks the player up by name in the server's name ban list. */
  @Override
  public ExternalStanding lookup(UUID uuid, String name, String ip) {
    // Only the name is checked. The uuid and ip are ignored, so a player with no name is never
    // found.
    if (name == null || name.isBlank()) return ExternalStanding.NONE;
    try {
      BanList<?> bans = Bukkit.getBanList(BanList.Type.NAME);
      BanEntry<?> entry = bans.getBanEntry(name);
      if (entry == null) return ExternalStanding.NONE;
      Date expiration = entry.getExpiration();
      // A null expiration means a permanent ban, stored as 0.
      long expires = expiration == null ? 0L : expiration.getTime();
      // An expired entry still on the list counts as no ban.
      if (expires > 0 && expires <= System.currentTimeMillis()) return ExternalStanding.NONE;
      return new ExternalStanding(id(), false, true, expires, entry.getReason());
    } catch (RuntimeException | LinkageError e) {
      // A source that cannot answer is one that says nothing, and never a reason to refuse a join.
      logger.fine("Could not read the server ban list: " + e.getMessage());
      return ExternalStanding.NONE;
    }
  }

  @Override
  public List<ImportedPunishment> list(int limit) {
    List<ImportedPunishment> out = new ArrayList<>();
    try {
      long now = System.currentTimeMillis();
      for (Object raw : Bukkit.getBanList(BanList.Type.NAME).getBanEntries()) {
        // The limit counts kept bans, not entries walked. A limit of 0 or less returns nothing.
        if (out.size() >= limit) break;
        if (!(raw instanceof BanEntry<?> entry)) continue;
        Date expiration = entry.getExpiration();
        long until = expiration == null ? 0L : expiration.getTime();
        if (until > 0 && until <= now) continue; // an expired ban is not a record to show
        Date created = entry.getCreated();
        Object target = entry.getTarget();
        // The UUID is left null, and the name is the target's string form.
        out.add(new ImportedPunishment(id(), null, target == null ? null : target.toString(),
            until > 0 ? "TEMPBAN" : "BAN", entry.getReason(), entry.getSource(),
            created == null ? now : created.getTime(), until));
      }
    } catch (RuntimeException | LinkageError e) {
      // Bans gathered before the failure are still returned.
      logger.fine("Could not list the server ban list: " + e.getMessage());
    }
    return out;
  }
}

/*
 * Reads LiteBans through its Database object, which the constructor fetches once along with
 * reflected method handles. Lookups call the plugin's own mute and ban checks with the UUID and
 * IP; those checks give no end time or reason. Listing runs the same SQL query against the bans
 * table and then the mutes table, merges the rows, sorts them newest first and trims the result to
 * the limit. Once any query fails, the volatile flag keeps later listings empty.
 */
package dev.arbiter.punishment.external;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/** Asks LiteBans itself, via its own API, whether the player carries a live punishment. */
public final class LiteBansSource implements PunishmentSource, PunishmentIndex {

  private final Object database;
  private final Method isMuted;
  private final Method isBanned;
  private final Method prepare;

  /** Once a listing query fails it is not retried: a broken panel must stay quiet. */
  private volatile boolean listingFailed;
  private final Logger logger;

  public LiteBansSource(Logger logger) {
    Class<?> type = Reflect.type("litebans.api.Database");
    this.database = Reflect.call(Reflect.method(type, "get"), null);
    this.isMuted = Reflect.method(type, "isPlayerMuted", UUID.class, String.class);
    this.isBanned = Reflect.method(type, "isPlayerBanned", UUID.class, String.class);
    // LiteBans' own prepareStatement resolves the {bans}/{mutes} table placeholders.
    this.prepare = Reflect.method(type, "prepareStatement", String.class);
    this.logger = logger;
    Reflect.announce(logger, id(), available());
  }

  @Override public String id() { return "litebans"; }

  @Override public boolean available() {
    return database != null && isMuted != null && isBanned != null;
  }

  @Override
  public ExternalStanding lookup(UUID uuid, String name, String ip) {
    if (!available()) return ExternalStanding.NONE;
    // The ip is passed as given, so a null or blank address goes to LiteBans unchanged.
    boolean muted = Reflect.bool(Reflect.call(isMuted, database, uuid, ip));
    boolean banned = Reflect.bool(Reflect.call(isBanned, database, uuid, ip));
    if (!muted && !banned) return ExternalStanding.NONE;
    // These API calls give no expiry, so report it as unknown.
    return new ExternalStanding(id(), muted, banned, ExternalStanding.UNKNOWN_EXPIRY, null);
  }

  /** Both tables, active rows only, read through a raw prepared statement. */
  @Override
  public List<ImportedPunishment> list(int limit) {
    if (!available() || prepare == null || listingFailed) return List.of();
    List<ImportedPunishment> out = new ArrayList<>();
    // Each table is read for up to limit rows, so the merged list can hold twice the limit before
    // trimming; with a limit of 50, up to 100 rows are sorted by time and the newest 50 are kept.
    collect(out, "{bans}", "BAN", limit);
    // The mutes query runs even if the bans query has just failed and set the flag, because the
    // flag is only checked at entry.
    collect(out, "{mutes}", "MUTE", limit);
    out.sort((a, b) -> Long.compare(b.start(), a.start()));
    return out.size() > limit ? out.subList(0, limit) : out;
  }

  private void collect(List<ImportedPunishment> out, String table, String action, int limit) {
    String sql = "SELECT uuid, reason, banned_by_name, time, until FROM " + table
        + " WHERE active = ? ORDER BY time DESC LIMIT ?";
    // The statement is closed by try-with-resources; a result that is not a PreparedStatement
    // throws ClassCastException, which the catch below handles.
    try (PreparedStatement st = (PreparedStatement) Reflect.call(prepare, database, sql)) {
      if (st == null) return;
      st.setBoolean(1, true);
      // At least 1 row is always requested; with a limit of 0 the row comes back but list() trims
      // it away, returning an empty list.
      st.setInt(2, Math.max(1, limit));
      try (ResultSet rs = st.executeQuery()) {
        while (rs.next()) {
          long until = rs.getLong("until"); // zero or less: does not expire
          // Only a ban with an end time becomes TEMPBAN, while a mute stays MUTE either way; the
          // name is null because the query does not select one.
          out.add(new ImportedPunishment(id(), uuid(rs.getString("uuid")), null,
              until > 0 ? (action.equals("BAN") ? "TEMPBAN" : action) : action,
              rs.getString("reason"), rs.getString("banned_by_name"),
              rs.getLong("time"), until > 0 ? until : 0L));
        }
      }
    } catch (Exception | LinkageError failure) {
      listingFailed = true;
      logger.warning("LiteBans punishments could not be listed (" + failure.getMessage()
          + "). Enforcement is unaffected; they simply will not appear on the panel.");
    }
  }

  /**
   * A blank or malformed UUID string becomes null instead of throwing, so one bad row does not end
   * the listing.
   */
  private static UUID uuid(String raw) {
    try { return raw == null || raw.isBlank() ? null : UUID.fromString(raw); }
    catch (IllegalArgumentException notAUuid) { return null; }
  }
}

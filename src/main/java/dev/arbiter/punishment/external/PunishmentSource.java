package dev.arbiter.punishment.external;

import java.util.UUID;

/**
 * A punishment plugin's own opinion of a player: read, never written.
 *
 * <p>Exempts no one and applies nothing. This only surfaces standing that already exists somewhere
 * else so Arbiter can see it. Authority still belongs to each source plugin.
 *
 * <p>Failure modes: any required method may throw or the implementation may be absent entirely.
 * Implementations are expected to probe-and-cache their handles at construction and report
 * "no standing" rather than propagate an error, so a broken source degrades detection rather than
 * taking anything else down with it.
 */
public interface PunishmentSource {

  /** Stable identifier for logs. */
  String id();

  /** Whether this source could be bound to the running plugin set at all. */
  boolean available();

  /**
   * The standing this source reports, or {@link ExternalStanding#NONE}.
   *
   * <p>{@code ip} may be null or blank, and only matters for sources that key their punishment
   * lists by address as well as account.
   *
   * <p>Failure modes: the source may throw or report nothing authoritative; callers treat that as
   * {@link ExternalStanding#NONE}, never as a reason to refuse the join.
   */
  ExternalStanding lookup(UUID uuid, String name, String ip);
}

package dev.arbiter.punishment.external;

import java.util.List;

/**
 * A punishment plugin that can also list the punishments it already holds.
 *
 * Exempts no one and applies nothing: it only exposes a list, so a staff panel can show it.
 * Sources that cannot list are simply not indexed; the lookup underneath still works.
 */
public interface PunishmentIndex {

  /**
   * Every punishment the source can still see as active, capped.
   *
   * Failure modes are the same as {@link PunishmentSource} reads: a broken source must never
   * propagate into Arbiter, so a load error yields an empty or partial list, never an exception.
   */
  List<ImportedPunishment> list(int limit);
}

package dev.arbiter.punishment.external;

import java.util.UUID;

/**
 * One active entry lifted out of another plugin's table. It is not an enforcement record:
 * enforcement still belongs to the plugin that wrote it. This is a snapshot for display.
 */
public record ImportedPunishment(String source, UUID uuid, String name, String action,
    String reason, String actor, long start, long end) {

  /** Length in seconds, or {@code 0} for permanent. */
  public long durationSeconds() {
    // An end at or before the start also gives 0, the same as permanent. For example, start 1_000
    // and end 61_000 give 60.
    return end > 0 && end > start ? (end - start) / 1000L : 0L;
  }
}

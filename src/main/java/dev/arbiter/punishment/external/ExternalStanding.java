package dev.arbiter.punishment.external;

/**
 * What another plugin's punishment list says about a player. Present or absent, and for how long —
 * nothing in here claims ownership of the punishment, only its existence.
 */
public record ExternalStanding(String source, boolean muted, boolean banned, long expires, String reason) {

  /** Shared instance for the common case so the fast path allocates nothing. */
  public static final ExternalStanding NONE = new ExternalStanding(null, false, false, 0, null);

  /** Expiry value for a standing whose end the source did not report. */
  public static final long UNKNOWN_EXPIRY = -1;

  public boolean any() { return muted || banned; }

  /** Seconds until the penalty lifts, or {@code 0} when it is permanent. */
  public long remainingSeconds(long now) {
    // Both 0 and UNKNOWN_EXPIRY give 0. For example, expires = now + 90_500 gives 90, and a past
    // expiry gives 0.
    if (expires <= 0) return 0;
    return Math.max(0, (expires - now) / 1000L);
  }
}

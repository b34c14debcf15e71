/*
 * Reads a player's active AdvancedBan mute and ban by calling that plugin's punishment manager
 * through reflected handles, which the constructor resolves once and logs. Each lookup asks for
 * the mute and the ban separately, trying three identifiers in turn for each. When both exist, the
 * flags show both, but the end time and reason come from the mute.
 */
package dev.arbiter.punishment.external;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Logger;

/** Reads the active mute and ban of AdvancedBan through its own manager. */
public final class AdvancedBanSource implements PunishmentSource {

  private final Object manager;
  private final Method getMute;
  private final Method getBan;
  private final Method getEnd;
  private final Method getReason;

  public AdvancedBanSource(Logger logger) {
    Class<?> managerType = Reflect.type("me.leoko.advancedban.utils.PunishmentManager");
    // The manager comes from a static get call, so no receiver is passed.
    this.manager = Reflect.call(Reflect.method(managerType, "get"), null);
    this.getMute = Reflect.method(managerType, "getMute", String.class);
    this.getBan = Reflect.method(managerType, "getBan", String.class);
    Class<?> punishment = Reflect.type("me.leoko.advancedban.utils.Punishment");
    this.getEnd = Reflect.method(punishment, "getEnd");
    this.getReason = Reflect.method(punishment, "getReason");
    Reflect.announce(logger, id(), available());
  }

  @Override public String id() { return "advancedban"; }

  @Override public boolean available() {
    return manager != null && getMute != null && getBan != null;
  }

  @Override
  public ExternalStanding lookup(UUID uuid, String name, String ip) {
    if (!available()) return ExternalStanding.NONE;
    Object mute = find(getMute, uuid, name);
    Object ban = find(getBan, uuid, name);
    if (mute == null && ban == null) return ExternalStanding.NONE;
    Object held = mute != null ? mute : ban;
    // A negative end, including the -1 fallback, is stored as 0, which the standing treats as
    // permanent.
    long end = Reflect.number(Reflect.call(getEnd, held), -1L);
    return new ExternalStanding(id(), mute != null, ban != null,
        end < 0 ? 0L : end, Reflect.text(Reflect.call(getReason, held)));
  }

  private Object find(Method lookup, UUID uuid, String name) {
    // Tries the UUID without dashes first, then with dashes, then the name when one is given; for
    // example "123e4567-e89b-..." is first sent as "123e4567e89b...".
    Object found = Reflect.call(lookup, manager, uuid.toString().replace("-", ""));
    if (found == null) found = Reflect.call(lookup, manager, uuid.toString());
    if (found == null && name != null) found = Reflect.call(lookup, manager, name);
    return found;
  }
}

package dev.arbiter.punishment.external;

import dev.arbiter.store.ViolationStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The facade the joining flow talks to: one question, {@link #standingOn}, asked of every source at
 * once.
 */
public final class ExternalPunishments {

  /** How long a network's standing is remembered for one joining account. */
  private static final long CACHE_MILLIS = 5_000;

  /** Accounts seen on the same address, considered together. Bounded so one lookup stays one lookup. */
  private static final int MAX_HOUSEHOLD = 8;

  private final List<PunishmentSource> sources;
  private final ViolationStore store;
  private final Logger logger;

  private record Cached(ExternalStanding standing, long taken) {}

  private final Map<String, Cached> cache = new ConcurrentHashMap<>();

  public ExternalPunishments(List<PunishmentSource> sources, ViolationStore store, Logger logger) {
    // Unavailable sources are dropped once, here. With none left, standingOn returns NONE and
    // any() is false.
    this.sources = sources.stream().filter(PunishmentSource::available).toList();
    this.store = store;
    this.logger = logger;
  }

  /** Detects whichever punishment plugins this server runs, by probing their classes. */
  public static ExternalPunishments detect(ViolationStore store, Logger logger) {
    // This is the order the sources are asked in. When two standings are both permanent, the
    // earlier one keeps its source and reason.
    List<PunishmentSource> found = List.of(
        new LiteBansSource(logger),
        new EssentialsSource(logger),
        new AdvancedBanSource(logger),
        new VanillaBanSource(logger));
    ExternalPunishments punishments = new ExternalPunishments(found, store, logger);
    logger.fine("External punishment sources: " + punishments.describe());
    return punishments;
  }

  public String describe() {
    if (sources.isEmpty()) return "none";
    List<String> ids = new ArrayList<>();
    for (PunishmentSource source : sources) ids.add(source.id());
    return String.join(", ", ids);
  }

  public boolean any() { return !sources.isEmpty(); }

  /**
   * The standing a player carries on this network: present on any account seen on the same
   * address. Cached per network and joining account for a few seconds.
   */
  public ExternalStanding standingOn(String network, UUID joining, String joiningName, String ip) {
    if (sources.isEmpty()) return ExternalStanding.NONE;
    long now = System.currentTimeMillis();
    // A null network is never read from or written to the cache, so such calls always ask every
    // source.
    String key = network == null ? null : network + " " + joining;
    Cached cached = key == null ? null : cache.get(key);
    // The cache is keyed by network and joining account, so another account joining from that
    // network within 5 seconds is asked about itself.
    if (cached != null && now - cached.taken() < CACHE_MILLIS) return cached.standing();

    ExternalStanding worst = ExternalStanding.NONE;
    for (Account account : household(network, joining, joiningName)) {
      for (PunishmentSource source : sources) {
        ExternalStanding standing = safeLookup(source, account, ip);
        // Combine rather than stop at the first hit: the worst standing of any account in the
        // household is the one that should be enforced.
        worst = worse(worst, standing);
      }
      // Checked only after every source has answered for this account, so that account's mute is
      // still merged before stopping.
      if (worst.banned()) break; // nothing about a second account adds to a ban
    }
    if (key != null) cache.put(key, new Cached(worst, now));
    return worst;
  }

  private record Account(UUID uuid, String name) {}

  /** The joining account plus every account the store has seen on the same address. */
  private List<Account> household(String network, UUID joining, String joiningName) {
    List<Account> accounts = new ArrayList<>();
    // With a null joining UUID, only the accounts from the store are asked about.
    if (joining != null) accounts.add(new Account(joining, joiningName));
    if (network == null) return accounts;
    for (ViolationStore.SharedAddress record
        : store.playersOnNetworks(List.of(network), joining, 0, MAX_HOUSEHOLD)) {
      Account account = new Account(record.uuid(), record.name());
      // Record equality compares both UUID and name, so the same UUID under another name is asked
      // about again.
      if (!accounts.contains(account)) accounts.add(account);
    }
    return accounts;
  }

  private ExternalStanding safeLookup(PunishmentSource source, Account account, String ip) {
    try {
      ExternalStanding standing = source.lookup(account.uuid(), account.name(), ip);
      // A null answer counts as no standing.
      return standing == null ? ExternalStanding.NONE : standing;
    } catch (RuntimeException | LinkageError e) {
      // A problem reading some other plugin's table must never be able to refuse a login.
      logger.fine("Punishment source " + source.id() + " failed: " + e.getMessage());
      return ExternalStanding.NONE;
    }
  }

  /** The worse of two standings: either kind of penalty wins, the one that runs longer supplies the detail. */
  private static ExternalStanding worse(ExternalStanding a, ExternalStanding b) {
    if (!b.any()) return a;
    if (!a.any()) return b;
    boolean muted = a.muted() || b.muted();
    boolean banned = a.banned() || b.banned();
    // For example, a permanent mute plus a one-hour ban gives muted and banned, with expiry 0 and
    // the mute's reason.
    ExternalStanding longer = longest(a, b);
    return new ExternalStanding(longer.source(), muted, banned, longer.expires(), longer.reason());
  }

  private static ExternalStanding longest(ExternalStanding a, ExternalStanding b) {
    // UNKNOWN_EXPIRY (-1) also falls here, so an unknown end counts as permanent.
    if (a.expires() <= 0) return a; // permanent beats any number of finite ones
    if (b.expires() <= 0) return b;
    return a.expires() >= b.expires() ? a : b;
  }

  /**
   * Everything every source can list, newest first, capped. Sources that cannot list return
   * nothing; a listing that fails is logged and never breaks the others.
   */
  public List<ImportedPunishment> imported(int limit) {
    List<ImportedPunishment> out = new ArrayList<>();
    for (PunishmentSource source : sources) {
      if (source instanceof PunishmentIndex index) {
        try {
          // Every source is given the full limit, then the merged list is sorted and cut to the
          // limit.
          out.addAll(index.list(limit));
        } catch (RuntimeException | LinkageError failure) {
          logger.fine("Listing " + source.id() + " punishments failed: " + failure.getMessage());
        }
      }
    }
    out.sort((a, b) -> Long.compare(b.start(), a.start()));
    // The result may be a view of the list built here.
    return out.size() > limit ? out.subList(0, limit) : out;
  }
}

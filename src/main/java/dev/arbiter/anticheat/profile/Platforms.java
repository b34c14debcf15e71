package dev.arbiter.anticheat.profile;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;

/**
 * Classifies a connecting player as Java or Bedrock.
 *
 * <p>Floodgate is optional: its API is located by reflection so this class
 * loads on servers without Floodgate. When the API is present it is consulted
 * directly; when it is not, the method falls back to the property Floodgate's
 * UUIDs have ({@code most significant bits == 0}). The fallback is a heuristic.
 */
public final class Platforms {

	private static final String API_CLASS = "org.geysermc.floodgate.api.FloodgateApi";
	private static final String PLAYER_CLASS = "org.geysermc.floodgate.api.player.FloodgatePlayer";

	private static volatile Object api;
	private static volatile Method isFloodgatePlayer;
	private static volatile Method getPlayer;
	private static volatile Method getInputMode;
	private static volatile boolean resolved;

	private Platforms() {
	}

	/** Builds the {@link Connection} for the given account id. */
	public static Connection resolve(UUID minecraftId) {
		boolean bedrock = isBedrock(minecraftId);
		// Java clients are always treated as keyboard and mouse; Floodgate is asked for an input
		// mode only for Bedrock players.
		InputMode mode = bedrock ? resolveInput(minecraftId) : InputMode.KEYBOARD_MOUSE;
		return new Connection(bedrock, mode);
	}

	/** Whether the given id carries the Floodgate signature. */
	static boolean looksLikeFloodgateUuid(UUID minecraftId) {
		// Heuristic used when the API is absent or fails: the upper 64 bits are all zero.
		return minecraftId.getMostSignificantBits() == 0L;
	}

	private static boolean isBedrock(UUID minecraftId) {
		ensureResolved();
		if (api != null && isFloodgatePlayer != null) {
			try {
				// A null or non-Boolean result counts as not Bedrock.
				return Boolean.TRUE.equals(isFloodgatePlayer.invoke(api, minecraftId));
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				// Fall through to the heuristic.
			}
		}
		return looksLikeFloodgateUuid(minecraftId);
	}

	private static InputMode resolveInput(UUID minecraftId) {
		ensureResolved();
		if (api == null || getPlayer == null || getInputMode == null) {
			return InputMode.UNKNOWN;
		}
		try {
			Object floodgatePlayer = getPlayer.invoke(api, minecraftId);
			if (floodgatePlayer == null) {
				return InputMode.UNKNOWN;
			}
			Object mode = getInputMode.invoke(floodgatePlayer);
			if (mode instanceof Number number) {
				return InputMode.fromFloodgate(number.intValue());
			}
			// Enum results map by ordinal, so this relies on the constant order matching the
			// numeric codes fromFloodgate expects.
			if (mode instanceof Enum<?> constant) {
				return InputMode.fromFloodgate(constant.ordinal());
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// Input mode is a soft signal; fall back to unknown.
		}
		return InputMode.UNKNOWN;
	}

	private static void ensureResolved() {
		if (resolved) {
			return;
		}
		// Double-checked on the volatile flag, so only one thread performs the lookup.
		synchronized (Platforms.class) {
			if (resolved) {
				return;
			}
			// Set once the lookup is over, so no caller sees resolved before api; it runs once: if
			// Floodgate is missing or fails on the first call, it is never retried.
			if (Bukkit.getPluginManager().getPlugin("floodgate") == null) {
				resolved = true;
				return;
			}
			try {
				// If any step throws, api is reset to null; every use checks api first, so methods
				// found earlier are then ignored.
				Class<?> apiClass = Class.forName(API_CLASS);
				api = apiClass.getMethod("getInstance").invoke(null);
				isFloodgatePlayer = apiClass.getMethod("isFloodgatePlayer", UUID.class);
				getPlayer = apiClass.getMethod("getPlayer", UUID.class);
				getInputMode = Class.forName(PLAYER_CLASS).getMethod("getInputMode");
			} catch (ReflectiveOperationException | RuntimeException unavailable) {
				// Leave api null; the heuristic takes over.
				api = null;
			}
			resolved = true;
		}
	}
}

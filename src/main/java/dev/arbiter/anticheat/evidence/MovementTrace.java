package dev.arbiter.anticheat.evidence;

import dev.arbiter.anticheat.buffer.Ring;
import dev.arbiter.anticheat.math.Vec3;
import dev.arbiter.anticheat.physics.Box;
import dev.arbiter.anticheat.physics.WorldSnapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per-player movement frames and combat events, plus a palette-compressed map
 * of the solid terrain seen around the player.
 *
 * <p>Terrain is stored as palette data, never raw voxels. Only cells that have
 * collision boxes in the captured {@link WorldSnapshot} are stored.</p>
 */
public final class MovementTrace {
    public static final int FRAME_CAPACITY = 320;
    private static final int PATCH_CAPACITY = 24;
    private static final double PATCH_SPACING_BLOCKS = 2.0;
    private static final long PATCH_SPACING_MILLIS = 1000L;
    private static final double PATCH_MINIMUM_MOVE_BLOCKS = 0.25;

    private final Ring<TraceFrame> frames = new Ring<>(FRAME_CAPACITY);
    /**
     * Patches only hold indices into these shared palettes, so the palettes are never trimmed when
     * a patch is evicted. They are cleared only in reset(), together with the patches.
     */
    private final ArrayDeque<TerrainPatch> patches = new ArrayDeque<>();
    private final List<List<Box>> palette = new ArrayList<>();
    private final Map<List<Box>, Short> paletteIndex = TerrainPatch.newPaletteIndex();
    private final List<String> materialPalette = new ArrayList<>();
    private final Map<String, Short> materialIndex = TerrainPatch.newMaterialIndex();

    /**
     * Starts at Long.MIN_VALUE so the first snapshot's stamp does not match and is not skipped.
     */
    private long lastPatchStamp = Long.MIN_VALUE;
    private Vec3 lastPatchAnchor;
    private long lastPatchMillis;
    /**
     * Count of non-empty patches captured, also used as the next patch's seq. reset() leaves it
     * alone, so seq values keep rising across resets.
     */
    private int patchesKept;

    /** Last attack target, held until taken. */
    private int pendingAttackTarget = TraceFrame.NO_ATTACK;

    /** Pending swing flag, held until taken. */
    private boolean pendingSwing;

    /** Combat event ring. */
    private static final int EVENT_CAPACITY = 128;
    private final Ring<TraceEvent> events = new Ring<>(EVENT_CAPACITY);

    public void noteAttack(int targetId) { this.pendingAttackTarget = targetId; }

    /** Returns and clears the pending attack target, or {@link TraceFrame#NO_ATTACK}. */
    public int takeAttack() {
        int t = pendingAttackTarget;
        pendingAttackTarget = TraceFrame.NO_ATTACK;
        return t;
    }

    public void noteSwing() { this.pendingSwing = true; }

    /** Returns and clears the pending swing flag. */
    public boolean takeSwing() {
        boolean s = pendingSwing;
        pendingSwing = false;
        return s;
    }

    public void noteEvent(TraceEvent e) { events.add(e); }

    /** Events with a strictly newer timestamp than {@code afterMillis}, oldest first. */
    public List<TraceEvent> copyEventsAfter(long afterMillis) {
        List<TraceEvent> out = new ArrayList<>();
        // Walks from the highest age down to 0 so the result comes out oldest first.
        for (int age = events.size() - 1; age >= 0; age--) {
            TraceEvent e = events.get(age);
            if (e.atMillis() > afterMillis) out.add(e);
        }
        return out;
    }

    // Thresholds below which a frame counts as a repeat of the last stored one.
    // A repeat is still stored once per keep interval.
    private static final double STILL_EPSILON_BLOCKS = 0.03;
    private static final float STILL_TURN_DEGREES = 1.5f;
    private static final long STILL_KEEP_INTERVAL_MILLIS = 1000L;

    private TraceFrame lastStored;

    public void record(TraceFrame frame) {
        // Skip a frame that is a no-event repeat of the last stored one.
        if (repeatsLastStored(frame)) return;
        frames.add(frame);
        lastStored = frame;
    }

    private boolean repeatsLastStored(TraceFrame frame) {
        TraceFrame prev = lastStored;
        if (prev == null) return false;
        // A frame carrying an attack is always stored.
        if (frame.attackTargetId() != TraceFrame.NO_ATTACK) return false;
        // Any flag change, including a noted swing, always stores the frame.
        if (frame.flags() != prev.flags()) return false;
        // A held still-frame is still re-stored once per keep interval.
        if (frame.atMillis() - prev.atMillis() >= STILL_KEEP_INTERVAL_MILLIS) return false;
        double dx = frame.x() - prev.x(), dy = frame.y() - prev.y(), dz = frame.z() - prev.z();
        // Squared STILL_EPSILON_BLOCKS.
        if (dx * dx + dy * dy + dz * dz > 0.0009) return false;
        // Yaw wraps around, so 359.5 against 0.5 gives dyaw 359 and a turn of min(359, 1) = 1
        // degree, which counts as still.
        float dyaw = Math.abs(frame.yaw() - prev.yaw()) % 360f;
        if (Math.min(dyaw, 360f - dyaw) > STILL_TURN_DEGREES) return false;
        // Pitch is compared directly, without wrapping.
        return Math.abs(frame.pitch() - prev.pitch()) <= STILL_TURN_DEGREES;
    }

    /**
     * Captures terrain from a world snapshot with a new stamp, once the player has
     * moved far enough, or has moved a little and enough time has passed since
     * the last capture.
     */
    public void observeWorld(WorldSnapshot world, Vec3 anchor, long nowMillis) {
        // A snapshot whose stamp was already captured is ignored, as is a null world.
        if (world == null || world.stamp() == lastPatchStamp) return;

        // With no earlier capture there is no anchor, so the first capture is unconditional.
        if (lastPatchAnchor != null) {
            double moved = Math.sqrt(anchor.distanceSquared(lastPatchAnchor));
            boolean farEnough = moved >= PATCH_SPACING_BLOCKS;
            // Time alone never triggers a capture. After 1000 ms a 0.3 block move captures, but a
            // 0.2 block move does not.
            boolean dueInTime = moved >= PATCH_MINIMUM_MOVE_BLOCKS
                    && nowMillis - lastPatchMillis >= PATCH_SPACING_MILLIS;
            if (!farEnough && !dueInTime) return;
        }

        TerrainPatch patch = TerrainPatch.capture(
                world, palette, paletteIndex, materialPalette, materialIndex, patchesKept);
        // An empty patch leaves the stamp, anchor, time and seq unchanged, so the same snapshot
        // can be tried again.
        if (patch.cellCount() == 0) return;
        patchesKept++;
        patches.addLast(patch);
        while (patches.size() > PATCH_CAPACITY) patches.removeFirst();
        lastPatchStamp = world.stamp();
        lastPatchAnchor = anchor;
        lastPatchMillis = nowMillis;
    }

    /** Frames recorded strictly after the given timestamp, oldest first. */
    public List<TraceFrame> copyFramesAfter(long sinceMillis) {
        List<TraceFrame> out = new ArrayList<>();
        for (int age = frames.size() - 1; age >= 0; age--) {
            TraceFrame f = frames.get(age);
            if (f.atMillis() > sinceMillis) out.add(f);
        }
        return out;
    }

    /** Terrain samples at or after the given capture sequence, oldest first. */
    public List<TerrainPatch> patchesAfter(int sinceSeq) {
        List<TerrainPatch> out = new ArrayList<>();
        for (TerrainPatch p : patches) {
            if (p.seq() >= sinceSeq) out.add(p);
        }
        return out;
    }

    /**
     * Returns the live list, not a copy. Patch shape indices point into it.
     */
    public List<List<Box>> palette() {
        return palette;
    }

    public List<String> materialPalette() {
        return materialPalette;
    }

    public int patchesKeptCount() {
        return patchesKept;
    }

    /** Clears all frames, events and terrain. */
    public void reset() {
        frames.clear();
        lastStored = null;
        patches.clear();
        palette.clear();
        paletteIndex.clear();
        materialPalette.clear();
        materialIndex.clear();
        lastPatchStamp = Long.MIN_VALUE;
        lastPatchAnchor = null;
        lastPatchMillis = 0;
        pendingAttackTarget = TraceFrame.NO_ATTACK;
        pendingSwing = false;
        events.clear();
    }
}

package dev.arbiter.anticheat.physics;

import dev.arbiter.anticheat.math.Maths;
import dev.arbiter.anticheat.math.Vec3;

import java.util.List;

/**
 * Resolves entity movement against the world's collision volumes.
 *
 * <p>The algorithm is a sequential axis sweep - motion is removed one axis
 * at a time (Y, then X, then Z), later axes colliding against the box
 * already advanced by earlier ones.</p>
 */
public final class Collisions {

    private Collisions() {
    }

    /**
     * Advance {@code box} by {@code motion}, stopping at the first solid
     * volume on each axis. When {@code stepHeight} is positive and a
     * horizontal move was blocked while not moving upward, the resolver
     * attempts to climb the block.
     */
    public static Collision move(Box box, Vec3 motion, Blocks blocks, double stepHeight) {
        Vec3 resolved = resolve(box, motion, blocks);

        // An axis counts as collided when its resolved value differs from the requested one by
        // Maths.equal.
        boolean collidedX = !Maths.equal(resolved.x(), motion.x());
        boolean collidedY = !Maths.equal(resolved.y(), motion.y());
        boolean collidedZ = !Maths.equal(resolved.z(), motion.z());

        // Ground needs motion that is downward or zero and was clamped. A blocked upward move is a
        // ceiling hit, not ground.
        boolean onGround = motion.y() <= 0 && collidedY;

        // A step is tried only for horizontal blocks while not rising. A successful step always
        // reports ground contact.
        if (stepHeight > 0 && (collidedX || collidedZ) && motion.y() <= 0) {
            Vec3 stepped = attemptStep(box, motion, blocks, stepHeight, resolved);
            if (stepped != null) {
                return new Collision(stepped,
                        !Maths.equal(stepped.x(), motion.x()),
                        !Maths.equal(stepped.y(), motion.y()),
                        !Maths.equal(stepped.z(), motion.z()),
                        true);
            }
        }

        return new Collision(resolved, collidedX, collidedY, collidedZ, onGround);
    }

    private static Vec3 resolve(Box box, Vec3 motion, Blocks blocks) {
        double dx = motion.x();
        double dy = motion.y();
        double dz = motion.z();

        // One query covers the whole swept volume, widened by 1e-7 so obstacles exactly touching
        // the path are included. The later X and Z passes reuse this list.
        List<Box> obstacles = blocks.collisionsIn(box.stretch(dx, dy, dz).expand(1e-7));
        if (obstacles.isEmpty()) {
            return motion;
        }

        // Y is clamped first so the X and Z passes test the box at its new height. X then moves
        // the box before Z is checked.
        Box moving = box;
        for (Box block : obstacles) {
            dy = moving.clampMotionY(block, dy);
        }
        moving = moving.offset(0, dy, 0);
        for (Box block : obstacles) {
            dx = moving.clampMotionX(block, dx);
        }
        moving = moving.offset(dx, 0, 0);
        for (Box block : obstacles) {
            dz = moving.clampMotionZ(block, dz);
        }

        return new Vec3(dx, dy, dz);
    }

    private static Vec3 attemptStep(Box box, Vec3 motion, Blocks blocks, double stepHeight, Vec3 baseline) {
        // Lift, then move horizontally; a farther horizontal travel than the
        // flat attempt means the block was genuinely climbed.
        Vec3 lifted = resolve(box, new Vec3(motion.x(), stepHeight, motion.z()), blocks);
        // A result of null means lifting gained no horizontal distance, and the caller keeps the
        // flat result.
        if (lifted.horizontalLengthSquared() <= baseline.horizontalLengthSquared()) {
            return null;
        }

        // Settle back onto the surface now ahead.
        Box raised = box.offset(lifted.x(), lifted.y(), lifted.z());
        Vec3 settle = resolve(raised, new Vec3(0, -stepHeight, 0), blocks);
        Vec3 total = new Vec3(lifted.x(), lifted.y() + settle.y(), lifted.z());

        // Fail the step when the settle could not finish within the
        // step-height climb (tolerance lets exact ledges count).
        return total.y() > stepHeight + 1e-6 ? null : total;
    }
}

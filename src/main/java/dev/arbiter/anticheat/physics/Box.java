package dev.arbiter.anticheat.physics;

import dev.arbiter.anticheat.math.Vec3;

/**
 * An immutable axis-aligned bounding box.
 */
public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {

    /** The player's hitbox for the given foot position: centred horizontally, rising upward. */
    public static Box ofPlayer(Vec3 position, double width, double height) {
        // Half the width goes on each side of the foot position. A width of 0.6 spans from x - 0.3
        // to x + 0.3.
        double half = width / 2;
        return new Box(
                position.x() - half, position.y(), position.z() - half,
                position.x() + half, position.y() + height, position.z() + half);
    }

    public Box offset(double dx, double dy, double dz) {
        return new Box(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /** Grow outward on every face; negative amounts shrink the box. */
    public Box expand(double amount) {
        return new Box(
                minX - amount, minY - amount, minZ - amount,
                maxX + amount, maxY + amount, maxZ + amount);
    }

    /** Grow only on the faces facing the movement vector - the swept volume of a move. */
    public Box stretch(double dx, double dy, double dz) {
        return new Box(
                dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
                dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }

    /**
     * The comparisons are strict, so boxes that only share a face do not intersect.
     */
    public boolean intersects(Box other) {
        return minX < other.maxX && maxX > other.minX
                && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    /**
     * Shorten a motion along X so this box stops at the face of {@code other}.
     * Boxes that do not overlap on the other two axes, or that only touch
     * along a face, leave the motion unchanged.
     */
    public double clampMotionX(Box other, double movement) {
        // Without overlap on Y and Z the boxes cannot meet along X, so the motion passes through
        // unchanged.
        if (other.maxY <= minY || other.minY >= maxY || other.maxZ <= minZ || other.minZ >= maxZ) {
            return movement;
        }
        // Only an obstacle wholly ahead of the moving face can shorten the move, and one already
        // overlapping on X is ignored. With maxX 1.3, other.minX 2.0 and movement 1.0, the result
        // is 0.7.
        if (movement > 0 && other.minX >= maxX) {
            return Math.min(movement, other.minX - maxX);
        }
        // The result is the gap behind the box, capped at the requested motion. It never lengthens
        // the move.
        if (movement < 0 && other.maxX <= minX) {
            return Math.max(movement, other.maxX - minX);
        }
        return movement;
    }

    /**
     * This follows the same rule as clampMotionX, with Y as the moving axis and X and Z as the
     * overlap test.
     */
    public double clampMotionY(Box other, double movement) {
        if (other.maxX <= minX || other.minX >= maxX || other.maxZ <= minZ || other.minZ >= maxZ) {
            return movement;
        }
        if (movement > 0 && other.minY >= maxY) {
            return Math.min(movement, other.minY - maxY);
        }
        if (movement < 0 && other.maxY <= minY) {
            return Math.max(movement, other.maxY - minY);
        }
        return movement;
    }

    /**
     * This follows the same rule as clampMotionX, with Z as the moving axis and X and Y as the
     * overlap test.
     */
    public double clampMotionZ(Box other, double movement) {
        if (other.maxX <= minX || other.minX >= maxX || other.maxY <= minY || other.minY >= maxY) {
            return movement;
        }
        if (movement > 0 && other.minZ >= maxZ) {
            return Math.min(movement, other.minZ - maxZ);
        }
        if (movement < 0 && other.maxZ <= minZ) {
            return Math.max(movement, other.maxZ - minZ);
        }
        return movement;
    }
}

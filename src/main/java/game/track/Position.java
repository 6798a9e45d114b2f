package game.track;

import app.util.Geometry;

/**
 * A point or vector in the world, 16.16 fixed point; y is up and x/z is the ground.
 */
public final class Position {

    public long x;
    public long y;
    public long z;

    public Position() {
    }

    public Position(Position p) {
        set(p);
    }

    public Position(long x, long y, long z) {
        set(x, y, z);
    }

    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Position p) {
        set(p.x, p.y, p.z);
    }

    public final void add(long dx, long dy, long dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    /**
     * This minus other, as a new Position.
     */
    public final Position delta(Position other) {
        return new Position(x - other.x, y - other.y, z - other.z);
    }

    public final long dot(Position other) {
        // The products are 32.32, and the shift returns the dot product to 16.16.
        return (x * other.x + y * other.y + z * other.z) >> 16;
    }

    public final long length() {
        // The sum of squares is 32.32, not 16.16.
        return Geometry.sqrt(x * x + y * y + z * z);
    }

    public static long distanceSq(Position a, Position b) {
        long dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        // The result is left unshifted (32.32), so it is compared against a squared 16.16
        // distance.
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * True when a and b are closer than r, a plain distance.
     */
    public static boolean withinRange(Position a, Position b, long r) {
        // Squaring r matches the unshifted distanceSq, so no square root is needed.
        return distanceSq(a, b) < r * r;
    }
}

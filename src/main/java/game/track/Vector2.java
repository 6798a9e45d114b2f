/*
 * Mutable 2D vector of longs in the follower's plane, with cross product, Geometry.sqrt length and
 * rotation. Rotation goes through one shared static Transform2D, which holds x and the negated y
 * in its x and z slots.
 */
package game.track;

import app.util.Geometry;

public final class Vector2 {

    public long x;
    public long y = 0L;
    private static Transform2D rotator = new Transform2D();

    public Vector2() {
        x = 0L;
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final long cross(Vector2 other) {
        return x * other.y - other.x * y;
    }

    public final long length() {
        return Geometry.sqrt(x * x + y * y);
    }

    public final void rotate(long angle) {
        rotator.set(x, 65536L, -y);
        rotator.rotateBy(angle);
        set(rotator.x, -rotator.z);
    }
}

/*
 * Mutable 2D point of longs with a cross product and a Geometry.sqrt length, used as the
 * follower's candidate position.
 */
package game.track;

import app.util.Geometry;

public final class Point2 {

    public long x;
    public long y = 0L;

    public Point2() {
        x = 0L;
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final long cross(Point2 other) {
        return x * other.y - other.x * y;
    }

    public final long length() {
        return Geometry.sqrt(x * x + y * y);
    }
}

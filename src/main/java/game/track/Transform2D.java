package game.track;

import app.util.Geometry;

/**
 * A direction in the world (x, y, z, 16.16) that turns about the y axis.
 */
public final class Transform2D {

    public long x;
    public long y;
    public long z;

    public Transform2D() {
    }

    public Transform2D(long x, long y, long z) {
        set(x, y, z);
    }

    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Turns about the y axis; a positive angle is counterclockwise in the (x, -z) plane.
     */
    public final void rotateBy(long angle) {
        long c = Geometry.cos(angle), s = Geometry.sin(angle);
        // The new x goes into a temporary because the z update still needs the old x. With cos 0
        // and sin ONE, (ONE, 0) turns to (0, -ONE).
        long nx = (x * c + z * s) >> 16;
        z = (z * c - x * s) >> 16;
        x = nx;
    }

    public final long length() {
        return Geometry.sqrt(x * x + y * y + z * z);
    }
}

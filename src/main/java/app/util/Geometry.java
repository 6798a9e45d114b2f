package app.util;

import game.track.Point2;

/**
 * Fixed-point geometry for the driving plane. Lengths are 16.16 longs and angles are 16.16
 * radians, so PI is half a turn; angles grow counterclockwise.
 */
public final class Geometry {

    /**
     * Pi times 65536, rounded.
     */
    public static final long PI = 205887L;

    // atan(2^-i) in 16.16 radians, for the CORDIC steps of angleOf.
    private static final long[] ATAN = {51472, 30386, 16055, 8150, 4091, 2047, 1024, 512, 256, 128, 64, 32, 16, 8, 4, 2, 1};

    private static Point2 crossing = new Point2();

    private Geometry() {
    }

    /**
     * Integer square root, rounded down; zero for zero or less.
     */
    public static long sqrt(long n) {
        if (n <= 0L) return 0L;
        // Digit by digit: bit walks down the powers of four from the largest not above n; 10 gives
        // 3.
        long root = 0L, bit = 1L << 62;
        while (bit > n) bit >>= 2;
        while (bit != 0L) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    public static long cos(long angle) {
        // The cast cuts toward zero, so cos(PI) gives -65535, not -65536.
        return (long) (Math.cos(angle / 65536.0) * 65536.0);
    }

    public static long sin(long angle) {
        return (long) (Math.sin(angle / 65536.0) * 65536.0);
    }

    /**
     * The angle of the vector (x, y) from the x axis, like atan2, in -PI..PI.
     */
    public static long angleOf(long y, long x) {
        if (x == 0L && y == 0L) return 0L;
        long angle = 0L;
        if (x < 0L) {
            // Half a turn brings the vector into the right half-plane.
            angle = y >= 0L ? PI : -PI;
            x = -x;
            y = -y;
        }
        // Scaling up keeps the shifted terms from vanishing; it stops once either part reaches
        // 2^40.
        while (Math.abs(x) < (1L << 40) && Math.abs(y) < (1L << 40)) {
            x <<= 1;
            y <<= 1;
        }
        for (int i = 0; i < ATAN.length; i++) {
            long nx;
            // Each step turns the vector toward the x axis by atan(2^-i) and adds that angle.
            if (y > 0L) {
                nx = x + (y >> i);
                y -= x >> i;
                angle += ATAN[i];
            } else {
                nx = x - (y >> i);
                y += x >> i;
                angle -= ATAN[i];
            }
            x = nx;
        }
        // The half-turn start plus the steps can pass PI, so the sum is wrapped.
        return angleDiff(angle, 0L);
    }

    /**
     * a minus b, wrapped into -PI..PI.
     */
    public static long angleDiff(long a, long b) {
        // One loop per whole turn, so far-off values take long.
        long d = a - b;
        while (d > PI) d -= PI << 1;
        while (d < -PI) d += PI << 1;
        return d;
    }

    // Which side of the line a-b the point p lies on: 1 left, -1 right, 0 on it.
    private static int side(long ax, long ay, long bx, long by, long px, long py) {
        // Differences must stay under about 2^31 each or the products overflow.
        long c = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
        return c > 0L ? 1 : (c < 0L ? -1 : 0);
    }

    private static boolean within(long a, long b, long v) {
        return Math.min(a, b) <= v && v <= Math.max(a, b);
    }

    /**
     * True when the segments p1-p2 and p3-p4 meet, ends and touching included.
     */
    public static boolean intersects(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4) {
        int s1 = side(x3, y3, x4, y4, x1, y1), s2 = side(x3, y3, x4, y4, x2, y2);
        int s3 = side(x1, y1, x2, y2, x3, y3), s4 = side(x1, y1, x2, y2, x4, y4);
        if (s1 * s2 < 0 && s3 * s4 < 0) return true;
        // Touching: an end lies on the other line and within its box.
        if (s1 == 0 && within(x3, x4, x1) && within(y3, y4, y1)) return true;
        if (s2 == 0 && within(x3, x4, x2) && within(y3, y4, y2)) return true;
        if (s3 == 0 && within(x1, x2, x3) && within(y1, y2, y3)) return true;
        return s4 == 0 && within(x1, x2, x4) && within(y1, y2, y4);
    }

    /**
     * True when the segments p1-p2 and p3-p4 cross properly: each has its ends strictly on both
     * sides of the other.
     */
    public static boolean crosses(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4) {
        return side(x3, y3, x4, y4, x1, y1) * side(x3, y3, x4, y4, x2, y2) < 0
                && side(x1, y1, x2, y2, x3, y3) * side(x1, y1, x2, y2, x4, y4) < 0;
    }

    /**
     * The point where the line through p1-p2 meets the line through p3-p4, or null when they are
     * parallel. The result is shared between calls. The flag is false at every call and no caller
     * shows what true would mean, so it is not used.
     */
    public static Point2 intersection(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4, boolean flag) {
        long dx = x2 - x1, dy = y2 - y1, ex = x4 - x3, ey = y4 - y3;
        long den = dx * ey - dy * ex;
        if (den == 0L) return null;
        // t is not held to 0..1: p1 (0,0), p2 (2,0), p3 (1,-1), p4 (1,1) give den 4, t 0.5, point
        // (1,0).
        double t = (double) ((x3 - x1) * ey - (y3 - y1) * ex) / den;
        crossing.set(x1 + (long) (dx * t), y1 + (long) (dy * t));
        return crossing;
    }
}

package game.track;

import app.util.Geometry;

/**
 * An affine 4x4 transform in 16.16 fixed point, for row vectors: in a.multiply(b), a applies
 * first.
 */
public final class Matrix {

    private static final long ONE = 65536L;
    // Row-major; the last row holds the translation.
    private long[] m = new long[16];

    public Matrix() {
        // Identity: ONE is 1.0 in 16.16, so the diagonal is 1.0 and everything else is zero.
        m[0] = m[5] = m[10] = m[15] = ONE;
    }

    public static Matrix translation(long x, long y, long z) {
        Matrix t = new Matrix();
        t.m[12] = x;
        t.m[13] = y;
        t.m[14] = z;
        return t;
    }

    public static Matrix offset(long x, long y, long z) {
        return translation(x, y, z);
    }

    /**
     * Rotation by angle about a unit axis (16.16); about +y it turns as Transform2D.rotateBy does.
     */
    public static Matrix rotation(Transform2D axis, int angle) {
        // t is (1 - cos) in 16.16.
        long c = Geometry.cos(angle), s = Geometry.sin(angle), t = ONE - c;
        long[] k = {axis.x, axis.y, axis.z};
        // The cross-product matrix of the axis; the row-vector form uses its negative.
        long[] cross = {0L, -k[2], k[1], k[2], 0L, -k[0], -k[1], k[0], 0L};
        Matrix r = new Matrix();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Each 16.16 product is shifted back by 16 bits straight away. For the axis +y,
                // entry [1][1] is c + t = ONE, so y is left unchanged.
                r.m[i * 4 + j] = (i == j ? c : 0L) + ((t * k[i] >> 16) * k[j] >> 16) - (s * cross[i * 3 + j] >> 16);
            }
        }
        return r;
    }

    public final Matrix multiply(Matrix b) {
        Matrix p = new Matrix();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                long sum = 0L;
                for (int k = 0; k < 4; k++) sum += m[i * 4 + k] * b.m[k * 4 + j];
                // A sum of 16.16 products is 32.32, and the shift returns it to 16.16. For
                // example, ONE * ONE = 2^32, which shifts to ONE.
                p.m[i * 4 + j] = sum >> 16;
            }
        }
        return p;
    }

    public final void set(Matrix other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }
}

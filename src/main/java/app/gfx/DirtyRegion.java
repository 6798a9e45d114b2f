package app.gfx;

/**
 * The part of the screen marked for repaint: the smallest rectangle holding every area added.
 */
public final class DirtyRegion {

    /**
     * Starts inverted so the first add takes its edges as given; while left exceeds right, nothing
     * is marked.
     */
    public static int left = Integer.MAX_VALUE;
    public static int top = Integer.MAX_VALUE;
    public static int right = Integer.MIN_VALUE;
    public static int bottom = Integer.MIN_VALUE;

    private DirtyRegion() {
    }

    public static void add(int l, int t, int r, int b) {
        left = Math.min(left, l);
        top = Math.min(top, t);
        right = Math.max(right, r);
        bottom = Math.max(bottom, b);
    }
}

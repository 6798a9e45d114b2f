package game.track;

/**
 * The projection settings of the race view.
 */
public final class Screen {

    /**
     * The depth, in whole units times 256, over which track sprites shrink from full size; never
     * below 256.
     */
    public static long scale = 256L;

    // The squared reach, in 16.16 units, of the view and of the items that act at a distance.
    public static long range = 0L;

    private Screen() {
    }

    /**
     * Sets the reach to n whole units.
     */
    public static void setReach(long n) {
        // For example, n = 10 gives 2560; any n of 1 or less gives the floor of 256.
        scale = Math.max(n << 8, 256L);
        // n << 16 is n in 16.16, and squaring it gives 32.32, the units of Position.distanceSq.
        // For example, n = 2 gives 131072^2.
        range = (n << 16) * (n << 16);
    }
}

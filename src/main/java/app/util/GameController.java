package app.util;

/**
 * Constants shared with GameUtils.
 */
public interface GameController {
    /**
     * Shade indices for GameUtils.lookupShade, 8 rows by 8 columns. Nothing calls lookupShade with
     * bytes, so the values are unknown and are left zero.
     */
    byte[][] shadeTable = new byte[8][8];
}

package game;

/**
 * Starting values for the race screen.
 */
final class Defaults {

    // The camera's first pitch, in Geometry.PI units: 8 degrees down.
    static final long startPitch = -9151L;

    // Portrait x in each dialogue box; the text sits at x 58 beside the first and at x 8 beside
    // the second.
    static final int[] portraitX = {29, 196};
}

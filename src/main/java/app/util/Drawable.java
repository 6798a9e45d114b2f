package app.util;

/**
 * Marker for the classes that draw on the game screen; it declares nothing.
 */
public interface Drawable {
}

package app.util;

/**
 * Marker for a menu screen; it declares nothing.
 */
public interface Screen {
}

package game;

/**
 * Marker for a screen that paints itself; it declares nothing.
 */
public interface Paintable {
}

package game;

/**
 * Marker for the game canvas; it declares nothing.
 */
public interface GameScreen {
}

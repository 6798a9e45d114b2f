package game;

import javax.microedition.lcdui.Display;

/**
 * What a test does as the phone's player: presses keys on the game canvas and waits for the
 * game to get somewhere.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    public static GameCanvas canvas() {
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return MainMidlet.instance != null && Display.getDisplay(MainMidlet.instance).getCurrent() instanceof GameCanvas;
            }
        });
        return (GameCanvas) Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    /**
     * Brings the game to the main menu: through the start when it is just starting, out of a
     * race when one runs.
     */
    public static void start() {
        canvas();
        waitFor("the start", new Condition() {
            public boolean holds() {
                return GameCanvas.currentScene == 1 || GameCanvas.currentScene >= 4 && !GameCanvas.progressActive;
            }
        });
        if (GameCanvas.currentScene == 1) press(FIRE);
        if (GameCanvas.currentScene == 4) LoadingScene.endGame((byte) 0);
        waitFor("the menu", new Condition() {
            public boolean holds() {
                return GameCanvas.currentScene == 5 && !GameCanvas.progressActive && menu() >= 0;
            }
        });
        if (menu() != 0) GameCanvas.menuScene.setState((byte) 0);
        RaceScreen.dialogOpen = false;
    }

    /**
     * Holds a key for two frames, then lets it go for two.
     */
    public static void press(int... keys) {
        for (int key : keys) {
            canvas().keyPressed(key);
            sleep(3L * GameCanvas.frameDelay + 30);
            canvas().keyReleased(key);
            sleep(3L * GameCanvas.frameDelay + 30);
        }
    }

    /**
     * The menu screen on show (RaceScreen's private state).
     */
    public static int menu() {
        return ((Number) field(RaceScreen.class, "currentState")).intValue();
    }

    // A private static field of the game, read as the test has no other way to see it.
    public static Object field(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the game shows a scene and, in the menu scene, a menu screen.
     */
    public static void waitForScreen(final int scene, final int menu) {
        waitFor("scene " + scene + " menu " + menu, new Condition() {
            public boolean holds() {
                return GameCanvas.currentScene == scene && (scene != 5 || menu() == menu) && !GameCanvas.progressActive;
            }
        });
    }

    // Lambdas are not used: MicroEmulator's class loader reads class files with ASM 3.
    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 60000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(5);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

package game;

import javax.microedition.lcdui.Display;

/**
 * What a test does as the phone's player: presses keys on the game canvas and waits for the
 * game to get somewhere.
 */
public final class Phone {

    /**
     * Key codes as the canvas receives them; press turns each into the game's key index through
     * GameUtils.keyToIndex.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    public static GameCanvas canvas() {
        // MainMidlet.instance stays null until the MIDlet has started, so both parts are checked
        // on every poll.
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
                // The game ignores keys while a loader runs, so any press waits until
                // progressActive is clear.
                return (GameCanvas.currentScene == 1 || GameCanvas.currentScene >= 4) && !GameCanvas.progressActive;
            }
        });
        // Scene 1 is the start screen, which FIRE passes.
        if (GameCanvas.currentScene == 1) press(FIRE);
        // Scene 4 is a race; endGame leaves it for the menu.
        if (GameCanvas.currentScene == 4) LoadingScene.endGame((byte) 0);
        // Back from a race, the scene is 5 a moment before the menu's loader starts: the menu is
        // ready once that loader, not the race's, has run.
        waitFor("the menu", new Condition() {
            public boolean holds() {
                return GameCanvas.currentScene == 5 && !GameCanvas.progressActive && menu() >= 0
                        && field(GameCanvas.class, "activeListener") == GameCanvas.menuScene;
            }
        });
        // Another screen may be left open by an earlier test; state 0 is the main menu.
        if (menu() != 0) show(0);
        // Clears the question and confirm flags an earlier test may have left set, so the first
        // keys go to the menu.
        RaceScreen.dialogOpen = false;
        RaceScreen.isConfirming = false;
    }

    /**
     * Opens a menu screen directly. It is done on the thread that paints, between two paints:
     * from another thread the old screen's sprites could be swapped or freed while it is drawn.
     */
    public static void show(final int state) {
        // A one-element array, so the Runnable can report back to the waiting thread.
        final boolean[] done = {false};
        Display.getDisplay(MainMidlet.instance).callSerially(new Runnable() {
            public void run() {
                GameCanvas.menuScene.setState((byte) state);
                done[0] = true;
            }
        });
        waitFor("menu screen " + state, new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    /**
     * Holds a key for two frames, then lets it go for two. On a busy machine a frame can take
     * longer than that, so the key is held on until a frame has read it or the game has taken it.
     */
    public static void press(int... keys) {
        for (int key : keys) {
            int index = app.util.GameUtils.keyToIndex(key);
            canvas().keyPressed(key);
            // Example: with frameDelay 50, the key is held at least 180 ms (three frames plus 30
            // ms), and at most 5 s longer while no frame has read it.
            long hold = System.currentTimeMillis() + 3L * GameCanvas.frameDelay + 30, most = hold + 5000;
            boolean read = false;
            while (System.currentTimeMillis() < hold || !read && System.currentTimeMillis() < most) {
                // Read means a frame has seen this key, or heldKey no longer holds it because the
                // game has taken it.
                read |= GameCanvas.pressedKey == index || ((Integer) field(GameCanvas.class, "heldKey")).intValue() != index;
                sleep(1);
            }
            canvas().keyReleased(key);
            // The same gap after the release, so the game sees the next press as a new key and not
            // as a held one.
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
            // A missing or renamed field fails the test instead of reading as null.
            throw new AssertionError(e);
        }
    }

    /**
     * A private field of the menu screen (RaceScreen), static or its own, read as the test has
     * no other way to see it.
     */
    public static Object own(String name) {
        try {
            java.lang.reflect.Field f = RaceScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GameCanvas.menuScene);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The action a menu sprite shows, which in a list is the highlighted row; -1 when the screen
     * has no such sprite.
     */
    public static int act(String sprite) {
        Object s = own(sprite);
        return s == null ? -1 : ((app.graphics.Sprite) s).index;
    }

    /**
     * Waits until a menu sprite shows an action from..to: the list's opening has played and its
     * rows take keys.
     */
    public static void waitAct(final String sprite, final int from, final int to) {
        waitFor(sprite + " at " + from + ".." + to + " (at " + act(sprite) + " first)", new Condition() {
            public boolean holds() {
                int a = act(sprite);
                return a >= from && a <= to;
            }
        });
    }

    /**
     * Presses a key until a menu sprite shows the action wanted, as a player moves to a row.
     */
    public static void pressUntil(int key, String sprite, int act) {
        // Any action at all means the list has opened; before that, its rows do not move.
        waitAct(sprite, 0, 99);
        for (int i = 0; act(sprite) != act; i++) {
            // Gives up after 12 presses, so a row the list never reaches fails instead of looping
            // forever.
            if (i == 12) throw new AssertionError(sprite + " never showed " + act + ", at " + act(sprite));
            press(key);
        }
    }

    /**
     * From the main menu into the mode menu, past the first-run prompt, and confirms a mode row.
     */
    public static void mode(int row) {
        modeMenu();
        pressUntil(DOWN, "cursorSprite", row);
        press(FIRE);
    }

    /**
     * From the main menu into the mode menu; the first-run prompt, if it shows, is refused.
     */
    public static void modeMenu() {
        pressUntil(UP, "panelSprite", 1);
        press(FIRE);
        waitForScreen(5, 1);
        // The prompt must be on screen before SOFT_RIGHT; pressed earlier, the key would act as
        // back in the mode menu.
        if (RaceScreen.showTutorial) {
            waitFor("the first-run prompt", new Condition() {
                public boolean holds() {
                    return Boolean.TRUE.equals(field(RaceScreen.class, "tutorialShown"));
                }
            });
            press(SOFT_RIGHT);
        }
    }

    /**
     * Waits until the game shows a scene and, in the menu scene, a menu screen.
     */
    public static void waitForScreen(final int scene, final int menu) {
        waitFor("scene " + scene + " menu " + menu, new Condition() {
            public boolean holds() {
                // In scenes other than 5 the menu argument is not checked, so callers pass -1.
                return GameCanvas.currentScene == scene && (scene != 5 || menu() == menu) && !GameCanvas.progressActive;
            }
        });
    }

    /**
     * Makes a change to the race between two frames: while GameUtils.paused (the pause flag)
     * is set, the frame loop skips the race's step.
     */
    public static void paused(Runnable change) {
        app.util.GameUtils.paused = true;
        // Waits three frames plus 60 ms, so a race step under way ends before the change is made.
        sleep(3L * GameCanvas.frameDelay + 60);
        try {
            change.run();
        } finally {
            // The race goes on even when the change throws.
            app.util.GameUtils.paused = false;
        }
    }

    // Lambdas are not used: MicroEmulator's class loader reads class files with ASM 3.
    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c) {
        // Every wait fails after 60 s and polls every 5 ms.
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
            // An interrupt is rethrown unchecked, so it ends the test instead of shortening the
            // wait.
            throw new RuntimeException(e);
        }
    }
}

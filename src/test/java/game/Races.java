package game;

import game.track.Game;
import game.track.Position;

import java.lang.reflect.Field;

/**
 * What the race tests share: getting into a race from the pre-race menu, ending it in a chosen
 * place or lap, pausing it, and reading the race scene's private state.
 */
final class Races {

    private Races() {
    }

    /**
     * The choices the selection screens leave for a race of a mode (0 tutorial, 2 cup, 3 time
     * trial) on the first speed, cup, character, kart, track and variant.
     */
    static void choose(int mode) {
        RaceScreen.raceMode = mode;
        RaceScreen.raceSpeedIdx = 0;
        RaceScreen.selectedCup = 0;
        RaceScreen.gearSelect = 0;
        RaceScreen.gearSelect2 = 0;
        RaceScreen.selectedTrack = 0;
        RaceScreen.trackVariant = 0;
    }

    /**
     * Starts the race the selection fields describe, as the pre-race menu (state 12) does when
     * its top row is confirmed, and waits until the race has loaded.
     */
    static void start() {
        // Opens the pre-race menu directly, skipping the selection screens whose fields choose has
        // set.
        if (Phone.menu() != 12) Phone.show(12);
        Phone.waitForScreen(5, 12);
        Phone.press(Phone.FIRE);
        // A race scene has no menu screen, hence -1.
        Phone.waitForScreen(4, -1);
    }

    /**
     * Waits until the countdown has let the cars go.
     */
    static void waitForStart() {
        Phone.waitFor("the start", new Phone.Condition() {
            public boolean holds() {
                return Boolean.TRUE.equals(get(scene(), "startRunning"));
            }
        });
    }

    /**
     * Ends the race with the player in the given place (0 = first). A real race takes minutes, so
     * the laps are set instead: the cars meant to be ahead get five laps, the others none, and
     * the player two, until the game's own ranking has put the player in that place; then the
     * player's third lap ends the race in the game's next step.
     */
    static void finishIn(final int place) {
        Unit[] cars = LoadingScene.cars;
        // Car 0 is the player. Example: for place 2, cars 1 and 2 get five laps and the rest none.
        for (int i = 1; i < cars.length; i++) cars[i].lapCount = i <= place ? 5 : 0;
        cars[0].lapCount = 2;
        Phone.waitFor("place " + place, new Phone.Condition() {
            public boolean holds() {
                return LoadingScene.cars[0].rank == place;
            }
        });
        // The third lap is set only after the rank has settled, or the race could end with the
        // player in another place.
        cars[0].lapCount = 3;
        Phone.waitFor("the result", new Phone.Condition() {
            public boolean holds() {
                // state leaves 0 once the race scene shows its result.
                return num("state") != 0;
            }
        });
    }

    /**
     * Waits out the victory animation: its looping part ends at a key.
     */
    static void skipEnding() {
        Phone.waitFor("the ending", new Phone.Condition() {
            public boolean holds() {
                Object ending = get(scene(), "endingSprite");
                // Done when no ending plays, or when its sprite has reached action 1, the looping
                // part that waits for a key.
                return !Boolean.TRUE.equals(get(scene(), "endingPlaying")) || ending != null && ((app.graphics.Sprite) ending).index == 1;
            }
        });
        // No ending played, so no key is needed.
        if (!Boolean.TRUE.equals(get(scene(), "endingPlaying"))) return;
        // One key only: a second one could reach the result screen behind the animation.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the end of the ending", new Phone.Condition() {
            public boolean holds() {
                return !Boolean.TRUE.equals(get(scene(), "endingPlaying"));
            }
        });
    }

    // The dialog's text, whichever way it was wrapped.
    static String dialog() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < RaceScreen.dialogLines.length; i++) b.append(RaceScreen.dialogLines[i]);
        return b.toString();
    }

    static LoadingScene scene() {
        return (LoadingScene) get(Phone.canvas(), "subScene");
    }

    // A private static number of LoadingScene.
    static long num(String name) {
        return ((Number) Phone.field(LoadingScene.class, name)).longValue();
    }

    static Object get(Object owner, String name) {
        try {
            // Reads only fields declared by owner's own runtime class; an inherited field fails
            // the test.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> owner, String name, Object value) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            // Only for static fields, as the target is null.
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Waits until the countdown is over and the race clock runs.
    static void clockRuns() {
        Phone.waitFor("the race clock", new Phone.Condition() {
            public boolean holds() {
                return num("raceTimeTicks") > 0;
            }
        });
    }

    // Waits for a result screen of the race scene (4 time trial, 5 mission).
    static void waitState(final int state) {
        Phone.waitFor("race state " + state, new Phone.Condition() {
            public boolean holds() {
                return num("state") == state;
            }
        });
    }

    static void waitLap(final int lap) {
        Phone.waitFor("lap " + lap, new Phone.Condition() {
            public boolean holds() {
                return Game.player.lapCount >= lap;
            }
        });
    }

    // The left soft key opens the pause menu, which stops the race and its clock.
    static void pause() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the pause menu", new Phone.Condition() {
            public boolean holds() {
                return RaceScreen.pauseOpen;
            }
        });
    }

    // The right soft key in the pause menu goes on with the race.
    static void resume() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the race", new Phone.Condition() {
            public boolean holds() {
                return !RaceScreen.pauseOpen;
            }
        });
    }

    /**
     * Puts the paused player gap units (65536 = one) before the line of section 0, heading for
     * it, so the lap ends a few frames after the race goes on.
     */
    static void beforeLine(long gap) {
        Unit p = (Unit) Game.player;
        int n = Game.track.pointCount();
        Position last = new Position(), first = new Position();
        Game.track.pointAt(n - 1, last);
        Game.track.pointAt(0, first);
        long len = first.delta(last).length();
        // Places the player gap units from point 0 toward the last point, on the segment that ends
        // at the line. Example: len 655360 and gap 65536 put it a tenth of the way back.
        p.position.set(first.x + (last.x - first.x) * gap / len, first.y + (last.y - first.y) * gap / len, first.z + (last.z - first.z) * gap / len);
        // Heads from the last point toward point 0, using x and z, with the z part's sign turned.
        p.velocity.set(first.x - last.x, -(first.z - last.z));
        // Marks the player as on the last section, so reaching point 0 counts as crossing the
        // line.
        p.segmentIndex = n - 1;
    }

    // Ends the current lap within a few frames, as a precondition that saves driving it.
    static void shortLap() {
        pause();
        // One unit before the line.
        beforeLine(65536L);
        resume();
    }
}

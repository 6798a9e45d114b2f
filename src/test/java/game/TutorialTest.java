/*
 * Plays the tutorial through the Phone helpers at a fast frame delay. It picks row 6 of the mode
 * menu and waits for the race to start. For each step it waits on step(k), then gives the input or
 * setup that step asks for and checks the effect on the player's Unit and on LoadingScene. Fields
 * the test cannot reach directly are read by name with Phone.field, and the frame delay goes back
 * to 45 in finally, so a failed step does not leave the game fast.
 */
package game;

import app.graphics.Sprite;
import game.track.Game;
import game.track.PathFollower;
import game.track.Position;
import game.track.SpriteBase;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The tutorial race, row 6 of the mode menu: its ten steps in order, then back to the mode menu.
 */
@RunWith(OnPhone.class)
public class TutorialTest {

    @Test
    public void tenStepsInOrderThenBackToModeMenu() {
        Phone.start();
        try {
            Phone.modeMenu();
            while (row("cursorSprite") != 6) Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(4, -1);
            // The race counts as started once Game.player exists and has a positive speed.
            Phone.waitFor("the start", new Phone.Condition() {
                public boolean holds() {
                    return Game.player != null && Game.player.speed > 0L;
                }
            });
            GameCanvas.frameDelay = 5;
            // The player is cast to Unit for its energy, acceleration, slots and lap count.
            final Unit car = (Unit) Game.player;

            step(0);
            Phone.press(Phone.LEFT, Phone.RIGHT);
            step(1);
            Phone.press(Phone.DOWN);
            step(2);
            // Stars are counted before the energy wait, so growth over that wait can be checked.
            final int stars = LoadingScene.bonusPoints;
            Phone.waitFor("a full energy bar", new Phone.Condition() {
                public boolean holds() {
                    // The wait also ends once the tutorial is past step 2, so a bar that filled
                    // and moved the step on between polls does not stall it.
                    return car.energy == 105000 || tutorialStep() > 2;
                }
            });
            Assert.assertTrue("stars collected", LoadingScene.bonusPoints > stars);
            step(3);
            Phone.press(Phone.UP);
            // UP switches to boost mode, seen as an acceleration of 800.
            Assert.assertEquals("boost mode", 800L, car.acceleration);
            step(4);
            // Precondition: pads lie off the centre line, so the car is put just before one.
            placeBefore(Game.player, 2);
            step(5);
            step(6);
            // Precondition: the same for a "?" bag.
            placeBefore(Game.player, 1);
            step(7);
            Phone.waitFor("the item to settle in its slot", new Phone.Condition() {
                public boolean holds() {
                    // The test waits until slot 0's second value reads 0 before pressing FIRE, and
                    // after FIRE countSlots must be 0.
                    return car.slots[0][1] == 0;
                }
            });
            Phone.press(Phone.FIRE);
            Assert.assertEquals("the item was used", 0, car.countSlots());
            step(8);
            // The lap is taken before step 9, so the finish can be checked as exactly one more
            // lap.
            int lap = car.lapCount;
            step(9);
            Assert.assertEquals("over the finish line", lap + 1, car.lapCount);
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(5, 1);
            Assert.assertEquals(1, LoadingScene.exitCode);
        } finally {
            GameCanvas.frameDelay = 45;
        }
    }

    private static int row(String sprite) {
        return ((Sprite) Phone.field(RaceScreen.class, sprite)).getIndex();
    }

    private static int tutorialStep() {
        return ((Integer) Phone.field(LoadingScene.class, "tutorialStep")).intValue();
    }

    // Waits until tutorial step k shows its text and waits for its task.
    private static void step(final int k) {
        Phone.waitFor("tutorial step " + k, new Phone.Condition() {
            public boolean holds() {
                // Both parts must hold: the step number must be k and tutorialTicks must be
                // negative.
                return tutorialStep() == k && ((Integer) Phone.field(LoadingScene.class, "tutorialTicks")).intValue() < 0;
            }
        });
    }

    // Puts a car half a section before the next object of a layer on the road ahead of it,
    // heading along the road, and gives that object.
    static SpriteBase placeBefore(final PathFollower car, int layer) {
        SpriteBase next = null;
        // from is the car's section, and n wraps section numbers.
        int n = Game.track.pointCount(), from = car.segmentIndex;
        for (int i = 0; i < LoadingScene.trackObjects.size(); i++) {
            SpriteBase s = (SpriteBase) LoadingScene.trackObjects.elementAt(i);
            if (s.layer != layer || !s.visible || !s.active) continue;
            // Objects are ranked by (order - from - 2 + n) % n, the distance counted from two
            // sections past the car. With n = 200 and from = 10, an object at 12 ranks 0, one at
            // 11 ranks 199 and one at 10 ranks 198, so objects right by the car come last.
            if (next == null || (s.order - from - 2 + n) % n < (next.order - from - 2 + n) % n) next = s;
        }
        final SpriteBase target = next;
        Phone.paused(new Runnable() {
            public void run() {
                Position a = new Position(), b = new Position();
                Game.track.pointAt(target.order - 1, a);
                Game.track.pointAt(target.order, b);
                // The car is put half of the section step (b - a) before the target, at the
                // target's height.
                car.position.set(target.position.x - (b.x - a.x) / 2, target.position.y, target.position.z - (b.z - a.z) / 2);
                // The car's section is the one before the target's, wrapped so that order 0 gives
                // the last section.
                car.segmentIndex = (target.order - 1 + Game.track.pointCount()) % Game.track.pointCount();
                // The car points from a to b; the second component is the negated z step.
                car.velocity.set(b.x - a.x, -(b.z - a.z));
            }
        });
        return target;
    }
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The garage (menu state 8): viewing the unlocked karts and buying stat steps for one of them.
 */
@RunWith(OnPhone.class)
public class GarageTest {

    // Leaves the garage as a player does, by back: upgrade mode ends only then.
    @After
    public void leave() {
        // At most three backs: one ends upgrade mode and the next leaves the garage; the bound
        // stops a stuck screen from looping forever.
        for (int i = 0; i < 3 && Phone.menu() == 8; i++) Phone.press(Phone.SOFT_RIGHT);
    }

    // The kart on show, and the pending steps and their cost in upgrade mode.
    private static int kart() {
        return Phone.act("itemSprite");
    }

    private static int pending(int row) {
        return ((int[]) Phone.own("bonusPoints"))[row];
    }

    private static int cost() {
        return ((Number) Phone.own("pendingCost")).intValue();
    }

    // Upgrade mode repeats a step while its key is held, so a single step is a tap: the key goes
    // up as soon as the step is taken.
    private static void tap(int key, final int row) {
        // A step is seen as a change in the row's pending value, not as a number of frames.
        final int from = pending(row);
        Phone.canvas().keyPressed(key);
        Phone.waitFor("a step", new Phone.Condition() {
            public boolean holds() {
                return pending(row) != from;
            }
        });
        Phone.canvas().keyReleased(key);
        // Three frames give the game time to read the release before the next key.
        Phone.sleep(3L * GameCanvas.frameDelay);
    }

    @Test
    public void upgradeBuysStepsUpToTheCapUndoesOneAndConfirmSaves() {
        Phone.start();
        int[] stats = RaceScreen.statValues[6];
        int speed = stats[1], money = RaceScreen.money;
        // Money won in races (precondition). Kart 6's second stat is 5 of at most 15.
        RaceScreen.money = 1000;
        stats[1] = 5;
        try {
            Phone.mode(1);
            Phone.waitForScreen(5, 8);
            Phone.press(Phone.RIGHT);
            assertEquals(6, kart());
            Phone.press(Phone.FIRE);
            Phone.waitAct("ringSprite", 3, 3);
            Phone.press(Phone.DOWN);
            // Each step adds 5 and costs 10 times the stat with the steps already taken.
            tap(Phone.RIGHT, 1);
            assertEquals(5, pending(1));
            // 10 × 5 = 50.
            assertEquals(50, cost());
            tap(Phone.RIGHT, 1);
            assertEquals(10, pending(1));
            // The second step costs 10 × (5 + 5) = 100, so 150 in all.
            assertEquals(150, cost());
            // At the cap a held key adds and charges nothing more.
            Phone.press(Phone.RIGHT);
            assertEquals(10, pending(1));
            assertEquals(150, cost());
            // Undoing a step takes back the last step's 100, not the first step's 50.
            tap(Phone.LEFT, 1);
            assertEquals(5, pending(1));
            assertEquals(50, cost());
            Phone.press(Phone.FIRE);
            // Confirm applies the one pending step and charges its cost: 1000 − 50 = 950.
            assertEquals(10, stats[1]);
            assertEquals(950, RaceScreen.money);
            // The settings screen reads the save back: what confirm paid for stays.
            RaceScreen.money = 0;
            // The live values are overwritten, so only a save read back can restore 10 and 950.
            stats[1] = 5;
            // Two backs leave upgrade mode and the garage; a third returns to the main menu, where
            // row 3 is the settings.
            Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
            Phone.waitForScreen(5, 1);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(5, 0);
            Phone.pressUntil(Phone.DOWN, "panelSprite", 3);
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(5, 4);
            assertEquals(10, stats[1]);
            assertEquals(950, RaceScreen.money);
        } finally {
            // Puts the kart's stat and the money back even when an assertion fails.
            stats[1] = speed;
            RaceScreen.money = money;
            // Puts the record back as it was, for the tests after this one.
            LoadingScene.saveGame();
        }
    }

    @Test
    public void upgradeRefusedWhenMoneyIsShort() {
        Phone.start();
        int money = RaceScreen.money;
        RaceScreen.money = 40; // less than any step costs (precondition)
        try {
            Phone.mode(1);
            Phone.waitForScreen(5, 8);
            Phone.press(Phone.FIRE);
            Phone.waitAct("ringSprite", 3, 3);
            // Right on row 0 opens the dialog instead of taking a step.
            Phone.press(Phone.RIGHT);
            assertTrue(RaceScreen.dialogOpen);
            // The refusal leaves nothing pending and nothing charged.
            assertEquals(0, pending(0));
            assertEquals(0, cost());
            Phone.press(Phone.FIRE);
            assertTrue(!RaceScreen.dialogOpen);
            assertEquals(40, RaceScreen.money);
            // The same two backs as after an upgrade lead to screen 1.
            Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
            Phone.waitForScreen(5, 1);
        } finally {
            RaceScreen.money = money;
        }
    }

    @Test
    public void viewingStepsOverLockedKartsAndWrapsBothWays() {
        Phone.start();
        // Karts 0 and 6 are free from the start; 7 is unlocked by the story (precondition).
        RaceScreen.unlockedCars[7] = 1;
        try {
            Phone.mode(1);
            Phone.waitForScreen(5, 8);
            assertEquals(0, kart());
            // Right skips the locked karts 1 to 5.
            Phone.press(Phone.RIGHT);
            assertEquals(6, kart());
            Phone.press(Phone.RIGHT);
            assertEquals(7, kart());
            // Past the last unlocked kart, right wraps to 0; left from 0 wraps back to 7.
            Phone.press(Phone.RIGHT);
            assertEquals(0, kart());
            Phone.press(Phone.LEFT);
            assertEquals(7, kart());
        } finally {
            // Kart 7 is locked again, so the tests after this one see only the free karts.
            RaceScreen.unlockedCars[7] = 0;
        }
    }
}

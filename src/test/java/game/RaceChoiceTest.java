package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Choosing a race: from the mode menu through each mode's lists to the pre-race menu, by keys.
 */
@RunWith(OnPhone.class)
public class RaceChoiceTest {

    @Test
    public void cupChainSetsTheRaceChoicesAndLeavingACupVoidsIt() {
        Phone.start();
        // Mode row 3 is the cup mode, raceMode 2.
        Phone.mode(3);
        Phone.waitForScreen(5, 5);
        assertEquals(2, RaceScreen.raceMode);
        // The speed rows: 50cc and 150cc while 250cc is locked, else all three.
        int first = RaceScreen.extrasLocked ? 13 : 8;
        Phone.waitAct("panelSprite", first, first + 2);
        // The second speed row, raceSpeedIdx 1.
        Phone.pressUntil(Phone.DOWN, "panelSprite", first + 1);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 7);
        assertEquals(1, RaceScreen.raceSpeedIdx);
        // The third character is locked for a new player: confirm does not even start the close.
        Phone.pressUntil(Phone.RIGHT, "arrowRight", 2);
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.menu());
        assertTrue(Phone.act("panelSprite") != 1);
        // Back to the second character, which is stored as gearSelect 6.
        Phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitForScreen(5, 16);
        assertEquals(6, RaceScreen.gearSelect);
        Phone.waitAct("cursorSprite", 6, 6);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 9);
        assertEquals(5, RaceScreen.gearSelect2);
        // The three cups do not wrap: down stops at the last.
        Phone.waitAct("panelSprite", 3, 5);
        Phone.pressUntil(Phone.DOWN, "panelSprite", 5);
        // A further DOWN on the last cup leaves it highlighted.
        Phone.press(Phone.DOWN);
        assertEquals(5, Phone.act("panelSprite"));
        // The middle cup, selectedCup 1.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitForScreen(5, 12);
        assertEquals(1, RaceScreen.selectedCup);

        // A race of this cup has been run (precondition): leaving asks first, then voids the cup.
        RaceScreen.cupInProgress = true;
        Phone.pressUntil(Phone.DOWN, "mainSprite", 0);
        Phone.press(Phone.FIRE);
        assertTrue(RaceScreen.dialogOpen);
        assertEquals(12, Phone.menu());
        // FIRE confirms the question and returns to the cup list.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 9);
        assertFalse(RaceScreen.cupInProgress);
    }

    @Test
    public void timeTrialChainWrapsItsListsAndBackRetracesIt() {
        Phone.start();
        Phone.mode(4);
        Phone.waitForScreen(5, 5);
        assertEquals(3, RaceScreen.raceMode);
        // The first and last rows of the speed list: 13..14 while locked, else 8..10.
        int first = RaceScreen.extrasLocked ? 13 : 8, last = RaceScreen.extrasLocked ? 14 : 10;
        Phone.waitAct("panelSprite", first, last);
        Phone.pressUntil(Phone.DOWN, "panelSprite", first);
        // UP from the first speed row wraps to the last.
        Phone.press(Phone.UP);
        assertEquals(last, Phone.act("panelSprite"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(5, 7);
        assertEquals(0, RaceScreen.raceSpeedIdx);
        Phone.pressUntil(Phone.RIGHT, "arrowRight", 0);
        // Left from the first character wraps to the last, shown as action 8.
        Phone.press(Phone.LEFT);
        assertEquals(8, Phone.act("arrowRight"));
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitForScreen(5, 16);
        Phone.waitAct("cursorSprite", 6, 6);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 10);
        assertEquals(0, RaceScreen.gearSelect);
        assertEquals(0, RaceScreen.gearSelect2);
        // Up from the first track wraps to the sixth, and up from the first variant to the second.
        Phone.waitAct("panelSprite", 3, 3);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitForScreen(5, 17);
        assertEquals(5, RaceScreen.selectedTrack);
        Phone.waitAct("panelSprite", 2, 2);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitForScreen(5, 12);
        assertEquals(1, RaceScreen.trackVariant);

        // Back, once each screen's opening has played, retraces the chain to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5, 10);
        Phone.waitAct("panelSprite", 3, 8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5, 16);
        Phone.waitAct("cursorSprite", 6, 6);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5, 7);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5, 5);
        Phone.waitAct("panelSprite", first, last);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5, 1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5, 0);
    }

    @Test
    public void starMissionsLockedUntilUnlocked() {
        Phone.start();
        // The finally block puts the lock back, so later tests see the extras locked again.
        RaceScreen.extrasLocked = true;
        try {
            Phone.modeMenu();
            // While locked, the star row is passed over both ways.
            Phone.pressUntil(Phone.DOWN, "cursorSprite", 4);
            Phone.press(Phone.DOWN);
            // Row 5, the star row, is skipped.
            assertEquals(6, Phone.act("cursorSprite"));
            Phone.press(Phone.UP);
            assertEquals(4, Phone.act("cursorSprite"));
            // Unlocked as winning 250cc does (LoadingScene), a precondition.
            RaceScreen.extrasLocked = false;
            Phone.press(Phone.DOWN);
            assertEquals(5, Phone.act("cursorSprite"));
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(5, 10);
            assertEquals(4, RaceScreen.raceMode);
            Phone.waitAct("panelSprite", 3, 3);
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.waitForScreen(5, 18);
            assertEquals(1, RaceScreen.selectedTrack);
            Phone.waitAct("panelSprite", 3, 3);
            Phone.press(Phone.UP, Phone.FIRE);
            Phone.waitForScreen(5, 12);
            assertEquals(7, RaceScreen.missionChoice);
            // Action 0 is the bottom row of the pre-race menu, which leads back to the list before
            // it.
            Phone.pressUntil(Phone.DOWN, "mainSprite", 0);
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(5, 18);

            // Out by back, as a player leaves.
            Phone.waitAct("panelSprite", 3, 10);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(5, 10);
        } finally {
            RaceScreen.extrasLocked = true;
        }
    }

    @Test
    public void storyIntroShowsOnlyBeforeTheFirstRace() {
        Phone.start();
        int[] progress = LoadingScene.stageProgress;
        // stageProgress is shared static state; the saved entries are put back so other tests see
        // the player's own progress.
        int[] saved = {progress[0], progress[6]};
        // The first character's story has been raced once, the second's not yet (preconditions).
        progress[0] = 1;
        progress[6] = 0;
        try {
            Phone.mode(2);
            Phone.waitForScreen(5, 13);
            assertEquals(1, RaceScreen.raceMode);
            // Only the first two rows are free: the list wraps over the locked ones both ways.
            if (row() != 0) Phone.press(Phone.DOWN);
            Phone.press(Phone.UP);
            assertEquals(1, row());
            Phone.press(Phone.DOWN);
            assertEquals(0, row());
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(5, 12);
            assertEquals(0, RaceScreen.gearSelect);
            // Back from the pre-race menu returns to the story list.
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(5, 13);
            // The second character's story has not been raced, so its intro (screen 19) comes
            // before the race.
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.waitForScreen(5, 19);
            assertEquals(6, RaceScreen.gearSelect);
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(4, -1);
            // The race scene receives the story mode and the chosen character.
            assertEquals(1, ((Number) Phone.field(LoadingScene.class, "gameMode")).intValue());
            assertEquals(6, ((Number) Phone.field(LoadingScene.class, "stageSelect")).intValue());
        } finally {
            progress[0] = saved[0];
            progress[6] = saved[1];
        }
    }

    // The highlighted row of the story list.
    private static int row() {
        return ((Number) Phone.own("selectedCar")).intValue();
    }

    @Test
    public void preRaceMenuRowsLeadToGarageShopAndListAndStopAtTheEnds() {
        Phone.start();
        int saved = LoadingScene.stageProgress[0];
        LoadingScene.stageProgress[0] = 1; // the story intro was seen (precondition)
        try {
            Phone.mode(2);
            Phone.waitForScreen(5, 13);
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(5, 12);
            // The top row is action 3, and UP there stays on it.
            assertEquals(3, Phone.act("mainSprite"));
            Phone.press(Phone.UP);
            assertEquals(3, Phone.act("mainSprite"));
            // One row down (action 2) leads to screen 8; two rows down lead to screen 11.
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.waitForScreen(5, 8);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(5, 12);
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.waitForScreen(5, 11);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(5, 12);
            // Four presses from the top stop at the last row, action 0.
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
            assertEquals(0, Phone.act("mainSprite"));
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(5, 13);
        } finally {
            LoadingScene.stageProgress[0] = saved;
        }
    }
}

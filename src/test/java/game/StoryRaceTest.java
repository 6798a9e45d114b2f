package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Story races (raceMode 1): the briefing, the required place, the result, the reward, the
 * progress through a series, the characters it unlocks and the way back to the menu.
 */
@RunWith(OnPhone.class)
public class StoryRaceTest {

    private int money;
    private int[] progress;
    private int[] unlocked;

    @Before
    public void keep() {
        Phone.start();
        money = RaceScreen.money;
        progress = (int[]) LoadingScene.stageProgress.clone();
        unlocked = (int[]) RaceScreen.unlockedCars.clone();
        RaceScreen.raceMode = 1;
    }

    @After
    public void restore() {
        GameCanvas.frameDelay = 45;
        Phone.start();
        RaceScreen.isConfirming = false;
        RaceScreen.money = money;
        System.arraycopy(progress, 0, LoadingScene.stageProgress, 0, progress.length);
        System.arraycopy(unlocked, 0, RaceScreen.unlockedCars, 0, unlocked.length);
    }

    // What the story list (state 13) leaves for a series at a given stage.
    private static int[] enter(int series, int stage) {
        RaceScreen.gearSelect = series;
        LoadingScene.stageProgress[series] = stage;
        Races.start();
        return GameConfig.stageLayouts[series][stage];
    }

    private static void pressUntilLine(int line) {
        while (Races.num("textId") < line) Phone.press(Phone.FIRE);
    }

    @Test
    public void briefingThenThirdPlaceOnAThirdPlaceStagePaysAndContinues() {
        int[] layout = enter(1, 0);
        // The briefing holds the countdown: fire shows the next line, the left soft key the end.
        assertEquals(layout[8], Races.num("textId"));
        Phone.press(Phone.FIRE);
        assertEquals(layout[8] + 1, Races.num("textId"));
        assertFalse((Boolean) Races.get(Races.scene(), "startReady"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(layout[9], Races.num("textId"));
        assertTrue((Boolean) Races.get(Races.scene(), "startReady"));
        Races.waitForStart();
        assertEquals(3, layout[7]);
        // Stars and item bags are picked up on the way, which these short races leave no time for.
        LoadingScene.bonusPoints = 4;
        LoadingScene.bagCount = 2;
        Races.finishIn(2);
        Races.skipEnding();
        assertTrue(LoadingScene.bonusPoints >= 4 && LoadingScene.bagCount >= 2);
        int reward = GameConfig.placeBonuses[2] + LoadingScene.bagCount * 18 + LoadingScene.bonusPoints * GameConfig.difficultyLevels[1];
        assertEquals(money + reward, RaceScreen.money);
        assertEquals(1, LoadingScene.stageProgress[1]);
        // No dialogue follows this stage: the key leaves for the pre-race menu of the next one.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 12);
    }

    @Test
    public void seriesTwosBriefingBeginsAfterTheLastLineOfSeriesSeven() {
        // Series 7's lines end with its failure line; series 2's follow it.
        int lastOfSeven = GameConfig.stageLayouts[7][0][12];
        enter(2, 0);
        assertTrue("first line " + Races.num("textId"), Races.num("textId") > lastOfSeven);
    }

    @Test
    public void oneBehindTheRequiredPlaceFailsWithItsDialogueAndBackToTheList() {
        int[] layout = enter(1, 0);
        Phone.press(Phone.SOFT_LEFT);
        Races.waitForStart();
        Races.finishIn(3);
        assertFalse((Boolean) Races.get(Races.scene(), "endingPlaying"));
        assertEquals(2, ((app.graphics.Sprite) Races.get(Races.scene(), "resultBanner")).index);
        // The result, then the stage's failure line, then the story list.
        Phone.press(Phone.FIRE);
        assertEquals(4, GameCanvas.currentScene);
        assertEquals(layout[12], Races.num("textId"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 13);
        assertEquals(money, RaceScreen.money);
        assertEquals(0, LoadingScene.stageProgress[1]);
    }

    @Test
    public void theSecondClearedStageOfSeriesZeroUnlocksACharacter() {
        int character = GameConfig.storyUnlocks[0][0];
        RaceScreen.unlockedCars[character] = 0;
        int[] layout = enter(0, 1);
        Phone.press(Phone.SOFT_LEFT);
        Races.waitForStart();
        Races.finishIn(0);
        Races.skipEnding();
        assertEquals(2, LoadingScene.stageProgress[0]);
        assertEquals(1, RaceScreen.unlockedCars[character]);
        assertTrue(RaceScreen.dialogOpen);
        assertEquals("新角色" + RaceScreen.menuTexts[character] + "可以选了！", Races.dialog());
        // The result, then the stage's closing dialogue one line a key, then the next stage.
        Phone.press(Phone.FIRE);
        assertEquals(layout[10], Races.num("textId"));
        pressUntilLine(layout[11]);
        assertEquals(4, GameCanvas.currentScene);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 12);
        // The news stays up in the menu until a key closes it.
        assertTrue(RaceScreen.dialogOpen);
        Phone.press(Phone.FIRE);
        assertFalse(RaceScreen.dialogOpen);
        assertEquals(12, Phone.menu());
    }

    @Test
    public void replayingSeriesSixDoesNotAnnounceItsCharacterAgain() {
        // Series 6 was cleared before, so its second character is unlocked; series 0's is not.
        RaceScreen.unlockedCars[GameConfig.storyUnlocks[1][1]] = 1;
        RaceScreen.unlockedCars[GameConfig.storyUnlocks[0][1]] = 0;
        enter(6, 3);
        Phone.press(Phone.SOFT_LEFT);
        Races.waitForStart();
        Races.finishIn(0);
        Races.skipEnding();
        assertEquals(4, LoadingScene.stageProgress[6]);
        assertFalse(RaceScreen.dialogOpen);
        assertEquals(0, RaceScreen.unlockedCars[GameConfig.storyUnlocks[0][1]]);
    }

    @Test
    public void clearingTheLastStageEndsTheSeriesAndStartsItAgain() {
        int[] layout = enter(1, 1);
        // This stage has no briefing, so the countdown runs at once.
        assertEquals(-1, layout[8]);
        assertTrue((Boolean) Races.get(Races.scene(), "startReady"));
        Races.waitForStart();
        Races.finishIn(0);
        Races.skipEnding();
        assertEquals(0, LoadingScene.stageProgress[1]);
        Phone.press(Phone.FIRE);
        pressUntilLine(layout[11]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 13);
    }
}

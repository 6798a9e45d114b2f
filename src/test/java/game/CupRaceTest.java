package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Cups (raceMode 2): four races scored by place, the pre-race menu between them, the reward,
 * podium, stars and unlocks after the fourth, and giving a cup up.
 */
@RunWith(OnPhone.class)
public class CupRaceTest {

    private int money;
    private int[] unlocked;
    private boolean extrasLocked, demo;
    private short[][][] best = new short[4][3][2];

    @Before
    public void keep() {
        Phone.start();
        money = RaceScreen.money;
        // The array is cloned because restore copies back into this same array; holding only the
        // reference would keep the test's changes.
        unlocked = (int[]) RaceScreen.unlockedCars.clone();
        extrasLocked = RaceScreen.extrasLocked;
        demo = RaceScreen.isDemo;
        // Copied into an array of the test's own, for the same reason as the clone above.
        copy(RaceScreen.cupResults, best);
        // A fresh cup, as the cup list leaves it, with the first car and driver.
        RaceScreen.cupInProgress = false;
        LoadingScene.resetCup();
        RaceScreen.raceMode = 2;
        RaceScreen.gearSelect = 0;
        RaceScreen.gearSelect2 = 0;
    }

    @After
    public void restore() {
        GameCanvas.frameDelay = 45;
        Phone.start();
        RaceScreen.cupInProgress = false;
        RaceScreen.isConfirming = false;
        LoadingScene.resetCup();
        RaceScreen.money = money;
        // The saved values are copied into the existing array rather than replacing it.
        System.arraycopy(unlocked, 0, RaceScreen.unlockedCars, 0, unlocked.length);
        RaceScreen.extrasLocked = extrasLocked;
        RaceScreen.isDemo = demo;
        copy(best, RaceScreen.cupResults);
    }

    private static void copy(short[][][] from, short[][][] to) {
        for (int i = 0; i < from.length; i++)
            for (int j = 0; j < from[i].length; j++) System.arraycopy(from[i][j], 0, to[i][j], 0, from[i][j].length);
    }

    private static int[] points() {
        // Row 3 of cupGrid holds each car's cup points; index 0 is the player.
        return ((int[][]) Phone.field(LoadingScene.class, "cupGrid"))[3];
    }

    // Races one cup race to the given place and goes through its result screens.
    private static void race(int place, int menu) {
        Races.start();
        Races.waitForStart();
        // A star and an item bag picked up, which these short races leave no time for.
        LoadingScene.bonusPoints = 1;
        LoadingScene.bagCount = 1;
        Races.finishIn(place);
        Races.skipEnding();
        // Until the race ends: it stops running at once, before the menu takes over.
        while (LoadingScene.running) Phone.press(Phone.FIRE);
        // Screen (5, 12) is the pre-race menu between races. Screen (5, 9) is reached after the
        // fourth race and after giving up a cup.
        Phone.waitForScreen(5, menu);
    }

    private static int sum(int[] a) {
        int s = 0;
        for (int i = 0; i < a.length; i++) s += a[i];
        return s;
    }

    @Test
    public void fourRacesScoreByPlaceThenPayRateAndOpenTheTopClass() {
        RaceScreen.raceSpeedIdx = 1;
        RaceScreen.selectedCup = 0;
        // The other two cups of this class were won before, so winning this one opens 250cc.
        RaceScreen.extrasLocked = true;
        RaceScreen.cupResults[1][1][0] = 0;
        RaceScreen.cupResults[1][2][0] = 0;
        RaceScreen.cupResults[1][0][0] = -1;
        RaceScreen.cupResults[1][0][1] = -1;
        GameCanvas.frameDelay = 20;
        // The player finishes first, second, first, first.
        int[] places = {0, 1, 0, 0};
        int mine = 0;
        for (int race = 0; race < 4; race++) {
            race(places[race], race < 3 ? 12 : 9);
            // stage is selectedCup * 4 + the race's index in the cup.
            assertEquals(race, LoadingScene.stage);
            mine += GameConfig.rankPoints[places[race]];
            assertEquals(mine, points()[0]);
            // Each race hands out 37 points across the six cars.
            assertEquals(37 * (race + 1), sum(points()));
            // The cup stays in progress until its fourth race ends.
            assertEquals(race < 3, RaceScreen.cupInProgress);
        }
        int[] totals = (int[]) Phone.field(LoadingScene.class, "bonusTotals");
        // Each race sets one star and one bag, so four races give at least four of each.
        assertTrue(totals[0] >= 4 && totals[1] >= 4);
        assertEquals(money + GameConfig.placeBonuses[0] + totals[1] * 18 + totals[0] * GameConfig.difficultyLevels[1], RaceScreen.money);
        // 38 points: first overall, two stars.
        assertArrayEquals(new short[]{0, 2}, RaceScreen.cupResults[1][0]);
        assertFalse(RaceScreen.extrasLocked);
        assertTrue(RaceScreen.dialogOpen);
        assertEquals("250CC模式和任务赛开启了！", Races.dialog());
    }

    /**
     * Stands for races 2 and 3 of the cup, so that the next race is the last: running them would
     * go through nothing the first race did not. Car i finished both in place placeOf[i], each
     * in the class's time limit for its stage.
     */
    private static void skipTwoRaces(int[] placeOf) {
        int[] totals = (int[]) Phone.field(LoadingScene.class, "bonusTotals");
        for (int i = 0; i < placeOf.length; i++) points()[i] += 2 * GameConfig.rankPoints[placeOf[i]];
        for (int k = 1; k <= 2; k++) totals[2 + k] = GameConfig.targetTimes[RaceScreen.raceSpeedIdx][(RaceScreen.selectedCup << 2) + k][1];
        Races.set(LoadingScene.class, "cupRace", Integer.valueOf(2));
    }

    @Test
    public void winningTheTopClassInTimeGivesThreeStarsAndTheLastCharacter() {
        RaceScreen.raceSpeedIdx = 2;
        RaceScreen.selectedCup = 2;
        // The other two cups of the top class were won before; the last character is locked.
        RaceScreen.isDemo = false;
        RaceScreen.unlockedCars[8] = 0;
        RaceScreen.cupResults[2][0][0] = 0;
        RaceScreen.cupResults[2][1][0] = 0;
        RaceScreen.cupResults[2][2][0] = -1;
        RaceScreen.cupResults[2][2][1] = -1;
        GameCanvas.frameDelay = 20;
        race(0, 12);
        // Car i finishes in place i in both skipped races, so the player wins them.
        skipTwoRaces(new int[]{0, 1, 2, 3, 4, 5});
        race(0, 9);
        // Cup 2, fourth race: 2 * 4 + 3 = 11.
        assertEquals(11, LoadingScene.stage);
        // Four wins give 40 points.
        assertEquals(40, points()[0]);
        // A win in the time limit earns three stars.
        assertArrayEquals(new short[]{0, 3}, RaceScreen.cupResults[2][2]);
        assertTrue(RaceScreen.isDemo);
        assertEquals(1, RaceScreen.unlockedCars[8]);
        assertEquals("新角色“" + RaceScreen.menuTexts[8] + "”可以选择了！", Races.dialog());
    }

    @Test
    public void lastOverallKeepsTheBetterStoredPlaceAndStars() {
        RaceScreen.raceSpeedIdx = 0;
        RaceScreen.selectedCup = 1;
        // An earlier run of this cup ended second overall with three stars.
        RaceScreen.cupResults[0][1][0] = 1;
        RaceScreen.cupResults[0][1][1] = 3;
        GameCanvas.frameDelay = 20;
        race(5, 12);
        // The player is last in the skipped races as well.
        skipTwoRaces(new int[]{5, 0, 1, 2, 3, 4});
        race(5, 9);
        int[] totals = (int[]) Phone.field(LoadingScene.class, "bonusTotals");
        // The place bonus is paid even for last overall.
        assertEquals(money + GameConfig.placeBonuses[5] + totals[1] * 18 + totals[0] * GameConfig.difficultyLevels[0], RaceScreen.money);
        // The stored second place and three stars outrank the new result, so they stay.
        assertArrayEquals(new short[]{1, 3}, RaceScreen.cupResults[0][1]);
        // No unlock follows, so no dialog opens.
        assertFalse(RaceScreen.dialogOpen);
    }

    @Test
    public void givingUpInThePreRaceMenuClearsTheCup() {
        RaceScreen.raceSpeedIdx = 0;
        RaceScreen.selectedCup = 1;
        race(2, 12);
        assertTrue(RaceScreen.cupInProgress);
        // Leaving the pre-race menu (bottom row) during a cup asks first.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(12, Phone.menu());
        assertEquals("退出杯赛成绩将无效，确定退出？", Races.dialog());
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 9);
        assertFalse(RaceScreen.cupInProgress);
        // Giving up clears every car's points.
        assertEquals(0, sum(points()));
        // The next race is the first of a new cup.
        Races.start();
        // Stage 4 is the first race of cup 1.
        assertEquals(4, LoadingScene.stage);
    }

    @Test
    public void quittingTheSecondRaceFromThePauseMenuClearsTheCup() {
        RaceScreen.raceSpeedIdx = 0;
        RaceScreen.selectedCup = 1;
        race(2, 12);
        Races.start();
        // Stage 5 is the second race of cup 1, so this is the cup's second race.
        assertEquals(5, LoadingScene.stage);
        Races.waitForStart();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the pause menu", new Phone.Condition() {
            public boolean holds() {
                return RaceScreen.isStarted;
            }
        });
        // Up from the first row wraps to the last, quit, which asks first in a cup.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals("退出杯赛成绩将无效，确定退出吗？", Races.dialog());
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 9);
        assertFalse(RaceScreen.cupInProgress);
        assertEquals(0, sum(points()));
        // cupRace returns to -1 once the cup is cleared.
        assertEquals(-1, Races.num("cupRace"));
    }
}

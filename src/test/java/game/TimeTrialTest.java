package game;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Time trial (raceMode 3): three laps alone on a track, timed by the race clock, then a result
 * screen that keeps records, gives stars and returns to the track list.
 */
@RunWith(OnPhone.class)
public class TimeTrialTest {

    @After
    public void restore() {
        GameCanvas.frameDelay = 45;
    }

    // The 18 record ints of a speed class on stage 0 (track 0, variant 0).
    private static int[] slot(int speed) {
        int[] all = (int[]) Phone.field(LoadingScene.class, "savedRecords");
        int[] r = new int[18];
        System.arraycopy(all, speed * 216, r, 0, 18);
        return r;
    }

    // Stores a record slot, as an earlier run (or none, all zero) would have left it.
    private static void setSlot(int speed, int[] r) {
        System.arraycopy(r, 0, (int[]) Phone.field(LoadingScene.class, "savedRecords"), speed * 216, 18);
    }

    private static int[] laps() {
        return ((int[]) Phone.field(LoadingScene.class, "bestTimes")).clone();
    }

    // Chooses track 0, variant 0, a speed class, kart 3 and driver 5 as the selection screens do.
    private static void startTrial(int speed) {
        Phone.start();
        RaceScreen.raceMode = 3;
        RaceScreen.selectedTrack = 0;
        RaceScreen.trackVariant = 0;
        RaceScreen.raceSpeedIdx = speed;
        RaceScreen.gearSelect = 3;
        RaceScreen.gearSelect2 = 5;
        Races.start();
    }

    // The ending plays first; a key ends its loop, then key (fire or left soft) leaves.
    private static void leave(int key) {
        Phone.waitFor("the ending loop", new Phone.Condition() {
            public boolean holds() {
                return ((app.graphics.Sprite) Races.get(Races.scene(), "endingSprite")).index == 1;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor("the result", new Phone.Condition() {
            public boolean holds() {
                return !((Boolean) Races.get(Races.scene(), "endingPlaying")).booleanValue();
            }
        });
        Phone.press(key);
        Phone.waitForScreen(5, 10);
    }

    @Test
    public void threeLapsAreTimedRecordedRatedSavedThenBackToTheTrackList() {
        // No record and no stars yet for 50cc on stage 0; two items in the bag as the shop
        // leaves them (ids 39 and 42 are items 0 and 3).
        setSlot(0, new int[18]);
        RaceScreen.timeTrialStars[0][0] = 0;
        RaceScreen.equippedIds = new int[]{39, 42, -1, -1, -1};
        startTrial(0);
        GameCanvas.frameDelay = 1;
        long begun = System.currentTimeMillis();
        Races.waitState(4);
        long wall = System.currentTimeMillis() - begun;
        int[] laps = laps();
        long total = Races.num("raceTimeTicks");
        // Each lap is the race time since the previous one; the clock adds each frame's time.
        Assert.assertEquals(total, laps[0] + laps[1] + laps[2]);
        Assert.assertTrue(laps[0] > 0 && laps[1] > 0 && laps[2] > 0);
        Assert.assertTrue(total + " ms raced in " + wall + " ms", total <= wall + 100);
        // Every lap beat the 41990 ms target: all are records, and so is the total; both record
        // runs name kart 3, driver 5 and the two items.
        int[] r = slot(0);
        int[] run = {3, 5, 0, 3, -1, -1, -1};
        Assert.assertArrayEquals(new int[]{laps[0], laps[1], laps[2], (int) total}, new int[]{r[0], r[1], r[2], r[3]});
        for (int i = 0; i < 7; i++) {
            Assert.assertEquals(run[i], r[4 + i]);
            Assert.assertEquals(run[i], r[11 + i]);
        }
        Assert.assertEquals(3, Races.num("earnedStars"));
        Assert.assertEquals(3, RaceScreen.timeTrialStars[0][0]);
        // Saved: the stored game read back restores the record and the stars.
        setSlot(0, new int[18]);
        RaceScreen.timeTrialStars[0][0] = 0;
        LoadingScene.loadGame();
        Assert.assertArrayEquals(r, slot(0));
        Assert.assertEquals(3, RaceScreen.timeTrialStars[0][0]);
        leave(Phone.FIRE);
    }

    @Test
    public void recordsNotBeatenStayAndALapRecordFallsAlone() {
        // An earlier run by kart 8 and driver 7 with item 4 holds laps of 1, 1 and 41000 ms and
        // a total of 1000 ms; three stars were won before.
        int[] old = {1, 1, 41000, 1000, 8, 7, 4, -1, -1, -1, -1, 8, 7, 4, -1, -1, -1, -1};
        setSlot(0, old);
        RaceScreen.timeTrialStars[0][0] = 3;
        startTrial(0);
        GameCanvas.frameDelay = 1;
        Races.waitState(4);
        int[] laps = laps();
        int[] r = slot(0);
        // Only the third lap record falls; neither the best lap nor the total is new, so the
        // record runs stay those of kart 8, and the screen shows the old bests.
        int[] expected = old.clone();
        expected[2] = laps[2];
        Assert.assertArrayEquals(expected, r);
        Assert.assertEquals(1, Races.num("bestLapTime"));
        Assert.assertEquals(1000, Races.num("bestTotalTime"));
        Assert.assertEquals(3, RaceScreen.timeTrialStars[0][0]);
        leave(Phone.SOFT_LEFT);
    }

    /**
     * Lets the race clock run past ms with long frames (the clock is real time; long frames keep
     * the work small and the player far from the line), then cuts the lap short.
     */
    private static void slowLapUntil(long ms) {
        GameCanvas.frameDelay = 900;
        long end = System.currentTimeMillis() + ms + 60000L;
        while (Races.num("raceTimeTicks") <= ms) {
            Assert.assertTrue("race clock stuck", System.currentTimeMillis() < end);
            Phone.sleep(100);
        }
        GameCanvas.frameDelay = 5;
        Races.shortLap();
    }

    // Laps cut short (the player moved just before the line) take a few frames of 5 ms. The
    // lap and total targets of 250cc on stage 0 are 2367 and 72320 ms.

    @Test
    public void twoStarsWhenTheTotalBeatsItsTargetButNotEveryLapDoes() {
        int[] target = GameConfig.targetTimes[2][0];
        // No record; one star so far.
        setSlot(2, new int[18]);
        RaceScreen.timeTrialStars[2][0] = 1;
        startTrial(2);
        Races.clockRuns();
        slowLapUntil(target[0]);
        Races.waitLap(1);
        // The race clock stands still in the pause menu.
        Races.pause();
        long stopped = Races.num("raceTimeTicks");
        Phone.sleep(300);
        Assert.assertEquals(stopped, Races.num("raceTimeTicks"));
        Races.beforeLine(65536L);
        Races.resume();
        Races.waitLap(2);
        Races.shortLap();
        Races.waitState(4);
        int[] laps = laps();
        long total = Races.num("raceTimeTicks");
        Assert.assertTrue(laps[0] > target[0] && laps[1] < target[0] && laps[2] < target[0] && total < target[1]);
        Assert.assertEquals(2, Races.num("earnedStars"));
        Assert.assertEquals(2, RaceScreen.timeTrialStars[2][0]);
        // An empty lap record starts at the target, and only a faster lap replaces it.
        int[] r = slot(2);
        Assert.assertArrayEquals(new int[]{target[0], laps[1], laps[2], (int) total}, new int[]{r[0], r[1], r[2], r[3]});
        leave(Phone.FIRE);
    }

    @Test
    public void oneStarWhenSomeLapsBeatTheirTargetButTheTotalDoesNot() {
        int[] target = GameConfig.targetTimes[2][0];
        // No record; two stars won before.
        setSlot(2, new int[18]);
        RaceScreen.timeTrialStars[2][0] = 2;
        startTrial(2);
        Races.clockRuns();
        GameCanvas.frameDelay = 5;
        Races.shortLap();
        Races.waitLap(1);
        // Over 72 s.
        slowLapUntil(target[1]);
        Races.waitLap(2);
        Races.shortLap();
        Races.waitState(4);
        int[] laps = laps();
        long total = Races.num("raceTimeTicks");
        Assert.assertTrue(laps[0] < target[0] && laps[1] > target[0] && laps[2] < target[0] && total > target[1]);
        Assert.assertEquals(1, Races.num("earnedStars"));
        // Stars are never lowered.
        Assert.assertEquals(2, RaceScreen.timeTrialStars[2][0]);
        // The total is no record: its slot holds the target, and no run is named for it.
        int[] r = slot(2);
        Assert.assertEquals(target[1], r[3]);
        Assert.assertEquals(0, r[11]);
        leave(Phone.FIRE);
    }
}

package game;

import game.track.Game;
import game.track.SpriteBase;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Star missions (raceMode 4): a mission of GameConfig.starMissions, collect its stars within
 * its time (RaceScreen.showStarMissions is always set, so the lap missions of GameConfig.lapMissions
 * are never chosen). A win keeps the best time left and the stars; the keys after the result lead
 * back to the list or restart.
 */
@RunWith(OnPhone.class)
public class StarMissionTest {

    @After
    public void restore() {
        Phone.canvas().keyReleased(Phone.DOWN);
        GameCanvas.frameDelay = 45;
    }

    private static int[][][] missionRecords() {
        return (int[][][]) Phone.field(LoadingScene.class, "missionRecords");
    }

    private static boolean won() {
        return ((Boolean) Phone.field(LoadingScene.class, "winFlag")).booleanValue();
    }

    private static int timeLeft() {
        return (int) Races.num("timeLeft");
    }

    /**
     * Chooses mission sub of track 0's eight as the track and mission screens do. The bag is
     * empty.
     */
    private static void startMission(int sub) {
        Phone.start();
        RaceScreen.raceMode = 4;
        RaceScreen.selectedTrack = 0;
        RaceScreen.missionChoice = sub;
        RaceScreen.equippedIds = new int[]{-1, -1, -1, -1, -1};
        Races.start();
    }

    // Holds the brake (down) until the mission clock shows no more than ms, then drives on fast.
    private static void brakeUntil(final int ms) {
        Phone.canvas().keyPressed(Phone.DOWN);
        GameCanvas.frameDelay = 50;
        Phone.waitFor("the mission clock", new Phone.Condition() {
            public boolean holds() {
                return timeLeft() <= ms;
            }
        });
        Phone.canvas().keyReleased(Phone.DOWN);
        GameCanvas.frameDelay = 1;
    }

    private static int[] row(int... values) {
        int[] r = {0, 0, 0, -1, -1, -1, -1, -1};
        System.arraycopy(values, 0, r, 0, values.length);
        return r;
    }

    @Test
    public void starMissionIsWonByItsStarsAloneAndSavedThenFireGoesToTheMissionList() {
        // No earlier result for mission 1 of track 0.
        missionRecords()[0][1] = row();
        RaceScreen.missionStars[0][1] = 0;
        startMission(1);
        // starMissions row 1: driver 4 in kart 9 on stage 0 from section 115, 6 stars in 15 s.
        Unit p = (Unit) Game.player;
        Assert.assertArrayEquals(new int[]{0, 115, 4, 9, 15000, 6},
                new int[]{LoadingScene.stage, p.segmentIndex, p.frontSprite.getId(), p.backSprite.getId(), (int) Races.num("timeLimit"), (int) Races.num("targetScore")});
        GameCanvas.frameDelay = 1;
        Races.waitState(5);
        Assert.assertTrue(won());
        // Only mission stars (layer 5) were taken and counted; the plain stars (layer 0) on the
        // same stretch of road are off.
        int mission = 0, plain = 0;
        for (int i = 0; i < LoadingScene.trackObjects.size(); i++) {
            SpriteBase o = (SpriteBase) LoadingScene.trackObjects.elementAt(i);
            if (!o.active && o.layer == 5) mission++;
            if (!o.active && o.layer == 0) plain++;
        }
        Assert.assertEquals(6, LoadingScene.bonusPoints);
        Assert.assertEquals(6, mission);
        Assert.assertEquals(0, plain);
        // Record: the time left, kart slot 1 (sprite 9), driver 4, no items. Under 70% of the
        // time used gives three stars.
        int left = timeLeft();
        Assert.assertTrue(left > 0 && left < 15000);
        Assert.assertArrayEquals(row(left, 1, 4), missionRecords()[0][1]);
        Assert.assertEquals(3, RaceScreen.missionStars[0][1]);
        Assert.assertEquals(0, ((app.graphics.Sprite) Races.get(Races.scene(), "resultBanner")).index);
        // Saved: the stored game read back restores both.
        missionRecords()[0][1] = row();
        RaceScreen.missionStars[0][1] = 0;
        LoadingScene.loadGame();
        Assert.assertArrayEquals(row(left, 1, 4), missionRecords()[0][1]);
        Assert.assertEquals(3, RaceScreen.missionStars[0][1]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 18);
    }

    @Test
    public void twoStarsForUsingUnder85PercentAndMoreTimeLeftReplacesTheRecord() {
        // An earlier win left 1 s and one star.
        missionRecords()[0][1] = row(1000, 0, 0);
        RaceScreen.missionStars[0][1] = 1;
        startMission(1);
        // Standing still until 4.2 of the 15 s are left, then collecting the stars, uses 70-85%.
        brakeUntil(4200);
        Races.waitState(5);
        Assert.assertTrue(won());
        int left = timeLeft();
        Assert.assertEquals(2, Races.num("earnedStars"));
        Assert.assertEquals(2, RaceScreen.missionStars[0][1]);
        Assert.assertArrayEquals(row(left, 1, 4), missionRecords()[0][1]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5, 18);
    }

    @Test
    public void oneStarForUsing85PercentAndLessTimeLeftKeepsTheRecordAndTheStars() {
        // An earlier win left 14 s, by kart 8 and driver 7 with item 4, for three stars.
        int[] best = row(14000, 8, 7);
        best[3] = 4;
        missionRecords()[0][1] = best.clone();
        RaceScreen.missionStars[0][1] = 3;
        startMission(1);
        // Standing still until 2 s are left uses over 85%.
        brakeUntil(2000);
        Races.waitState(5);
        Assert.assertTrue(won());
        Assert.assertEquals(1, Races.num("earnedStars"));
        Assert.assertEquals(3, RaceScreen.missionStars[0][1]);
        Assert.assertArrayEquals(best, missionRecords()[0][1]);
        // The screen shows the kept best.
        Assert.assertEquals(14000, Races.num("bestTimeLeft"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(5, 18);
    }

    @Test
    public void starMissionLostWhenTheClockRunsOutThenLeftSoftRestartsIt() {
        missionRecords()[0][1] = row();
        RaceScreen.missionStars[0][1] = 0;
        startMission(1);
        // Standing still for the whole 15 s.
        Phone.canvas().keyPressed(Phone.DOWN);
        GameCanvas.frameDelay = 100;
        Races.waitState(5);
        Phone.canvas().keyReleased(Phone.DOWN);
        GameCanvas.frameDelay = 45;
        Assert.assertFalse(won());
        Assert.assertEquals(0, timeLeft());
        Assert.assertEquals(1, ((app.graphics.Sprite) Races.get(Races.scene(), "resultBanner")).index);
        Assert.assertArrayEquals(row(), missionRecords()[0][1]);
        Assert.assertEquals(0, RaceScreen.missionStars[0][1]);
        // Fire does nothing after a loss; left soft loads the same mission afresh.
        Phone.press(Phone.FIRE);
        Assert.assertEquals(5, Races.num("state"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the mission again", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.currentScene == 4 && !GameCanvas.progressActive && Races.num("state") == 0;
            }
        });
        Assert.assertTrue(LoadingScene.running);
        Assert.assertEquals(15000, timeLeft());
        Assert.assertEquals(0, LoadingScene.bonusPoints);
        Assert.assertEquals(115, Game.player.segmentIndex);
    }

    // The track list (state 10) rates each track by the worst of its eight missions.
    @Test
    public void aTrackIsRatedByAllItsMissionsWhicheverVariantWasChosenLast() {
        Phone.start();
        short[] kept = (short[]) RaceScreen.missionStars[0].clone();
        int variant = RaceScreen.trackVariant;
        try {
            // Track 0: its first two missions won with three stars, the other six with one; no
            // other track has any. A time trial on a track's second variant leaves trackVariant 1.
            for (int i = 0; i < kept.length; i++) RaceScreen.missionStars[0][i] = (short) (i < 2 ? 3 : i < 8 ? 1 : -1);
            RaceScreen.trackVariant = 1;
            RaceScreen.raceMode = 4;
            Phone.show(10);
            Phone.waitForScreen(5, 10);
            Phone.sleep(500);
            // The rating sprite shows the last rating drawn: track 0's.
            Assert.assertEquals(1, ((app.graphics.Sprite) Phone.field(RaceScreen.class, "cursorSprite")).index);
        } finally {
            System.arraycopy(kept, 0, RaceScreen.missionStars[0], 0, kept.length);
            RaceScreen.trackVariant = variant;
            Phone.start();
        }
    }
}

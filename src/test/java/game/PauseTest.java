package game;

import app.graphics.Sprite;
import app.util.SoundPlayer;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The pause menu that the left soft key opens in a race: menu 14 in time trials (and story and
 * star races), menu 15 in the tutorial and cups.
 */
@RunWith(OnPhone.class)
public class PauseTest {

    @Test
    public void continueGoesOnWithTheRaceAndItsMusic() {
        race(3);
        openPause(14);
        // Row 1 is continue.
        moveTo(1);
        Assert.assertFalse("the music pauses", MenuTest.musicPlays());
        long t = raceTime();
        Phone.sleep(300);
        // While the menu is open, the race clock stands still.
        Assert.assertEquals("the race stands still", t, raceTime());
        Phone.press(Phone.FIRE);
        Assert.assertFalse(RaceScreen.pauseOpen);
        // Waits for the clock to pass t instead of sleeping for a fixed time.
        waitForRaceTimeAfter(t);
        Assert.assertTrue("the music goes on", MenuTest.musicPlays());

        // The right soft key closes the menu the same way.
        openPause(14);
        Phone.press(Phone.SOFT_RIGHT);
        Assert.assertFalse(RaceScreen.pauseOpen);
        Assert.assertTrue(MenuTest.musicPlays());
    }

    @Test
    public void aKeyWhileThePauseMenuOpensLeavesItWhole() {
        race(3);
        waitForRaceTimeAfter(0);
        // The placeholder menu opens in two frames; slow frames give a key the time to land in
        // the opening, as a player's does in a longer one.
        GameCanvas.frameDelay = 400;
        try {
            GameCanvas canvas = Phone.canvas();
            canvas.keyPressed(Phone.SOFT_LEFT);
            Phone.waitFor("the pause menu", new Phone.Condition() {
                public boolean holds() {
                    return RaceScreen.pauseOpen;
                }
            });
            canvas.keyReleased(Phone.SOFT_LEFT);
            // Up lands while the menu is opening.
            Phone.press(Phone.UP);
        } finally {
            GameCanvas.frameDelay = 45;
        }
        // A row in 1..5 means the key left the menu usable, and the race is still on.
        Assert.assertTrue("a row is chosen", panel().index >= 1 && panel().index <= 5);
        Assert.assertTrue(RaceScreen.isStarted);
    }

    @Test
    public void settingsAndHelpComeBackToThePauseMenu() {
        race(3);
        openPause(14);
        moveTo(2);
        Phone.press(Phone.FIRE);
        // Row 2 opens the settings as menu 4; fire there goes back to the pause menu.
        Assert.assertEquals(4, Phone.menu());
        Phone.press(Phone.FIRE);
        openPause(14);
        Assert.assertEquals("the row is kept", 2, panel().index);
        moveTo(3);
        Phone.press(Phone.FIRE);
        Assert.assertEquals(3, Phone.menu());
        // Right turns a help page, and fire goes back.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        openPause(14);
        Assert.assertEquals(3, panel().index);
        Assert.assertTrue("still paused", RaceScreen.pauseOpen);
    }

    @Test
    public void restartBuildsTheRaceAgain() {
        race(3);
        // Compared by identity: only a newly built race counts as a restart.
        final Object before = MenuTest.instanceField(Phone.canvas(), "subScene");
        openPause(14);
        moveTo(4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("a new race", new Phone.Condition() {
            public boolean holds() {
                return MenuTest.instanceField(Phone.canvas(), "subScene") != before;
            }
        });
        // The new race starts loading at once, and it loads for seconds.
        Phone.sleep(100);
        Phone.waitForScreen(4, -1);
        Assert.assertFalse(RaceScreen.pauseOpen);
        // A clock under 1000 is a new race's clock, not the old one carrying on.
        Assert.assertTrue(raceTime() < 1000);
        Phone.waitFor("the race music", new Phone.Condition() {
            public boolean holds() {
                return MenuTest.musicPlays();
            }
        });
    }

    @Test
    public void quitAsksThenGoesBackToTheTrackList() {
        race(3);
        openPause(14);
        moveTo(5);
        Phone.press(Phone.FIRE);
        Assert.assertTrue("asks first", RaceScreen.dialogOpen);
        // The right soft key declines and keeps the pause menu open.
        Phone.press(Phone.SOFT_RIGHT);
        Assert.assertFalse(RaceScreen.dialogOpen);
        Assert.assertTrue("still paused", RaceScreen.pauseOpen);
        // The row is kept, so the first fire asks again and the second confirms.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(5, 10);
        Assert.assertTrue("the menu music", MenuTest.musicPlays());
    }

    @Test
    public void theFireHeldToQuitIsNotReadAgainByTheScreenItReturnsTo() {
        race(0);
        openPause(15);
        moveTo(4);
        Phone.press(Phone.FIRE);
        // The confirming fire held, as a player holds it, until the mode list has loaded.
        Phone.canvas().keyPressed(Phone.FIRE);
        Phone.waitFor("the menu", new Phone.Condition() {
            public boolean holds() {
                // The menu is loaded once the scene is 5 and no loading is in progress.
                return GameCanvas.currentScene == 5 && !GameCanvas.progressActive;
            }
        });
        // The fire stays held on the loaded menu; if it were read again, it would choose a mode.
        Phone.sleep(300);
        Phone.canvas().keyReleased(Phone.FIRE);
        Phone.sleep(300);
        Assert.assertEquals("the mode list", 1, Phone.menu());
    }

    @Test
    public void quittingACupVoidsItAndGoesBackToTheCupList() {
        race(2);
        openPause(15);
        moveTo(1);
        Phone.press(Phone.FIRE);
        Assert.assertFalse("continue", RaceScreen.pauseOpen);
        Assert.assertTrue("the music goes on", MenuTest.musicPlays());
        openPause(15);
        moveTo(4);
        Phone.press(Phone.FIRE);
        Assert.assertTrue("asks first", RaceScreen.dialogOpen);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 9);
        // −1 means no cup race is in progress, so the cup starts from its first race.
        Assert.assertEquals("the cup starts over", -1, ((Integer) Phone.field(LoadingScene.class, "cupRace")).intValue());
    }

    /**
     * Starts a race of a mode (2 cup, 3 time trial) from the pre-race menu, with the choices the
     * selection screens would leave: the first speed, cup, character, kart, track and variant.
     */
    static void race(int mode) {
        Phone.start();
        Races.choose(mode);
        // The music is on, as the sound question at the start leaves it.
        SoundPlayer.musicEnabled = true;
        SoundPlayer.setVolume(60);
        Races.start();
    }

    // Presses the left soft key once the countdown lets it, and waits for the menu's opening.
    static void openPause(final int menu) {
        Phone.waitFor("pause menu " + menu, new Phone.Condition() {
            public boolean holds() {
                // Presses again on each check until the menu opens, because the countdown ignores
                // the key; it never presses while the menu is open, which would close it.
                if (!RaceScreen.pauseOpen) Phone.press(Phone.SOFT_LEFT);
                // isStarted confirms the countdown is over, so the menu did not open on a race
                // that had not started.
                return RaceScreen.pauseOpen && Phone.menu() == menu && RaceScreen.isStarted;
            }
        });
    }

    static Sprite panel() {
        return MenuTest.sprite("panelSprite");
    }

    // The menu opens on the row last chosen; down moves on, wrapping.
    private static void moveTo(int row) {
        // Five presses reach any row of a five-row menu, since down wraps.
        for (int i = 0; i < 5 && panel().index != row; i++) Phone.press(Phone.DOWN);
        Assert.assertEquals(row, panel().index);
    }

    static long raceTime() {
        return ((Long) Phone.field(LoadingScene.class, "raceTimeTicks")).longValue();
    }

    static void waitForRaceTimeAfter(final long t) {
        Phone.waitFor("the race clock", new Phone.Condition() {
            public boolean holds() {
                return raceTime() > t;
            }
        });
    }
}

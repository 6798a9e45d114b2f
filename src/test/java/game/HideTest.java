package game;

import app.util.GameUtils;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The game hidden by another screen of the phone (a call, say) and shown again: MicroEmulator
 * then calls the canvas' hideNotify and showNotify; or hidden by minimising MicroEmulator's
 * window, when it calls the MIDlet's pauseApp and startApp. The game waits on its pause screen
 * until fire (or the '5' key, or the left soft key) is pressed.
 */
@RunWith(OnPhone.class)
public class HideTest {

    @After
    public void leaveThePauseScreen() {
        // A test that fails on the pause screen would otherwise leave the next test paused.
        if (GameUtils.paused) Phone.press(Phone.FIRE);
    }

    @Test
    public void aHiddenMenuWaitsForFireThenGoesOnWithItsMusic() {
        Phone.start();
        // The row is kept so the test can check that the resuming fire does not also move or
        // choose in the menu.
        int row = MenuTest.sprite("panelSprite").index;
        hide();
        Assert.assertFalse("the music pauses", MenuTest.musicPlays());
        show();
        Assert.assertTrue("the pause screen", GameUtils.paused);
        // On the pause screen, any key but the resuming ones changes nothing.
        Phone.press(Phone.DOWN);
        Assert.assertTrue("only fire goes on", GameUtils.paused);
        Assert.assertEquals(row, MenuTest.sprite("panelSprite").index);
        Phone.press(Phone.FIRE);
        Assert.assertFalse(GameUtils.paused);
        Assert.assertEquals("the fire is not a menu choice", 0, Phone.menu());
        Assert.assertEquals(row, MenuTest.sprite("panelSprite").index);
        Assert.assertTrue("the music goes on", MenuTest.musicPlays());
    }

    @Test
    public void aMinimisedRaceStandsStillUntilResumed() throws Exception {
        PauseTest.race(3);
        PauseTest.waitForRaceTimeAfter(0);
        // MicroEmulator calls the MIDlet's pauseApp when its window is minimised, and its
        // startApp when the window is restored.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(MainMidlet.instance);
        phone.pauseApp();
        // Two readings 300 ms apart: a clock that ran while hidden would differ between them.
        Phone.sleep(300);
        long t = PauseTest.raceTime();
        Phone.sleep(300);
        Assert.assertEquals("the race stands still while hidden", t, PauseTest.raceTime());
        Assert.assertFalse("the music pauses", MenuTest.musicPlays());
        phone.startApp();
        // After startApp, the pause screen is up until a resuming key is pressed; down is not one
        // of them.
        Phone.press(Phone.DOWN);
        Assert.assertTrue("the pause screen", GameUtils.paused);
        Assert.assertEquals("the race stands still", t, PauseTest.raceTime());
        // In a race, the left soft key normally opens the pause menu; here it only resumes.
        Phone.press(Phone.SOFT_LEFT);
        Assert.assertFalse(GameUtils.paused);
        Assert.assertFalse("the key that resumes opens no pause menu", RaceScreen.pauseOpen);
        PauseTest.waitForRaceTimeAfter(t);
        Assert.assertTrue("the music goes on", MenuTest.musicPlays());
    }

    @Test
    public void aRaceHiddenWithItsPauseMenuOpenComesBackToItQuietly() {
        PauseTest.race(3);
        PauseTest.openPause(14);
        hide();
        show();
        // The music was already off in the pause menu, and showing the game does not turn it on.
        Assert.assertFalse("no music on the pause screen", MenuTest.musicPlays());
        Phone.press(Phone.FIRE);
        Assert.assertFalse(GameUtils.paused);
        Assert.assertTrue("the pause menu is still open", RaceScreen.pauseOpen);
        Assert.assertEquals(14, Phone.menu());
        Assert.assertFalse("no music in the pause menu", MenuTest.musicPlays());
    }

    /**
     * Kept from hide for show, since the form replaces the canvas as the current screen.
     */
    private static GameCanvas canvas;

    // Another screen takes the display for a while.
    private static void hide() {
        canvas = Phone.canvas();
        Display.getDisplay(MainMidlet.instance).setCurrent(new Form("call"));
        Phone.waitFor("the game hidden", new Phone.Condition() {
            public boolean holds() {
                // Waits for both conditions: the game has marked itself paused, and its canvas is
                // off the display.
                return GameUtils.paused && !canvas.isShown();
            }
        });
        // Lets the game run a few frames while hidden.
        Phone.sleep(300);
    }

    // The game's canvas gets the display back.
    private static void show() {
        Display.getDisplay(MainMidlet.instance).setCurrent(canvas);
        Phone.canvas();
        Phone.sleep(300);
    }
}

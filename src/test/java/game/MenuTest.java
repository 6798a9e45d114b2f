package game;

import app.graphics.Sprite;
import app.util.GameUtils;
import app.util.SoundPlayer;
import javax.microedition.media.Player;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The main menu's own screens: settings, help and credits, each left with confirm.
 */
@RunWith(OnPhone.class)
public class MenuTest {

    @Test
    public void settingsSwitchMusicAndVibrationAndKeepThemAfterARestart() {
        Phone.start();
        choose(3);
        Phone.waitForScreen(5, 4);
        // The row marker stays where it was last left; the volume row is row 0.
        if (((Number) Phone.field(RaceScreen.class, "optionRow")).intValue() != 0) Phone.press(Phone.UP);
        try {
            // Left does not go below 0.
            Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
            Assert.assertEquals(0, RaceScreen.volumeLevel);
            Assert.assertFalse("volume 0 turns the music off", SoundPlayer.musicEnabled);
            Assert.assertFalse(musicPlays());
            Phone.press(Phone.RIGHT);
            Assert.assertTrue("volume 1 turns it on again", SoundPlayer.musicEnabled);
            Assert.assertTrue(musicPlays());
            // From 1, two more steps reach 3.
            Phone.press(Phone.RIGHT, Phone.RIGHT);
            Assert.assertEquals(3, RaceScreen.volumeLevel);

            Phone.press(Phone.DOWN);
            // The vibration row shows its state as this sprite's frame: 0 off, 1 on.
            Sprite vibration = sprite("cursorSprite");
            // The second press checks that on is the last value.
            Phone.press(Phone.RIGHT, Phone.RIGHT);
            Assert.assertEquals("on, and no further", 1, vibration.index);
            Phone.press(Phone.LEFT, Phone.LEFT);
            Assert.assertEquals("off, and no further", 0, vibration.index);
            // Leaving the settings saves them; loadGame below reads that save back.
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(5, 0);
            Assert.assertFalse(GameUtils.vibrateEnabled);

            // A restart: a new game has neither value until GameCanvas.run loads the save.
            RaceScreen.volumeLevel = 2;
            GameUtils.vibrateEnabled = true;
            // Overwrites the 2 and the on set just above with the saved 3 and off.
            LoadingScene.loadGame();
            Assert.assertEquals(3, RaceScreen.volumeLevel);
            Assert.assertFalse(GameUtils.vibrateEnabled);
        } finally {
            // Other tests expect vibration on, as a new game has it.
            GameUtils.vibrateEnabled = true;
            // Saves vibration on, so a later load does not bring back the off set here.
            LoadingScene.saveGame();
        }
    }

    @Test
    public void helpTurnsItsNinePagesAndConfirmReturns() {
        Phone.start();
        choose(4);
        Phone.waitForScreen(5, 3);
        // The page is this sprite's frame: 0 to 8 for nine pages.
        Sprite page = sprite("mainSprite");
        Phone.press(Phone.LEFT);
        Assert.assertEquals("no page before the first", 0, page.index);
        for (int p = 1; p <= 8; p++) {
            Phone.press(Phone.RIGHT);
            Assert.assertEquals(p, page.index);
        }
        Phone.press(Phone.RIGHT);
        Assert.assertEquals("no page after the ninth", 8, page.index);
        Phone.press(Phone.LEFT);
        Assert.assertEquals(7, page.index);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 0);
    }

    @Test
    public void creditsScrollOverTheTextAndConfirmReturns() {
        Phone.start();
        choose(5);
        Phone.waitForScreen(5, 6);
        Phone.press(Phone.UP);
        Assert.assertEquals("no scroll above the top", 0, creditScroll());
        Phone.press(Phone.DOWN);
        int down = creditScroll();
        Assert.assertTrue(down > 0);
        Phone.press(Phone.UP);
        Assert.assertTrue(creditScroll() < down);

        // Held down, the text scrolls 2 px a frame until its last line is in view.
        final int end = ((String[]) instanceField(GameCanvas.menuScene, "creditLines")).length * 20 - 210;
        // One-millisecond frames make the scroll fast; the finally puts back 45, the delay the
        // other tests run at.
        GameCanvas.frameDelay = 1;
        try {
            Phone.canvas().keyPressed(Phone.DOWN);
            Phone.waitFor("the end of the credits", new Phone.Condition() {
                public boolean holds() {
                    return creditScroll() >= end;
                }
            });
            // Still held after reaching the end, to show that the scroll stops there instead of
            // passing it.
            Phone.sleep(200);
            Phone.canvas().keyReleased(Phone.DOWN);
        } finally {
            GameCanvas.frameDelay = 45;
        }
        Assert.assertEquals(end, creditScroll());
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 0);
        // Leaving resets the scroll.
        Assert.assertEquals("the next visit starts at the top", 0, creditScroll());
    }

    // Moves the main menu's cursor down to a row (1 to 6, wrapping) and confirms it.
    static void choose(int row) {
        // Six presses are enough to reach any of the six rows once, since down wraps.
        for (int i = 0; i < 6 && sprite("panelSprite").index != row; i++) Phone.press(Phone.DOWN);
        Assert.assertEquals(row, sprite("panelSprite").index);
        Phone.press(Phone.FIRE);
    }

    static Sprite sprite(String name) {
        return (Sprite) Phone.field(RaceScreen.class, name);
    }

    static boolean musicPlays() {
        Player p = (Player) Phone.field(SoundPlayer.class, "player");
        // Null before any music has been started.
        return p != null && p.getState() == Player.STARTED;
    }

    private static int creditScroll() {
        return ((Integer) instanceField(GameCanvas.menuScene, "creditScroll")).intValue();
    }

    // A private field of a game object, read as the test has no other way to see it.
    static Object instanceField(Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared on the object's own class, not inherited
            // ones.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            // Any reflection failure is reported as a test failure.
            throw new AssertionError(e);
        }
    }
}

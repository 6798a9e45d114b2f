package game;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/**
 * The ways out of the game from the main menu. The game asks the phone, through MicroEmulator's
 * bridge, to open a web page (platformRequest) and to end the MIDlet (notifyDestroyed). The
 * tests note those requests there and hold the end back, so that the game runs on; this class
 * still runs last, as the bridge forgets the game's MIDlet once it asked to end.
 */
@RunWith(OnPhone.class)
public class QuitTest {

    private MicroEmulator phone;
    private MIDletContext game;
    // What the game asked of the phone: "end" or "url <address>".
    private final Vector asked = new Vector();

    @Before
    public void listenToThePhone() {
        phone = MIDletBridge.getMicroEmulator();
        game = MIDletBridge.getMIDletContext(MainMidlet.instance);
        // Replaces the emulator on the bridge with a proxy that notes three calls and passes every
        // other call to the real one.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("notifyDestroyed")) {
                            asked.addElement("end");
                            return null;
                        }
                        // Keeps the bridge from dropping the game's context, so the game runs on
                        // for the next key.
                        if (m.getName().equals("destroyMIDletContext")) return null;
                        if (m.getName().equals("platformRequest")) {
                            asked.addElement("url " + args[0]);
                            // FALSE tells the game the MIDlet need not exit before the page opens;
                            // the test checks the game ends anyway.
                            return Boolean.FALSE;
                        }
                        return m.invoke(phone, args);
                    }
                }));
    }

    @After
    public void giveThePhoneBack() {
        // Runs after every test, failed ones too, so later classes get the real emulator back.
        MIDletBridge.setMicroEmulator(phone);
    }

    // Presses a key that may end the game, then puts the game back on the bridge.
    private void pressToEnd(int key) {
        GameCanvas canvas = Phone.canvas();
        canvas.keyPressed(key);
        // Plain sleeps instead of Phone.press: the game may have asked to end, and its keys need
        // not be read.
        Phone.sleep(3L * GameCanvas.frameDelay + 30);
        canvas.keyReleased(key);
        Phone.sleep(3L * GameCanvas.frameDelay + 30);
        // Puts the game's context back, as the bridge forgets it once the game asks to end.
        MIDletBridge.registerMIDletContext(game);
    }

    @Test
    public void leavingShowsTheGoodbyeScreenThenEndsTheGame() {
        Phone.start();
        // Up from the first row wraps to the last, "leave".
        for (int i = 0; i < 6 && MenuTest.sprite("panelSprite").index != 1; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Assert.assertEquals(6, MenuTest.sprite("panelSprite").index);
        Phone.press(Phone.DOWN);
        Assert.assertEquals(1, MenuTest.sprite("panelSprite").index);
        Phone.press(Phone.UP, Phone.FIRE);
        Assert.assertTrue("asks first", RaceScreen.dialogOpen);
        Phone.press(Phone.SOFT_RIGHT);
        Assert.assertFalse("back closes the question", RaceScreen.dialogOpen);
        // The first FIRE asks the question again and the second confirms it, which leads to menu
        // screen 2, the goodbye screen.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(5, 2);
        Assert.assertFalse("the music stops", MenuTest.musicPlays());
        Assert.assertTrue("the game runs until a key", asked.isEmpty());
        // The goodbye screen keeps no key from one frame to the next, so a held key asks again
        // every frame; a phone ends the game at the first.
        pressToEnd(Phone.SOFT_RIGHT);
        Assert.assertEquals("back just ends", "end", asked.firstElement());
        Assert.assertFalse(asked.toString().contains("url"));
        asked.removeAllElements();
        pressToEnd(Phone.FIRE);
        // Only the first two entries are compared, as the held key can add more requests.
        Assert.assertEquals("confirm also opens the games page", "[url http://wap.games.example, end]", asked.subList(0, 2).toString());
    }

    @Test
    public void goingOnlineOpensTheGamesPageAndEndsTheGame() {
        Phone.start();
        MenuTest.choose(2);
        Assert.assertTrue("asks first", RaceScreen.dialogOpen);
        Assert.assertTrue(asked.isEmpty());
        pressToEnd(Phone.FIRE);
        Assert.assertEquals("[url http://wap.games.example, end]", asked.toString());
    }
}

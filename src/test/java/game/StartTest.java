/*
 * Checks the start-up order: screen 1 until fire is pressed, then screens 0 and 3, then screen 5
 * in state 0.
 */
package game;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class StartTest {

    @Test
    public void soundPromptSplashLoadingIntroThenMainMenu() {
        Phone.canvas();
        Phone.waitForScreen(1, -1);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0, -1);
        Phone.waitForScreen(3, -1);
        Phone.waitForScreen(5, 0);
    }
}

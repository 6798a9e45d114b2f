package game;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Every test, in one emulator; the quit test ends the game, so it comes last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartTest.class})
public class AllTests {
}

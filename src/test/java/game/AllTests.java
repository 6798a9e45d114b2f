package game;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Every test, in one emulator; the quit test ends the game, so it comes last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartTest.class, TrackRulesTest.class, GameUtilsRulesTest.class, MenuTest.class, RaceChoiceTest.class, GarageTest.class, ShopTest.class,
        TutorialTest.class, DrivingTest.class, StoryRaceTest.class, CupRaceTest.class, TimeTrialTest.class, StarMissionTest.class, SaveGameTest.class,
        PauseTest.class, HideTest.class, QuitTest.class})
public class AllTests {
}

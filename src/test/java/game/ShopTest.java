package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The shop (menu state 11): buying items into the bag, selling them, the bag extension, and the
 * bought items in the race.
 */
@RunWith(OnPhone.class)
public class ShopTest {

    private int money, level, story;

    // A player with a three-slot bag (room for two items), nothing bought yet, who has raced
    // The first character's story once, so that it leads straight to the pre-race menu (preconditions).
    @Before
    public void newBag() {
        Phone.start();
        money = RaceScreen.money;
        level = RaceScreen.shopLevel;
        story = LoadingScene.stageProgress[0];
        RaceScreen.shopLevel = 3;
        RaceScreen.bagExtensionForSale = true;
        LoadingScene.stageProgress[0] = 1;
        for (int i = 0; i < 5; i++) RaceScreen.equippedIds[i] = -1;
    }

    // Leaves the shop as a player does, by back: the bag it holds is emptied only then. The
    // next race starts with nothing bought.
    @After
    public void putBack() {
        for (int i = 0; i < 3 && Phone.menu() == 11; i++) Phone.press(Phone.SOFT_RIGHT);
        RaceScreen.money = money;
        RaceScreen.shopLevel = level;
        RaceScreen.bagExtensionForSale = true;
        LoadingScene.stageProgress[0] = story;
        for (int i = 0; i < 5; i++) RaceScreen.equippedIds[i] = -1;
    }

    // The stock row under the cursor, and the bag.
    private static int item() {
        return ((Number) Phone.own("cursorPos")).intValue() + ((Number) Phone.own("pageOffset")).intValue();
    }

    private static Vector bag() {
        return (Vector) Phone.own("equippedItems");
    }

    // From the main menu to the top of the shop's stock, through the pre-race menu's row 1.
    private static void shop() {
        Phone.mode(2);
        Phone.waitForScreen(5, 13);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 12);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(5, 11);
        Phone.press(Phone.LEFT);
        while (item() > 0) Phone.press(Phone.UP);
    }

    @Test
    public void itemBoughtBeforeTheRaceIsInThePlayersSlot() {
        RaceScreen.money = 1000;
        shop();
        Phone.press(Phone.FIRE);
        assertEquals(500, RaceScreen.money);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5, 12);
        assertEquals(39, RaceScreen.equippedIds[0]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4, -1);
        Unit player = (Unit) game.track.Game.player;
        assertEquals(2, player.slotCount);
        assertEquals(0, player.slots[0][0]);
        assertEquals(-1, player.slots[1][0]);
        // Used up, also in the record that the settings screen reads.
        LoadingScene.loadGame();
        assertEquals(-1, RaceScreen.equippedIds[0]);
    }

    @Test
    public void bagHoldsShopLevelLessOneItemsAndSellsAtHalfPrice() {
        RaceScreen.money = 1000;
        shop();
        Phone.press(Phone.FIRE);
        while (item() < 5) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(300, RaceScreen.money);
        assertEquals(2, bag().size());
        // The bag is full: the next item is not bought and nothing is said.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(300, RaceScreen.money);
        assertEquals(2, bag().size());
        assertFalse(RaceScreen.dialogOpen);
        // Selling the top item asks first, then pays half its price of 200.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertTrue(RaceScreen.dialogOpen);
        Phone.press(Phone.FIRE);
        assertEquals(400, RaceScreen.money);
        assertEquals(1, bag().size());
        // With room again, an item dearer than the money left is refused with a message.
        Phone.press(Phone.LEFT);
        while (item() > 0) Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(RaceScreen.dialogOpen);
        assertEquals(400, RaceScreen.money);
        assertEquals(1, bag().size());
    }

    @Test
    public void bagExtensionRaisesTheLevelToSixThenLeavesTheStock() {
        // Enough for all three extensions: 10000, 50000 and 100000 (precondition).
        RaceScreen.money = 160500;
        shop();
        while (item() < 8) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, RaceScreen.shopLevel);
        assertEquals(150500, RaceScreen.money);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(6, RaceScreen.shopLevel);
        assertEquals(500, RaceScreen.money);
        assertEquals(8, ((Vector) Phone.own("shopStock")).size());
        assertEquals(2, ((Number) Phone.own("pageOffset")).intValue());
        // The bag cursor now starts at the fifth slot.
        Phone.press(Phone.RIGHT);
        assertEquals(4, ((Number) Phone.own("cursorPos")).intValue());
    }

    @Test
    public void shopFromTheModeMenuReturnsThere() {
        Phone.modeMenu();
        Phone.pressUntil(Phone.DOWN, "cursorSprite", 7);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 11);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the shop to close", new Phone.Condition() {
            public boolean holds() {
                return Phone.menu() != 11;
            }
        });
        assertEquals(1, Phone.menu());
    }

    @Test
    public void purchaseAndItsBagAreKeptInTheSave() {
        // The money of the last save (precondition, as a race's end leaves it).
        RaceScreen.money = 1000;
        LoadingScene.saveGame();
        shop();
        Phone.press(Phone.FIRE);
        assertEquals(500, RaceScreen.money);
        int[] back = {12, 13, 1, 0};
        for (int i = 0; i < back.length; i++) {
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(5, back[i]);
        }
        // The bag and the money as a new start has them, before the save is read.
        RaceScreen.equippedIds[0] = -1;
        RaceScreen.money = 0;
        Phone.pressUntil(Phone.DOWN, "panelSprite", 3);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5, 4);
        assertEquals(39, RaceScreen.equippedIds[0]);
        assertEquals(500, RaceScreen.money);
    }
}

/*
 * Checks that saveGame followed by loadGame restores every saved table and scalar, and that
 * loadGame leaves current values alone when no record store exists. The tests write through the
 * live static arrays that tables() returns. Each test puts back the earlier values in a finally
 * block and saves again, so later tests find the store as it was.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.util.GameUtils;

/**
 * The progress kept in the record store "lrgCarMemory": saveGame writes it, loadGame (which the
 * game calls when it starts) reads it back.
 */
@RunWith(OnPhone.class)
public class SaveGameTest {

    // Every table the save holds, in its order.
    private static Object[] tables() {
        // Returns the live arrays, not copies, so filling or restoring them changes the game's own
        // state; this order fixes how fill numbers the cells.
        return new Object[]{LoadingScene.stageProgress, Phone.field(LoadingScene.class, "savedRecords"), RaceScreen.cupResults,
                Phone.field(LoadingScene.class, "missionRecords"), RaceScreen.unlockedCars, RaceScreen.timeTrialStars, RaceScreen.missionStars,
                RaceScreen.statValues};
    }

    // The flags and numbers the save holds.
    private static Object[] scalars() {
        // Autoboxes the current values, so the result is a snapshot that later assignments do not
        // change.
        return new Object[]{RaceScreen.extrasLocked, RaceScreen.isDemo, RaceScreen.showTutorial, GameUtils.vibrateEnabled,
                RaceScreen.bagExtensionForSale, RaceScreen.money, RaceScreen.shopLevel, RaceScreen.volumeLevel};
    }

    private static void setScalars(Object[] v) {
        RaceScreen.extrasLocked = (Boolean) v[0];
        RaceScreen.isDemo = (Boolean) v[1];
        RaceScreen.showTutorial = (Boolean) v[2];
        GameUtils.vibrateEnabled = (Boolean) v[3];
        RaceScreen.bagExtensionForSale = (Boolean) v[4];
        RaceScreen.money = (Integer) v[5];
        RaceScreen.shopLevel = (Integer) v[6];
        RaceScreen.volumeLevel = (Integer) v[7];
    }

    // Gives every cell of a table the next number of a count, and returns the count.
    private static int fill(Object table, int n, boolean count) {
        // With count true each cell gets the next number: an int[3] entered with n = 1 holds 1, 2,
        // 3 and 4 is returned. With count false every cell gets n.
        if (table instanceof int[]) {
            int[] a = (int[]) table;
            for (int i = 0; i < a.length; i++) a[i] = count ? n++ : n;
        } else if (table instanceof short[]) {
            short[] a = (short[]) table;
            for (int i = 0; i < a.length; i++) a[i] = (short) (count ? n++ : n);
        } else {
            Object[] rows = (Object[]) table;
            for (int i = 0; i < rows.length; i++) n = fill(rows[i], n, count);
        }
        return n;
    }

    private static Object copy(Object table) {
        if (table instanceof int[]) return ((int[]) table).clone();
        if (table instanceof short[]) return ((short[]) table).clone();
        // A deep copy, so a snapshot taken before saving is not overwritten when the live tables
        // are cleared.
        Object[] rows = ((Object[]) table).clone();
        for (int i = 0; i < rows.length; i++) rows[i] = copy(rows[i]);
        return rows;
    }

    private static void put(Object from, Object to) {
        if (from instanceof Object[]) {
            for (int i = 0; i < ((Object[]) from).length; i++) put(((Object[]) from)[i], ((Object[]) to)[i]);
        } else {
            // Copies values into the existing arrays rather than swapping references, so the
            // arrays the game holds are the ones restored; both sides must have the same shape.
            System.arraycopy(from, 0, to, 0, java.lang.reflect.Array.getLength(from));
        }
    }

    @Test
    public void loadingBringsBackEverySavedField() {
        Phone.start();
        Object[] kept = (Object[]) copy(tables());
        Object[] keptScalars = scalars();
        try {
            int n = 1;
            // A distinct number in every cell makes any value loaded into the wrong cell fail the
            // deep comparison.
            for (Object t : tables()) n = fill(t, n, true);
            // Every flag is inverted, so restoring the kept scalars changes each one and loadGame
            // must bring it back.
            setScalars(new Object[]{!RaceScreen.extrasLocked, !RaceScreen.isDemo, !RaceScreen.showTutorial, !GameUtils.vibrateEnabled,
                    !RaceScreen.bagExtensionForSale, 123457, 5, 1});
            Object[] saved = (Object[]) copy(tables());
            Object[] savedScalars = scalars();
            LoadingScene.saveGame();
            // Zeroing the tables after saving means only loadGame can make them equal the snapshot
            // again.
            for (Object t : tables()) fill(t, 0, false);
            setScalars(keptScalars);
            LoadingScene.loadGame();
            assertTrue(Arrays.deepEquals(saved, tables()));
            assertEquals(Arrays.asList(savedScalars), Arrays.asList(scalars()));
        } finally {
            put(kept, tables());
            setScalars(keptScalars);
            // Saving the restored values leaves the store holding the state from before the test.
            LoadingScene.saveGame();
        }
    }

    @Test
    public void withoutASaveLoadingKeepsWhatThereIs() throws Exception {
        Phone.start();
        int money = RaceScreen.money;
        // A phone the game has never saved on.
        try {
            RecordStore.deleteRecordStore("lrgCarMemory");
        } catch (RecordStoreNotFoundException e) {
            // nothing saved yet
        }
        try {
            RaceScreen.money = money + 1;
            LoadingScene.loadGame();
            assertEquals(money + 1, RaceScreen.money);
        } finally {
            RaceScreen.money = money;
            // Recreates the deleted store with the original money.
            LoadingScene.saveGame();
        }
    }
}

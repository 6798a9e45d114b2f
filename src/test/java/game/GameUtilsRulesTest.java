package game;

import app.util.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules of GameUtils that the jobs rest on: each keeps to every argument it is given, not
 * only to the values the game passes today.
 */
@RunWith(OnPhone.class)
public class GameUtilsRulesTest {

    @Test
    public void clampSplitSortAndPickKeepToTheirArguments() {
        Phone.start();
        // With the bounds given the wrong way round, the result is the second argument, 20, not
        // the third.
        Assert.assertEquals(10L, GameUtils.clampLong(5L, 10L, 20L));
        Assert.assertEquals(20L, GameUtils.clampLong(25L, 20L, 10L));
        // Only the given separator splits, so the '|' stays inside the second field.
        Assert.assertArrayEquals(new String[]{"a", "b|c"}, GameUtils.split("a,b|c", ','));

        int[][] rows = {{3, 0}, {1, 2}, {2, 1}};
        // Whole rows move with their key in column 0: {1, 2}, {2, 1}, {3, 0}.
        GameUtils.sortRowsByColumn(rows, 0);
        Assert.assertArrayEquals(new int[]{1, 2, 3}, new int[]{rows[0][0], rows[1][0], rows[2][0]});

        // Only indexes 2 to 4 are sorted.
        long[] values = {9, 8, 7, 6, 5};
        // The end index is inclusive: 7, 6, 5 at indexes 2 to 4 become 5, 6, 7, while 9 and 8
        // stay.
        GameUtils.sortLongRange(values, 2, 4);
        Assert.assertArrayEquals(new long[]{9, 8, 5, 6, 7}, values);

        // Three different values of 4..7, in any order.
        int[] picks = GameUtils.pickUnique(4, 7, 3);
        Assert.assertEquals(3, picks.length);
        // Indexes 0 to 7, so that every value of 4..7 has a slot.
        boolean[] seen = new boolean[8];
        for (int i = 0; i < picks.length; i++) {
            // The range check comes first, so seen is indexed only by values in 4..7; a repeated
            // value fails on seen.
            Assert.assertTrue("in 4..7: " + picks[i], picks[i] >= 4 && picks[i] <= 7 && !seen[picks[i]]);
            seen[picks[i]] = true;
        }
    }

    @Test
    public void digitsAreCutFromTheStripAtTheGlyphSizeAndOriginGiven() {
        Phone.start();
        // Ten 4x3 digits from (2, 1) of the strip, each digit in its own colour.
        Image strip = Image.createImage(42, 4);
        Graphics s = strip.getGraphics();
        for (int d = 0; d < 10; d++) {
            // Digit 0 gets 0x0a0000 and digit 9 gets 0x640000; all are distinct, and none is white
            // or black.
            s.setColor(0x0a0000 * (d + 1));
            s.fillRect(2 + 4 * d, 1, 4, 3);
        }
        // All white, so a pixel the call does not draw still reads 0xffffff.
        Image screen = Image.createImage(12, 5);
        Graphics g = screen.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 12, 5);
        // Draws 47 with its glyphs cut at (2, 1) and 4x3.
        GameUtils.drawNumber(g, 0, 0, 2, 1, strip, 4, 3, 47, 1, 1, 0);
        // 4, a column of space, 7; nothing below the digits' three rows.
        int w = 0xffffff, four = 0x0a0000 * 5, seven = 0x0a0000 * 8;
        int[][] expected = {{four, four, four, four, w, seven, seven, seven, seven, w, w, w}, {w, w, w, w, w, w, w, w, w, w, w, w}};
        // Row 2 is the digits' last row and row 3 the first below them, so a glyph cut too tall or
        // too low shows up here.
        int[] rows = {2, 3};
        for (int r = 0; r < rows.length; r++) {
            int[] line = new int[12];
            screen.getRGB(line, 0, 12, 0, rows[r], 12, 1);
            // getRGB returns ARGB; the alpha byte is masked off before comparing colours.
            for (int x = 0; x < line.length; x++) line[x] &= 0xffffff;
            Assert.assertArrayEquals("row " + rows[r], expected[r], line);
        }
    }
}

package app.util;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font. The font file holds three ints: the face, style and size of a MIDP Font.
 */
public final class ResourceLoader {

    private static Font font = Font.getDefaultFont();

    private ResourceLoader() {
    }

    /**
     * Reads the font file; a missing or short file keeps the default font.
     */
    public static void load(String path) {
        DataInputStream is = GameUtils.openResource(path);
        if (is == null) return;
        try {
            // Arguments are read left to right, matching the file; values Font rejects throw and
            // keep the old font.
            font = Font.getFont(is.readInt(), is.readInt(), is.readInt());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    public static void drawText(Graphics g, String str, int x, int y, int color, int anchor) {
        // The clip is reset to the full screen and stays so for the caller.
        g.setClip(0, 0, GameUtils.maxWidth, GameUtils.maxHeight);
        g.setFont(font);
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }
}

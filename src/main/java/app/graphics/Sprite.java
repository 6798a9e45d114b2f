package app.graphics;

import app.util.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite of a MenuData archive: a set of actions, each a run of frames. A frame is an
 * image drawn at an offset from the anchor point for a number of ticks.
 */
public final class Sprite {

    private MenuData data;
    private final int id;
    // Per action: its loop flag, frame count and first frame, from the archive.
    private int[][] actions;
    // Per frame of the sprite: image, x, y, width, height, ticks.
    short[][] frames;
    private int tick = 0;
    // The current action and the frame within it.
    public int index = 0;
    public int frameIndex = 0;
    // The lift of the sprite above its anchor, from the archive.
    public int height;
    // Non-zero while the current action repeats.
    public int loops;
    // Position in 1/256 px, for drawInPlace.
    public int posX = 0;
    public int posY = 0;
    // The current frame's box around the anchor.
    public int left, top, right, bottom;

    public Sprite(MenuData data, int id) {
        this.data = data;
        this.id = id;
        data.animations.load();
        data.frameSets.load();
        short[] def = (short[]) data.animations.items[id];
        height = def[0];
        actions = new int[def[1]][];
        int count = 0;
        // Each action takes its loop flag, frame count and frames, so at moves by 2 plus the count
        // from 2.
        for (int a = 0, at = 2; a < actions.length; a++, at += 2 + def[at + 1]) {
            // The third value is the action's first row in frames: actions of 3 and 2 frames start
            // at 0 and 3.
            actions[a] = new int[]{def[at], def[at + 1], count};
            count += def[at + 1];
        }
        frames = new short[count][];
        for (int a = 0, at = 2, f = 0; a < actions.length; a++, at += 2 + def[at + 1]) {
            // The rows are the archive's own arrays, shared by every sprite of that MenuData.
            for (int k = 0; k < def[at + 1]; k++) frames[f++] = (short[]) data.frameSets.items[def[at + 2 + k]];
        }
        // A sprite with no actions throws here.
        setIndex(0);
    }

    public final int getId() {
        return id;
    }

    /**
     * Selects action a from its first frame.
     */
    public final void setIndex(int a) {
        index = a;
        loops = actions[a][0];
        setFrame(0);
    }

    public final int getIndex() {
        return index;
    }

    public final int getCount() {
        return actions.length;
    }

    /**
     * Selects frame f of the current action.
     */
    public final void setFrame(int f) {
        frameIndex = f;
        tick = 0;
        short[] fr = frame();
        left = fr[1];
        top = fr[2];
        right = fr[1] + fr[3];
        bottom = fr[2] + fr[4];
    }

    public final int getFrameCount() {
        return getFrameCount(index);
    }

    public final int getFrameCount(int a) {
        return actions[a][1];
    }

    /**
     * True when an action that does not repeat shows its last frame.
     */
    public final boolean isFinished() {
        // An action with no frames counts as finished, its last index being -1.
        return loops == 0 && frameIndex >= actions[index][1] - 1;
    }

    /**
     * Moves on one tick. With repeat set an action that repeats starts over after its last frame;
     * without it every action stops there. True once the action has stopped on its last frame.
     */
    public final boolean play(boolean repeat) {
        int last = actions[index][1] - 1;
        boolean stopped = repeat ? isFinished() : frameIndex >= last;
        // Ticks count up to the frame's sixth value; 0 or 1 advances on every call.
        if (!stopped && ++tick >= frame()[5]) {
            // Back to frame 0 only when play went past the last frame, which needs repeat and a
            // repeating action.
            setFrame(frameIndex < last ? frameIndex + 1 : 0);
        }
        return repeat ? isFinished() : frameIndex >= last;
    }

    private short[] frame() {
        return frames[actions[index][2] + frameIndex];
    }

    /**
     * Draws the current frame anchored at x, y inside clip (x, y, width, height), or anywhere
     * when clip is null.
     */
    public final void draw(Graphics g, int x, int y, short[] clip) {
        short[] fr = frame();
        GameUtils.drawImageClipped(g, image(fr[0], 0), x + fr[1], y + fr[2], 0, 0, fr[3], fr[4], 0, clip);
    }

    // A released sprite has no images; GameUtils draws nothing for a null image.
    private Image image(int index, int step) {
        MenuData d = data;
        return d == null ? null : d.imagePool.image(index, step);
    }

    /**
     * Draws the current frame at size percent, with the copy steps sizes below full.
     */
    public final void draw(Graphics g, int x, int y, int size, int steps) {
        short[] fr = frame();
        // The copy at steps is made on demand if prepare has not made it.
        GameUtils.drawImage(g, image(fr[0], steps), x + fr[1] * size / 100, y + fr[2] * size / 100, 0, 0,
                Math.max(1, fr[3] * size / 100), Math.max(1, fr[4] * size / 100), 0);
    }

    public final void drawInPlace(Graphics g) {
        // Shifting drops the 1/256 fraction rounding down: posX 640 draws at 2, -1 at -1.
        draw(g, posX >> 8, posY >> 8, null);
    }

    /**
     * Lets go of the archive's images; the sprite still plays, but draws nothing.
     */
    public final void release() {
        data = null;
    }
}

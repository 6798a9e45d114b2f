package game.track;

import app.graphics.Sprite;
import app.util.GameUtils;
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends SpriteBase {

    public Sprite frames = null;
    private int frameIndex = 0;
    public int animId = 0;
    public int lockedY = -1;

    public AnimatedSprite(byte kind, Position position) {
        super(kind, null);
        this.position = position;
    }

    public final void nextFrame() {
        int frameCount = frames.getFrameCount(animId);
        frameIndex++;
        frameIndex %= frameCount;
    }

    public void draw(Graphics g, int screenX, int screenY, int sizeInput) {
        if (frames == null) return;
        int baseScale = (int)(Screen.scale >> 8);
        // Divides by Screen.scale scaled down by 256, which must not be zero.
        int scaled = (baseScale + sizeInput) * 120 / baseScale;
        int size = scaled - scaled % 10;
        if (layer == 6) {
            int section = order;
            // Wrap around the lap when the sprite lies behind the start line.
            if (Game.currentSegment - section > Game.viewSegments << 1) section += Game.track.pointCount();
            int ahead = section - Game.currentSegment;
            size = (Game.viewSegments - ahead) * 10;
            size = size - size % 10;
            // Once near the player the sprite keeps the screen y it first had within 6 points.
            if (lockedY >= 0) screenY = lockedY;
            if (lockedY < 0 && Math.abs(ahead) < 6) lockedY = screenY;
        }
        // Size falls in 10-steps between minSizePercent and 100; 70 gives three steps from full.
        size = GameUtils.clampInt(size, minSizePercent, 100);
        int stepsFromFull = (100 - size) / 10;
        frames.setIndex(animId);
        frames.setFrame(frameIndex);
        int drawY = 0;
        // Shadow offset shrinks with the size: 15 at full size, 5 at size 80.
        if (group >= 0) drawY = -shadowOffset / (stepsFromFull + 1);
        frames.draw(g, screenX, screenY + drawY, size, stepsFromFull);
    }

    public void reset() {
        super.reset();
        frames = null;
    }
}

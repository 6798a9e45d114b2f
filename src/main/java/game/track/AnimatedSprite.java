package game.track;

import app.graphics.Sprite;
import app.util.GameUtils;
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends SpriteBase {

    public Sprite frames = null;
    private int frameIndex = 0;
    public int animId = 0;
    public int lockedX = -1;

    public AnimatedSprite(byte kind, Position position) {
        super(kind, null);
        this.position = position;
    }

    public final void nextFrame() {
        int frameCount = frames.getFrameCount(animId);
        frameIndex++;
        frameIndex %= frameCount;
    }

    public void draw(Graphics g, int screenX, int screenY, int angle) {
        if (frames == null) return;
        int fadeInput = (int)(Screen.scale >> 8);
        // Divides by the frame time scaled down by 256, which must not be zero.
        int fadeValue = (fadeInput + angle) * 120 / fadeInput;
        int alpha = fadeValue - fadeValue % 10;
        if (layer == 6) {
            int timeRemaining = order;
            // Wrap around the lap when the sprite lies behind the start line.
            if (Game.time - timeRemaining > Game.playerSegment << 1) timeRemaining += Game.track.pointCount();
            int relativeTime = timeRemaining - Game.time;
            alpha = (Game.playerSegment - relativeTime) * 10;
            alpha = alpha - alpha % 10;
            // Once near the player the sprite keeps the screen y it first had within 6 points.
            if (lockedX >= 0) screenY = lockedX;
            if (lockedX < 0 && Math.abs(relativeTime) < 6) lockedX = screenY;
        }
        // Alpha falls in 10-steps between minAlpha and 100; 70 gives three steps from full.
        alpha = GameUtils.clampInt(alpha, minAlpha, 100);
        int stepsFromFull = (100 - alpha) / 10;
        frames.setIndex(animId);
        frames.setMode(frameIndex);
        int drawY = 0;
        // Shadow offset shrinks with fading: 15 at full alpha, 5 at alpha 80.
        if (group >= 0) drawY = -shadowOffset / (stepsFromFull + 1);
        frames.draw(g, screenX, screenY + drawY, alpha, stepsFromFull);
    }

    public void reset() {
        super.reset();
        frames = null;
    }
}

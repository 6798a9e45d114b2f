/*
 * Holds the state that track sprites share: position, track, draw layer and order, a timer, and
 * static size and shadow settings that animated sprites read when drawn. init fills positions from
 * the track according to kind, applyTransform builds the world matrix, and reset drops the
 * references.
 */
package game.track;

public class SpriteBase {

    public Position position;
    public Position prevPosition;
    public TrackData track;
    public byte kind;
    public long timeStamp = 0L;
    public Matrix transform = null;
    public byte layer = -1;
    public byte group = -1;
    public short spriteId = -1;
    public boolean visible = true;
    public boolean active = true;
    public int timer = 0;
    public static int defaultTimer = 200;
    public boolean dirty = false;
    public short order = 0;
    public static int minSizePercent = 30;
    public static int sizeSteps = 7;
    public static int shadowOffset = 15;

    public SpriteBase(byte kind, TrackData track) {
        this.kind = kind;
        this.track = track;
    }

    /**
     * Only kinds 0 and 1 are set up; kind 1 needs position already set, since its prevPosition is
     * position raised by the height of the track's end position.
     */
    public final void init() {
        if (track == null) return;
        if (kind == 0) {
            if (position == null) {
                position = new Position();
                position.set(track.startPosition());
            }
            if (prevPosition == null) {
                prevPosition = new Position();
                prevPosition.set(track.endPosition());
            }
            timeStamp = track.recordCount();
        }
        if (kind == 1) {
            if (prevPosition == null) {
                prevPosition = new Position();
                prevPosition.set(track.endPosition());
                prevPosition.set(position.x, position.y + prevPosition.y, position.z);
            }
            timeStamp = track.recordCount();
        }
    }

    /**
     * Multiplies the offset, a rotation about the vertical axis given as a 16.16 unit vector, and
     * the translation to position, in that order.
     */
    public final void applyTransform(int offsetAngle, Transform2D displacement) {
        Matrix translation = Matrix.translation(position.x, position.y, position.z);
        Matrix yRotation = Matrix.rotation(new Transform2D(0L, 65536L, 0L), offsetAngle);
        Matrix offset = Matrix.offset(displacement.x, displacement.y, displacement.z);
        Matrix local = new Matrix();
        local.set(offset.multiply(yRotation));
        local.set(local.multiply(translation));
        transform = local;
    }

    /**
     * Deactivates the sprite and arms its timer with defaultTimer, which is 200 unless changed.
     */
    public final void stop() {
        active = false;
        timer = defaultTimer;
    }

    public void reset() {
        position = null;
        prevPosition = null;
        track = null;
        transform = null;
    }
}

/*
 * Holds one track object as a doubly linked list node whose neighbours are set only from outside,
 * through setNext and setPrev; nothing here keeps the two directions consistent.
 */
package game.track;

/**
 * One link of a DrawList, holding a track object.
 */
public final class TrackNode {

    public SpriteBase sprite;
    private TrackNode next;
    private TrackNode prev;

    public TrackNode(SpriteBase sprite) {
        this.sprite = sprite;
    }

    public final TrackNode next() {
        return next;
    }

    public final TrackNode prev() {
        return prev;
    }

    public final void setNext(TrackNode node) {
        next = node;
    }

    public final void setPrev(TrackNode node) {
        prev = node;
    }

    /**
     * Clears the object and both links, but neighbours still pointing at this node keep those
     * links, so unlink it from them first.
     */
    public final void release() {
        sprite = null;
        next = null;
        prev = null;
    }
}

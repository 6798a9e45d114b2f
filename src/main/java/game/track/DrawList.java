/*
 * Keeps sprites in a doubly linked list sorted by ascending order, which closeRing then joins into
 * a ring so that a window of orders can be found by walking forward. The window's bounds are held
 * in the static cursors cursorA and cursorB, which every instance shares. window reuses the
 * cursors from the previous call when the bounds have not moved back. It needs the ring, because
 * its walks read next() of each node they pass and stop at the wrap from highest to lowest order.
 */
package game.track;

public final class DrawList {

    public TrackNode head;
    public static TrackNode cursorA;
    public static TrackNode cursorB;
    private int size = 0;
    private int lastA = -1;
    private int lastB = -1;

    /**
     * A sprite whose order equals existing nodes goes after them, so equal orders keep their
     * insertion order.
     */
    public final void insert(SpriteBase sprite) {
        if (sprite.order == 183) System.out.println("");
        if (head == null) {
            head = new TrackNode(sprite);
        } else {
            TrackNode node = new TrackNode(sprite);
            if (head.sprite.order <= sprite.order) {
                TrackNode cur = head;
                while (true) {
                    if (cur.sprite.order > sprite.order) {
                        insertBefore(cur, node);
                        break;
                    } else {
                        TrackNode next = null;
                        if ((next = cur.next()) == null) {
                            cur.setNext(node);
                            node.setPrev(cur);
                            break;
                        }
                        cur = next;
                    }
                }
            } else {
                insertBefore(head, node);
            }
        }
        size++;
    }

    // Links the tail back to the head, closing the list into a ring.
    public final void closeRing() {
        if (head == null) return;
        TrackNode tail = head;
        while (tail.next() != null) tail = tail.next();
        tail.setNext(head);
        head.setPrev(tail);
    }

    public final void window(int start, int end) {
        if (cursorA != null && cursorB != null) {
            TrackNode cur = cursorA;
            // The walk only moves forward, so a bound smaller than last time restarts from head.
            if (start < lastA) cur = head;
            // Stops at the first node with order at least start, or at the ring's wrap point;
            // animated layer-6 sprites passed over get their lockedY released.
            while (cur.sprite.order < start && cur.sprite.order <= cur.next().sprite.order) {
                if (cur.sprite instanceof AnimatedSprite) {
                    AnimatedSprite as = (AnimatedSprite) cur.sprite;
                    if (as.layer == 6) as.lockedY = -1;
                }
                cur = cur.next();
            }
            cursorA = cur;
            TrackNode cur2 = cursorB;
            if (end < lastB) cur2 = head;
            while (cur2.sprite.order < end && cur2.sprite.order <= cur2.next().sprite.order) {
                cur2 = cur2.next();
            }
            cursorB = cur2;
            lastA = start;
            lastB = end;
        } else {
            cursorA = null;
            cursorB = null;
            if (head != null) {
                TrackNode cur = head;
                while (cur.sprite.order < start && cur.sprite.order <= cur.next().sprite.order) cur = cur.next();
                cursorA = cur;
                // For a window that wraps the lap, such as start 190 and end 10, moves past the
                // wrap to the lowest orders before seeking end, so cursorB lands near 10 rather
                // than staying at 190.
                if (start > end) {
                    short value = cur.sprite.order;
                    while (cur.sprite.order >= value) cur = cur.next();
                }
                while (cur.sprite.order < end && cur.sprite.order <= cur.next().sprite.order) cur = cur.next();
                cursorB = cur;
                lastA = start;
                lastB = end;
            }
        }
    }

    private void insertBefore(TrackNode anchor, TrackNode inserted) {
        TrackNode p = null;
        if ((p = anchor.prev()) != null) {
            p.setNext(inserted);
            inserted.setPrev(p);
        }
        anchor.setPrev(inserted);
        inserted.setNext(anchor);
        if (anchor.equals(head)) head = inserted;
    }

    /**
     * Assumes a plain list; on a ring closed by closeRing the loop never reaches null.
     */
    public final void clear() {
        TrackNode cur = head;
        while (cur != null) {
            TrackNode current = cur;
            cur = cur.next();
            current.release();
        }
        if (cur != null) cur.release();
        head = null;
        size = 0;
    }
}

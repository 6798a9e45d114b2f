/*
 * Checks three parts of the track engine on the phone runner, and each test starts the phone
 * first. The first test covers Geometry's fixed-point angles, segment tests and integer square
 * root. The second covers PathFollower.advance on track 0, which moves a car, updates its section
 * and lap count, and on a wall calls onWallHit and returns which side was hit. The third covers
 * DrawList's sorted insert, closeRing and window, read through its static cursors, which the test
 * clears before and after use.
 */
package game;

import app.util.GameUtils;
import app.util.Geometry;
import game.track.ContourPath;
import game.track.DrawList;
import game.track.PathFollower;
import game.track.Point2;
import game.track.Position;
import game.track.SpriteBase;
import game.track.TrackData;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules of the track engine that driving rests on: fixed-point geometry, moving along the
 * path between its walls, and the ring of track objects.
 */
@RunWith(OnPhone.class)
public class TrackRulesTest {

    /**
     * U is one unit in the 16.16 fixed point the positions use: the advance test adds U / 2 for
     * half a unit and 10 * U for ten units.
     */
    private static final long U = 65536L, PI = Geometry.PI;

    @Test
    public void geometryAnglesSegmentsAndRoots() {
        Phone.start();
        // Each row is {x, y, expected angle}. The angle turns from +y (0) towards +x (PI / 2) and
        // goes negative on the -x side, and each result may be off by up to 4.
        long[][] quadrants = {{0, U, 0}, {U, U, PI / 4}, {U, 0, PI / 2}, {U, -U, 3 * PI / 4}, {0, -U, PI},
                {-U, -U, -3 * PI / 4}, {-U, 0, -PI / 2}, {-U, U, -PI / 4}, {3, 4, 42174}};
        for (int i = 0; i < quadrants.length; i++) {
            long a = Geometry.angleOf(quadrants[i][0], quadrants[i][1]);
            Assert.assertTrue("angleOf " + i + ": " + a, Math.abs(a - quadrants[i][2]) <= 4);
        }
        // Differences wrap the short way round, into -PI..PI.
        Assert.assertEquals(-20L, Geometry.angleDiff(PI - 10, 10 - PI));
        // Here the raw difference 20 - 2 * PI wraps to +20, the mirror of the line above, where 2
        // * PI - 20 becomes -20.
        Assert.assertEquals(20L, Geometry.angleDiff(10 - PI, PI - 10));
        // An exact half turn keeps PI rather than -PI: 5 * PI reduces by two full turns to PI.
        Assert.assertEquals(PI, Geometry.angleDiff(5 * PI, 0));

        // Segments meeting only at an end, or one ending on the other, touch but do not cross.
        Assert.assertTrue(Geometry.intersects(0, 0, 2, 0, 2, 0, 2, 2));
        Assert.assertFalse(Geometry.crosses(0, 0, 2, 0, 2, 0, 2, 2));
        Assert.assertTrue(Geometry.intersects(0, 0, 2, 0, 1, 0, 1, 2));
        Assert.assertFalse(Geometry.crosses(0, 0, 2, 0, 1, 0, 1, 2));
        // The two diagonals of a 2 by 2 square cross at their middles, so crosses holds.
        Assert.assertTrue(Geometry.crosses(0, 0, 2, 2, 0, 2, 2, 0));
        // Collinear segments from 0 to 1 and from 2 to 3 on the x axis do not even touch.
        Assert.assertFalse(Geometry.intersects(0, 0, 1, 0, 2, 0, 3, 0));
        // The same diagonals, scaled by U, meet at (U, U).
        Point2 p = Geometry.intersection(0, 0, 2 * U, 2 * U, 0, 2 * U, 2 * U, 0, false);
        Assert.assertEquals(U, p.x);
        Assert.assertEquals(U, p.y);
        // Two parallel horizontal segments have no meeting point, so the result is null.
        Assert.assertNull(Geometry.intersection(0, 0, U, 0, 0, U, U, U, false));

        // sqrt is an integer floor root: negatives give 0, 15 rounds down to 3, and the largest
        // long gives 3037000499, whose square is just below Long.MAX_VALUE.
        Assert.assertEquals(0L, Geometry.sqrt(-4));
        Assert.assertEquals(3L, Geometry.sqrt(15));
        Assert.assertEquals(4L, Geometry.sqrt(16));
        Assert.assertEquals(3037000499L, Geometry.sqrt(Long.MAX_VALUE));
    }

    // A car on the path that counts its wall hits.
    static class Car extends PathFollower {
        int hits;

        /**
         * Velocity gives the direction and speed the distance per advance. The wall test pairs a
         * (U, U) velocity with a speed of 5 * U to move five units at 45 degrees.
         */
        Car(Position at, long vx, long vy, long speed) {
            super(at);
            velocity.set(vx, vy);
            this.speed = speed;
        }

        /**
         * advance calls this on a wall contact; here it only counts, so each bounce can be checked
         * as exactly one hit.
         */
        public void onWallHit() {
            hits++;
        }
    }

    @Test
    public void advanceCountsSectionsAndLapsAndBouncesOffWalls() throws Exception {
        Phone.start();
        // Track 0: section 0 starts a straight along +x, 2.1875 units a section, 6 units wide.
        ContourPath path = new ContourPath((byte) 0, new TrackData(GameUtils.openResource("/res/track0.bin")));
        path.buildPoints();
        int n = path.pointCount();
        Position a = new Position(), b = new Position();
        path.pointAt(0, a);

        Car car = new Car(new Position(a.x + U / 2, a.y, a.z), U, 0, U);
        car.segmentIndex = 0;
        // Each call returns 0 while no wall is met.
        for (int i = 0; i < 10; i++) Assert.assertEquals(0, car.advance(path));
        // From 0.5 units past point 0, ten one-unit steps reach 10.5 units, and 10.5 / 2.1875 =
        // 4.8, so the car is in section 4.
        Assert.assertEquals("10.5 units is in section 4", 4, car.segmentIndex);
        Assert.assertEquals(a.x + U / 2 + 10 * U, car.position.x);
        // Driving straight along +x leaves z unchanged.
        Assert.assertEquals(a.z, car.position.z);

        path.pointAt(n - 1, a);
        path.pointAt(0, b);
        // The car starts midway between the last point and point 0, heading from one to the other.
        // The velocity's second component is the negated z step, as placeBefore also sets it.
        car = new Car(new Position((a.x + b.x) / 2, 0, (a.z + b.z) / 2), b.x - a.x, a.z - b.z, 3 * U / 4);
        car.segmentIndex = n - 1;
        // Half a section is about 1.09 units, so the first 0.75-unit step stays short of section
        // 0's line and the second passes it.
        car.advance(path);
        Assert.assertEquals(n - 1, car.segmentIndex);
        Assert.assertEquals(0, car.lapCount);
        car.advance(path);
        Assert.assertEquals("over the line of section 0", 0, car.segmentIndex);
        Assert.assertEquals(1, car.lapCount);

        // Five units at 45 degrees from the middle of the road reach past either wall.
        path.pointAt(10, a);
        // Side 1 aims 45 degrees to the left and side -1 to the right. advance returns -side, so
        // -1 for the left wall and 1 for the right.
        for (int side = 1; side >= -1; side -= 2) {
            car = new Car(new Position(a), U, side * U, 5 * U);
            car.segmentIndex = 10;
            Assert.assertEquals(side == 1 ? "left wall" : "right wall", -side, car.advance(path));
            Assert.assertEquals(1, car.hits);
            // The road is 6 units wide, so the car must end within 3 units of the centre in z.
            Assert.assertTrue("inside the road", Math.abs(car.position.z - a.z) < 3 * U);
            // angleOf takes velocity.y first here, so heading 0 runs along the road. After the
            // bounce the heading must be within 100 of -side * PI / 30, a small turn away from the
            // wall just hit.
            long heading = Geometry.angleOf(car.velocity.y, car.velocity.x);
            Assert.assertTrue("along the wall, turned away: " + heading, Math.abs(heading + side * PI / 30) < 100);
        }
    }

    @Test
    public void drawListKeepsOrderClosesTheRingAndWindows() throws Exception {
        Phone.start();
        final DrawList list = new DrawList();
        // Orders 5, 1, 3, 3, 9 are inserted in this sequence, so sprites[2] and sprites[3] share
        // order 3.
        int[] orders = {5, 1, 3, 3, 9};
        SpriteBase[] sprites = new SpriteBase[orders.length];
        for (int i = 0; i < orders.length; i++) {
            sprites[i] = new SpriteBase((byte) 0, null);
            sprites[i].order = (short) orders[i];
            list.insert(sprites[i]);
        }
        // Ascending, and of two equal orders the first inserted comes first.
        SpriteBase[] expected = {sprites[1], sprites[2], sprites[3], sprites[0], sprites[4]};
        game.track.TrackNode node = list.head;
        // The walk follows next() from head; before closeRing the last node's next is null.
        for (int i = 0; i < expected.length; i++, node = node.next()) Assert.assertSame(expected[i], node.sprite);
        Assert.assertNull(node);

        list.closeRing();
        // After closeRing, head.prev() is the last node, order 9, and its next() leads back to
        // head.
        Assert.assertSame(list.head, list.head.prev().next());
        Assert.assertSame(sprites[4], list.head.prev().sprite);

        // Not the race's list: the cursors are shared, and no race runs at the menu.
        DrawList.cursorA = null;
        DrawList.cursorB = null;
        // A first window past every order stops where the ring wraps, at the largest.
        Thread first = new Thread() {
            public void run() {
                list.window(10, 12);
            }
        };
        // The first window runs on a daemon thread joined for five seconds, so a window that
        // circles the ring forever fails the test instead of hanging it.
        first.setDaemon(true);
        first.start();
        first.join(5000);
        Assert.assertFalse("the first window went round the ring", first.isAlive());
        Assert.assertEquals(9, DrawList.cursorA.sprite.order);
        Assert.assertEquals(9, DrawList.cursorB.sprite.order);
        DrawList.cursorA = null;
        DrawList.cursorB = null;
        // Rows are {from, to, expected start order, expected end order}. The start is the first
        // order at or above from and the end the first above to, wrapping from 9 back to 1, as {8,
        // 2} gives 9 and 3.
        int[][] windows = {{2, 6, 3, 9}, {4, 8, 5, 9}, {8, 2, 9, 3}, {1, 4, 1, 5}};
        for (int i = 0; i < windows.length; i++) {
            list.window(windows[i][0], windows[i][1]);
            Assert.assertEquals("window " + i + " start", windows[i][2], DrawList.cursorA.sprite.order);
            Assert.assertEquals("window " + i + " end", windows[i][3], DrawList.cursorB.sprite.order);
        }
        DrawList.cursorA = null;
        DrawList.cursorB = null;
    }
}

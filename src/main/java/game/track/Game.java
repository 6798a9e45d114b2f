package game.track;

import app.util.GameUtils;
import app.util.Geometry;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The race's track, camera and drawing. The track of a stage is read from /res/track<stage>.bin:
 * its TrackData, then the start section, then its objects (byte layer, short sprite id, short
 * section, int x, y, z). The camera follows the player; each frame the sections ahead are
 * projected and filled as a road, then the cars, drops and track objects in view are drawn far
 * to near.
 */
public class Game {

    public static PathFollower player = null;
    public static SpriteBase camera = new SpriteBase((byte) 0, null);
    public static ContourPath track = null;
    public static DrawList trackList = null;
    // The player's section, and how many sections ahead the view reaches.
    public static int currentSegment = 0;
    public static int viewSegments = 0;
    public static int startSegment = 0;
    public static Position vecA = new Position();
    public static Position vecB = new Position();
    public static Position vecC = new Position();
    public static Position vecD = new Position();
    public static Position vecE = new Position();
    public static Position vecF = new Position();
    public static Vector2 flatA = new Vector2();
    public static Vector2 flatB = new Vector2();
    // How many sections (16.16) behind the player the camera stays, and the way it looks.
    public static long cameraDistance = 65536L;
    public static long cameraYaw = 0L;
    // The screen y of the horizon when the camera looks level.
    public static int horizonBase = 120;
    // Track objects are drawn nearSegments sections ahead, the road farSegments.
    public static int nearSegments = 15;
    public static int farSegments = 16;
    public static int gradientTop, gradientBottom, borderLight, borderDark, shadowLight, shadowDark;
    public long cameraHeight = 163840L;
    public long cameraPitch = 0L;
    public int horizonY = 0;
    public Transform2D startDirection = new Transform2D();

    /**
     * A quarter unit in 16.16: nearer road points are cut there, nearer sprites skipped.
     */
    private static final long NEAR = 16384L;
    // The distance at which a sprite shows at full size: the player's car seen from the camera.
    private static long fullSizeDepth = 65536L;
    private static int focal = 170;
    private static long yawCos = 65536L, yawSin = 0L, pitchCos = 65536L, pitchSin = 0L;
    private static TrackData data = null;
    private static int gridSegment = 0;
    private static Vector objects = new Vector();
    private static Vector queue = new Vector();
    // This frame's sprites, far to near: the sprite, screen x, screen y and size input.
    private static AnimatedSprite[] shown = new AnimatedSprite[0];
    private static int[][] shownAt = new int[0][];
    private static int count = 0;
    // A point in camera space: right, up and ahead.
    private static long viewX, viewY, viewZ;

    /**
     * The focal length of the view, in pixels.
     */
    public static void setFieldOfView(int f) {
        focal = f;
    }

    public static void setPlayer(PathFollower p) {
        player = p;
    }

    /**
     * Reads the track of the stage.
     */
    public void loadTrack(int stage) {
        DataInputStream is = GameUtils.openResource("/res/track" + stage + ".bin");
        // Cleared first so an earlier stage's objects do not carry over.
        objects.removeAllElements();
        try {
            data = new TrackData(is);
            gridSegment = is.readShort();
            for (int n = is.readShort(); n > 0; n--) {
                int[] o = new int[6];
                o[0] = is.readByte();
                o[1] = is.readShort();
                o[2] = is.readShort();
                for (int k = 3; k < 6; k++) o[k] = is.readInt();
                objects.addElement(o);
            }
            is.close();
        } catch (Exception e) {
            throw new RuntimeException("bad track " + stage + ": " + e);
        }
    }

    /**
     * Builds the path and the ring of track objects from the stage read by loadTrack, and puts
     * the start on the grid.
     */
    public void buildTrack() {
        track = new ContourPath((byte) 0, data);
        track.buildPoints();
        trackList = new DrawList();
        // Without cursors commit adds no track object until window sets them.
        DrawList.cursorA = null;
        DrawList.cursorB = null;
        for (int i = 0; i < objects.size(); i++) {
            int[] o = (int[]) objects.elementAt(i);
            AnimatedSprite a = new AnimatedSprite((byte) 0, new Position(o[3], o[4], o[5]));
            a.layer = (byte) o[0];
            a.spriteId = (short) o[1];
            a.order = (short) o[2];
            trackList.insert(a);
        }
        trackList.closeRing();
        // -1 matches no section, so the next updateFrame calls onSegmentChange even at section 0.
        currentSegment = -1;
        placeStart(-1);
    }

    /**
     * Puts the start at section n, or at the grid's first section for -1: vecA is its point and
     * startDirection the way to the next.
     */
    public void placeStart(int n) {
        startSegment = n < 0 ? gridSegment : n % track.pointCount();
        track.pointAt(startSegment, vecA);
        Position next = new Position();
        track.pointAt(startSegment + 1, next);
        startDirection.set(next.x - vecA.x, next.y - vecA.y, next.z - vecA.z);
    }

    /**
     * The heading change of the path from section a to section b; positive turns left.
     */
    public static long curveBetween(int a, int b) {
        // Wrapping takes the short way across the seam: PI - 100 to -PI + 100 gives 200.
        return Geometry.angleDiff(direction(b), direction(a));
    }

    private static long direction(int i) {
        Position p = new Position(), q = new Position();
        track.pointAt(i, p);
        track.pointAt(i + 1, q);
        // Heading of (dx, -dz), the convention of the camera target in updateCamera.
        return Geometry.angleOf(-(q.z - p.z), q.x - p.x);
    }

    /**
     * Starts a frame: empties the sprite queue and moves the window of track objects along with
     * the player.
     */
    public void updateFrame() {
        queue.removeAllElements();
        if (player == null || track == null) return;
        // Before the window, so the window starts at the new section.
        if (player.segmentIndex != currentSegment) onSegmentChange(player.segmentIndex);
        viewSegments = farSegments;
        // The end wraps: with 100 sections and current 90 the window ends at 5.
        trackList.window(currentSegment, (currentSegment + nearSegments) % track.pointCount());
    }

    /**
     * The player entered section n: the view follows it.
     */
    protected void onSegmentChange(int n) {
        currentSegment = n;
    }

    /**
     * Puts the camera behind the player along the road, by cameraDistance sections (16.16), and
     * cameraHeight above, looking along the road.
     */
    public void updateCamera() {
        if (player == null) return;
        Position a = new Position(), b = new Position(), p = player.position;
        track.pointAt(player.segmentIndex, a);
        track.pointAt(player.segmentIndex + 1, b);
        Position dir = b.delta(a);
        // At least 1 so repeated points still give a positive length.
        long length = Math.max(1L, dir.length());
        // dir spans a whole section: cameraDistance 32768 sets the camera half a section behind.
        camera.position = new Position(p.x - dir.x * cameraDistance / 65536L, p.y + cameraHeight, p.z - dir.z * cameraDistance / 65536L);
        long target = Geometry.angleOf(-dir.z, dir.x);
        // The yaw closes a third of the gap per frame, the short way round: a gap of 3000 closes
        // by 1000.
        cameraYaw = Geometry.angleDiff(cameraYaw + Geometry.angleDiff(target, cameraYaw) / 3L, 0L);
        yawCos = Geometry.cos(cameraYaw);
        yawSin = Geometry.sin(cameraYaw);
        pitchCos = Geometry.cos(cameraPitch);
        pitchSin = Geometry.sin(cameraPitch);
        // Focal times tan(pitch) in pixels; pitch must keep clear of PI/2, where pitchCos is 0.
        horizonY = horizonBase - (int) (focal * pitchSin / pitchCos);
        // The player's depth as toView gives it, with the camera behind along the road and
        // cameraHeight above.
        fullSizeDepth = ((length * cameraDistance >> 16) * pitchCos - cameraHeight * pitchSin) >> 16;
    }

    public void queueSprite(AnimatedSprite sprite) {
        queue.addElement(sprite);
    }

    // Puts a world point in camera space, into viewX, viewY and viewZ.
    private static void toView(long x, long y, long z) {
        Position c = camera.position;
        long dx = x - c.x, dy = y - c.y, dz = z - c.z;
        // Once the yaw settles, a point straight down the road has right 0 and ahead its distance.
        long right = (dx * yawSin + dz * yawCos) >> 16;
        long ahead = (dx * yawCos - dz * yawSin) >> 16;
        viewX = right;
        viewZ = (ahead * pitchCos + dy * pitchSin) >> 16;
        viewY = (dy * pitchCos - ahead * pitchSin) >> 16;
    }

    /**
     * Projects this frame's queued sprites and the track objects in the window, far to near.
     */
    public static void commit() {
        if (player == null) return;
        Vector all = new Vector();
        for (int i = 0; i < queue.size(); i++) all.addElement(queue.elementAt(i));
        TrackNode node = DrawList.cursorA;
        // The guard stops after as many nodes as objects, so a walk missing cursorB cannot run on.
        for (int guard = 0; node != null && node != DrawList.cursorB && guard < objects.size(); guard++, node = node.next()) {
            SpriteBase s = node.sprite;
            if (s.visible && s.active && s.spriteId >= 0) all.addElement(s);
        }
        AnimatedSprite[] list = new AnimatedSprite[all.size()];
        int[][] at = new int[list.length][];
        int n = 0;
        for (int i = 0; i < list.length; i++) {
            // Queued sprites and track objects alike must be AnimatedSprite.
            AnimatedSprite s = (AnimatedSprite) all.elementAt(i);
            toView(s.position.x, s.position.y, s.position.z);
            // Sprites dropped here leave null slots; count, not the list length, marks the end.
            if (viewZ < NEAR) continue;
            // The size input that gives the sprite its size in perspective: 120 (S + input) / S
            // percent is fullSizeDepth / depth, with S = Screen.scale >> 8.
            int scale = (int) (Screen.scale >> 8);
            // With S 100, a sprite at fullSizeDepth gets 500 / 6 - 100 = -17, and 120 * 83 / 100
            // is about 100 percent.
            int[] p = {(int) (GameUtils.width / 2 + focal * viewX / viewZ), (int) (horizonBase - focal * viewY / viewZ),
                    (int) (scale * 5L * fullSizeDepth / (6L * viewZ) - scale), (int) viewZ};
            // Inserted so that the list stays far to near.
            int k = n++;
            // Deeper first; equal depths keep their order, queued sprites before track objects.
            while (k > 0 && at[k - 1][3] < p[3]) {
                list[k] = list[k - 1];
                at[k] = at[k - 1];
                k--;
            }
            list[k] = s;
            at[k] = p;
        }
        shown = list;
        shownAt = at;
        count = n;
    }

    /**
     * Draws the road from the player's section to farSegments ahead, far to near, then the
     * sprites that commit projected.
     */
    public static void drawScene(Graphics g) {
        if (player == null || track == null) return;
        g.setClip(0, 0, GameUtils.width, GameUtils.height);
        int first = player.segmentIndex - 2;
        // From two sections behind to farSegments ahead; each pair of neighbouring rows makes one
        // band.
        long[][] rows = new long[farSegments + 3][];
        for (int i = 0; i < rows.length; i++) rows[i] = section(first + i);
        // Far to near, so nearer bands paint over farther ones.
        for (int i = rows.length - 2; i >= 0; i--) {
            int c = first + i;
            // Outer shadow, kerb, road, kerb, outer shadow: the strips between the six rails.
            int[] colours = {(c & 1) == 0 ? shadowLight : shadowDark, (c & 1) == 0 ? borderLight : borderDark,
                    (c & 1) == 0 ? gradientTop : gradientBottom};
            // Index 0, 1, 2, 1, 0 mirrors the colours about the road; section parity gives the
            // stripes.
            for (int r = 0; r < 5; r++) strip(g, rows[i], rows[i + 1], r, colours[r < 3 ? r : 4 - r]);
        }
        for (int i = 0; i < count; i++) shown[i].draw(g, shownAt[i][0], shownAt[i][1], shownAt[i][2]);
    }

    // The six rails of section i in camera space: x, y, z for each, from the outer left.
    private static long[] section(int i) {
        Position left = new Position(), right = new Position();
        track.segmentEnds(i, right, left);
        long[] r = new long[18];
        // Percent from left to right: kerbs take 12 inside each edge, shadows 12 outside.
        long[] at = {-12, 0, 12, 88, 100, 112};
        for (int k = 0; k < 6; k++) {
            toView(left.x + (right.x - left.x) * at[k] / 100, left.y + (right.y - left.y) * at[k] / 100,
                    left.z + (right.z - left.z) * at[k] / 100);
            r[k * 3] = viewX;
            r[k * 3 + 1] = viewY;
            r[k * 3 + 2] = viewZ;
        }
        return r;
    }

    // Fills the strip between rails k and k+1 from section row a to row b, cut at the near plane.
    private static void strip(Graphics g, long[] a, long[] b, int k, int colour) {
        int[] xs = new int[4], ys = new int[4];
        int[] rails = {k, k + 1, k + 1, k};
        for (int j = 0; j < 4; j++) {
            long[] p = j < 2 ? a : b, q = j < 2 ? b : a;
            int r = rails[j] * 3;
            long x = p[r], y = p[r + 1], z = p[r + 2];
            if (z < NEAR) {
                // A rail with both ends too near drops the whole strip.
                if (q[r + 2] < NEAR) return;
                // t is the 16.16 share of the edge up to the near plane: z -16384 toward 49152
                // gives 32768, halfway.
                long t = ((NEAR - z) << 16) / (q[r + 2] - z);
                x += (q[r] - x) * t >> 16;
                y += (q[r + 1] - y) * t >> 16;
                z = NEAR;
            }
            xs[j] = (int) (GameUtils.width / 2 + focal * x / z);
            ys[j] = (int) (horizonBase - focal * y / z);
        }
        g.setColor(colour);
        // The quad is filled as two triangles sharing the diagonal 0-2.
        g.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
        g.fillTriangle(xs[0], ys[0], xs[2], ys[2], xs[3], ys[3]);
    }

    /**
     * Forgets the race's track, objects and player.
     */
    public void releaseResources() {
        track = null;
        trackList = null;
        player = null;
        queue.removeAllElements();
        shown = new AnimatedSprite[0];
        count = 0;
    }
}

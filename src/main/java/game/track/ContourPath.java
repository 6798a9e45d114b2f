/*
 * Turns a track's segment tables into an ordered ring of cross-section edges, stored as pairs of
 * vertex indices, and looks up their world coordinates in the track's packed vertex array.
 * buildPoints must run first; until then, or without a track, pointAt and segmentEnds return false
 * and leave their outputs unchanged. Both lookups wrap any index, negative or past the end, onto
 * the ring. The two static scratch positions are shared by every instance.
 */
package game.track;

import java.util.Vector;

public final class ContourPath extends SpriteBase {

    private Vector points = new Vector();
    private static Position tmpA = new Position();
    private static Position tmpB = new Position();

    public ContourPath(byte kind, TrackData track) {
        super(kind, track);
    }

    public final void buildPoints() {
        if (track != null) {
            points.removeAllElements();
            int vertexA = 0, vertexB = 0;
            for (int i = 0; i < track.segmentData.length; i++) {
                int si = 0;
                // Each entry's stride comes from segmentSteps, read one step per entry in order,
                // so entries may differ in length.
                for (int k = 0; k < track.segmentData[i].length; k += track.segmentSteps[i][si++]) {
                    // Each entry holds the two 1-based vertex indices of a cross-section edge.
                    vertexA = track.segmentData[i][k + 1];
                    vertexB = track.segmentData[i][k + 2];
                    points.addElement(new short[]{(short) vertexA, (short) vertexB});
                }
            }
        }
    }

    public final boolean pointAt(int index, Position out) {
        int count = 0;
        if ((count = points.size()) > 0 && out != null) {
            // Lifts a negative index into range: with 10 edges, -3 becomes 7, and -10 becomes 10,
            // which the next line turns into 0.
            if (index < 0) index += (-index / count + 1) * count;
            if (index >= count) index %= count;
            short[] edge = (short[]) points.elementAt(index);
            int a = edge[0], b = edge[1];
            loadVertex(a - 1, tmpA);
            loadVertex(b - 1, tmpB);
            out.set(
                    (tmpA.x + tmpB.x) / 2L,
                    (tmpA.y + tmpB.y) / 2L,
                    (tmpA.z + tmpB.z) / 2L);
            return true;
        }
        return false;
    }

    public final boolean segmentEnds(int index, Position out, Position second) {
        int count = 0;
        if ((count = points.size()) > 0 && second != null && out != null) {
            if (index < 0) index += (-index / count + 1) * count;
            if (index >= count) index %= count;
            short[] edge = (short[]) points.elementAt(index);
            int a = edge[0], b = edge[1];
            loadVertex(a - 1, out);
            loadVertex(b - 1, second);
            return true;
        }
        return false;
    }

    private void loadVertex(int i, Position out) {
        // Vertices are packed as x, y, z triples; an index outside the array leaves out unchanged.
        if (track != null && i >= 0 && i < track.vertexData.length && out != null) {
            int i3 = i * 3;
            out.set(track.vertexData[i3], track.vertexData[i3 + 1], track.vertexData[i3 + 2]);
        }
    }

    public final int pointCount() {
        return points.size();
    }

    public final void reset() {
        super.reset();
        if (points != null) {
            points.removeAllElements();
            points = null;
        }
    }
}

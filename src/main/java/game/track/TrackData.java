package game.track;

import java.io.DataInputStream;

/**
 * The shape of a track: vertices (x, y, z triples, 16.16) and rows of cross-section records,
 * each record holding two 1-based vertex indices at its second and third entries.
 */
public final class TrackData {

    public int[] vertexData;
    public short[][] segmentData;
    public short[][] segmentSteps;

    /**
     * Reads the vertex count and vertices, then the row count and per row its record count, the
     * records' lengths and their entries.
     */
    public TrackData(DataInputStream is) throws Exception {
        // The count is a short, and each vertex takes three ints.
        vertexData = new int[is.readShort() * 3];
        for (int i = 0; i < vertexData.length; i++) vertexData[i] = is.readInt();
        segmentData = new short[is.readShort()][];
        segmentSteps = new short[segmentData.length][];
        for (int r = 0; r < segmentData.length; r++) {
            segmentSteps[r] = new short[is.readShort()];
            int length = 0;
            // Each record length is stored and also added to the row's total. For example, lengths
            // 3 and 4 give a row of 7 entries.
            for (int k = 0; k < segmentSteps[r].length; k++) length += segmentSteps[r][k] = is.readShort();
            segmentData[r] = new short[length];
            for (int k = 0; k < length; k++) segmentData[r][k] = is.readShort();
        }
    }

    /**
     * The corner of the shape's bounds with the smallest coordinates.
     */
    public final Position startPosition() {
        return corner(-1);
    }

    /**
     * The corner with the largest coordinates.
     */
    public final Position endPosition() {
        return corner(1);
    }

    private Position corner(int sign) {
        long[] c = new long[3];
        for (int i = 0; i < vertexData.length; i++) {
            // The first vertex seeds all three axes, so the result never starts from zero. sign =
            // -1 turns the test into a minimum. With no vertices the result is (0, 0, 0).
            if (i < 3 || vertexData[i] * sign > c[i % 3] * sign) c[i % 3] = vertexData[i];
        }
        return new Position(c[0], c[1], c[2]);
    }

    /**
     * The number of records, one per cross-section.
     */
    public final long recordCount() {
        long n = 0L;
        // Each record contributes one length to segmentSteps, so counting lengths counts records.
        for (int r = 0; r < segmentData.length; r++) n += segmentSteps[r].length;
        return n;
    }
}

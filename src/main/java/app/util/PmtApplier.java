package app.util;

/**
 * Swaps a PNG's palette. A .pmt file holds RGB triples, one for each palette entry it replaces
 * from the first on.
 */
public final class PmtApplier {

    private static int[] crcTable = null;

    private PmtApplier() {
    }

    /**
     * Writes the colours of the .pmt file at path into the PLTE chunk of png and renews the
     * chunk's CRC. False when the file or the chunk is missing.
     */
    public static boolean applyPmt(String path, byte[] png) {
        byte[] pmt = GameUtils.readResource(path, 0, -1);
        if (pmt == null || png == null) return false;
        // Chunks follow the 8-byte signature: length, type, data, CRC.
        for (int at = 8; at + 12 <= png.length; ) {
            int length = ((png[at] & 0xFF) << 24) | ((png[at + 1] & 0xFF) << 16) | ((png[at + 2] & 0xFF) << 8) | (png[at + 3] & 0xFF);
            if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E') {
                // At most the chunk is written; a shorter .pmt leaves the later entries.
                System.arraycopy(pmt, 0, png, at + 8, Math.min(length, pmt.length));
                // The CRC covers type and data, not the length.
                int crc = crc32(png, at + 4, length + 4);
                // Stored high byte first, like the length.
                for (int i = 0; i < 4; i++) png[at + 8 + length + i] = (byte) (crc >>> (24 - 8 * i));
                return true;
            }
            at += length + 12;
        }
        return false;
    }

    private static int crc32(byte[] buf, int off, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                // The reflected CRC-32 polynomial PNG uses; the table is built on first use.
                for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                crcTable[n] = c;
            }
        }
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) c = crcTable[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
        return ~c;
    }
}

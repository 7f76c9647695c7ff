// Stand-in for the maker's panel library: byte helpers.
package pl.bralelix.integra.util;

public final class Binary {

    private Binary() {
    }

    /** The bytes as upper-case hex, two characters per byte: {0x00, 0x1A} gives "001A". */
    public static String getBCD(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}

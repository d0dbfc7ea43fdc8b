package Control;

/**
 * Conversions between hex text and strings that hold one char per byte, as the serial line
 * delivers them.
 */
public class Misc {

    public static String a2b_hex(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    public static String b2a_hex(String data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            sb.append(String.format("%02X", data.charAt(i) & 0xff));
        }
        return sb.toString();
    }

    public static int getByteValueOutOfString(String hex, int offset) {
        return Integer.parseInt(hex.substring(offset, offset + 2), 16);
    }

    /**
     * A word in hex text, low byte first: "dc05" is 1500.
     */
    public static int getWordValueOutOfString(String hex, int offset) {
        return getByteValueOutOfString(hex, offset) + 256 * getByteValueOutOfString(hex, offset + 2);
    }

    public static String toLittleEndianWord(int value) {
        return String.format("%02x%02x", value & 0xff, (value >> 8) & 0xff);
    }
}

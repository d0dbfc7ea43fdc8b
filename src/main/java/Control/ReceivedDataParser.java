package Control;

/**
 * Reads a received reply (one char per byte) byte by byte; words come low byte first.
 */
public class ReceivedDataParser {

    private final String data;
    private int offset = 0;

    public ReceivedDataParser(String data) {
        this.data = data;
    }

    public boolean next() {
        return offset < data.length();
    }

    public int getByte() {
        return data.charAt(offset++) & 0xff;
    }

    public int getWord() {
        int low = getByte();
        return low + 256 * getByte();
    }
}

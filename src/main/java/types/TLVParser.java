package types;

import Control.Misc;

/**
 * Walks a reply given as hex text that is a sequence of tag, length, data records.
 */
public class TLVParser {

    public int tag;
    public int length;
    /** the data of the current record as hex text */
    public String data = "";
    private final String hex;
    private int offset = 0;

    public TLVParser(String hex) {
        this.hex = hex;
    }

    public boolean hasNext() {
        return offset + 4 <= hex.length();
    }

    public void next() {
        tag = Misc.getByteValueOutOfString(hex, offset);
        length = Misc.getByteValueOutOfString(hex, offset + 2);
        offset += 4;
        data = hex.substring(offset, Math.min(hex.length(), offset + 2 * length));
        offset += 2 * length;
    }

    public int getByteAt(int index) {
        return Misc.getByteValueOutOfString(data, 2 * index);
    }

    public int getWordAt(int index) {
        return Misc.getWordValueOutOfString(data, 2 * index);
    }
}

package db;

import java.util.HashMap;

import types.SingleValue;

/**
 * The table of value tags: name, type, borders and default of each value a module sends. A tag
 * that is not in the table is shown as a plain number.
 */
public class ValueInfoMap {

    /** a number between the borders */
    public static final int TYPE_NUMBER = 0;
    /** on (upper border) or off (lower border) */
    public static final int TYPE_ON_OFF = 1;
    /** the output's function, from its function list */
    public static final int TYPE_FUNCTION = 3;
    /** a name of nameLength characters */
    public static final int TYPE_NAME = 6;

    static final HashMap<Integer, SingleValue> map = new HashMap<Integer, SingleValue>();

    static {
        // global settings
        put(0x00, "Name", TYPE_NAME, 0, 0, 0xff);
        put(0x50, "Helligkeit", TYPE_NUMBER, 0, 100, 80);
        put(0x51, "Blinkfrequenz", TYPE_NUMBER, 1, 20, 5);
        put(0x79, "Lichtprofil", TYPE_NUMBER, 0, 0x0f, 0);
        put(0x9a, "Lichtprofil K1", TYPE_NUMBER, 0, 0x0f, 0);
        put(0x9b, "Lichtprofil K2", TYPE_NUMBER, 0, 0x0f, 0);
        // output settings: the output's own values, then each function's
        put(0x01, "Name", TYPE_NAME, 0, 0, 0xff);
        put(0x02, "Invertiert", TYPE_ON_OFF, 0, 1, 0);
        put(0x03, "Helligkeit", TYPE_NUMBER, 0, 255, 200);
        put(0x22, "Einschaltverzögerung", TYPE_NUMBER, 0, 255, 0);
        put(0x23, "Funktion", TYPE_FUNCTION, 0, 255, 0);
        put(0x24, "Parameter", TYPE_NUMBER, 0, 255, 10);
        put(0x26, "Blinken", TYPE_ON_OFF, 0, 1, 0);
        put(0x29, "Optionen", TYPE_NUMBER, 0, 255, 0xff);
        put(0x38, "Servo Mitte", TYPE_NUMBER, 0, 255, 128);
        put(0xb6, "Lautstärke", TYPE_NUMBER, 0, 255, 200);
    }

    static void put(int tag, String name, int type, int lowerBorder, int upperBorder, int defValue) {
        map.put(tag, new SingleValue(tag, name, type, lowerBorder, upperBorder, defValue));
    }

    /**
     * The template of the tag's value; callers clone it.
     */
    public static SingleValue getSingleValue(char tag) {
        SingleValue value = map.get((int) tag);
        if (value == null) {
            value = new SingleValue(tag, String.format("Wert %02x", (int) tag), TYPE_NUMBER, 0, 255, 0xff);
            map.put((int) tag, value);
        }
        return value;
    }

    /**
     * The name of a channel's mode (light profile): 0x09 is the pad, 0x0D the level and horn keys.
     */
    public static String translateLightMode(int mode) {
        switch (mode) {
            case 0x00:
                return KDictionary.getTranslation("Nicht belegt");
            case 0x01:
                return KDictionary.getTranslation("Knüppel");
            case 0x09:
                return KDictionary.getTranslation("Pad");
            case 0x0D:
                return KDictionary.getTranslation("Ebenen- und Hupentaste");
            default:
                return String.format(KDictionary.getTranslation("Modus %d"), mode);
        }
    }
}

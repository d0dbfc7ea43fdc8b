package db;

import types.SingleValue;

/**
 * The table of value tags: name, type, borders and default of each value a module sends.
 */
public class ValueInfoMap {

    public static SingleValue getSingleValue(char tag) {
        return new SingleValue(tag, "", 0, 0, 0xff, 0xff);
    }

    public static String translateLightMode(int mode) {
        return "";
    }
}

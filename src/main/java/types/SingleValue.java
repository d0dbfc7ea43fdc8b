package types;

import db.ValueInfoMap;

import java.io.Serializable;

/**
 * One value of a module: a global setting or an output setting, identified by its tag
 * (valueNumber). The value read from or last written to the module is kept as saved value, so a
 * change can be told.
 */
public class SingleValue implements Serializable, Cloneable {

    private static final long serialVersionUID = 1;

    public int key;
    public int valueNumber;
    public String name = "";
    public int type;
    public int defValue = 0xff;
    public int upperBorder = 0xff;
    public int lowerBorder = 0;
    public boolean enabled = true;
    public int outputOffset;
    public int backRefAddr;
    public int backRefOutputNr;
    public int backRefValueOffs;
    public boolean defaultValueLoaded = false;

    private int intValue;
    private int savedIntValue = -1;
    private String stringValue = "";
    private String savedStringValue;

    public SingleValue(int valueNumber, String name, int type, int lowerBorder, int upperBorder, int defValue) {
        this.key = valueNumber;
        this.valueNumber = valueNumber;
        this.name = name;
        this.type = type;
        this.lowerBorder = lowerBorder;
        this.upperBorder = upperBorder;
        this.defValue = defValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * The first value set is the one read from the module; later ones count as changes.
     */
    public void setIntValue(int value) {
        intValue = value;
        if (savedIntValue == -1) {
            savedIntValue = value;
        }
    }

    /**
     * The value as the module now holds it (after a read or a write); a name is taken as it is.
     */
    public void setSavedIntValue(int value) {
        intValue = value;
        savedIntValue = value;
        savedStringValue = stringValue;
    }

    public boolean getIntValueChanged() {
        return (intValue != savedIntValue) || ((savedStringValue != null) && !savedStringValue.equals(stringValue));
    }

    public boolean getDefaultValuesLoaded() {
        return defaultValueLoaded;
    }

    public boolean orDefaultValuesLoaded(boolean loaded) {
        defaultValueLoaded |= loaded;
        return defaultValueLoaded;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String value) {
        stringValue = value;
        if (savedStringValue == null) {
            savedStringValue = value;
        }
    }

    @Override
    public SingleValue clone() throws CloneNotSupportedException {
        return (SingleValue) super.clone();
    }

    @Override
    public String toString() {
        return String.format("%02x %s: %d %s", valueNumber, name, intValue, type == ValueInfoMap.TYPE_NAME ? stringValue : "");
    }
}

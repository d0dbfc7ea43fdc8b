package db;

import java.util.ArrayList;

import types.ComboBoxEntity;
import types.SimpleGridBagConstraints;

/**
 * Names and lists of the function tags, and where the base functions sit in the live data panel.
 */
public class FctTagDescr {

    public String getName(char tag) {
        return "";
    }

    public ArrayList<ComboBoxEntity> getList(int tag) {
        return new ArrayList<ComboBoxEntity>();
    }

    public SimpleGridBagConstraints getGridBagConstraints(String fctName) {
        return null;
    }
}

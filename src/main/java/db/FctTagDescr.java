package db;

import Control.ActionController;
import Control.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import types.ComboBoxEntity;
import types.SimpleGridBagConstraints;

/**
 * Names and functions of the groups of switched functions (data tags), read from the resource
 * fctTags: one line per tag, "tag;name;function 1,function 2,...", for the base functions followed by
 * their places in the live data panel, "x,y/x,y/...".
 */
public class FctTagDescr {

    static Logger logger = Logger.getLogger(ActionController.class.getName());
    HashMap<Integer, String[]> tags = new HashMap<Integer, String[]>();

    public FctTagDescr() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/desktopapplication1/resources/fctTags"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] parts = line.split(";");
                    tags.put(Integer.decode(parts[0]), parts);
                }
            }
        } catch (Exception e) {
            logger.error("Funktionsbeschreibungen nicht lesbar: " + e);
        }
    }

    public String getName(char tag) {
        String[] parts = tags.get((int) tag);
        return (parts == null) ? String.format("Tag %02x", (int) tag) : KDictionary.getTranslation(parts[1]);
    }

    /**
     * The functions of the tag, "Keine" first, each with its number as value.
     */
    public ArrayList<ComboBoxEntity> getList(int tag) {
        ArrayList<ComboBoxEntity> list = new ArrayList<ComboBoxEntity>();
        list.add(new ComboBoxEntity(KDictionary.getTranslation("Keine"), 0, tag, null));
        String[] parts = tags.get(tag);
        if ((parts != null) && (parts.length > 2)) {
            String[] functions = parts[2].split(",");
            for (int i = 0; i < functions.length; i++) {
                list.add(new ComboBoxEntity(KDictionary.getTranslation(functions[i]), i + 1, tag, null));
            }
        }
        return list;
    }

    /**
     * The place of a function in the live data panel, or null for a function without one.
     */
    public SimpleGridBagConstraints getGridBagConstraints(String fctName) {
        for (String[] parts : tags.values()) {
            if (parts.length > 3) {
                String[] functions = parts[2].split(",");
                String[] places = parts[3].split("/");
                for (int i = 0; i < functions.length; i++) {
                    if (KDictionary.getTranslation(functions[i]).compareTo(fctName) == 0) {
                        return new SimpleGridBagConstraints(Integer.parseInt(places[i].split(",")[0]), Integer.parseInt(places[i].split(",")[1]));
                    }
                }
            }
        }
        return null;
    }
}

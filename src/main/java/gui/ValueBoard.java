/*
 * Builds a titled, bordered panel in which each SingleValue, taken from the given lists in order,
 * gets one row: its translated name in column 0 and an editor in column 1, chosen by the value's
 * type. The editors are kept in a list so updateBorders can refresh all of them together.
 */
package gui;

import db.KDictionary;
import db.ValueInfoMap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import types.BasePanel;
import types.Device;
import types.SingleValue;

/**
 * The panel of one output's values (or of the module's global settings) in a module window: a
 * row a value, its name and its editor.
 */
public class ValueBoard extends JPanel {

    /**
     * Editors in the same order as their rows.
     */
    public ArrayList<BasePanel> editors = new ArrayList<BasePanel>();

    /**
     * outputNr is -1 for the module's global settings; it names the panel and picks the output's
     * function list for function editors.
     */
    public ValueBoard(Device device, int outputNr, String title, List<SingleValue>... lists) {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEtchedBorder());
        setName("valueBoard_" + outputNr);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        // The bold header spans both columns at row 0 and has a larger bottom gap; the lines after
        // it reset width and insets for the value rows.
        gbc.gridwidth = 2;
        gbc.insets = new Insets(4, 4, 8, 4);
        JLabel header = new JLabel(title);
        header.setFont(header.getFont().deriveFont(java.awt.Font.BOLD));
        add(header, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(1, 4, 1, 4);
        for (List<SingleValue> list : lists) {
            for (SingleValue value : list) {
                // Incremented before each row, so the first value sits in row 1, right under the
                // header.
                gbc.gridy++;
                gbc.gridx = 0;
                gbc.anchor = GridBagConstraints.LINE_START;
                add(new JLabel(KDictionary.getTranslation(value.name)), gbc);
                gbc.gridx = 1;
                BasePanel editor = createEditor(device, outputNr, value);
                // Each editor overrides setEnabled to pass the value's enabled flag on to its
                // inner component.
                editor.setEnabled(value.enabled);
                editors.add(editor);
                add(editor, gbc);
            }
        }
    }

    /**
     * On/off values get a check box, names a text field capped at the device's nameLength, and
     * functions a combo box of this output's functions; every other type, TYPE_NUMBER included,
     * gets a spinner.
     */
    static BasePanel createEditor(Device device, int outputNr, SingleValue value) {
        switch (value.type) {
            case ValueInfoMap.TYPE_ON_OFF:
                return new e_checkBox(value, value.getDefaultValuesLoaded());
            case ValueInfoMap.TYPE_NAME:
                return new e_textField(value, device.nameLength);
            case ValueInfoMap.TYPE_FUNCTION:
                return new e_comboBox(value, device.getFctListForOutput(outputNr));
            default:
                return new e_spinner(value);
        }
    }

    /**
     * Marks again which values are changed, e.g. after they were saved.
     */
    public void updateBorders() {
        // Calls each editor's updateBorder in row order.
        for (BasePanel editor : editors) {
            editor.updateBorder();
        }
    }
}

/*
 * Shows a JComboBox over the given entries, starting at the entry whose value equals the
 * SingleValue's int. Each selection writes the chosen entry's value back to the SingleValue. The
 * box turns red while the value counts as changed or defaults were loaded, and white otherwise.
 */
package gui;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import types.BasePanel;
import types.ComboBoxEntity;
import types.SingleValue;

/**
 * The output's function, chosen from the output's function list.
 */
public class e_comboBox extends BasePanel {

    ArrayList<ComboBoxEntity> list;

    /**
     * Both fields are set before initComponents reads them, and the popup is made before it is
     * attached; handleChangedBorder needs the combo box, so it comes last.
     */
    public e_comboBox(SingleValue value, ArrayList<ComboBoxEntity> list) {
        super();
        this.origValue = value;
        this.list = list;
        createPopupMenu();
        initComponents();
        handleChangedBorder();
    }

    @Override
    public void setEnabled(boolean enable) {
        jComboBox1.setEnabled(enable);
    }

    @Override
    public void handleChangedBorder() {
        boolean changed = origValue.getIntValueChanged() || origValue.getDefaultValuesLoaded();
        jComboBox1.setBackground(changed ? Color.red : Color.white);
    }

    private void initComponents() {
        jComboBox1 = new JComboBox(new DefaultComboBoxModel(list.toArray()));
        jComboBox1.setName("jComboBox1"); // NOI18N
        jComboBox1.setComponentPopupMenu(jPopupMenu1);
        // Without a match, the model's first entry stays selected (from getList that is "Keine",
        // value 0). The loop never breaks, so with duplicate values the last match wins.
        for (ComboBoxEntity entity : list) {
            if (entity.value == origValue.getIntValue()) {
                jComboBox1.setSelectedItem(entity);
            }
        }
        // The listener is added after the initial selection, so showing the stored value does not
        // write it back.
        jComboBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                origValue.setIntValue(((ComboBoxEntity) jComboBox1.getSelectedItem()).value);
                handleChangedBorder();
            }
        });
        setLayout(new java.awt.BorderLayout());
        add(jComboBox1, java.awt.BorderLayout.CENTER);
    }

    private JComboBox jComboBox1;
}

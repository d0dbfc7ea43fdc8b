/*
 * Edits a SingleValue's int in a spinner that steps by 1 between the value's borders. Each change
 * writes the number back and recolors the text field: red while the value counts as changed or
 * defaults were loaded, white otherwise. The panel's size is fixed to Properties.size1Dimension.
 */
package gui;

import desktopapplication1.Properties;

import java.awt.Color;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import types.BasePanel;
import types.SingleValue;

/**
 * A number between the value's borders.
 */
public class e_spinner extends BasePanel {

    public e_spinner(SingleValue value) {
        super();
        this.origValue = value;
        createPopupMenu();
        initComponents();
        handleChangedBorder();
    }

    @Override
    public void setEnabled(boolean enable) {
        jSpinner1.setEnabled(enable);
    }

    @Override
    public void handleChangedBorder() {
        // The cast assumes the spinner keeps its default editor, whose text field carries the
        // color.
        boolean changed = origValue.getIntValueChanged() || origValue.getDefaultValuesLoaded();
        ((JSpinner.DefaultEditor) jSpinner1.getEditor()).getTextField().setBackground(changed ? Color.red : Color.white);
    }

    private void initComponents() {
        int value = origValue.getIntValue();
        // The bounds are widened to include the current value, because SpinnerNumberModel rejects
        // a start value outside its range. For example, 300 with borders 0 to 255 gives a range of
        // 0 to 300.
        jSpinner1 = new JSpinner(new SpinnerNumberModel(value, Math.min(value, origValue.lowerBorder), Math.max(value, origValue.upperBorder), 1));
        jSpinner1.setName("jSpinner1"); // NOI18N
        jSpinner1.setComponentPopupMenu(jPopupMenu1);
        ((JSpinner.DefaultEditor) jSpinner1.getEditor()).getTextField().setComponentPopupMenu(jPopupMenu1);
        // Added after the model is built, so the initial value is not written back.
        jSpinner1.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                origValue.setIntValue((Integer) jSpinner1.getValue());
                handleChangedBorder();
            }
        });
        setMaximumSize(Properties.size1Dimension);
        setMinimumSize(Properties.size1Dimension);
        setPreferredSize(Properties.size1Dimension);
        setLayout(new java.awt.BorderLayout());
        add(jSpinner1, java.awt.BorderLayout.CENTER);
    }

    private JSpinner jSpinner1;
}

/*
 * Edits a SingleValue's text in a 12-column field. Every document change stores the text, cut to
 * nameLength characters, and recolors the field: red while the value counts as changed or defaults
 * were loaded, white otherwise.
 */
package gui;

import java.awt.Color;

import javax.swing.JTextField;

import types.BasePanel;
import types.SingleValue;

/**
 * A name of at most nameLength characters.
 */
public class e_textField extends BasePanel {

    int nameLength;

    public e_textField(SingleValue value, int nameLength) {
        super();
        this.origValue = value;
        this.nameLength = nameLength;
        createPopupMenu();
        initComponents();
        handleChangedBorder();
    }

    @Override
    public void setEnabled(boolean enable) {
        jTextField1.setEnabled(enable);
    }

    @Override
    public void handleChangedBorder() {
        boolean changed = origValue.getIntValueChanged() || origValue.getDefaultValuesLoaded();
        jTextField1.setBackground(changed ? Color.red : Color.white);
    }

    private void initComponents() {
        // Always 12 columns wide, whatever nameLength is.
        jTextField1 = new JTextField(origValue.getStringValue(), 12);
        jTextField1.setName("jTextField1"); // NOI18N
        jTextField1.setComponentPopupMenu(jPopupMenu1);
        // All three document callbacks lead to textChanged, so every keystroke, removal or
        // attribute change stores the text.
        jTextField1.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent evt) {
                textChanged();
            }

            public void removeUpdate(javax.swing.event.DocumentEvent evt) {
                textChanged();
            }

            public void changedUpdate(javax.swing.event.DocumentEvent evt) {
                textChanged();
            }
        });
        setLayout(new java.awt.BorderLayout());
        add(jTextField1, java.awt.BorderLayout.CENTER);
    }

    private void textChanged() {
        String text = jTextField1.getText();
        // Only the stored value is cut, not the field. With nameLength 8 and 10 typed characters,
        // the first 8 are stored while the field still shows all 10; a nameLength of 0 stores an
        // empty string.
        origValue.setStringValue(text.length() > nameLength ? text.substring(0, nameLength) : text);
        handleChangedBorder();
    }

    private JTextField jTextField1;
}

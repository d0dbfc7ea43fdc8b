/*
 * Shows one SingleValue as a checkbox. The box is checked only when the int value equals
 * upperBorder, and toggling it writes upperBorder or lowerBorder back. The box turns red while the
 * value is changed or defaults are loaded. A "Speichern" popup item sends the value to
 * ActionController for saving. The value constructors go through commonInit, which runs after
 * BasePanel's own setup has finished. The private popup fields here hide the public fields of the
 * same name in BasePanel.
 */
package gui;

import Control.ActionController;

import desktopapplication1.Properties;

import java.awt.Color;

import types.BasePanel;
import types.SingleValue;

public class e_checkBox extends BasePanel {

    /**
     * Creates new form e_checkBox
     */
    public e_checkBox() {
        super();
        initComponents();
        jCheckBox1.setComponentPopupMenu(jPopupMenu1);
    }
    
    public e_checkBox(SingleValue value, boolean defaultValuesLoaded, boolean allowAnimation) {
        super();
        commonInit(value, defaultValuesLoaded, allowAnimation);
    }
    
    public e_checkBox(SingleValue value, boolean defaultValuesLoaded) {
        super();
        commonInit(value, defaultValuesLoaded, true);
    }
    
    /**
     * Only the checkbox is enabled or disabled; super is not called, so the panel keeps its own
     * enabled state.
     */
    @Override
    public void setEnabled(boolean enable) {
        jCheckBox1.setEnabled(enable);
    }
    
    /**
     * This builds the components itself, so it has to run exactly once per instance.
     */
    public void commonInit(SingleValue value, boolean defaultValuesLoaded, boolean showAnimatedBorder) {
        this.origValue = value;
        // The flag from the caller is not used directly; it is recomputed through the value.
        defaultValuesLoaded = origValue.orDefaultValuesLoaded(defaultValuesLoaded);
        this.showAnimatedBorder = showAnimatedBorder;
        initComponents();
        // Any value other than upperBorder, including lowerBorder, shows as unchecked.
        boolean selected = ((value.getIntValue() == value.upperBorder) ? true : false);
        jCheckBox1.setSelected(selected);
        jCheckBox1.setComponentPopupMenu(jPopupMenu1);
        // Red appears only when the animated border is allowed and either defaults were loaded or
        // the value already differs.
        if (this.showAnimatedBorder && (defaultValuesLoaded ||  origValue.getIntValueChanged())) {
            jCheckBox1.setBackground(Color.red);
        }
    }

    /**
     * Overrides BasePanel's empty hook, so BasePanel.updateBorder reaches this code. The grey in
     * the else branch restores the normal background once nothing is pending.
     */
    public void handleChangedBorder() {
        if (showAnimatedBorder) {
            if(origValue.getIntValueChanged() || origValue.getDefaultValuesLoaded()) {
                jCheckBox1.setBackground(Color.red);
            } else {
                jCheckBox1.setBackground(new Color(212,208,200));
            }
        }
    }

    /**
     * The value is written first so the border check sees the new state. While a default is
     * loaded, defValue is updated to follow the user's choice.
     */
    public void checkBoxChanged() {
        origValue.setIntValue(( jCheckBox1.isSelected() ? origValue.upperBorder : origValue.lowerBorder));
        handleChangedBorder();
        if (origValue.defaultValueLoaded) {
            origValue.defValue = origValue.getIntValue();
        }
    }

    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jCheckBox1 = new javax.swing.JCheckBox();

        jPopupMenu1.setName("jPopupMenu1"); // NOI18N

        jMenuItem1.setText("Speichern");
        jMenuItem1.setName("jMenuItem1"); // NOI18N
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        setMaximumSize(Properties.size1Dimension);
        setMinimumSize(Properties.size1Dimension);
        setPreferredSize(Properties.size1Dimension);
        setLayout(new java.awt.GridBagLayout());

        // commonInit later replaces this initial checked state with the one derived from the
        // value.
        jCheckBox1.setSelected(true);
        jCheckBox1.setText("");
        jCheckBox1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));
        jCheckBox1.setName("jCheckBox1"); // NOI18N
        jCheckBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });
        // Default GridBagConstraints centre the single checkbox in the fixed-size panel.
        add(jCheckBox1, new java.awt.GridBagConstraints());
    }// </editor-fold>//GEN-END:initComponents

    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        ActionController.getInstance().saveChangedOutputSettings(origValue, false, false);
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void jCheckBox1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBox1ActionPerformed
        checkBoxChanged();
    }//GEN-LAST:event_jCheckBox1ActionPerformed


    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JCheckBox jCheckBox1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JPopupMenu jPopupMenu1;
    // End of variables declaration//GEN-END:variables

}

/*
 * Base for panels that edit one SingleValue. It keeps origValue, an optional popup with save and
 * save-all entries, and a border hook that subclasses override and updateBorder calls. When the
 * panel gets a parent, it adopts the parent's background; the first colour becomes bgColor, and
 * resetBackgroundColor restores it. Background changes skip child combo boxes, text fields and
 * checkboxes.
 */
package types;

import Control.ActionController;

import java.awt.Color;
import java.awt.Component;

public class BasePanel extends javax.swing.JPanel {

    public Color bgColor = null;
    public boolean showAnimatedBorder = true;
    public SingleValue origValue;
    public javax.swing.JPopupMenu jPopupMenu1;
    public javax.swing.JMenuItem jMenuItem1;
    public javax.swing.JMenuItem jMenuItem2;
    
    public BasePanel() {
        initComponents();
    }

    /**
     * The "Speichern" item saves origValue, "Alle speichern" every changed value of its module.
     */
    public void createPopupMenu() {
        // A new menu is built on every call, and nothing here attaches it to a component.
        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();
        jMenuItem1.setText("Speichern");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                save(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);
        jMenuItem2.setText("Alle speichern");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveAll(evt);
            }
        });
        jPopupMenu1.add(jMenuItem2);
    }

    public void save(java.awt.event.ActionEvent evt) {
        ActionController.getInstance().saveChangedOutputSettings(origValue, false, false);
    }

    public void saveAll(java.awt.event.ActionEvent evt) {
        ActionController.getInstance().saveAllChangedOutputSettings(origValue);
    }

    public void updateBorder() {
        handleChangedBorder();
    }

    public void handleChangedBorder() {
    }

    public boolean resetBackgroundColor() {
        boolean ret;
        // This is a reference comparison: it returns true when the current Color object is not the
        // stored one.
        ret = (getBackground() != bgColor); 
        setBackground(bgColor);
        for (int i = 0; i < getComponentCount(); i++) {
            Component c;
            c = getComponent(i);
            // Class names are matched exactly, so subclasses of these three components are still
            // recoloured.
            if (!c.getClass().getName().equals("javax.swing.JComboBox")
                && !c.getClass().getName().equals("javax.swing.JTextField")
                && !c.getClass().getName().equals("javax.swing.JCheckBox")) {
                c.setBackground(bgColor);
            }
        }
        return ret;
    }

    public Color setBackgroundColor(Color color) {
        // Only the first colour is stored; later calls repaint with the new colour but still
        // return the original.
        if (bgColor == null) {
            bgColor = color;
        }
        setBackground(color);
        for (int i = 0; i < getComponentCount(); i++) {
            Component c;
            c = getComponent(i);
            if (!c.getClass().getName().equals("javax.swing.JComboBox")
                && !c.getClass().getName().equals("javax.swing.JTextField")
                && !c.getClass().getName().equals("javax.swing.JCheckBox")) {
                c.setBackground(color);
            }
        }
        return bgColor;
    }

    private void initComponents() {

        setName("Form"); // NOI18N
        setOpaque(false);
        addHierarchyListener(new java.awt.event.HierarchyListener() {
            public void hierarchyChanged(java.awt.event.HierarchyEvent evt) {
                formHierarchyChanged(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The empty layout gives a preferred size of 400 by 300 that can stretch without limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }

    private void formHierarchyChanged(java.awt.event.HierarchyEvent evt) {//GEN-FIRST:event_formHierarchyChanged
        // Hierarchy events also fire on removal, when there is no parent to copy the colour from.
        if (getParent() != null) {
            setBackgroundColor(getParent().getBackground());
        }
    }//GEN-LAST:event_formHierarchyChanged
}

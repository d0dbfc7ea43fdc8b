/*
 * Gives assistants a lazily built dialog holding a read-only monospaced text area: the constructor
 * sets the assistant's target, key and translated name, show builds the components on first use,
 * fills in the text and places the dialog over the focused frame, and setText can replace the text
 * later.
 */
package Ralmetra;

import Control.ActionController;

import db.KDictionary;

import types.Assistant;

/**
 * Base of the assistants that show a text: the device information and the system analysis.
 */
public class TextAssistant extends Assistant {
    ActionController actionController;

    public TextAssistant(String key) {
        super();
        assistantTarget = "SYSTEM";
        assistantKey = key;
        assistantName = KDictionary.getTranslation(assistantKey);
        actionController = ActionController.getInstance();
    }

    /**
     * Shows the dialog with the text; builds it on the first call.
     */
    void show(String text) {
        // classInitialized keeps repeated calls from adding a second scroll pane to the content
        // pane.
        if (!classInitialized) {
            initComponents();
            classInitialized = true;
        }
        setText(text);
        setLocationRelativeTo(actionController.getFocusedFrame());
        setVisible(true);
    }

    void setText(String text) {
        jTextArea1.setText(text);
        // Moving the caret to the start makes the scroll pane show the top of a long text rather
        // than its end.
        jTextArea1.setCaretPosition(0);
    }

    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        setTitle(assistantName);
        setName(assistantKey); // NOI18N

        jTextArea1.setEditable(false);
        jTextArea1.setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N
        jTextArea1.setColumns(90);
        jTextArea1.setRows(30);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane1.setViewportView(jTextArea1);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        pack();
    }

    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
}

package Ralmetra;

import Algorithms.AnalyseSystemWorker;

import Control.ActionController;

import db.KDictionary;

import types.Assistant;

/**
 * Runs the full system analysis (AnalyseSystemWorker, MODE_FULL_CHECK) and shows its result.
 */
public class AnalyseSystemAssistant extends Assistant {
    ActionController actionController;

    public AnalyseSystemAssistant() {
        super();
        assistantTarget = "SYSTEM";
        assistantKey = "Analysiere System";
        assistantName = KDictionary.getTranslation(assistantKey);
    }

    @Override
    public void init() {
        if (!classInitialized) {
            actionController = ActionController.getInstance();
            initComponents();
            classInitialized = true;
        }
        jTextArea1.setText(KDictionary.getTranslation("Analysiere System") + " ...");
        final AnalyseSystemWorker worker = new AnalyseSystemWorker(AnalyseSystemWorker.MODE_FULL_CHECK);
        new Thread() {
            @Override
            public void run() {
                actionController.disablePing();
                worker.run();
                actionController.enablePing();
                java.awt.EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        jTextArea1.setText(worker.statusText);
                        jTextArea1.setCaretPosition(0);
                    }
                });
            }
        }.start();
        actionController.connectBoxShow();
        setLocationRelativeTo(actionController.getFocusedFrame());
        setVisible(true);
    }

    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        setTitle(assistantName);
        setName("analyseSystem"); // NOI18N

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

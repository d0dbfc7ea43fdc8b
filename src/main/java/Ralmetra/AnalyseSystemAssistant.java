/*
 * Starts a full system analysis on a background thread, pausing the ping while it runs, and opens
 * the text dialog at once with a placeholder line that the worker's status text later replaces.
 */
package Ralmetra;

import Algorithms.AnalyseSystemWorker;

import db.KDictionary;

/**
 * Runs the full system analysis (AnalyseSystemWorker, MODE_FULL_CHECK) and shows its result.
 */
public class AnalyseSystemAssistant extends TextAssistant {

    public AnalyseSystemAssistant() {
        super("Analysiere System");
    }

    @Override
    public void init() {
        final AnalyseSystemWorker worker = new AnalyseSystemWorker(AnalyseSystemWorker.MODE_FULL_CHECK);
        new Thread() {
            @Override
            public void run() {
                actionController.disablePing();
                worker.run();
                actionController.enablePing();
                // The result is set on the event dispatch thread, since Swing components should be
                // changed only there.
                java.awt.EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        setText(worker.statusText);
                    }
                });
            }
        }.start();
        actionController.connectBoxShow();
        show(KDictionary.getTranslation("Analysiere System") + " ...");
    }
}

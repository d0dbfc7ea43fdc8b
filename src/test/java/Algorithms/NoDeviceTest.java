/*
 * Connects through ConnectBox to a socat pseudo-terminal linked at /dev/ttyUSB43 with nothing
 * behind it. It checks that the program reports no device found and keeps the connect button
 * disabled while the message shows. The button must be enabled again once the dialog is closed.
 * shownMessage finds a showing JDialog whose content is a JOptionPane and returns that pane.
 */
package Algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import Control.ActionController;

import desktopapplication1.ConnectBox;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * "Verbinden" on a port where nothing answers.
 */
public class NoDeviceTest {

    public static JOptionPane shownMessage() {
        for (Window w : Window.getWindows()) {
            // Only the first component of the content pane is checked for a JOptionPane.
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                // the dialog resets its value when it handles its "shown" event, which show() queues
                // under the tree lock: an answer queued after the lock is taken is kept
                synchronized (w.getTreeLock()) {
                    return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
        }
        return null;
    }

    @Test
    public void noDeviceFoundEnablesTheButtonsAgain() throws Exception {
        // The second pty end is never opened, so nothing answers the program.
        Process line = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB43", "pty,raw,echo=0").start();
        try {
            // Gives socat time to create the link before the port is chosen.
            Thread.sleep(500);
            ActionController ac = ActionController.getInstance();
            ConnectBox box = new ConnectBox(null, false);
            Component button = desktopapplication1.StartTest.find(box.getContentPane(), "connectBtn");
            ac.fillCBPort().setSelectedItem("/dev/ttyUSB43");
            box.connect();
            JOptionPane message = null;
            // Polls up to about 30 seconds for the message.
            for (int i = 0; i < 300 && message == null; i++) {
                Thread.sleep(100);
                message = shownMessage();
            }
            assertNotNull(message);
            assertEquals("Gerät nicht gefunden!", message.getMessage());
            assertFalse(button.isEnabled());
            // Disposing the dialog stands for closing the message.
            javax.swing.SwingUtilities.getWindowAncestor(message).dispose();
            // Up to about 5 seconds for the button to come back.
            for (int i = 0; i < 50 && !button.isEnabled(); i++) {
                Thread.sleep(100);
            }
            assertEquals(true, button.isEnabled());
            assertFalse(ac.portFound);
        } finally {
            // Runs in finally so the socat link goes away even when an assertion fails.
            line.destroy();
        }
    }
}

/*
 * Connects to a bus run with --uncalibrated and polls up to 100 times at 100 ms for a message
 * pane. The pane's text must name the uncalibrated channels, and the controller's errors field
 * must hold the same text.
 */
package Ralmetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import Algorithms.BusStandIn;
import Algorithms.NoDeviceTest;

import Control.ActionController;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The check of the master after the first connect tells the user its errors.
 */
public class StartupCheckTest {

    @Test
    public void uncalibratedChannelsAreReported() throws Exception {
        try (BusStandIn bus = new BusStandIn(47, null, "--uncalibrated")) {
            ActionController ac = bus.connectProgram();
            JOptionPane message = null;
            // The loop stops as soon as a pane is found; after about 10 s, message stays null and
            // assertNotNull fails.
            for (int i = 0; i < 100 && message == null; i++) {
                Thread.sleep(100);
                message = NoDeviceTest.shownMessage();
            }
            assertNotNull(message);
            assertEquals("Kanäle nicht kalibriert\n", message.getMessage());
            assertEquals("Kanäle nicht kalibriert\n", ac.errors);
        }
    }
}

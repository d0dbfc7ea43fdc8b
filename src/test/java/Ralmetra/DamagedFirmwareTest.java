/*
 * Starts the whole application through main() against a bus run with --damaged-firmware and a
 * local server, then selects the bus port in the connect dialog and connects. In order, it expects
 * the damaged-software warning, then the modal device information for module 1, and, once that
 * window closes, a start screen with two tiles. The master is then stored at 0x83 with status
 * DAMAGED.
 */
package Ralmetra;

import static Algorithms.BusStandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Algorithms.BusStandIn;
import Algorithms.NoDeviceTest;

import Control.ActionController;

import desktopapplication1.DesktopApplication1;
import desktopapplication1.StartTest;

import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import types.Assistant;
import types.Device;

/**
 * A master whose firmware is damaged answers only in its bootloader: connecting opens the device
 * information, then goes on.
 */
public class DamagedFirmwareTest {

    @Test
    public void connectOpensDeviceInformationAndGoesOn() throws Exception {
        try (BusStandIn bus = new BusStandIn(48, null, "--damaged-firmware")) {
            BusStandIn.localServer();
            DesktopApplication1.main(new String[0]);
            ActionController ac = ActionController.getInstance();
            waitFor(() -> ac.connectBox != null && ac.connectBox.isShowing(), "connect dialog");
            ac.fillCBPort().setSelectedItem(bus.port);
            ac.connectBox.connect();
            waitFor(() -> NoDeviceTest.shownMessage() != null, "warning");
            JOptionPane warning = NoDeviceTest.shownMessage();
            assertEquals("System Software beschädigt! Geräteinformationen werden geöffnet!", warning.getMessage());
            // The warning window is disposed instead of answered; the device information has to
            // appear after that.
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(warning).dispose());

            Assistant info = ac.getAssistants("Geräteinformationen");
            waitFor(info::isShowing, "device information");
            assertTrue(info.isModal());
            String text = ((JTextArea) StartTest.find(info.getContentPane(), "jTextArea1")).getText();
            assertTrue(text.startsWith("Modul 1: Beschädigtes Modul\n   Geräte-ID: BCS - LIGHT 32k"), text);
            assertTrue(text.contains("   UID: 0F3A1234 (hergestellt am 15.03.2020)\n"), text);
            assertTrue(text.contains("ROM: V9.99   Bootloader: V4.03\n"), text);
            // The connect continues only after the modal device information is closed.
            SwingUtilities.invokeAndWait(() -> info.dispatchEvent(new WindowEvent(info, WindowEvent.WINDOW_CLOSING)));

            // the connect goes on: the damaged master is moved above the highest address, flagged 0x80
            waitFor(() -> !ac.connectBox.isShowing() && ac.focusedWindow.startScreenPanel.getComponentCount() == 2, "tiles");
            // 0x83 is address 3 with bit 0x80 set; the device's backRefAddress stays 3, and module
            // 2 keeps its address and name.
            Device master = ac.deviceMap.getDevice(0x83);
            assertEquals(Device.DAMAGED, master.status);
            assertEquals(3, master.backRefAddress);
            assertEquals("Servomodul", ac.deviceMap.getDevice(2).getName());
        }
    }
}

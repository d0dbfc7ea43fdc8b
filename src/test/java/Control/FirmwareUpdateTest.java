/*
 * Drives a firmware update of module 2 from its start-screen tile, on a BusStandIn bus whose
 * module config reports bootloader V3.00 instead of V4.00. The @BeforeAll step copies two firmware
 * files into software/, writes a V4.00 step file and then connects the program. Both tests share
 * the static bus, controller and program log, and they must run in @Order, because the refusal the
 * first test sets up is lifted by the second. update() finds the tile's first button, clicks it
 * and answers the confirmation with yes, while modules() reads the bus's list for the assertions.
 */
package Control;

import static Algorithms.BusStandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Algorithms.BusStandIn;
import Algorithms.NoDeviceTest;

import gui.StartScreenButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The stand-in's newer firmware put into software/ as the README says, the update started from
 * the module's tile. The servo module has a 3.x bootloader, so the 4.00 step and the newest
 * bootloader are written before the firmware.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FirmwareUpdateTest {

    /**
     * Created once in start() and closed in stop(); both ordered tests use the same bus.
     */
    static BusStandIn bus;
    static ActionController ac;
    /**
     * Messages the program logs, taken from BusStandIn.programLog(); the second test clears it so
     * that only its own write steps are compared.
     */
    static java.util.List<String> log;

    @BeforeAll
    static void start() throws Exception {
        // The V4.20 file has to be in software/ before connectProgram(), since the check at the
        // end of start() expects the program to have imported and removed it by then.
        Files.copy(new File("stubs/device/BCS_SERCO_32k_V4.20.ssc").toPath(), new File("software/BCS_SERCO_32k_V4.20.ssc").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("stubs/ftp/updates/software/M328_OW_8_V4.03.ssc").toPath(), new File("software/M328_OW_8_V4.03.ssc").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The step content is the target, the version V4.00 and the number 200, separated by
        // semicolons and padded with 180 characters. It is hex-encoded by Misc.b2a_hex and written
        // as the line after the target and version headers.
        String step = "M328_OW_8;V4.00;200;" + "x".repeat(180);
        Files.writeString(new File("software/M328_OW_8_V4.00.ssc").toPath(), "target=M328_OW_8\nversion=V4.00\n" + Misc.b2a_hex(step) + "\n");
        // The replace only matches the exact spaced form "bootloaderVersion": "V4.00". If the JSON
        // were written differently, the module would keep its unchanged bootloader and the
        // expected write order would not hold.
        bus = new BusStandIn(50, BusStandIn.config(Files.readString(new File("stubs/device/modules.json").toPath())
                .replace("\"bootloaderVersion\": \"V4.00\"", "\"bootloaderVersion\": \"V3.00\"")));
        ac = bus.connectProgram();
        log = BusStandIn.programLog();
        assertTrue(!new File("software/BCS_SERCO_32k_V4.20.ssc").exists(), "imported and removed at start");
    }

    @AfterAll
    static void stop() throws Exception {
        bus.close();
    }

    /**
     * Casts every start-screen component to StartScreenButton, so it assumes that the panel holds
     * only tiles. It returns the first nested button of the tile whose device has this bus
     * address. It returns null when no tile matches, which callers poll on while the start screen
     * is rebuilt.
     */
    static JButton versionButton(int address) {
        for (java.awt.Component c : ac.getStartScreenWindow().startScreenPanel.getComponents()) {
            StartScreenButton tile = (StartScreenButton) c;
            if (tile.device.backRefAddress == address) {
                return firstButton(tile);
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns a JButton before looking into later siblings, so the result
     * depends on component order. It returns null if the tree holds no button.
     */
    static JButton firstButton(java.awt.Container container) {
        for (java.awt.Component c : container.getComponents()) {
            if (c instanceof JButton) {
                return (JButton) c;
            }
            if (c instanceof java.awt.Container) {
                JButton found = firstButton((java.awt.Container) c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks on the event thread, waits for an option pane, checks that the question names V4.20,
     * and answers yes by setting the pane's value on the event thread.
     */
    static void update(int address) throws Exception {
        JButton version = versionButton(address);
        SwingUtilities.invokeAndWait(version::doClick);
        waitFor(() -> NoDeviceTest.shownMessage() != null, "asked");
        JOptionPane question = NoDeviceTest.shownMessage();
        assertEquals("Soll Servomodul auf V4.20 aktualisiert werden?", question.getMessage());
        SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.YES_OPTION));
    }

    /**
     * Any exception from the bus command becomes an empty string, so waitFor keeps polling instead
     * of failing.
     */
    static String modules() {
        try {
            return bus.command("list", 2);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    @Order(1)
    public void refusedBlockEndsTheUpdate() throws Exception {
        // Before any update the tile shows the current version V4.10 in bold HTML.
        assertEquals("<html><b>V4.10</b></html>", versionButton(2).getText());
        // With this refusal set for module 2, the update has to end with the failure message, and
        // the module must still report V4.10 with zero resets.
        bus.command("refuse 2 2", 1);
        update(2);
        waitFor(() -> NoDeviceTest.shownMessage() != null && "Update fehlgeschlagen!".equals(NoDeviceTest.shownMessage().getMessage()), "failed");
        SwingUtilities.invokeAndWait(() -> NoDeviceTest.shownMessage().setValue(JOptionPane.OK_OPTION));
        String modules = modules();
        assertTrue(modules.contains("resets 0 V4.10 plugged"), modules);
    }

    @Test
    @Order(2)
    public void moduleUpdatedToTheNewerVersion() throws Exception {
        // refuse 2 -1 lifts the refusal left by the first test, so this run can write every block.
        bus.command("refuse 2 -1", 1);
        log.clear();
        // The tile can be rebuilt after the failed update, so the test waits until it exists
        // again.
        waitFor(() -> versionButton(2) != null, "tile");
        update(2);
        waitFor(() -> modules().contains("resets 0 V4.20 plugged"), "module runs the new firmware");
        // After the update the tile text is plain V4.20, without the bold markup it had before.
        waitFor(() -> (versionButton(2) != null) && "V4.20".equals(versionButton(2).getText()), "tile shows the new version");
        // The three write steps must come in this order: the 4.00 bootloader step, then the newest
        // bootloader 4.03, then the firmware.
        assertEquals(java.util.List.of("Schreibe M328_OW_8 V4.00 ... <<", "Schreibe M328_OW_8 V4.03 ... <<", "Schreibe BCS - SERCO 32k V4.20 ... <<"),
                log.stream().filter(m -> m.startsWith("Schreibe")).toList());
    }
}

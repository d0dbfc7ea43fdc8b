/*
 * Drives the whole program against bus.py loaded with stubs/device/modules.json plus two extra
 * light modules. One script process and one ActionController are shared across the ordered tests.
 * start splices the extra modules into the JSON array and connects while expecting four tiles. The
 * tests then check the devices found and the UID written, the availability change on unplug, a
 * value saved through a module window, the factory restore, the device reset and a restore for an
 * unknown class. Order matters: test 4 uses the master window opened in test 3, and test 6 relies
 * on the reset count left by test 5.
 */
package Algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Control.ActionController;

import desktopapplication1.StartTest;

import gui.StartScreenButton;

import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import db.Commands;

import types.BasePanel;
import types.Device;
import types.Output;
import types.SingleValue;

/**
 * The program started as main starts it, "Verbinden" against the bus stand-in with two more
 * modules, then a module opened from its tile, restored to its factory settings and reset.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ConnectTest {

    /**
     * Shared by all tests and created once in start.
     */
    static BusStandIn bus;
    static ActionController ac;

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        BusStandIn.waitFor(condition, what);
    }

    @BeforeAll
    static void start() throws Exception {
        // Trimmed so that the last character is the array's closing bracket.
        String modules = java.nio.file.Files.readString(java.nio.file.Path.of("stubs/device/modules.json")).trim();
        String more = "{\"name\": \"Heck\", \"deviceId\": \"BCS - LIGHT 32k\", \"deviceClass\": 1, \"outputs\": [2, 2], \"mixers\": [0, 0], \"romVersion\": \"V4.15\"}";
        // Drops the closing bracket, appends Heck and then Front, and closes the array again, so
        // the file's modules keep their places ahead of the two new ones.
        bus = new BusStandIn(41, BusStandIn.config(modules.substring(0, modules.length() - 1) + ", " + more + ", " + more.replace("Heck", "Front") + "]"));
        // Four tiles, matching the four lines that list prints in every test below.
        bus.tiles = 4;
        ac = bus.connectProgram();
    }

    @AfterAll
    static void stop() throws Exception {
        bus.close();
    }

    @Test
    @Order(1)
    public void connectShowsModulesAndWritesMissingUid() throws Exception {
        // Address 1 is the master light module and address 2 the servo module.
        Device master = ac.deviceMap.getDevice(1);
        Device servo = ac.deviceMap.getDevice(2);
        assertEquals("Lichtmodul", master.getName());
        assertEquals(1, master.getDeviceClass());
        assertEquals("LIGHT", master.deviceClassDecoded);
        assertEquals(6, master.getNrOfOutputs());
        assertEquals(8, master.getMaxNrOfOutputs());
        assertEquals("Servomodul", servo.getName());
        assertEquals(2, servo.getDeviceClass());
        assertEquals("V4.10", servo.romVersion);
        assertEquals(bus.port, ac.port);
        // The UID now validates, and the script's list below shows the same UID in lower case, so
        // the program wrote it to the module.
        assertTrue(servo.uidValidate());
        String modules = bus.command("list", 4);
        assertTrue(modules.contains("uid " + servo.uidAscii().toLowerCase()), modules);
        // One menu entry per module.
        assertEquals(4, ac.focusedWindow.moduleMenu.getItemCount());
        // the four tiles in the two columns that the window is sized for
        StartScreenButton last = (StartScreenButton) ac.focusedWindow.startScreenPanel.getComponent(3);
        assertEquals(java.util.List.of(2, 2), java.util.List.of(last.gridBagConstraints.gridx, last.gridBagConstraints.gridy));
    }

    @Test
    @Order(2)
    public void moduleThatStopsAnsweringThePingTurnsUnavailable() throws Exception {
        Device servo = ac.deviceMap.getDevice(2);
        // The second argument is the number of list lines the script prints after each console
        // command.
        bus.command("unplug 2", 4);
        // The program's periodic ping has to notice the silent module.
        waitFor(() -> !servo.available, "module 2 unavailable");
        // The other modules stay available.
        assertTrue(ac.deviceMap.getDevice(1).available);
        bus.command("plug 2", 4);
        waitFor(() -> servo.available, "module 2 available again");
    }

    static void openModule(Device device) throws Exception {
        // The search and the click run on the event thread, and the call waits until they are
        // done.
        SwingUtilities.invokeAndWait(() -> {     // not while the ping rebuilds the tiles
            for (java.awt.Component c : ac.focusedWindow.startScreenPanel.getComponents()) {
                // Tiles are matched by device identity, not by name.
                if (((StartScreenButton) c).device == device) {
                    ((StartScreenButton) c).doClick();
                }
            }
        });
        // moduleWindowInfo is set while the module's window is open and null once it is closed, as
        // the waits in test 3 show.
        waitFor(() -> device.moduleWindowInfo != null && device.moduleWindowInfo.frame.isShowing(), "module window");
    }

    /**
     * Looks through the editors of one output's value board for the tag; returns null when no
     * editor has it.
     */
    static BasePanel editor(int address, int outputNr, int tag) {
        for (BasePanel editor : ac.deviceMap.getValueBoard(address, outputNr).editors) {
            if (editor.origValue.valueNumber == tag) {
                return editor;
            }
        }
        return null;
    }

    @Test
    @Order(3)
    public void valueSavedInTheModuleWindowIsReadBack() throws Exception {
        Device master = ac.deviceMap.getDevice(1);
        openModule(master);
        // The first component of output 0's board is its heading label.
        assertEquals("Ausgang 1", ac.deviceMap.getValueBoard(1, 0).getComponent(0) instanceof JLabel
                ? ((JLabel) ac.deviceMap.getValueBoard(1, 0).getComponent(0)).getText() : "");
        // Editor for tag 0x03 of output 0 on address 1.
        BasePanel brightness = editor(1, 0, 0x03);
        JSpinner spinner = (JSpinner) StartTest.find(brightness, "jSpinner1");
        // setIntValue keeps the first value as the saved one, so the spinner's 100 now differs and
        // counts as a change.
        SwingUtilities.invokeAndWait(() -> spinner.setValue(100));
        assertTrue(brightness.origValue.getIntValueChanged());
        // After the save nothing is pending.
        brightness.save(null);
        assertFalse(brightness.origValue.getIntValueChanged());

        java.awt.Window window = master.moduleWindowInfo.frame;
        // Disposing the frame closes the window, which clears moduleWindowInfo.
        SwingUtilities.invokeAndWait(window::dispose);
        waitFor(() -> master.moduleWindowInfo == null, "module window closed");
        openModule(master);
        // Reopening reads the module again, so 100 here shows the value was stored in the module.
        assertEquals(100, editor(1, 0, 0x03).origValue.getIntValue());
        // The same value appears at position 2 of output 0's global list.
        assertEquals(100, master.outputList.get(0).outputGlobal.get(2).getIntValue());
    }

    @Test
    @Order(4)
    public void factorySettingsRestoredAndShown() throws Exception {
        Device master = ac.deviceMap.getDevice(1);
        // Changes global setting 0x50 and the output count, so that the restore has something to
        // undo.
        SingleValue brightness = master.getGlobalSetting(0x50);
        brightness.setIntValue(20);
        assertTrue(ac.saveChangedOutputSettings(brightness, false, true));
        ac.sendcmd(Commands.setNrOfOutputs(1, 3), 2);
        // Kept to tell the rebuilt window from the old one.
        java.awt.Window before = master.moduleWindowInfo.frame;

        ac.restoreFactorySettings(master);
        waitFor(() -> master.moduleWindowInfo != null && master.moduleWindowInfo.frame != before
                && master.moduleWindowInfo.frame.isShowing(), "module window with the factory values");
        // 0x50 is back at 80 from the 20 written above.
        assertEquals(80, master.getGlobalSetting(0x50).getIntValue());
        Output first = master.outputList.get(0);
        assertEquals("Standlicht", first.toString());
        assertEquals(0, first.outputGlobal.get(1).getIntValue());     // global bytes from position 1
        assertEquals(200, first.outputGlobal.get(2).getIntValue());
        assertEquals(1, first.outputFirstFunctionSettings.get(0).getIntValue());
        Output fourth = master.outputList.get(3);
        assertEquals(5, fourth.outputSecondGlobalSettings.get(0).getIntValue());   // second function: output 3 + 8
        assertEquals(3, fourth.outputSecondFunctionSettings.get(0).getIntValue());
        assertEquals(20, fourth.outputSecondFunctionSettings.get(1).getIntValue());
        assertEquals("Blinker links", fourth.toString());
        // The output count is back at 6 from the 3 set above.
        assertEquals(6, ac.deviceMap.getDevice(1).getNrOfOutputs());
        // resets 1 counts the restore as one reset of the master.
        assertTrue(bus.command("list", 4).contains("Lichtmodul   BCS - LIGHT 32k      uid 0f3a1234 outputs 6 resets 1"));
    }

    @Test
    @Order(5)
    public void resetModuleIsFoundAgain() throws Exception {
        // The servo's list line shows resets 1 afterwards.
        ac.resetDevice(ac.deviceMap.getDevice(2));
        assertTrue(bus.command("list", 4).contains("outputs 4 resets 1"));
        // Fetched again after the reset rather than kept from before it.
        Device servo = ac.deviceMap.getDevice(2);
        assertEquals("Servomodul", servo.getName());
        waitFor(() -> ac.getStartScreenWindow().startScreenPanel.getComponentCount() == 4, "all tiles");
    }

    @Test
    @Order(6)
    public void classWithoutFactoryDataRestoresNothing() throws Exception {
        // A bare device at address 2 with class 0, run synchronously through run.
        Device unknown = new Device();
        unknown.backRefAddress = 2;
        unknown.setDeviceClass(0);
        new RestoreFactorySettingsThread(unknown, false).run();
        // The servo's line is unchanged, with resets still 1 from test 5, so the restore sent
        // nothing to the module.
        assertTrue(bus.command("list", 4).contains("Servomodul   BCS - SERCO 32k      uid " + ac.deviceMap.getDevice(2).uidAscii().toLowerCase() + " outputs 4 resets 1"));
    }
}

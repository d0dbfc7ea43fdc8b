/*
 * Runs ConnectThread.connect directly, without the connect dialog, against four modules set up for
 * different branches of the parse. The master has packed outputs and mixers, an older module has
 * deviceId "BCS - SERCO" and UID FFFFFFFF, one module is flagged damaged, and one has no ROM
 * version. The test checks the counts parsed for each module and that the older module's UID was
 * written. It also checks that the damaged and ROM-less modules are kept at their address | 0x80
 * with status DAMAGED, and that the status text counts all four.
 */
package Algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Control.ActionController;

import org.junit.jupiter.api.Test;

import types.Device;

/**
 * ConnectThread.connect against stand-in modules whose records take the parse's other branches.
 */
public class SystemInformationTest {

    static final String MODULES = "["
            + "{\"name\": \"Lichtmodul\", \"deviceId\": \"BCS - LIGHT 32k\", \"deviceClass\": 1, \"uid\": \"0F3A1234\","
            + " \"outputs\": [5, 0], \"mixers\": [2, 1], \"packed\": true, \"romVersion\": \"V4.15\", \"bootloaderVersion\": \"V4.03\"},"
            + "{\"name\": \"Alt\", \"deviceId\": \"BCS - SERCO\", \"deviceClass\": 2, \"uid\": \"FFFFFFFF\","
            + " \"outputs\": [4, 4], \"mixers\": [0, 0], \"romVersion\": \"V3.12\", \"bootloaderVersion\": \"V3.00\"},"
            + "{\"name\": \"Defekt\", \"deviceId\": \"BCS - SERCO 32k\", \"deviceClass\": 2, \"uid\": \"0F3A0001\","
            + " \"outputs\": [4, 4], \"mixers\": [0, 0], \"damaged\": true, \"romVersion\": \"V4.10\", \"bootloaderVersion\": \"V4.00\"},"
            + "{\"name\": \"OhneRom\", \"deviceId\": \"BCS - SC 32k\", \"deviceClass\": 3, \"uid\": \"0F3A0002\","
            + " \"outputs\": [2, 2], \"mixers\": [0, 0]}"
            + "]";

    @Test
    public void recordsOfEveryKind() throws Exception {
        try (BusStandIn bus = new BusStandIn(42, BusStandIn.config(MODULES))) {
            ActionController ac = ActionController.getInstance();
            ac.fillCBPort().setSelectedItem(bus.port);
            ConnectThread connectThread = new ConnectThread();
            connectThread.connect();

            Device master = ac.deviceMap.getDevice(1);
            assertEquals(5, master.getNrOfOutputs());
            assertEquals(12, master.getMaxNrOfOutputs());
            assertEquals(2, master.getNrOfAnalogMixers());
            assertEquals(1, master.getNrOfDigitalMixers());

            Device old = ac.deviceMap.getDevice(2);
            assertEquals(4, old.getNrOfOutputs());
            assertEquals(4, old.getMaxNrOfOutputs());
            // The older module reports a name length of 20.
            assertEquals(20, old.nameLength);
            // firmware before V4 refuses the secured write (0x82): the plain one writes the UID
            assertTrue(old.uidValidate());
            assertTrue(bus.command("list", 4).contains("uid " + old.uidAscii().toLowerCase()));

            // the damaged flag and a missing ROM version: status 0, moved to address | 0x80
            assertNull(ac.deviceMap.getDevice(3));
            // 3 | 0x80 gives 0x83.
            Device damaged = ac.deviceMap.getDevice(0x83);
            assertEquals(Device.DAMAGED, damaged.status);
            assertEquals(3, damaged.backRefAddress);
            // 4 | 0x80 gives 0x84; this module is given romVersion V9.99 in place of the version
            // it lacks.
            Device noRom = ac.deviceMap.getDevice(0x84);
            assertEquals(Device.DAMAGED, noRom.status);
            assertEquals("V9.99", noRom.romVersion);
            // The count includes the two modules moved to 0x80 addresses.
            assertEquals("4 Modul(e) gefunden", connectThread.statusText);
        }
    }
}

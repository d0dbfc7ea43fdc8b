/*
 * Fills SoftwareVersions.swMap by hand with plain firmware, <UPDATE> and bootloader entries. It
 * then checks which updates Device.checkForUpdate and SoftwareVersions.checkForBootloaderUpdate
 * choose, and how setServerUpdates merges a server list. The map is static, so entries added
 * inside a test, M168_OW_8 and IR - Sender, stay in it for the tests after it.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedList;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import types.Device;
import types.Software;

/**
 * The choice of firmware and bootloader updates from the software database.
 */
public class SoftwareVersionsTest {

    /**
     * The version is the integer and the label is V plus major.minor, so 360 gives V3.60; the file
     * name is the target plus .ssc.
     */
    static Software sw(String target, int version) {
        return new Software(target + ".ssc", Integer.toString(version), target, String.format("V%d.%02d", version / 100, version % 100));
    }

    static Device device(String deviceId, String romVersion, String bootLoaderVersion, int deviceClass) {
        Device dev = new Device();
        dev.deviceId = deviceId;
        dev.romVersion = romVersion;
        dev.bootLoaderVersion = bootLoaderVersion;
        dev.setDeviceClass(deviceClass);
        return dev;
    }

    @BeforeAll
    static void database() {
        // Called first; swMap is then replaced, so only the entries put below exist.
        SoftwareVersions.SoftwareVersions();
        SoftwareVersions.swMap = new TreeMap<String, Software>();
        SoftwareVersions.swMap.put("BCS - SERCO 32k", sw("BCS - SERCO 32k", 360));
        SoftwareVersions.swMap.put("BCS - SERCO 32k <UPDATE>", sw("BCS - SERCO 32k <UPDATE>", 400));
        SoftwareVersions.swMap.put("BCS - SC 32k <UPDATE>", sw("BCS - SC 32k <UPDATE>", 400));
        SoftwareVersions.swMap.put("M328_OW_8", sw("M328_OW_8", 403));
        // The 3-to-4 step is stored under its own key, while its target stays M328_OW_8, with
        // version 400.
        SoftwareVersions.swMap.put("M328_OW_8_3TO4", sw("M328_OW_8", 400));
    }

    @Test
    public void updateEntryFromVersion300AndIdReplacement() {
        // "BCS - SERCO" stands for "BCS - SERCO 32k"
        LinkedList<Software> updates = device("BCS - SERCO", "V3.50", "V4.00", 2).checkForUpdate();
        // V3.50 is offered the plain 360 firmware first and then the 400 <UPDATE> entry.
        assertEquals(2, updates.size());
        assertEquals(360, updates.get(0).getVersion());
        assertEquals(400, updates.get(1).getVersion());
        // below 3.00 without a plain firmware of 3.00 or more: no "<UPDATE>"
        assertTrue(device("BCS - SC 32k", "V2.90", "V4.00", 3).checkForUpdate().isEmpty());
        // At exactly V3.00, one entry comes back.
        assertEquals(1, device("BCS - SC 32k", "V3.00", "V4.00", 3).checkForUpdate().size());
        // V4.00 is not below 360 or 400, so nothing is offered.
        assertTrue(device("BCS - SERCO 32k", "V4.00", "V4.00", 2).checkForUpdate().isEmpty());
    }

    @Test
    public void emptyDeviceIdIsRecoveredByClass() {
        // The deviceId "empty" is recovered from class 2, and checkForUpdate writes the found id
        // back into the device.
        Device dev = device("empty", "V4.10", "V4.00", 2);
        LinkedList<Software> updates = dev.checkForUpdate();
        assertEquals("BCS - SERCO 32k", dev.deviceId);
        assertEquals(360, updates.get(0).getVersion());
    }

    @Test
    public void bootloaderUpdateTakesTheStepFrom3To4() {
        LinkedList<Software> fromV3 = SoftwareVersions.checkForBootloaderUpdate(device("BCS - SERCO 32k", "V3.50", "V3.00", 2), "V3.00");
        // From bootloader V3.00, the 400 step comes before the newest 403.
        assertEquals(2, fromV3.size());
        assertEquals(400, fromV3.get(0).getVersion());
        assertEquals(403, fromV3.get(1).getVersion());
        LinkedList<Software> fromV4 = SoftwareVersions.checkForBootloaderUpdate(device("BCS - SERCO 32k", "V4.10", "V4.00", 2), "V4.00");
        assertEquals(1, fromV4.size());
        // At the newest bootloader the result is null, not an empty list.
        assertNull(SoftwareVersions.checkForBootloaderUpdate(device("BCS - SERCO 32k", "V4.10", "V4.03", 2), "V4.03"));
        // no step from 3 to 4 in the database: no bootloader update
        SoftwareVersions.swMap.put("M168_OW_8", sw("M168_OW_8", 403));
        assertNull(SoftwareVersions.checkForBootloaderUpdate(device("BCS - LIGHT", "V3.50", "V3.00", 1), "V3.00"));
    }

    @Test
    public void serverListKeepsOnlyNewerVersions() {
        // Returns true when something was taken over. The server's 350 is older than the local
        // 360, so 360 stays, while the unknown IR - Sender is added as a server module.
        assertTrue(SoftwareVersions.setServerUpdates(new String[0], "BCS - SERCO 32k;350;BCS_SERCO_32k_V3.50.ssc;V3.50\n"
                + "IR - Sender;420;IR_Sender_V4.20.ssc;V4.20\n"));
        assertEquals(360, SoftwareVersions.swMap.get("BCS - SERCO 32k").getVersion());
        assertTrue(SoftwareVersions.swMap.get("IR - Sender").isServerModule());
        assertEquals("IR_Sender_V4.20.ssc", SoftwareVersions.swMap.get("IR - Sender").getFileName());
        assertTrue(!SoftwareVersions.setServerUpdates(new String[0], "IR - Sender;410;IR_Sender_V4.10.ssc;V4.10\n"));
        assertEquals(420, SoftwareVersions.swMap.get("IR - Sender").getVersion());
    }
}

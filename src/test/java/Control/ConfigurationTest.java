package Control;

import static Algorithms.BusStandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Algorithms.BusStandIn;

import db.Commands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import types.Device;
import types.Output;

/**
 * A configuration saved to a file and opened again ("Datei" menu), and Device's stream format.
 */
public class ConfigurationTest {

    static int brightness(Device dev, int output) {
        return dev.outputList.get(output).outputGlobal.get(2).getIntValue();
    }

    @Test
    public void savedModulesOpenedAgain() throws Exception {
        try (BusStandIn bus = new BusStandIn(52, null)) {
            ActionController ac = bus.connectProgram();
            File file = File.createTempFile("configuration", ".kwk");
            file.delete();
            ac.saveConfiguration(file);
            waitFor(() -> ac.configurationFile == file, "saved");
            Device master = ac.deviceMap.getDevice(1);
            assertTrue(master.outputsLoaded);

            // the module changes after the save; the opened file keeps its values
            ac.sendcmd(Commands.SetOutputSettingByte(1, 0, 2, 33), 2);
            ac.openConfiguration(file);
            Device opened = ac.deviceMap.getDevice(1);
            assertNotSame(master, opened);
            assertEquals("Lichtmodul", opened.getName());
            assertEquals("Servomodul", ac.deviceMap.getDevice(2).getName());
            assertEquals(6, opened.getNrOfOutputs());
            assertEquals("Ausgang 1", opened.outputList.get(0).toString());
            assertEquals(brightness(master, 0), brightness(opened, 0));
            assertEquals(80, opened.getGlobalSetting(0x50).getIntValue());
            assertEquals("LIGHT", opened.deviceClassDecoded);
            // unavailable until a module answers the ping
            waitFor(() -> opened.available, "opened module answers the ping");

            ac.actionPerformed(new java.awt.event.ActionEvent(ac, 0, "menuModuleButtonSelected1"));
            waitFor(() -> opened.moduleWindowInfo != null, "module window");
            assertEquals(255, ((types.BasePanel) ac.deviceMap.getValueBoard(1, 0).editors.get(2)).origValue.getIntValue());
        }
    }

    static Device read(Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            for (Object field : fields) {
                oos.writeObject(field);
            }
        }
        Device dev = new Device();
        Method readObject = Device.class.getDeclaredMethod("readObject", ObjectInputStream.class);
        readObject.setAccessible(true);
        readObject.invoke(dev, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return dev;
    }

    @Test
    public void olderStreamFormatsAreReadAndMarkedLoadedAndUnavailable() throws Exception {
        // the oldest format: no version string, the maximum number of outputs first, no device class
        Device dev = read(8, 6, 2, 1, 0, "BCS - LIGHT 32k", "V3.12", "V3.00", "Altes Licht", new LinkedList(), new LinkedList<Output>(),
                5, new ArrayList(), new ArrayList(), "\u000f\u003a\u0012\u0034");
        assertEquals(8, dev.getMaxNrOfOutputs());
        assertEquals(6, dev.getNrOfOutputs());
        assertEquals("Altes Licht", dev.getName());
        assertEquals(5, dev.backRefAddress);
        assertEquals("0F3A1234", dev.uidAscii());
        assertTrue(dev.visible);
        assertTrue(dev.outputsLoaded);
        assertFalse(dev.available);
        // version 3 adds the device class and the PWM table, not yet the lists and flags of version 4
        dev = read("V3", 8, 6, 2, 1, 0, "BCS - LIGHT 32k", "V3.12", "V3.00", "Altes Licht", new LinkedList(), new LinkedList<Output>(),
                5, new ArrayList(), new ArrayList(), "\u000f\u003a\u0012\u0034", 1, null);
        assertEquals("LIGHT", dev.deviceClassDecoded);
        assertEquals(5, dev.backRefAddress);
        assertTrue(dev.visible);
    }
}

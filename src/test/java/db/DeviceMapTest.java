/*
 * Checks DeviceMap's ordering, filtering and address change on devices that carry only an address,
 * a name, visibility and, in one test, a device class. Each test builds its own map.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import types.Device;

public class DeviceMapTest {

    static Device device(int address, String name, boolean visible) {
        Device dev = new Device();
        dev.backRefAddress = address;
        dev.setName(name);
        dev.visible = visible;
        return dev;
    }

    @Test
    public void orderByAddressAndName() {
        DeviceMap map = new DeviceMap();
        map.addDevice(device(7, "Alpha", true));
        map.addDevice(device(2, "Zeta", true));
        map.addDevice(device(4, "Beta", false));
        // With all three flags false, all devices come back sorted by address, including the
        // hidden one at 4.
        LinkedList<Device> all = map.getAllDevices(false, false, false);
        assertEquals(3, all.size());
        assertEquals(2, all.get(0).backRefAddress);
        assertEquals(4, all.get(1).backRefAddress);
        assertEquals(7, all.get(2).backRefAddress);
        // The flags (false, true, true) leave out the hidden Beta and put Alpha before Zeta,
        // although Zeta has the lower address.
        LinkedList<Device> visibleByName = map.getAllDevices(false, true, true);
        assertEquals(2, visibleByName.size());
        assertEquals("Alpha", visibleByName.get(0).getName());
        assertEquals(7, map.getHighestDeviceAddress());
        assertEquals(2, map.getFirstDevice().backRefAddress);
    }

    @Test
    public void classes64To79ComeFirstInTheirOwnOrder() {
        DeviceMap map = new DeviceMap();
        int[] classes = {65, 64, 2, 66};
        for (int i = 0; i < classes.length; i++) {
            Device dev = device(i + 1, "Modul", true);
            dev.setDeviceClass(classes[i]);
            map.addDevice(dev);
        }
        // Classes 64, 65 and 66 come before class 2, in rising order, even though they were added
        // as 65, 64, 2, 66.
        LinkedList<Device> byClass = map.getAllDevices(true, false, true);
        assertEquals(64, byClass.get(0).getDeviceClass());
        assertEquals(65, byClass.get(1).getDeviceClass());
        assertEquals(66, byClass.get(2).getDeviceClass());
        assertEquals(2, byClass.get(3).getDeviceClass());
    }

    @Test
    public void changeAddressMovesDevice() {
        DeviceMap map = new DeviceMap();
        map.addDevice(device(3, "Gamma", true));
        // The old address no longer finds the device, and the highest address follows the move.
        map.changeAddress(3, 9);
        assertNull(map.getDevice(3));
        assertEquals("Gamma", map.getDevice(9).getName());
        assertEquals(9, map.getHighestDeviceAddress());
    }
}

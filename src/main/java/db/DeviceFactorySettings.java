package db;

import java.util.HashMap;

import types.InfoPerDeviceClass;

/**
 * The device classes the program knows, with their factory settings.
 */
public class DeviceFactorySettings {

    HashMap<Integer, InfoPerDeviceClass> classes = new HashMap<Integer, InfoPerDeviceClass>();
    InfoPerDeviceClass defaultDeviceInfo = new InfoPerDeviceClass();

    public DeviceFactorySettings() {
        defaultDeviceInfo.deviceClass = 255;
        defaultDeviceInfo.deviceClassDecoded = "unknown";
    }

    public InfoPerDeviceClass getDeviceInfoPerDeviceClass(int deviceClass) {
        return classes.get(deviceClass);
    }

    public InfoPerDeviceClass getDefaultDeviceInfo() {
        return defaultDeviceInfo;
    }
}

package db;

import Control.ActionController;
import Control.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.TreeMap;

import types.InfoPerDeviceClass;

/**
 * The device classes the program knows, read from the resource deviceClasses: a line a class,
 * "class;decoded name;type;partner class;name;device ids".
 */
public class DeviceFactorySettings {

    static Logger logger = Logger.getLogger(ActionController.class.getName());
    TreeMap<Integer, InfoPerDeviceClass> classes = new TreeMap<Integer, InfoPerDeviceClass>();
    InfoPerDeviceClass defaultDeviceInfo = new InfoPerDeviceClass();

    public DeviceFactorySettings() {
        defaultDeviceInfo.deviceClass = 255;
        defaultDeviceInfo.deviceClassDecoded = "unknown";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/desktopapplication1/resources/deviceClasses"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split(";");
                InfoPerDeviceClass info = new InfoPerDeviceClass();
                info.deviceClass = Integer.decode(parts[0]);
                info.deviceClassDecoded = parts[1];
                info.type = parts[2];
                info.partnerDeviceClass = Integer.decode(parts[3]);
                info.name = parts[4];
                info.deviceId = parts[5].split(",");
                classes.put(info.deviceClass, info);
            }
        } catch (Exception e) {
            logger.error("Gerätetypen nicht lesbar: " + e);
        }
    }

    public InfoPerDeviceClass getDeviceInfoPerDeviceClass(int deviceClass) {
        return classes.get(deviceClass);
    }

    public Collection<InfoPerDeviceClass> getAllDeviceInfos() {
        return classes.values();
    }

    public InfoPerDeviceClass getDefaultDeviceInfo() {
        return defaultDeviceInfo;
    }
}

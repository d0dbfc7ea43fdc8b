/*
 * Loads the known device classes once, in the constructor, from a semicolon-separated UTF-8
 * resource into a map keyed by class number, and answers lookups by class. Lines with more than
 * eight fields also carry factory settings, which readFactorySettings parses into global settings,
 * first-function outputs and second-function outputs. A read or parse failure is logged and ends
 * loading, keeping the classes read so far; getAllDeviceInfos returns them in ascending class
 * order.
 */
package db;

import Control.ActionController;
import Control.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.TreeMap;

import types.InfoPerDeviceClass;

/**
 * The device classes the program knows, read from the resource deviceClasses: one line per class,
 * "class;decoded name;type;partner class;name;device ids", then its factory values:
 * "tag=value,..." of the global settings, the first functions of the outputs
 * "name:global bytes:function values/...", and the second functions "output:global
 * bytes:function values/...".
 */
public class DeviceFactorySettings {

    static Logger logger = Logger.getLogger(ActionController.class.getName());
    TreeMap<Integer, InfoPerDeviceClass> classes = new TreeMap<Integer, InfoPerDeviceClass>();
    /**
     * Holds class 255 named "unknown"; it is never put into the map, so a lookup of 255 returns
     * null unless the resource defines that class.
     */
    InfoPerDeviceClass defaultDeviceInfo = new InfoPerDeviceClass();

    public DeviceFactorySettings() {
        defaultDeviceInfo.deviceClass = 255;
        defaultDeviceInfo.deviceClassDecoded = "unknown";
        // A missing resource makes getResourceAsStream return null, so building the reader throws
        // and only the error is logged.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/desktopapplication1/resources/deviceClasses"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split(";");
                InfoPerDeviceClass info = new InfoPerDeviceClass();
                // Integer.decode accepts decimal, 0x-hex or leading-zero octal, so "0x10" and "16"
                // name the same class; a line with fewer than six fields throws and stops loading.
                info.deviceClass = Integer.decode(parts[0]);
                info.deviceClassDecoded = parts[1];
                info.type = parts[2];
                info.partnerDeviceClass = Integer.decode(parts[3]);
                info.name = parts[4];
                info.deviceId = parts[5].split(",");
                // Factory settings are read only when parts 6 to 8 are all present; a later line
                // with the same class number replaces the earlier entry.
                if (parts.length > 8) {
                    readFactorySettings(info, parts[6], parts[7], parts[8]);
                }
                classes.put(info.deviceClass, info);
            }
        } catch (Exception e) {
            logger.error("Gerätetypen nicht lesbar: " + e);
        }
    }

    static void readFactorySettings(InfoPerDeviceClass info, String globals, String outputs, String secondOutputs) {
        for (String global : globals.split(",")) {
            InfoPerDeviceClass.GlobalSetting setting = new InfoPerDeviceClass.GlobalSetting();
            setting.tag = Integer.decode(global.split("=")[0]);
            setting.value = Integer.decode(global.split("=")[1]);
            info.globalSettingsMap.put(setting.tag, setting);
        }
        String[] first = outputs.split("/");
        for (int i = 0; i < first.length; i++) {
            // Each entry's first field is the output's name, and outputs are numbered by position
            // from 0: "Out:1,2:3" becomes output 0 with globalData {1,2} and fctData {3}.
            String[] fields = first[i].split(":");
            InfoPerDeviceClass.OutputInfo output = outputInfo(i, fields);
            output.outputName = fields[0];
            info.outputInfos.add(output);
        }
        for (String second : secondOutputs.split("/")) {
            String[] fields = second.split(":");
            // Second functions are keyed by the output number in their first field, which also
            // becomes outputNr; an empty field throws and ends loading.
            info.secondOutputInfos.put(Integer.decode(fields[0]), outputInfo(Integer.decode(fields[0]), fields));
        }
    }

    static InfoPerDeviceClass.OutputInfo outputInfo(int outputNr, String[] fields) {
        InfoPerDeviceClass.OutputInfo output = new InfoPerDeviceClass.OutputInfo();
        output.outputNr = outputNr;
        output.globalData = numbers(fields[1]);
        output.fctData = numbers(fields[2]);
        return output;
    }

    static int[] numbers(String list) {
        String[] parts = list.split(",");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Integer.decode does not trim, so an empty entry or a stray space throws
            // NumberFormatException, which the constructor's catch logs.
            numbers[i] = Integer.decode(parts[i]);
        }
        return numbers;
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

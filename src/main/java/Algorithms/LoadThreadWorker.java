package Algorithms;

import Control.ActionController;
import Control.Logger;

import db.ValueInfoMap;

import java.util.ArrayList;

import types.ComboBoxEntity;
import types.Device;
import types.Output;
import types.SingleValue;

/**
 * Parses the replies that LoadThread reads into the module.
 */
public class LoadThreadWorker {

    static Logger logger = Logger.getLogger(ActionController.class.getName());
    ActionController actionController = ActionController.getInstance();

    /**
     * The module's functions: records of output type, function number and the function's name
     * (a length, then its characters), into the list of that output type.
     */
    public void grepScripts(Device device, String buffer) {
        device.fctListLight = new ArrayList<ComboBoxEntity>();
        device.fctListSerco = new ArrayList<ComboBoxEntity>();
        device.fctListSc = new ArrayList<ComboBoxEntity>();
        int i = 0;
        while (i + 2 < buffer.length()) {
            int outputType = buffer.charAt(i++);
            int fctNr = buffer.charAt(i++);
            int length = buffer.charAt(i++);
            ComboBoxEntity fct = new ComboBoxEntity(buffer.substring(i, i + length), fctNr, outputType, null);
            i += length;
            switch (outputType) {
                case Output.OUTPUT_TYPE_SERCO:
                    device.fctListSerco.add(fct);
                    break;
                case Output.OUTPUT_TYPE_LIGHT:
                    device.fctListLight.add(fct);
                    break;
                case Output.OUTPUT_TYPE_SC:
                    device.fctListSc.add(fct);
                    break;
                default:
                    logger.debug(String.format("Unbekannter Ausgangstyp %d", outputType));
            }
        }
    }

    /**
     * The module's global settings: tag and value pairs; a name (type 6) takes nameLength
     * characters. A global setting has no output (backRefOutputNr -1).
     */
    public void grepGlobalSettings(Device device, String buffer) {
        device.globalSettingsList.clear();
        int i = 0;
        while (i + 1 < buffer.length()) {
            char tag = buffer.charAt(i++);
            SingleValue val;
            try {
                val = ValueInfoMap.getSingleValue(tag).clone();
            } catch (CloneNotSupportedException e) {
                continue;
            }
            val.key = tag;
            val.backRefAddr = device.backRefAddress;
            val.backRefOutputNr = -1;
            if (val.type == ValueInfoMap.TYPE_NAME) {
                String name = buffer.substring(i, Math.min(buffer.length(), i + device.nameLength));
                val.setIntValue(name.charAt(0));
                val.setStringValue(name.trim());
                i += name.length();
            } else {
                val.setIntValue(buffer.charAt(i++));
            }
            device.globalSettingsList.add(val);
        }
    }

    /**
     * The groups of switched functions: one tag per group, its name and functions from fctTagDescr.
     */
    public void grepDataTags(Device device, String buffer) {
        device.tagsSwitches = new ArrayList<ComboBoxEntity>();
        for (int i = 0; i < buffer.length(); i++) {
            char tag = buffer.charAt(i);
            device.tagsSwitches.add(new ComboBoxEntity(actionController.fctTagDescr.getName(tag), tag, 0,
                    actionController.fctTagDescr.getList(tag)));
        }
    }
}

/*
 * Builds a plain-text report of every device the device map returns and shows it in the shared
 * text dialog, one block of indented lines per module, with a damaged line added only where the
 * status is DAMAGED.
 */
package Ralmetra;

import db.KDictionary;

import types.Device;

/**
 * Lists each module: address, name, device id, UID with its production date, ROM and bootloader
 * versions, and whether it is damaged.
 */
public class DeviceInfoAssistant extends TextAssistant {

    public DeviceInfoAssistant() {
        super("Geräteinformationen");
    }

    @Override
    public void init() {
        show(getDeviceInfo());
    }

    String getDeviceInfo() {
        // Lines are joined by string concatenation; an empty device list gives an empty text and
        // so an empty dialog.
        String text = "";
        for (Device dev : actionController.deviceMap.getAllDevices(false, false, false)) {
            text += String.format("%s %d: %s\n", KDictionary.getTranslation("Modul"), dev.backRefAddress, dev.getTrimmedName());
            text += String.format("   %s: %s\n", KDictionary.getTranslation("Geräte-ID"), dev.deviceId);
            text += String.format("   UID: %s (%s %s)\n", dev.uidAscii(), KDictionary.getTranslation("hergestellt am"), dev.uidDecode());
            text += String.format("   ROM: %s   Bootloader: %s\n", dev.romVersion, dev.bootLoaderVersion);
            if (dev.status == Device.DAMAGED) {
                text += "   " + KDictionary.getTranslation("Beschädigt") + "\n";
            }
        }
        return text;
    }
}

package Ralmetra;

import Control.ActionController;

import db.KDictionary;

import types.Assistant;
import types.Device;

/**
 * Lists each module: address, name, device id, UID with its production date, ROM and bootloader
 * versions, and whether it is damaged.
 */
public class DeviceInfoAssistant extends Assistant {
    ActionController actionController;

    public DeviceInfoAssistant() {
        super();
        assistantTarget = "SYSTEM";
        assistantKey = "Geräteinformationen";
        assistantName = KDictionary.getTranslation(assistantKey);
    }

    @Override
    public void init() {
        if (!classInitialized) {
            actionController = ActionController.getInstance();
            initComponents();
            classInitialized = true;
        }
        jTextArea1.setText(getDeviceInfo());
        jTextArea1.setCaretPosition(0);
        setLocationRelativeTo(actionController.getFocusedFrame());
        setVisible(true);
    }

    String getDeviceInfo() {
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

    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        setTitle(assistantName);
        setName("deviceInfo"); // NOI18N

        jTextArea1.setEditable(false);
        jTextArea1.setColumns(60);
        jTextArea1.setRows(20);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane1.setViewportView(jTextArea1);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        pack();
    }

    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
}

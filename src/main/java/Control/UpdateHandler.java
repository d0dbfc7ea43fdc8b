package Control;

import Algorithms.BasicAlgorithms;
import Algorithms.ConnectThread;

import db.Commands;
import db.KDictionary;
import db.SoftwareVersions;

import java.util.LinkedList;

import javax.swing.JOptionPane;

import types.Device;
import types.Software;
import types.UpdateInfo;
import types.UpdateInfoList;

/**
 * The firmware update of one module: a bootloader update where one is needed first, then the
 * newest firmware of the software database, written block by block through the module's
 * bootloader. The module is found again afterwards.
 */
public class UpdateHandler {

    /** bytes of a firmware block */
    static final int BLOCK_SIZE = 64;
    static final int BLOCK_TRIES = 3;
    static Logger logger = Logger.getLogger(ActionController.class.getName());

    ActionController actionController = ActionController.getInstance();
    Device device;
    boolean askUser;

    public UpdateHandler(Device device, boolean askUser) {
        this.device = device;
        this.askUser = askUser;
    }

    public void execute() {
        new Thread() {
            @Override
            public void run() {
                update();
                new ConnectThread(true).run();
            }
        }.start();
    }

    /**
     * Writes the updates; false when there is none, the user declines or a write fails.
     */
    boolean update() {
        LinkedList<Software> firmware = device.checkForUpdate();
        if (firmware.isEmpty()) {
            logger.info(String.format(KDictionary.getTranslation("Keine neuere Firmware für %s"), device.getTrimmedName()));
            return false;
        }
        Software newest = firmware.getLast();
        if (askUser && (JOptionPane.showConfirmDialog(actionController.getFocusedFrame(),
                String.format(KDictionary.getTranslation("Soll %s auf %s aktualisiert werden?"), device.getTrimmedName(), newest.getVersionString()),
                KDictionary.getTranslation("Firmware Update"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)) {
            return false;
        }
        UpdateInfo info = new UpdateInfo();
        info.swList.add(newest);
        info.bootLoaderList = SoftwareVersions.checkForBootloaderUpdate(device, device.bootLoaderVersion);
        LinkedList<Software> writes = new LinkedList<Software>();
        if (info.bootLoaderList != null) {
            writes.addAll(info.bootLoaderList);
        }
        writes.add(newest);
        for (Software sw : writes) {
            if (sw.isServerModule()) {   // the server's files are downloaded and imported first
                UpdateInfoList updateInfoList = new UpdateInfoList();
                updateInfoList.getUpdateInfoList().add(info);
                SoftwareVersions.downloadSoftwareVersions(updateInfoList);
                break;
            }
        }
        boolean ok = true;
        for (Software sw : writes) {
            // a downloaded firmware replaces the server's entry; one that is still on the server has no image
            Software local = sw.isServerModule() ? SoftwareVersions.checkStream(sw) : sw;
            ok = ok && (local != null) && !local.isServerModule() && write(local);
        }
        if (!ok) {
            logger.info(KDictionary.getTranslation("Update fehlgeschlagen!"));
            JOptionPane.showMessageDialog(actionController.getFocusedFrame(), KDictionary.getTranslation("Update fehlgeschlagen!"),
                    KDictionary.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
        }
        return ok;
    }

    /**
     * Brings the module into its bootloader, writes the image and leaves the bootloader.
     */
    boolean write(Software sw) {
        int address = device.backRefAddress;
        logger.info(String.format(KDictionary.getTranslation("Schreibe %s %s ... <<"), sw.getTarget(), sw.getVersionString()));
        BasicAlgorithms.startIO();
        boolean ok = actionController.sendcmd(Commands.StartBootloader(address), 3) == 0;
        int blocks = (sw.image.length() + 2 * BLOCK_SIZE - 1) / (2 * BLOCK_SIZE);
        for (int block = 0; ok && (block < blocks); block++) {
            String data = sw.image.substring(2 * BLOCK_SIZE * block, Math.min(sw.image.length(), 2 * BLOCK_SIZE * (block + 1)));
            int status = -1;
            for (int i = 0; (i < BLOCK_TRIES) && (status != 0); i++) {
                status = actionController.sendcmd(Commands.WriteFirmwareBlock(address, block, data), 2);
            }
            ok = status == 0;
            actionController.progressBar.setValue((block + 1) * actionController.progressBar.getMaximum() / blocks);
        }
        actionController.sendcmd(Commands.LeaveBootloader(address), 3);
        BasicAlgorithms.stopIO();
        logger.info(ok ? KDictionary.getTranslation("fertig") : KDictionary.getTranslation("Fehler"));
        return ok;
    }
}

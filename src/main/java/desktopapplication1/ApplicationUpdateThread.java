/*
 * Checks an FTP server for a newer installer of this application, and afterwards for newer
 * firmware files. The root listing is scanned for installer names, each version is turned into a
 * six-digit number, and the highest is compared with the running version. If the user agrees to
 * install, an inner thread downloads the file while the controller's connect box is shown, then
 * the installer is started and the process exits. Otherwise the run goes on to the firmware check,
 * which hands its result to the shared controller's update handler.
 */
package desktopapplication1;

import Control.ActionController;
import Control.Logger;

import db.KDictionary;
import db.SoftwareVersions;

import javax.swing.JOptionPane;

import types.FtpData;

public class ApplicationUpdateThread extends Thread {

    /**
     * Mode values passed to the controller's update handler; only MODE_UPDATE is used in this
     * file.
     */
    public static int MODE_CHECK = 0;
    public static int MODE_UPDATE = 1;

    static Logger logger = Logger.getLogger(ActionController.class.getName());

    /**
     * The shared controller singleton, used by both this thread and the inner download thread.
     */
    ActionController actionController = ActionController.getInstance();

    @Override
    public void run() {
        // Cleared by every path that should not install, so only an accepted, error-free check
        // reaches the download branch.
        boolean updateApplication = true;
        FtpData ftpData = new FtpData();
        try {
            logger.debug("ApplicationUpdateThread gestartet");
            ftpData.fileNames = actionController.getFtpFileList("/");
            String currentVersion = Properties.applicationVersion.replace(".", "");
            if(currentVersion.startsWith("V"))
                currentVersion = currentVersion.substring(1);

            ftpData.currVersion = Integer.parseInt(currentVersion);
            if (ftpData.currVersion < 100000) ftpData.currVersion *=10; // Shorter version numbers are scaled to six digits
            // Find highest Version
            ftpData.highestVersion = ftpData.currVersion;
            for (String fileName : ftpData.fileNames) {
                // This check must come before the one for "ControlPanel_", which also matches
                // these names. Example: "ControlPanel_V1.23.50.exe" gives "12350", scaled to
                // 123500, which beats 123450.
                if (fileName.startsWith("ControlPanel_V")) {
                    String temp = fileName.replace("ControlPanel_V", ""); // Replaces string not char
                    temp = temp.replace(".exe", "");
                    temp = temp.replace(".", "");
                    int tempFileVersion = Integer.parseInt(temp);
                    if (tempFileVersion < 100000) tempFileVersion *=10; // Shorter version numbers are scaled to six digits

                    if (tempFileVersion > ftpData.highestVersion) {                        
                        ftpData.highestVersion = tempFileVersion;
                        ftpData.highestVersionFileName = fileName;
                    }
                } else if (fileName.startsWith("ControlPanel_")) {
                    // Names without the V are parsed the same way, so any other text after the
                    // prefix makes parseInt throw and ends the whole scan in the catch below.
                    String temp = fileName.replace("ControlPanel_", ""); // Replaces string not char
                    temp = temp.replace(".exe", "");
                    temp = temp.replace(".", "");
                    int tempFileVersion = Integer.parseInt(temp);
                    if (tempFileVersion < 100000) tempFileVersion *=10; // Shorter version numbers are scaled to six digits
                    if (tempFileVersion > ftpData.highestVersion) {
                        ftpData.highestVersion = tempFileVersion;
                        ftpData.highestVersionFileName = fileName;
                    }
                }
            }
            // The dialog is only shown for a strictly higher version, and any answer other than
            // yes, including closing the dialog, skips the install.
            if (ftpData.highestVersion > ftpData.currVersion) {
                ftpData.applUpdateAvailable = true;
                int answer = JOptionPane.showConfirmDialog(
                        actionController.getFocusedFrame(), "Es ist eine neue Version verfügbar. Wollen Sie diese installieren?", "Es ist eine neue Version verfügbar.", JOptionPane.YES_NO_OPTION);
                if (answer != JOptionPane.YES_OPTION)
                    updateApplication = false;
            } else {
                updateApplication = false;
            }
        
        } catch (Exception e) {
            // Covers FTP errors and any name or version that cannot be parsed; the application
            // update is then skipped and the firmware check still runs.
            logger.exception(e.getLocalizedMessage());
            updateApplication = false;
        }

        if (updateApplication)
        {
            logger.info("Downloading Software ...\n");
            try
            {
                // The installer is saved under the document path with the same file name it has on
                // the server.
                DownloadFTPFileBackground t = new DownloadFTPFileBackground(DesktopApplication1.getDocPath() + "\\" + ftpData.highestVersionFileName, ftpData.highestVersionFileName);
                t.start();
                actionController.connectBoxShow(); // connectBox is closed by the download thread when it has finished.
                try {
                  // Blocks until the download thread finishes; an interrupt is ignored and the
                  // installer is still started.
                  t.join();
                }  catch (InterruptedException e) {
                  // continue with the installation
                }
                logger.info(KDictionary.getTranslation("Starte Installation..."));
                // Starts the downloaded installer as a separate process and then ends this
                // process. Every path through this branch exits, so the firmware check below runs
                // only when no install happened.
                Runtime.getRuntime().exec(new String[] { DesktopApplication1.getDocPath() + "\\" + ftpData.highestVersionFileName });
                System.exit(0);
            } catch(Exception e) {
                JOptionPane.showMessageDialog(actionController.getFocusedFrame(), "Fehler beim Download!", "Fehler", JOptionPane.ERROR_MESSAGE);
                // Any failure while downloading or starting the installer is reported and ends the
                // process with status -1.
                System.exit(-1);
            }
        }   
    
    logger.debug("Prüfe server firmware versionen...");
    // Files under /updates/software filtered by "ssc", together with the firmwareVersions file
    // read as a string, are what SoftwareVersions compares.
    String[] fileNames = actionController.getFtpFileList("/updates/software", "ssc"); 
    String versionFileArray = actionController.downloadFTPFileToBuffer("/updates/software/firmwareVersions");

    // On a true result, the flag is set before the controller's update handler runs in update
    // mode.
    if (SoftwareVersions.setServerUpdates(fileNames, versionFileArray)) {       
        actionController.askForUpdate = true;
        actionController.updateHandler(null, MODE_UPDATE);       
    }
    }

    /**
     * Downloads one server file to a local path and then closes the controller's connect box,
     * which ends the wait started in run().
     */
    public class DownloadFTPFileBackground extends Thread {
        String dest;
        String src;
        public DownloadFTPFileBackground(String dest, String src)
        {
            this.dest = dest;
            this.src = src;
        }

        @Override
        public void run() {
            actionController.downloadFTPFile(dest, src);
            actionController.connectBoxDispose();
        }
      }
}

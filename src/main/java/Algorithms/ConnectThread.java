package Algorithms;

import Control.ActionController;
import Control.Logger;
import Control.Misc;

import db.Commands;
import db.DeviceMap;
import db.KDictionary;

import desktopapplication1.GetSetInit;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

import serial.SerialCom;

import types.Assistant;
import types.Device;

/**
 * Runs the connection sequence off the UI thread. It finds the serial port, addresses the modules,
 * parses their system information into a DeviceMap and hands that map to
 * ActionController.connected.
 */
public class ConnectThread extends Thread {

    boolean forceUid = false;
    public static final int CONNECT_THREAD_COM_PORT_FOUND = 1;
    public static final int CONNECT_THREAD_COM_PORT_NOT_FOUND = -1;
    public static final int CONNECT_THREAD_START_DEMO_MODE = 0;
    int iNrOfDevices = 1;
    ActionController actionController;
    SerialCom serialCom;
    DeviceMap deviceMap;
    Device newDev;
    /**
     * The logger is obtained under the ActionController name, so its messages go to the same
     * channel as the controller's.
     */
    static Logger logger = Logger.getLogger(ActionController.class.getName());
    boolean justConnect = false;
    boolean damagedModulesFound = false;
    public String statusText = "";
    boolean incrementalAddressing = false;

    public ConnectThread() {
        actionController = ActionController.getInstance();
        serialCom = actionController.serialCom;
    }

    public ConnectThread(boolean justConnect) {
        actionController = ActionController.getInstance();
        serialCom = actionController.serialCom;
        this.justConnect = justConnect;
    }

    /**
     * If the map passed here already holds devices, run reports it as connected at once and never
     * touches the serial port.
     */
    public ConnectThread(DeviceMap devMap) {
        this.deviceMap = devMap;
        actionController = ActionController.getInstance();
        serialCom = actionController.serialCom;
    }

    /**
     * Keeps existing devices: connect then neither clears the controller's map nor asks
     * matchDevices to replace it.
     */
    public void setIncremental() {
        this.incrementalAddressing = true;
    }

    @Override
    public void run() {
        int nrOfTries = 3;
        DeviceMap devMap = null;
        boolean connectSuccessful = false;

        // A prefilled map with at least one device skips the port search, addressing and retry
        // loop completely.
        if ((deviceMap != null) && (deviceMap.getAllDevices(false, false, true).isEmpty() == false)) {
            actionController.connected(deviceMap, justConnect, damagedModulesFound);
            return;
        }

        // Ping stays off for the whole attempt loop and is switched back on only after a
        // successful connect.
        actionController.disablePing();   //prevent connection ping to intervene while connecting ...

        // The post-decrement runs the body exactly three times, while the counter is 3, 2 and 1.
        while (nrOfTries-- > 0) {
            try {
                devMap = connect();
                if (devMap != null) {     //at least one device found
                    if (actionController.connected(devMap, justConnect, damagedModulesFound)) {  //connect worked ...
                        actionController.fillModuleMenus(null);
                        logger.info(KDictionary.getTranslation("Lade Modulübersicht"));
                        actionController.showStartScreen(true);    //filling the tree takes some time ...
                        actionController.connectBox.dispose();
                        if (actionController.channelCalibrating != null) {
                            actionController.channelCalibrating.toFront();
                        }
                        // Closes the atomic IO phase that connect opened with startAtomicIO.
                        BasicAlgorithms.stopAtomicIO();
                        connectSuccessful = true;
                        break;
                    } else {  //nach einem missverständnis zwischen master und einem modul ist das verhalten zufällig, es scheint aber besser dei erneute addressierung direkt durchzuführen
                        // The four 500 ms pauses add up to the 2 seconds in the log text. The
                        // atomic IO phase is stopped before and after each pause so the next
                        // connect starts from a released state.
                        logger.info("Fehler beim Verbinden. Versuche erneut nach 2 Sekunden.");
                        BasicAlgorithms.stopAtomicIO();
                        Thread.sleep(500);
                        BasicAlgorithms.stopAtomicIO();
                        Thread.sleep(500);
                        BasicAlgorithms.stopAtomicIO();
                        Thread.sleep(500);
                        BasicAlgorithms.stopAtomicIO();
                        Thread.sleep(500);
                        BasicAlgorithms.stopAtomicIO();
                    }
                } else {
                    // A null map means no port was found, or the reply after the 0x82 answer was
                    // empty. No further attempt is made in that case.
                    actionController.enableConnectBoxButtons();  //enable button 'disconnect' if openPort failed !
                    return;
                }
            } catch (Exception ex) {
                // An exception uses up one of the three attempts; the loop then goes on.
                ex.printStackTrace();
            }
        }

        // All three attempts failed, so the whole process ends with exit code -1.
        if (connectSuccessful == false) {
            JOptionPane.showMessageDialog(null, "Kommunikationsproblem! Starten Sie das System neu!", "Fehler", JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
        actionController.enablePing();
    }

    /**
     * Returns CONNECT_THREAD_COM_PORT_FOUND or CONNECT_THREAD_COM_PORT_NOT_FOUND. It searches only
     * while actionController.port is empty; otherwise it goes straight to the USB interface check.
     * It always replaces this.deviceMap with a new, empty map.
     */
    public int findAndConnectComPort() {
        int target = 1;
        int i;
        DefaultComboBoxModel CBPortModel = null;
        String bootloaderInfo;
        String port = "";
        // Two retries keep the scan of unused ports short. The value is raised to 5 only when the
        // remembered last port is found in the list.
        int retryCounter = 2;   // the shorter the better = faster

        this.deviceMap = new DeviceMap();
        this.actionController.logger.debug("connect");
        logger.info(KDictionary.getTranslation("Lade COM Ports"));
        CBPortModel = this.actionController.fillCBPort();

        if (this.actionController.port.isEmpty()) {
            int loop = 0;
            // Up to three passes over the port range; the loop stops at the first pass that finds
            // a device.
            while (loop < 3) {                                // try selected port three times
                CBPortModel = this.actionController.fillCBPort();

                int startPort;
                int endPort;
                // In automatic mode the scan starts at index 1, so the entry at index 0 is never
                // opened.
                if (CBPortModel.getSelectedItem().toString().compareTo("Automatisch") != 0) {   // User select a port
                    // A port chosen by the user gives a one-element range: startPort up to, but
                    // not including, startPort + 1.
                    startPort = CBPortModel.getIndexOf(CBPortModel.getSelectedItem());
                    endPort = startPort + 1;
                } else {                  // User select automatic mode
                    startPort = 1;
                    if (loop == 0) {    // Inital port
                        // The first pass starts at the last successful port and runs to the end of
                        // the list without wrapping. getIndexOf returns -1 for an unknown name,
                        // and the scan then starts at 1.
                        startPort = CBPortModel.getIndexOf(GetSetInit.getInit("LAST_COM_PORT"));
                        if (startPort == -1) {
                            startPort = 1;
                        } else {
                            retryCounter = 5;        // if last port is successfully opened, set retryCounter to normal mode
                        }
                    }
                    endPort = CBPortModel.getSize();
                }
                this.actionController.progressBar.setValue(0);
                // Test select port
                for (i = startPort; i < endPort; i++) {
                    try {
                        // The progress bar grows by 5 for each port tried.
                        this.actionController.progressBar.setValue(this.actionController.progressBar.getValue() + 5);
                        logger.info(KDictionary.getTranslation("Öffne") + " " + CBPortModel.getElementAt(i).toString() + " ... <<");
                        if (serialCom == null) {
                            serialCom = this.actionController.serialCom;
                        }
                        serialCom.init(CBPortModel.getElementAt(i).toString());
                    } catch (Exception e) {
                        // A port that fails to open is skipped whatever the message; only the log
                        // text differs.
                        if ((e.getMessage() != null) && e.getMessage().endsWith("not available")) {
                            logger.info(KDictionary.getTranslation("Port bereits in Verwendung"));   // Port busy
                            continue;
                        } else {
                            logger.info(e.getMessage() + "\r\n");   // Other error
                            continue;
                        }
                    }
                    this.actionController.logger.debug(CBPortModel.getElementAt(i).toString());
                    if (target == 0xfe) {
                        this.actionController.sendcmd(Commands.SetTimeOut(8), retryCounter);  // update the module's timeout value to an desiredvalue
                    }
                    // Any answer to GetDeviceId(254) means an interface is present. Only a
                    // 20-character reply selects the port.
                    if (this.actionController.sendcmd(Commands.GetDeviceId(254), retryCounter) == 0) {  // FTX-Config or FTX-USB
                        if (this.actionController.receivedData.length() == 20) {
                            // ftxUsbUsed is set for the padded config string or any reply starting
                            // with USB. Later it stops the bootloader query in connect.
                            if ((this.actionController.receivedData.compareTo("FTX-Config          ") == 0) || this.actionController.receivedData.startsWith("USB")) {   // the original FTX usb interface
                                this.actionController.ftxUsbUsed = true;
                            }
                            port = CBPortModel.getElementAt(i).toString();
                            this.actionController.logger.debug("found via DeviceId");
                            break;
                        } else {
                            // A reply of any other length closes the port, and the scan moves to
                            // the next one.
                            serialCom.deinit();
                            logger.info(KDictionary.getTranslation("Gerät nicht gefunden"));
                        }
                    } else {
                        // A module that answers in bootloader mode has damaged firmware. A single
                        // placeholder device is stored and the information assistant opens
                        // modally. The loopback test below still runs afterwards.
                        if (this.actionController.sendcmd(Commands.GetBootloaderActive(target), retryCounter) == 0) {  // Damaged module
                            bootloaderInfo = this.actionController.receivedData;
                            this.actionController.logger.debug("Zielsystem Software beschädigt");
                            JOptionPane.showMessageDialog(null, "System Software beschädigt! Geräteinformationen werden geöffnet!", "Warnung", JOptionPane.ERROR_MESSAGE);
                            port = CBPortModel.getElementAt(i).toString();
                            this.actionController.portFound = true;
                            this.actionController.port = port;
                            Device dev = new Device();  // Different to the real device address, here the assumption is that there is only one device -> address = 1
                            dev.backRefAddress = 1;
                            dev.romVersion = "V9.99";   // In fact damaged device is unknown, assumption is that the version is newer then any repairable module
                            this.actionController.sendcmd(Commands.GetBootloaderVersion(target), 0);
                            dev.bootLoaderVersion = this.actionController.receivedData;
                            // This is a string comparison, so it orders versions correctly only in
                            // the form Vd.dd.
                            if (dev.bootLoaderVersion.compareTo("V4.00") >= 0) {
                                // From V4.00 on, the reply holds a 4-character uid followed by a
                                // 20-character deviceId at 4..23. Older bootloaders put one extra
                                // character at index 4, so deviceId is read from 5..24. A shorter
                                // reply throws out of this method, and run counts that as a failed
                                // attempt.
                                dev.uid = bootloaderInfo.substring(0, 4);
                                dev.deviceId = bootloaderInfo.substring(4, 24);
                            } else {    // unknown counter value in VX Bootloader
                                dev.uid = bootloaderInfo.substring(0, 4);
                                dev.deviceId = bootloaderInfo.substring(5, 25);
                            }
                            this.actionController.deviceMap.addDevice(dev);
                            this.actionController.connectBoxDispose();
                            Assistant deviceInfo = this.actionController.getAssistants("Geräteinformationen");
                            deviceInfo.setModal(true);
                            deviceInfo.expose();
                        }
                        // A loopback answer from module 1 is enough to select the port.
                        if (this.actionController.sendcmd(Commands.loopBack(target), retryCounter) == 0) {
                            port = CBPortModel.getElementAt(i).toString();
                            this.actionController.logger.debug("found via Loopback Cmd");
                            break;
                        } else {
                            serialCom.deinit();
                            retryCounter = 2;     //shorter timeout: don't wait too long if nothing is at this port
                            logger.info(KDictionary.getTranslation("Gerät nicht gefunden"));
                        }
                    }
                }
                // The found port is stored as LAST_COM_PORT, so the next automatic scan starts
                // with it.
                if (port.length() != 0) {
                    logger.info(KDictionary.getTranslation("Gerät gefunden"));
                    this.actionController.portFound = true;
                    this.actionController.port = port;
                    GetSetInit.setInit("LAST_COM_PORT", port);
                    break;
                }
                loop++;
            }
            this.actionController.progressBar.setValue(0);
            // All passes found nothing, so the user is warned and the search fails.
            if (port.length() == 0) {
                JOptionPane.showMessageDialog(null, KDictionary.getTranslation("Gerät nicht gefunden") + "!", "Warnung", JOptionPane.ERROR_MESSAGE);
                return CONNECT_THREAD_COM_PORT_NOT_FOUND;
            }
        }

        // This is also reached when a port was already set and no search took place.
        deviceMap.addDevice(this.actionController.checkUsbInterfaceUpdate());
        return CONNECT_THREAD_COM_PORT_FOUND;
    }

    /**
     * Opens the port and runs the master connect. It parses one system-information record per
     * module into this.deviceMap and merges it into the controller's map. Then it writes invalid
     * UIDs and re-addresses damaged modules. Returns null when no port is found or the reply is
     * empty.
     */
    public DeviceMap connect() {
        String buffer = "";
        int offs, length;
        int target = 1;
        int nrOfDevices;

        int damagedModulesConflict = 0;
        int findAndConnectComPortResult = findAndConnectComPort();
        if (findAndConnectComPortResult == CONNECT_THREAD_START_DEMO_MODE) {
            return this.actionController.createDemoConfig();
        } else if (findAndConnectComPortResult == CONNECT_THREAD_COM_PORT_NOT_FOUND) {
            this.actionController.progressBar.setValue(0);
            return null;
        }

        this.actionController.progressBar.setValue(10);
        BasicAlgorithms.startAtomicIO();   // enable the communication between serial and serial thread, atomicIO semaphor

        int damagedModules = 0;
        int repeats = 0;
        // The long timeout covers addressing and the UID writes. It is set back to 8 before
        // returning.
        this.actionController.setTimeOut(240);

        //careful with parallel runs
        while (true) {
            try {
                /*
                 * Target receives a CMD_MASTER_CONNECT
                 * In STATE_CONNECTED the reaction on a received address for this reason:
                 * The target sends the number of modules if everything is fine while addressing
                 * the terminator of the chain has no follower.
                 * This reaction is low in two different events:
                 * - nobody answered
                 * - addressing was definitely successful
                 * A problem evolves here if in a previous try the connection broke down while addressing.
                 * In this case we assume that the situation remained unchanged -- everything has been fine.
                 */
                if (this.actionController.sendcmd(Commands.MasterConnectAndGetSystemInformation(incrementalAddressing), 2) == 0x82) {
                    /*
                     * The target reports a successful addressing.
                     * A new connect brings clarity what really happened (Mutual: target; Command: Address + System Information)
                     */
                    this.actionController.sendcmd(Commands.MasterConnect(), 0);
                    if (this.actionController.receivedData.isEmpty()) {
                        BasicAlgorithms.stopAtomicIO();
                        this.actionController.enablePing();
                        return null;
                    }
                    // The first character is the module count. Bit 0x80 flags incomplete
                    // addressing: 0x85 gives a warning and a count of 5.
                    nrOfDevices = this.actionController.receivedData.charAt(0);
                    if ((nrOfDevices & 0x80) == 0x80) {
                        JOptionPane.showMessageDialog(null, "Problem beim Addressieren der Module. Möglicherweise wurden nicht alle Module gefunden.", "Warnung", JOptionPane.WARNING_MESSAGE);
                        nrOfDevices &= 0x7F;
                    }
                    /*
                     request here the information of the freshly addressed module.
                     The response will be received normally but as requested executed a cyclic redundancy check
                     */
                    this.actionController.sendcmd(Commands.getSystemInformation(1), 2);
                }
                // This holds the reply to getSystemInformation(1), or the first reply when the
                // answer was not 0x82.
                buffer = this.actionController.receivedData;

                this.actionController.progressBar.setValue(this.actionController.progressBar.getValue() + 10);
                offs = 0;
                // Record layout: address byte; length-prefixed uid, deviceId and name; outputs
                // block; mixer block; class flag plus class byte; length-prefixed ROM version;
                // length-prefixed bootloader version. A zero length leaves a field out. A
                // truncated record throws StringIndexOutOfBoundsException, and the whole exchange
                // is repeated.
                while (offs < buffer.length()) {
                    newDev = new Device();
                    newDev.backRefAddress = buffer.charAt(offs++);                                        // control for address 0xff reported
                    // Address 0xFF sets the conflict flag and stores the device with default
                    // fields. Parsing resumes at the next byte.
                    if (newDev.backRefAddress == 0xFF) {   // That's a big trouble
                        damagedModulesConflict = 1;
                        deviceMap.addDevice(newDev);
                        continue;
                    }
                    // The high bit marks a damaged module, except at 0xFE. For example, 0x83
                    // becomes address 3 with status 0.
                    if (((newDev.backRefAddress & 0x80) == 0x80) && (newDev.backRefAddress != 0xFE)) {    // damaged device
                        newDev.backRefAddress &= ~0x80; // Correct the backRefAddress to normal value
                        newDev.status = Device.DAMAGED;                          // 0x80 is used to send the backRefAddress for a damaged device while CMD_MASTER_CONNECT == 0x82
                    } // If CMD_MASTER_CONNECT == 0x82, the address is got by address pool.
                    // A zero uid length hides the device and marks it unavailable.
                    if (buffer.charAt(offs++) != 0x00) {
                        // The length sits at offs - 1. Length 4 read at index 1 gives uid
                        // characters 2..5, and offs moves on to 6.
                        newDev.uid = buffer.substring(offs, offs + buffer.charAt(offs - 1));
                        offs += buffer.charAt(offs - 1);
                    } else {
                        newDev.available = false;
                        newDev.visible = false;
                    }
                    if (buffer.charAt(offs++) != 0x00) {
                        newDev.deviceId = buffer.substring(offs, offs + buffer.charAt(offs - 1));
                        newDev.deviceId = newDev.deviceId.trim();
                        // Older FOX have device address 0xFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF before a valid address, that is a magic thing. 
                        if (Misc.b2a_hex(newDev.deviceId).compareTo("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF") == 0) {
                            newDev.deviceId = "empty";
                        }
                        offs += buffer.charAt(offs - 1);
                    }
                    if (buffer.charAt(offs++) != 0x00) {
                        newDev.setName(buffer.substring(offs, offs + buffer.charAt(offs - 1)));
                        newDev.setName(newDev.getName().trim());
                        offs += buffer.charAt(offs - 1);
                    }
                    length = buffer.charAt(offs++);
                    if (length > 0) {
                        // Single byte: 0xFF means no outputs. A zero high nibble makes the byte
                        // the count, with a maximum of 12 (0x05 gives 5 of 12). Otherwise the high
                        // nibble is the maximum and the low nibble the count (0x86 gives 6 of 8).
                        if (length == 1) {                                // one byte contains nrOfDigitals and nrOfAnalog
                            int maxNrOfOutputs = buffer.charAt(offs++);
                            newDev.setMaxNrOfOutputs(maxNrOfOutputs);
                            if (maxNrOfOutputs == 0xFF) {
                                newDev.setMaxNrOfOutputs(0);
                                newDev.setNrOfOutputs(0);
                            } else if ((maxNrOfOutputs & 0xF0) == 0) {
                                newDev.setNrOfOutputs(maxNrOfOutputs);
                                newDev.setMaxNrOfOutputs(12);
                            } else {
                                newDev.setNrOfOutputs((maxNrOfOutputs & 0x0f));
                                newDev.setMaxNrOfOutputs(maxNrOfOutputs >> 4);

                            }                                    // new SYSTEM_INFORMATION data format
                        } else {
                            // Two bytes: the count first, then the maximum.
                            newDev.setNrOfOutputs(buffer.charAt(offs++));
                            newDev.setMaxNrOfOutputs(buffer.charAt(offs++));
                            newDev.validateNrOfOutputs();
                        }
                    }
                    length = buffer.charAt(offs++);
                    if (length > 0) {
                        // High nibble for analog, low nibble for digital: 0x21 gives 2 analog
                        // mixers and 1 digital mixer.
                        if (length == 1) {                                // one byte contains nrOfDigitals and nrOfAnalog
                            int mixers = buffer.charAt(offs++);
                            newDev.setNrOfAnalogMixers(mixers >> 4);
                            newDev.setNrOfDigitalMixers(mixers & 0x0f);  // new SYSTEM_INFORMATION data format
                        } else {
                            newDev.setNrOfAnalogMixers(buffer.charAt(offs++));
                            newDev.setNrOfDigitalMixers(buffer.charAt(offs++));
                        }
                    }
                    // The flag is not a length: a nonzero flag is always followed by exactly one
                    // class byte.
                    if (buffer.charAt(offs++) != 0x00) {
                        newDev.setDeviceClass(buffer.charAt(offs++)); // deviceClass is usefull to get out where to search for way points and cycles.
                    } else {
                        newDev.setDeviceClass(0);
                    }
                    // A module without a ROM version gets status 0 and is handled as damaged
                    // below.
                    if (buffer.charAt(offs++) != 0x00) {
                        newDev.romVersion = buffer.substring(offs, offs + buffer.charAt(offs - 1));
                        // The digit after the first character decides this, so "V3.12" gives 3 and
                        // a name length of 20.
                        if (Character.getNumericValue(newDev.romVersion.charAt(1)) < 4) {
                            newDev.nameLength = 20;        // one character more for the longer name
                        }
                        offs += buffer.charAt(offs - 1);
                    } else {
                        newDev.status = Device.DAMAGED;
                    }
                    try {
                        // Without a bootloader version in the record, the module is asked
                        // directly. This happens only when no USB interface was detected. The
                        // module is started in the bootloader, queried, and then leaves it.
                        if (buffer.charAt(offs++) != 0x00) {
                            newDev.bootLoaderVersion = buffer.substring(offs, offs + buffer.charAt(offs - 1)).trim();
                            offs += buffer.charAt(offs - 1);
                        } else // Boot loader version information is only correctly transferred on address targets greate 0x0.
                        // We respect trouble here intendenly by filtering with ftxUsbUsed
                        if (!this.actionController.ftxUsbUsed) {
                            this.actionController.sendcmd(Commands.GetBootloaderActive(target), 10);
                            if (this.actionController.lastReceiveFailure == 0) {
                                this.actionController.logger.debug("No bootlader version delivered by system information");
                                this.actionController.sendcmd(Commands.StartBootloader(newDev.backRefAddress), 3);
                                this.actionController.sendcmd(Commands.GetBootloaderVersion(newDev.backRefAddress), 3);
                                newDev.bootLoaderVersion = this.actionController.receivedData;
                                this.actionController.sendcmd(Commands.LeaveBootloader(newDev.backRefAddress), 3);  // Leave bootloader immediately ...
                            }
                        }

                        // oldestTrack keeps the smallest track seen across all modules.
                        if (newDev.getVersionTrack() < this.actionController.oldestTrack) {
                            this.actionController.oldestTrack = newDev.getVersionTrack();
                        }         // warning dialog can be displayed if the track is outdated
                    } catch (StringIndexOutOfBoundsException e) {
                        throw e;    // a truncated record: the whole exchange is repeated
                    } catch (Exception e) {
                        this.actionController.logger.exception(e.toString());
                    }
                    // Devices of type "sub" are kept in the map but hidden.
                    if (newDev.getDeviceInfo().type.compareTo("sub") == 0) {
                        newDev.visible = false;
                    }
                    this.actionController.logger.debug(String.format("%2d: (%s) <%s> %s / %s [%s %s] (%d/%d/%d/%d)", newDev.backRefAddress, newDev.uidAscii(), newDev.available, newDev.deviceId, newDev.getName(), newDev.romVersion, newDev.bootLoaderVersion, newDev.getNrOfOutputs(), newDev.getMaxNrOfOutputs(), newDev.getNrOfAnalogMixers(), newDev.getNrOfDigitalMixers()));

                    deviceMap.addDevice(newDev);
                }
            } catch (StringIndexOutOfBoundsException e) {
                // The rare execption is a wrong reelicy of several addressed targets.
                this.actionController.logger.exception(e.toString());
                // Repeats the master connect and parsing up to three times; then the attempt
                // fails.
                if (++repeats < 3) {
                    continue;
                }
                throw e;
            }
            break;
        }

        if (incrementalAddressing == false) {
            // A full connect rebuilds the controller's map from scratch through matchDevices.
            this.actionController.deviceMap.clear();
        }

        this.actionController.matchDevices(deviceMap, incrementalAddressing == false, true);  // Ignore type, since we didn't know after power up system information.

        // From here on, deviceMap refers to the controller's map, so the changes below act on it
        // directly.
        deviceMap = this.actionController.deviceMap;      // In case that some new device has been added ...

        for (Device d : deviceMap.getAllDevices(false, true, false)) {
            // Any status other than OK counts as damaged.
            if (d.status != Device.OK) {
                damagedModules++;
            }
        }
        logger.info(deviceMap.getAllDevices(false, false, true).size() + " " + KDictionary.getTranslation("Modul(e) gefunden") + "<<");
        statusText = deviceMap.getAllDevices(false, false, true).size() + " " + KDictionary.getTranslation("Modul(e) gefunden");
        if (damagedModules > 0) {
            damagedModulesFound = true;
            logger.info(String.format(KDictionary.getTranslation(", davon %d beschädigt"), damagedModules));
            // The conflict dialog appears only when at least one damaged module was also counted.
            if (damagedModulesConflict > 0) {
                logger.info(String.format(KDictionary.getTranslation("Es wurden mehrere defekte Module gefunden")));
                JOptionPane.showMessageDialog(null, KDictionary.getTranslation("Es wurden mehrere defekte Module gefunden. Bitte schließen Sie ein Modul nach dem anderen an und verbinden Sie sich jeweils neu."), KDictionary.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
            }
        } else {
            logger.info("");
        }

        this.actionController.sendcmd(Commands.SetTimeOut(128), 0);   // Timeout 128 (1,28s) to let device really got the time

        for (Device dev : deviceMap.getAllDevices(false, false, true)) {
            // This skips the damaged-firmware placeholder, which has ROM version V9.99, and
            // devices with an empty uid.
            if ((dev.romVersion.compareTo("V9.99") != 0) && (dev.uid.isEmpty() == false) && (dev.uidValidate() == false)) {
                // firewire UID mechanismus fails
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                // The new UID is derived from today's date in the form dd/MM/yyyy.
                String uid = dev.uidEncode(dateFormat.format(calendar.getTime()));
                logger.info(String.format("UID set for device: %02x %s", dev.backRefAddress, uid));
                this.actionController.sendcmd(Commands.setUidSecured(dev.backRefAddress, uid), 3);
                // Answer 0x83 leads to a pause in IO and a second secured write. Answer 0x82 leads
                // to a plain setUid instead.
                if (this.actionController.lastReceiveFailure == 0x83) {
                    BasicAlgorithms.stopIO();
                    try {
                        Thread.sleep(350);
                    } catch (Exception e) {
                    }
                    BasicAlgorithms.startIO();
                    this.actionController.sendcmd(Commands.setUidSecured(dev.backRefAddress, uid), 3);
                } else if (this.actionController.lastReceiveFailure == 0x82) {
                    BasicAlgorithms.stopIO();
                    try {
                        Thread.sleep(350);
                    } catch (Exception e) {
                    }
                    BasicAlgorithms.startIO();
                    this.actionController.sendcmd(Commands.setUid(dev.backRefAddress, uid), 3);
                }
                // The local uid is replaced whatever the device answered.
                dev.uid = Misc.a2b_hex(uid);
            }
        }
        this.actionController.sendcmd(Commands.SetTimeOut(8), 0);    // Set timeout back to 80 ms

        /*
         * Catch the devices with status==DAMAGED, they got a 0xff as backRefAddress
         * Test if they are loopback able and wake them up by reset the backRefAddress
         * to the highest address +1 and set address|0x80 as new backrefAddess
         * the target works well with both addresses until the next power off reset.
         */
        for (Device dev : deviceMap.getAllDevices(false, false, true)) {
            // Status 0 comes from a missing ROM version or from an address flagged with 0x80.
            if (dev.status == Device.DAMAGED) {
                logger.debug("Kaputtes Gerät gefunden");
                try {
                    // A loopback answer means a working module shares this address. It is moved to
                    // the highest address + 1: with 4 as the highest, the move is to 5.
                    if (this.actionController.sendcmd(Commands.loopBack(dev.backRefAddress), 0) == 0) {
                        logger.debug("Kaputtes Gerät UND intaktes gefunden");   // Ok pity we have two solved modules now
                        int highestAddress = deviceMap.getHighestDeviceAddress();
                        logger.debug(String.format("Setze Adresse von Gerät %d auf %d", dev.backRefAddress, highestAddress + 1));
                        this.actionController.sendcmd(Commands.setAddress(dev.backRefAddress, highestAddress + 1), 0);
                        deviceMap.changeAddress(dev.backRefAddress, highestAddress + 1);
                        deviceMap.getDevice(highestAddress + 1).backRefAddress = highestAddress + 1;    // change the backRef manually, because the loop has made the entry.
                        // Full advanced, we change the address to 0x00 + offValue  since the upper bit is reserved for addessess of damaged modules by CMD_MASTER_CONNECT
                        deviceMap.changeAddress(dev.backRefAddress, dev.backRefAddress | 0x80);
                    } else {
                        // don't touch the address
                        deviceMap.changeAddress(dev.backRefAddress, dev.backRefAddress | 0x80);
                    }
                } catch (Exception e) {
                    // A failed move is only logged, and the loop goes on with the next device.
                    logger.debug("Fehler beim Adresse hochsetzen.");
                }
            }
        }

        logger.info(KDictionary.getTranslation("Lade Module") + " ...");
        this.actionController.setTimeOut(8);
        this.actionController.progressBar.setValue(this.actionController.progressBar.getValue() + 10);
        // This closes the atomic IO phase opened after the port was found.
        BasicAlgorithms.stopAtomicIO();
        return deviceMap;
    }
}

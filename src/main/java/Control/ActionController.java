/*
 * Keeps one shared controller, reached through getInstance, that owns the serial link, the map of
 * modules and the open windows, and turns button and menu events into work by their action command
 * string. Every command goes through send, which is synchronized so that one command and its reply
 * are on the line at a time; the reply's status lands in lastReceiveFailure and its data in
 * receivedData, which callers read right after the call. Loading, saving, resetting and updating
 * run on threads of their own, and changes to Swing components are handed to the event thread with
 * invokeLater. Pings, loads and connects call back into this class to refresh the start screen,
 * the module menu and the value boards.
 */
package Control;

import Algorithms.AnalyseSystemWorker;
import Algorithms.BasicAlgorithms;
import Algorithms.ConnectThread;
import Algorithms.LoadThread;
import Algorithms.RestoreFactorySettingsThread;

import db.Commands;
import db.DeviceFactorySettings;
import db.DeviceMap;
import db.FctTagDescr;
import db.KDictionary;
import db.ValueInfoMap;
import db.VersionLog;

import desktopapplication1.ApplicationUpdateThread;
import desktopapplication1.ConnectBox;
import desktopapplication1.DesktopApplication1;
import desktopapplication1.DesktopApplication1View;
import desktopapplication1.GetSetInit;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.fazecast.jSerialComm.SerialPort;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import serial.SerialCom;

import Ralmetra.AnalyseSystemAssistant;
import Ralmetra.ChannelCalibratingAssistant;
import Ralmetra.DeviceInfoAssistant;
import Ralmetra.LiveDataAssistant;

import gui.StartScreenButton;
import gui.ValueBoard;

import types.Assistant;
import types.BasePanel;
import types.Device;
import types.InfoPerDeviceClass;
import types.Output;
import types.SingleValue;
import types.StartScreenDimension;
import types.WindowStructureInfo;

/**
 * Holds the program together: the state of the connection and of the modules, the windows, and
 * the actions of the buttons and menus, which it dispatches by their action command.
 */
public class ActionController extends AbstractAction {

    /**
     * NONE reads a module without touching the windows; VALUE_TABLE_NEW_WINDOW makes loaded open a
     * fresh module window.
     */
    public enum BuildGuiType { NONE, VALUE_TABLE_NEW_WINDOW }

    /** modes for the 2nd argument of sendcmd instead of the number of retries */
    public static final int CMD_LOCAL = -1;
    /**
     * Both modes are negative, so the retry loop in send makes exactly one transfer for either;
     * NO_TIMEOUT_RESET also keeps the watchdog's timer from being reset.
     */
    public static final int NO_TIMEOUT_RESET = -2;
    /** lastReceiveFailure when no valid reply came */
    public static final int NO_REPLY = 0x100;
    /** ms that the program waits for a reply beyond the modules' timeout */
    static final int REPLY_MARGIN = 500;

    /**
     * Created on the first call of getInstance.
     */
    private static ActionController instance;
    /** the update server, unless the setting FTP_HOST names another */
    static final String FTP_DEFAULT_HOST = "downloads.example";
    /**
     * In ms, used both for connecting and as the default socket timeout of the FTP client.
     */
    static final int FTP_TIMEOUT = 10000;

    public Logger logger = Logger.getLogger(ActionController.class.getName());
    public SerialCom serialCom;
    public DeviceMap deviceMap = new DeviceMap();
    public DeviceFactorySettings deviceFactorySettings = new DeviceFactorySettings();
    public ValueInfoMap valueInfoMap = new ValueInfoMap();
    public FctTagDescr fctTagDescr = new FctTagDescr();

    /**
     * Cleared at the start of every send and filled with the reply minus its status character, so
     * it must be read before the next command is sent.
     */
    public String receivedData = "";
    /**
     * The status character of the last reply: 0 for success, another status from the module, or
     * NO_REPLY.
     */
    public int lastReceiveFailure = 0;
    /**
     * Starts at 580 ms, the value setTimeOut(8) would set, and is the wait passed to every
     * transfer.
     */
    public int serialTimeOutTimer = 8 * 10 + REPLY_MARGIN;
    public boolean atomicIo = false;
    public String port = "";
    /**
     * When false, saveChangedOutputSettings refuses to write and saveConfiguration reads no module
     * before writing the file.
     */
    public boolean portFound = false;
    public boolean ftxUsbUsed = false;
    public int oldestTrack = Device.TRACK4;
    /**
     * Set by createDemoConfig; send then answers success without touching the line.
     */
    public boolean demoMode = false;
    /**
     * When true, updateHandler asks before writing firmware; when false it updates without a
     * question.
     */
    public boolean askForUpdate = false;
    /**
     * Cleared by startupCheck before its worker runs and shown to the user when not empty
     * afterward.
     */
    public String errors = "";

    public JProgressBar progressBar = new JProgressBar();
    public ConnectBox connectBox;
    public Window channelCalibrating;
    public DesktopApplication1View focusedWindow;
    DesktopApplication1View startScreenWindow;
    /** the tile columns that the start screen's window is sized for */
    StartScreenDimension startScreenDimension;
    DefaultComboBoxModel cbPortModel = new DefaultComboBoxModel();
    JButton connectButton;
    JButton demoButton;
    /**
     * Kept so that handlePing starts another incremental connect only when none is running.
     */
    ConnectThread incrementalConnect;
    LinkedHashMap<String, Assistant> assistants;
    /**
     * Lets the startup check and the update check run once per program run.
     */
    boolean startupCheckDone = false;
    /**
     * The file of the last open or save; while it is null a plain save goes through the Save As
     * chooser.
     */
    File configurationFile;
    /** modules read from a configuration file, whose windows show the file's values */
    HashSet<Device> openedDevices = new HashSet<Device>();

    /**
     * Private so that getInstance is the only way to get the controller.
     */
    private ActionController() {
    }

    /**
     * Synchronized so that two threads asking at the same moment get the same instance; serialCom
     * is set right after construction, on the first call only.
     */
    public static synchronized ActionController getInstance() {
        if (instance == null) {
            instance = new ActionController();
            instance.serialCom = new SerialCom();
        }
        return instance;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        logger.debug("Aktion: " + command);
        // The module entry's command ends with the module's address in decimal, as fillModuleMenus
        // builds it: "menuModuleButtonSelected5" selects the module at address 5.
        if (command.startsWith("menuModuleButtonSelected")) {
            Device device = deviceMap.getDevice(Integer.parseInt(command.substring("menuModuleButtonSelected".length())));
            // A module that came from an opened file shows the file's values without being read;
            // any other known module is read from the line by a LoadThread while the connect box
            // shows; an unknown address does nothing.
            if ((device != null) && openedDevices.contains(device)) {
                loaded(device, BuildGuiType.VALUE_TABLE_NEW_WINDOW);    // the values of the opened file
            } else if (device != null) {
                connectBoxShow();
                new LoadThread(device, LoadThread.LOAD_OUTPUTS_ALL, BuildGuiType.VALUE_TABLE_NEW_WINDOW).start();
            }
        } else if (command.compareTo("menuFileOpen") == 0) {
            // Both file choosers start in the "saved" folder below the document path, joined with
            // a backslash.
            JFileChooser chooser = new JFileChooser(DesktopApplication1.getDocPath() + "\\" + "saved");
            if (chooser.showOpenDialog(getFocusedFrame()) == JFileChooser.APPROVE_OPTION) {
                openConfiguration(chooser.getSelectedFile());
            }
        } else if ((command.compareTo("menuFileSaveAs") == 0) || ((command.compareTo("menuFileSave") == 0) && (configurationFile == null))) {
            JFileChooser chooser = new JFileChooser(DesktopApplication1.getDocPath() + "\\" + "saved");
            if (chooser.showSaveDialog(getFocusedFrame()) == JFileChooser.APPROVE_OPTION) {
                saveConfiguration(chooser.getSelectedFile());
            }
        } else if (command.compareTo("menuFileSave") == 0) {
            saveConfiguration(configurationFile);
        } else if (command.startsWith("menuAssistantSelected")) {
            // The text after "menuAssistantSelected" is the assistant's key, looked up in
            // getAssistants.
            openAssistant(getAssistants(command.substring("menuAssistantSelected".length())));
        }
    }

    /**
     * Loads the master's settings, which the assistants read, and shows the assistant.
     */
    void openAssistant(final Assistant assistant) {
        // Assistants marked as blocked for the USB interface stop here with a warning when that
        // interface is in use.
        if (assistant.ftxUsbUsedBlocked && ftxUsbUsed) {
            JOptionPane.showMessageDialog(getFocusedFrame(), KDictionary.getTranslation("Mit dem USB-Interface nicht verfügbar"),
                    assistant.assistantName, JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (assistant instanceof ChannelCalibratingAssistant) {
            channelCalibrating = assistant;
        }
        new Thread() {
            @Override
            public void run() {
                // The master at address 1 is read without its outputs on this background thread;
                // run rather than start makes expose wait until the load has finished, and expose
                // itself is then handed to the event thread.
                new LoadThread(deviceMap.getDevice(1), LoadThread.LOAD_NO_OUTPUTS, BuildGuiType.NONE).run();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        assistant.expose();
                    }
                });
            }
        }.start();
    }

    /*
     * Settings and windows
     */

    public String getLanguage() {
        // The language code from the settings, "de" when the setting is missing.
        return GetSetInit.getInit("LANGUAGE", "de");
    }

    public void setStartScreenWindow(DesktopApplication1View view) {
        startScreenWindow = view;
        // The connect box is parented to the start screen's frame; setConnectBoxInfo may replace
        // it later.
        connectBox = new ConnectBox(view.getFrame(), false);
    }

    public DesktopApplication1View getStartScreenWindow() {
        return startScreenWindow;
    }

    public void setFocusedWindow(DesktopApplication1View view) {
        focusedWindow = view;
    }

    public JFrame getFocusedFrame() {
        // Null while no window has taken focus; the dialogs and the connect box then have no
        // parent window.
        return focusedWindow == null ? null : focusedWindow.getFrame();
    }

    /**
     * Sizes a window to the number of tile columns of the start screen; maximized when asked, and
     * centred on the screen when center is set.
     */
    public void setFrameSize(boolean maximize, WindowStructureInfo info, StartScreenDimension dimension, boolean center) {
        // Only sizing the start screen's own window records its dimension, which showStartScreen
        // needs for its tile grid, so this must have run for the start screen before the first
        // showStartScreen.
        if (info == startScreenWindow.getWindowStructureInfo()) {
            startScreenDimension = dimension;
        }
        // Each tile column takes 290 pixels plus 40 of margin, and the height fits two rows of
        // tiles: with 3 columns the window is 910 by 670 pixels.
        info.frame.setSize(dimension.columns * 290 + 40, 2 * 290 + 90);
        if (maximize) {
            info.frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        }
        if (center) {
            info.frame.setLocationRelativeTo(null);
        }
    }

    /**
     * Shows a tile for each visible module on the start screen.
     */
    public void showStartScreen(boolean rebuild) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JPanel panel = startScreenWindow.startScreenPanel;
                // Clearing first lets the method run again whenever a ping changes a module's
                // state, without duplicate tiles.
                panel.removeAll();
                int i = 0;
                for (Device dev : deviceMap.getAllDevices(true, false, true)) {
                    // Tiles fill the grid row by row: with 3 columns the fifth visible module (i
                    // 4) goes to column 1 of row 1.
                    StartScreenButton button = new StartScreenButton(dev, i % startScreenDimension.columns, i / startScreenDimension.columns);
                    panel.add(button, button.gridBagConstraints);
                    i++;
                }
                // revalidate is needed after removeAll and add so the layout is computed again
                // before the repaint.
                panel.revalidate();
                panel.repaint();
            }
        });
    }

    /**
     * Fills the menu (the main window's "Module" menu when null) with an entry for each visible module.
     */
    public void fillModuleMenus(final JMenu menu) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A null menu picks the start screen's module menu.
                JMenu moduleMenu = (menu == null) ? startScreenWindow.moduleMenu : menu;
                moduleMenu.removeAll();
                for (Device dev : deviceMap.getAllDevices(false, true, true)) {
                    // Each item's action comes back to actionPerformed of this controller.
                    JMenuItem item = new JMenuItem(ActionController.this);
                    item.setText(dev.getName());
                    // The address is appended in decimal, which actionPerformed parses back to
                    // find the module.
                    item.setActionCommand("menuModuleButtonSelected" + dev.backRefAddress);
                    moduleMenu.add(item);
                }
            }
        });
    }

    /*
     * Connect box
     */

    public void setCBPortModel(DefaultComboBoxModel model) {
        cbPortModel = model;
        fillCBPort();
    }

    /**
     * "Automatisch" first, then every port that the system lists; a chosen port stays chosen.
     */
    public DefaultComboBoxModel fillCBPort() {
        // The selection is taken before clearing, since removeAllElements drops it.
        Object selected = cbPortModel.getSelectedItem();
        cbPortModel.removeAllElements();
        // "Automatisch" is always the first entry, ahead of the ports.
        cbPortModel.addElement("Automatisch");
        for (SerialPort serialPort : SerialPort.getCommPorts()) {
            cbPortModel.addElement(serialPort.getSystemPortPath());
        }
        // A chosen port that the system no longer lists is not restored; "Automatisch", which the
        // model selects as its first added element, then stays selected.
        if ((selected != null) && (cbPortModel.getIndexOf(selected) >= 0)) {
            cbPortModel.setSelectedItem(selected);
        }
        return cbPortModel;
    }

    public void setProgressBar(JProgressBar bar) {
        progressBar = bar;
    }

    public void setConnectBoxButtons(JButton connect, JButton demo) {
        connectButton = connect;
        demoButton = demo;
    }

    public void setConnectBoxInfo(ConnectBox box, JTextArea area) {
        connectBox = box;
        // Logger.infoArea is a static field, so this one text area is shared by every Logger.
        Logger.infoArea = area;
    }

    private void setConnectBoxButtonsEnabled(final boolean enabled) {
        // The buttons may be switched from worker threads, so the change is passed to the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                connectButton.setEnabled(enabled);
                demoButton.setEnabled(enabled);
            }
        });
    }

    public void disableConnectBoxButtons() {
        setConnectBoxButtonsEnabled(false);
    }

    public void enableConnectBoxButtons() {
        setConnectBoxButtonsEnabled(true);
    }

    public void connectBoxShow() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Placed over the focused window, or centred on the screen when there is none.
                connectBox.setLocationRelativeTo(getFocusedFrame());
                connectBox.setVisible(true);
            }
        });
    }

    public void connectBoxDispose() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                connectBox.dispose();
            }
        });
    }

    /*
     * Serial line
     */

    public int sendcmd(String cmd, int retries) {
        // Logs the command and its reply and resets the watchdog's timer.
        return sendcmd(cmd, retries, true);
    }

    public int sendcmd(String cmd, int retries, boolean resetTimeOut) {
        return send(cmd, retries, resetTimeOut, true);
    }

    /**
     * Same as sendcmd without logging command and reply, as in the loopback polling of
     * resetDevice.
     */
    public int sendcmdSilent(String cmd, int retries, boolean resetTimeOut) {
        return send(cmd, retries, resetTimeOut, false);
    }

    /**
     * Sends the command and waits for its reply. The reply's data land in receivedData. Returns
     * 0 for a reply with status 0, the reply's status otherwise, and NO_REPLY when no valid reply
     * came after the retries. A mode (CMD_LOCAL, NO_TIMEOUT_RESET) sends once; NO_TIMEOUT_RESET,
     * like resetTimeOut false, leaves the ping's timer as it is.
     */
    synchronized int send(String cmd, int retries, boolean resetTimeOut, boolean log) {
        // Cleared first so that a failed or demo command leaves no data of the previous reply.
        receivedData = "";
        // In demo mode nothing is sent and each command counts as a success with no data.
        if (demoMode) {
            lastReceiveFailure = 0;
            return 0;
        }
        // The watchdog's timer is reset only when resetTimeOut is set and retries is not
        // NO_TIMEOUT_RESET.
        if (resetTimeOut && (retries != NO_TIMEOUT_RESET)) {
            serialCom.watchDog.reset();
        }
        String reply = null;
        // The loop makes retries plus one transfers, and one for a negative mode, stopping at the
        // first reply: retries 2 gives up to three transfers, CMD_LOCAL (-1) exactly one.
        for (int i = 0; (i <= retries) || (i == 0); i++) {
            if (log) {
                logger.debug("-> " + cmd);
            }
            reply = serialCom.transfer(cmd, serialTimeOutTimer);
            if (reply != null) {
                break;
            }
        }
        if (reply == null) {
            lastReceiveFailure = NO_REPLY;
            if (log) {
                logger.debug("<- keine Antwort");
            }
        } else {
            // The first character of a reply is its status and the rest its data: a reply of a 0
            // character followed by two data characters gives status 0 and those two characters in
            // receivedData.
            lastReceiveFailure = reply.charAt(0);
            receivedData = reply.substring(1);
            if (log) {
                // The status is logged as two hex digits, the data as hex text.
                logger.debug(String.format("<- %02x %s", lastReceiveFailure, Misc.b2a_hex(receivedData)));
            }
        }
        return lastReceiveFailure;
    }

    /**
     * Sets the timeout of the modules (in 10 ms) and the program's own wait for a reply.
     */
    public void setTimeOut(int timeOut) {
        // The modules count in 10 ms steps and the program in ms with REPLY_MARGIN added:
        // setTimeOut(20) makes the program wait 700 ms; the wait is set before the command, so the
        // command itself already uses it.
        serialTimeOutTimer = timeOut * 10 + REPLY_MARGIN;
        sendcmd(Commands.SetTimeOut(timeOut), CMD_LOCAL);
    }

    public String getPort() {
        return port;
    }

    public boolean getPortFound() {
        return portFound;
    }

    public void disablePing() {
        serialCom.watchDog.disablePing();
    }

    public void enablePing() {
        serialCom.watchDog.enablePing();
    }

    /**
     * The ping's reply holds the address of each module that answers. A module that is not in the
     * map is found by an incremental connect.
     */
    public void handlePing(String buffer) {
        boolean changed = false;
        for (Device dev : deviceMap.getAllDevices(false, false, false)) {
            // indexOf with an int looks for the character whose code equals the address, so each
            // character of the ping's reply is one module's address; the |= keeps changed true
            // once any module's state has changed.
            changed |= dev.setPingResult(buffer.indexOf(dev.backRefAddress) >= 0);
        }
        for (int i = 0; i < buffer.length(); i++) {
            // A new connect starts only when none is alive, so of several unknown addresses in one
            // reply usually just the first starts one; the others are seen again at a later ping
            // if still unknown.
            if ((deviceMap.getDevice(buffer.charAt(i)) == null) && ((incrementalConnect == null) || !incrementalConnect.isAlive())) {
                logger.debug(String.format("Neues Modul %d gefunden", (int) buffer.charAt(i)));
                incrementalConnect = new ConnectThread();
                incrementalConnect.setIncremental();
                incrementalConnect.start();
            }
        }
        // The start screen is redrawn only when some module's ping state changed.
        if (changed) {
            showStartScreen(false);
        }
    }

    public void serialConnectionLost() {
        setConnectionLost(true);
    }

    public void serialConnectionEstablished() {
        setConnectionLost(false);
    }

    private void setConnectionLost(final boolean lost) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The toolbar shows while the line is lost and hides once it is back.
                startScreenWindow.connectionLostToolBar.setVisible(lost);
            }
        });
    }

    /*
     * Modules
     */

    /**
     * Takes the connected (or demo) modules and registers the ping. In demo mode no port is used
     * and the modules are shown at once.
     */
    public boolean connected(DeviceMap map, boolean justConnect, boolean damagedModulesFound) {
        // An empty map leaves the current map in place and reports failure.
        if (map.size() == 0) {
            return false;
        }
        deviceMap = map;
        // In demo mode no ping is registered and the startup and update checks are skipped.
        if (demoMode) {
            fillModuleMenus(null);
            showStartScreen(true);
            connectBoxDispose();
            return true;
        }
        // The ping is registered with CMD_LOCAL, so each ping is sent once without retries.
        serialCom.watchDog.registerPingFunction(Commands.Ping(), CMD_LOCAL);
        // Runs once per program run and not for a plain reconnect with justConnect set.
        if (!startupCheckDone && !justConnect) {
            startupCheckDone = true;
            startupCheck();
            new Thread() {
                @Override
                public void run() {
                    // The program's update check and the server's version list run on their own
                    // thread so connected returns at once; a failing version fetch is only logged.
                    new ApplicationUpdateThread().run();
                    try {
                        VersionLog.getVersionInfo();
                    } catch (Exception e) {
                        logger.debug("Versionsinfo ohne Firmwareliste des Servers: " + e);
                    }
                }
            }.start();
        }
        return true;
    }

    /**
     * Checks the master after the first connect and tells the user the errors it reports.
     */
    void startupCheck() {
        errors = "";
        // The worker runs on the caller's thread, so anything in errors when it returns was added
        // during this check.
        new AnalyseSystemWorker(AnalyseSystemWorker.MODE_STARTUP_CHECK).run();
        if (!errors.isEmpty()) {
            // Copied to a final local for the Runnable, so the dialog shows this check's text even
            // if the field changes before the event thread runs it.
            final String text = errors;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(getFocusedFrame(), text, KDictionary.getTranslation("Systemprüfung"), JOptionPane.WARNING_MESSAGE);
                }
            });
        }
    }

    /**
     * Takes the modules of the map into the program's map; a module already there stays unless
     * replace is set.
     */
    public void matchDevices(DeviceMap map, boolean replace, boolean ignoreType) {
        for (Device dev : map.getAllDevices(false, false, false)) {
            Device present = deviceMap.getDevice(dev.backRefAddress);
            // A module whose class differs from the one at the same address is only logged and not
            // taken, unless ignoreType is set.
            if (!ignoreType && (present != null) && (present.getDeviceClass() != dev.getDeviceClass())) {
                logger.info(String.format(KDictionary.getTranslation("Modul %d ist von anderem Typ als in der Datei"), dev.backRefAddress));
            } else if (replace || (present == null)) {
                // With replace set a module of the same address and class is taken from map;
                // without it only addresses that are new are added.
                deviceMap.addDevice(dev);
            }
        }
    }

    /**
     * Writes the modules with their values to the file; modules not read yet are read first.
     */
    void saveConfiguration(final File file) {
        new Thread() {
            @Override
            public void run() {
                // Runs on its own thread since reading modules blocks on the line; when connected,
                // modules not read yet are read first so the file holds their values, while
                // modules from an opened file keep the file's values.
                for (Device dev : deviceMap.getAllDevices(false, false, true)) {
                    if (portFound && !dev.outputsLoaded && !openedDevices.contains(dev)) {
                        new LoadThread(dev, LoadThread.LOAD_OUTPUTS_ALL, BuildGuiType.NONE).run();
                    }
                }
                EncryptStream.write(file.getPath(), deviceMap);
                // Set only after the write, so a later plain save writes to this file.
                configurationFile = file;
                logger.info(String.format(KDictionary.getTranslation("Konfiguration gespeichert: %s"), file.getName()));
            }
        }.start();
    }

    /**
     * Reads a saved configuration: its modules take the place of the connected ones of the same
     * address and type, and show the file's values until they are read from the module.
     */
    void openConfiguration(File file) {
        // A file that cannot be read gives null here and ends with an error dialog.
        DeviceMap opened = (DeviceMap) EncryptStream.read(file.getPath());
        if (opened == null) {
            JOptionPane.showMessageDialog(getFocusedFrame(), KDictionary.getTranslation("Datei nicht lesbar!"), KDictionary.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // replace true and ignoreType false: modules of the file replace connected ones of the
        // same address and class, and the rest are added where the address is free.
        matchDevices(opened, true, false);
        for (Device dev : opened.getAllDevices(false, false, false)) {
            // The identity test marks as opened only the modules that really landed in the map,
            // not those rejected for another class, so actionPerformed shows their file values
            // instead of reading them.
            if (deviceMap.getDevice(dev.backRefAddress) == dev) {
                openedDevices.add(dev);
            }
        }
        configurationFile = file;
        connectBoxDispose();
        fillModuleMenus(null);
        showStartScreen(true);
    }

    /**
     * A module of each known device class, for the demo mode.
     */
    public DeviceMap createDemoConfig() {
        // From here on every send answers success without using the line.
        demoMode = true;
        DeviceMap demoMap = new DeviceMap();
        int address = 1;
        for (InfoPerDeviceClass info : deviceFactorySettings.getAllDeviceInfos()) {
            Device dev = new Device();
            // Addresses count up from 1 in the order getAllDeviceInfos gives: three device classes
            // become modules 1, 2 and 3.
            dev.backRefAddress = address++;
            dev.setDeviceClass(info.deviceClass);
            dev.setName(info.name);
            // The first id listed for the class is used.
            dev.deviceId = info.deviceId[0];
            dev.romVersion = "V4.00";
            // Classes of type "sub" are created hidden from the start screen.
            dev.visible = info.type.compareTo("sub") != 0;
            demoMap.addDevice(dev);
        }
        return demoMap;
    }

    /**
     * The USB interface, when one is used, as a module of its own (address 0xfe), so that it gets
     * its tile and its update.
     */
    public Device checkUsbInterfaceUpdate() {
        // Only when the USB interface is in use, and only when its system information at address
        // 0xfe answers status 0 within up to three tries.
        if (!ftxUsbUsed || (sendcmd(Commands.getSystemInformation(0xfe), 2) != 0)) {
            return null;
        }
        // The reply holds the address byte, then length-prefixed fields for uid, id, name, outputs
        // and mixers, a flag byte, a class byte only when the flag is not zero, then ROM and boot
        // loader versions.
        ReceivedDataParser rdp = new ReceivedDataParser(receivedData);
        Device usb = new Device();
        usb.backRefAddress = rdp.getByte();
        usb.uid = field(rdp);
        usb.deviceId = field(rdp).trim();
        usb.setName(field(rdp).trim());
        field(rdp);     // outputs
        field(rdp);     // mixers
        // The class byte is read only after a non-zero flag byte; with a zero flag the class is 0
        // and the ROM version starts right after the flag.
        usb.setDeviceClass((rdp.getByte() != 0) ? rdp.getByte() : 0);
        usb.romVersion = field(rdp);
        usb.bootLoaderVersion = field(rdp);
        return usb;
    }

    private static String field(ReceivedDataParser rdp) {
        String text = "";
        // A length byte, then that many bytes taken as characters: length 3 followed by the bytes
        // of "V12" gives "V12", and length 0 gives "".
        for (int length = rdp.getByte(); length > 0; length--) {
            text += (char) rdp.getByte();
        }
        return text;
    }

    /**
     * Called when LoadThread has read the module; it loads again while this returns true.
     */
    public boolean loaded(final Device device, BuildGuiType buildGui) {
        // Only the new-window mode touches the windows; NONE just returns.
        if (buildGui == BuildGuiType.VALUE_TABLE_NEW_WINDOW) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // A window already open for the module is closed first, so each module has one
                    // window.
                    if (device.moduleWindowInfo != null) {
                        device.moduleWindowInfo.frame.dispose();
                    }
                    DesktopApplication1View view = new DesktopApplication1View(DesktopApplication1.getApplication(), false, device);
                    view.screenType = DesktopApplication1View.ScreenType.MODULE;
                    device.moduleWindowInfo = view.getWindowStructureInfo();
                    setFocusedWindow(view);
                    DesktopApplication1.getApplication().show(view);
                    view.getFrame().setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                    // Module windows are sized for three tile columns, 910 by 670 pixels, and
                    // centred, not maximized.
                    setFrameSize(false, device.moduleWindowInfo, new StartScreenDimension(3), true);
                }
            });
            connectBoxDispose();
        }
        // Always false, so LoadThread never loads again because of this call.
        return false;
    }

    /**
     * True when the module answers a loopback.
     */
    public boolean checkIfDeviceIsAccessible(Device device, boolean showMessage) {
        // A loopback with up to three tries; status 0 means the module is reachable.
        if (sendcmd(Commands.loopBack(device.backRefAddress), 2) == 0) {
            return true;
        }
        logger.info(String.format(KDictionary.getTranslation("Modul %d nicht erreichbar"), device.backRefAddress));
        if (showMessage) {
            JOptionPane.showMessageDialog(getFocusedFrame(), String.format(KDictionary.getTranslation("Modul %d nicht erreichbar"), device.backRefAddress),
                    KDictionary.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Restarts the module, waits until it answers again and connects again, so that it is found.
     * Off the event thread the call returns when the connect is done.
     */
    public void resetDevice(final Device device) {
        Thread reset = new Thread() {
            @Override
            public void run() {
                logger.info(String.format(KDictionary.getTranslation("Modul %d wird neu gestartet"), device.backRefAddress));
                // The reset and the polling run between BasicAlgorithms.startIO and stopIO.
                BasicAlgorithms.startIO();
                sendcmd(Commands.Reset(device.backRefAddress), 2);
                // Polls up to 50 times, 100 ms apart plus each loopback's own wait, until the
                // module answers with status 0; silent so the polling does not fill the log; an
                // interrupt ends the wait early.
                for (int i = 0; (i < 50) && (sendcmdSilent(Commands.loopBack(device.backRefAddress), 0, true) != 0); i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                BasicAlgorithms.stopIO();
                // run rather than start, so the connect is finished when this thread ends and join
                // returns.
                new ConnectThread(true).run();
            }
        };
        reset.start();
        // Off the event thread the caller waits for reset and reconnect; on the event thread it
        // returns at once so the windows stay responsive.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                reset.join();
            } catch (InterruptedException e) {
                logger.exception(e.toString());
            }
        }
    }

    public void restoreFactorySettings(Device device) {
        connectBoxShow();
        new RestoreFactorySettingsThread(device, true).start();
    }

    /**
     * Writes the value to its module: a global setting (backRefOutputNr -1) by its tag, an output
     * setting by its output and position. ioStarted: the caller has started the IO already.
     */
    public boolean saveChangedOutputSettings(SingleValue value, boolean ioStarted, boolean silent) {
        int address = value.backRefAddr;
        // Without a connection nothing is sent and the call reports failure, with a dialog unless
        // silent.
        if (!portFound) {
            if (!silent) {
                JOptionPane.showMessageDialog(getFocusedFrame(), KDictionary.getTranslation("Nicht verbunden!"), KDictionary.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        String cmd;
        // A negative backRefOutputNr marks a global setting, written by its key; names go as
        // strings and other values as single settings.
        if (value.backRefOutputNr < 0) {
            cmd = (value.type == ValueInfoMap.TYPE_NAME) ? Commands.SetGlobalSettingString(address, value.key, value.getStringValue())
                    : Commands.SetGlobalSetting(address, value);
        } else {
            // The output written is backRefOutputNr plus outputOffset: output 2 with offset 4 is
            // written as output 6, at position backRefValueOffs.
            int output = value.backRefOutputNr + value.outputOffset;
            cmd = (value.type == ValueInfoMap.TYPE_NAME) ? Commands.SetOutputSettingString(address, output, value.backRefValueOffs, value.getStringValue())
                    : Commands.SetOutputSettingByte(address, output, value.backRefValueOffs, value.getIntValue());
        }
        // When the caller has started the IO already, as saveAllChangedOutputSettings does for a
        // batch, it is neither started nor stopped here.
        if (!ioStarted) {
            BasicAlgorithms.startIO();
        }
        int status = sendcmd(cmd, 2);
        if (!ioStarted) {
            BasicAlgorithms.stopIO();
        }
        // On success the current value is recorded as the saved one and defaultValueLoaded is
        // cleared.
        if (status == 0) {
            value.setSavedIntValue(value.getIntValue());
            value.defaultValueLoaded = false;
        } else if (!silent) {
            JOptionPane.showMessageDialog(getFocusedFrame(), KDictionary.getTranslation("Speichern fehlgeschlagen!"), KDictionary.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
        }
        // The module's boards are refreshed whether or not the write succeeded.
        updateValueBoards(deviceMap.getDevice(address));
        return status == 0;
    }

    /**
     * Writes every changed value of the value's module.
     */
    public void saveAllChangedOutputSettings(SingleValue value) {
        Device device = deviceMap.getDevice(value.backRefAddr);
        // The global settings come first, then each output's seven lists in turn, which is the
        // order in which they are written.
        LinkedList<SingleValue> values = new LinkedList<SingleValue>(device.globalSettingsList);
        for (Output output : device.outputList) {
            values.addAll(output.outputGlobal);
            values.addAll(output.outputFirstGlobalSettings);
            values.addAll(output.outputFirstFunctionSettings);
            values.addAll(output.outputSecondGlobalSettings);
            values.addAll(output.outputSecondFunctionSettings);
            values.addAll(output.outputAdditionalGlobalSettings);
            values.addAll(output.outputAdditionalFunctionSettings);
        }
        boolean ok = true;
        // Without a connection the single save shows its "Nicht verbunden!" dialog and nothing
        // else is written.
        if (!portFound) {
            saveChangedOutputSettings(value, false, false);
            return;
        }
        // The IO is started once for the whole batch; each write passes ioStarted and silent, and
        // ok turns false for good at the first failure, so one dialog covers all failed writes.
        BasicAlgorithms.startIO();
        for (SingleValue v : values) {
            // Only values that changed or came from default values are written.
            if (v.getIntValueChanged() || v.getDefaultValuesLoaded()) {
                ok &= saveChangedOutputSettings(v, true, true);
            }
        }
        BasicAlgorithms.stopIO();
        if (!ok) {
            JOptionPane.showMessageDialog(getFocusedFrame(), KDictionary.getTranslation("Speichern fehlgeschlagen!"), KDictionary.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void updateValueBoards(Device device) {
        // outputNr starts at -1 for the board of the global settings, then takes each output from
        // 0; a null device skips the loop.
        for (int outputNr = -1; (device != null) && (outputNr < device.getNrOfOutputs()); outputNr++) {
            final ValueBoard board = deviceMap.getValueBoard(device.backRefAddress, outputNr);
            if (board != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        board.updateBorders();
                    }
                });
            }
        }
    }

    /**
     * Marks in the open module windows the function editors of the function that is on.
     */
    public void handleActiveSpinnerBorders(int tag, final int bitNr, final boolean active) {
        for (Device device : deviceMap.getAllDevices(false, false, false)) {
            // Only modules with an open window are marked; in each output's board, editors of
            // function type whose value equals bitNr get a green border of 2 pixels when active
            // and lose it otherwise.
            for (int outputNr = 0; (device.moduleWindowInfo != null) && (outputNr < device.getNrOfOutputs()); outputNr++) {
                final ValueBoard board = deviceMap.getValueBoard(device.backRefAddress, outputNr);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        for (BasePanel editor : board.editors) {
                            if ((editor.origValue.type == ValueInfoMap.TYPE_FUNCTION) && (editor.origValue.getIntValue() == bitNr)) {
                                editor.setBorder(active ? BorderFactory.createLineBorder(Color.green, 2) : null);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The program's assistant with this key (assistantKey).
     */
    public Assistant getAssistants(String key) {
        return getAssistants().get(key);
    }

    /**
     * Built once with the four assistants in insertion order, keyed by assistantKey; synchronized
     * so concurrent callers share one map.
     */
    public synchronized LinkedHashMap<String, Assistant> getAssistants() {
        if (assistants == null) {
            assistants = new LinkedHashMap<String, Assistant>();
            for (Assistant assistant : new Assistant[] {new LiveDataAssistant(), new ChannelCalibratingAssistant(), new DeviceInfoAssistant(), new AnalyseSystemAssistant()}) {
                assistants.put(assistant.assistantKey, assistant);
            }
        }
        return assistants;
    }

    /**
     * Offers the updates of the module, or with null of every module that has one, and writes
     * them one after the other.
     */
    public void updateHandler(Device device, int mode) {
        // With null every module listed by getAllDevices(false, true, true) is a candidate,
        // otherwise only the given one.
        LinkedList<Device> candidates = (device == null) ? deviceMap.getAllDevices(false, true, true) : new LinkedList<Device>();
        if (device != null) {
            candidates.add(device);
        }
        final LinkedList<Device> devices = new LinkedList<Device>();
        String names = "";
        for (Device dev : candidates) {
            // Only modules whose checkForUpdate is not empty are offered; their name and ROM
            // version are listed in the question.
            if (!dev.checkForUpdate().isEmpty()) {
                devices.add(dev);
                names += "\n" + dev.getTrimmedName() + " (" + dev.romVersion + ")";
            }
        }
        // Stops when no module has an update, when mode is not MODE_UPDATE, or when asking is on
        // and the answer is not yes.
        if (devices.isEmpty() || (mode != ApplicationUpdateThread.MODE_UPDATE) || (askForUpdate && (JOptionPane.showConfirmDialog(getFocusedFrame(),
                KDictionary.getTranslation("Für diese Module gibt es eine neuere Firmware:") + names + "\n\n" + KDictionary.getTranslation("Jetzt aktualisieren?"),
                KDictionary.getTranslation("Firmware Update"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION))) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                connectBoxShow();
                // The modules are written one after the other on this thread, then a full connect
                // runs so the updated modules are found again.
                for (Device dev : devices) {
                    new UpdateHandler(dev, false).update();
                }
                new ConnectThread(true).run();
            }
        }.start();
    }

    /*
     * Update server
     */

    /**
     * Logs in at the update server of the settings FTP_HOST, FTP_PORT, FTP_USER, FTP_PASSWORD.
     */
    FTPClient ftpConnect() throws IOException {
        FTPClient ftp = new FTPClient();
        // 10 s for connecting and for each read on the socket.
        ftp.setConnectTimeout(FTP_TIMEOUT);
        ftp.setDefaultTimeout(FTP_TIMEOUT);
        // Host, port, user and password come from the settings, with port 21 and an anonymous
        // login by default.
        ftp.connect(GetSetInit.getInit("FTP_HOST", FTP_DEFAULT_HOST), Integer.parseInt(GetSetInit.getInit("FTP_PORT", "21")));
        // A refused login disconnects before throwing, so no connection is left open.
        if (!ftp.login(GetSetInit.getInit("FTP_USER", "anonymous"), GetSetInit.getInit("FTP_PASSWORD", "anonymous"))) {
            ftp.disconnect();
            throw new IOException(KDictionary.getTranslation("Anmeldung am Server fehlgeschlagen"));
        }
        // Passive mode and binary type are set after login; binary keeps firmware bytes unchanged
        // in transfer.
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    public String[] getFtpFileList(String path) {
        return getFtpFileList(path, "");
    }

    /**
     * The names of the server's files in the folder, those ending in ext only.
     */
    public String[] getFtpFileList(String path, String ext) {
        LinkedList<String> names = new LinkedList<String>();
        try {
            FTPClient ftp = ftpConnect();
            try {
                for (String name : ftp.listNames(path)) {
                    // Only the part after the last '/' is kept, for servers that list full paths;
                    // an empty ext keeps every name.
                    name = name.substring(name.lastIndexOf('/') + 1);
                    if (name.endsWith(ext)) {
                        names.add(name);
                    }
                }
            } finally {
                ftp.disconnect();
            }
        } catch (Exception e) {
            // Any failure, login included, is only logged; the names gathered so far are returned,
            // possibly none.
            logger.error("FTP " + path + ": " + e);
        }
        return names.toArray(new String[0]);
    }

    public String downloadFTPFileToBuffer(String path) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            FTPClient ftp = ftpConnect();
            try {
                ftp.retrieveFile(path, buffer);
            } finally {
                ftp.disconnect();
            }
        } catch (Exception e) {
            logger.error("FTP " + path + ": " + e);
        }
        // The bytes are decoded as UTF-8; after an error the string holds what arrived before it,
        // possibly nothing.
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    public void downloadFTPFile(String dest, String src) {
        boolean done = false;
        try {
            FTPClient ftp = ftpConnect();
            // The file is closed by try-with-resources before the finally disconnects.
            try (FileOutputStream out = new FileOutputStream(dest)) {
                done = ftp.retrieveFile(src, out);
                // A false result means the server did not send the file; its reply text is logged.
                if (!done) {
                    logger.error("FTP " + src + ": " + ftp.getReplyString());
                }
            } finally {
                ftp.disconnect();
            }
        } catch (Exception e) {
            logger.error("FTP " + src + ": " + e);
        }
        // done also stays false when any exception was caught, so every failed download removes
        // its file.
        if (!done) {
            new File(dest).delete();    // an empty file would be imported as a firmware
        }
    }
}

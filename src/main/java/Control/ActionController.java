package Control;

import db.DeviceFactorySettings;
import db.DeviceMap;
import db.FctTagDescr;
import db.ValueInfoMap;

import desktopapplication1.ConnectBox;
import desktopapplication1.DesktopApplication1View;
import desktopapplication1.GetSetInit;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.fazecast.jSerialComm.SerialPort;

import serial.SerialCom;

import types.Assistant;
import types.Device;
import types.SingleValue;
import types.StartScreenDimension;
import types.WindowStructureInfo;

/**
 * Holds the program together: the state of the connection and of the modules, the windows, and
 * the actions of the buttons and menus, which it dispatches by their action command.
 */
public class ActionController extends AbstractAction {

    public enum BuildGuiType { NONE, VALUE_TABLE_NEW_WINDOW }

    /** modes for the 2nd argument of sendcmd instead of the number of retries */
    public static final int CMD_LOCAL = -1;
    public static final int NO_TIMEOUT_RESET = -2;

    private static ActionController instance;

    public Logger logger = Logger.getLogger(ActionController.class.getName());
    public SerialCom serialCom;
    public DeviceMap deviceMap = new DeviceMap();
    public DeviceFactorySettings deviceFactorySettings = new DeviceFactorySettings();
    public ValueInfoMap valueInfoMap = new ValueInfoMap();
    public FctTagDescr fctTagDescr = new FctTagDescr();

    public String receivedData = "";
    public int lastReceiveFailure = 0;
    public int serialTimeOutTimer = 0;
    public boolean atomicIo = false;
    public String port = "";
    public boolean portFound = false;
    public boolean ftxUsbUsed = false;
    public int oldestTrack = Device.TRACK4;
    public boolean demoMode = false;
    public boolean askForUpdate = false;
    public String errors = "";

    public JProgressBar progressBar = new JProgressBar();
    public ConnectBox connectBox;
    public Window channelCalibrating;
    public DesktopApplication1View focusedWindow;
    DesktopApplication1View startScreenWindow;
    DefaultComboBoxModel cbPortModel = new DefaultComboBoxModel();
    JButton connectButton;
    JButton demoButton;

    private ActionController() {
    }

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
    }

    /*
     * Settings and windows
     */

    public String getLanguage() {
        return GetSetInit.getInit("LANGUAGE", "de");
    }

    public void setStartScreenWindow(DesktopApplication1View view) {
        startScreenWindow = view;
        connectBox = new ConnectBox(view.getFrame(), false);
    }

    public void setFocusedWindow(DesktopApplication1View view) {
        focusedWindow = view;
    }

    public JFrame getFocusedFrame() {
        return focusedWindow == null ? null : focusedWindow.getFrame();
    }

    /**
     * Sizes a window to the number of tile columns of the start screen; maximized when asked, and
     * centred on the screen when center is set.
     */
    public void setFrameSize(boolean maximize, WindowStructureInfo info, StartScreenDimension dimension, boolean center) {
        info.frame.setSize(dimension.columns * 290 + 40, 2 * 290 + 90);
        if (maximize) {
            info.frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        }
        if (center) {
            info.frame.setLocationRelativeTo(null);
        }
    }

    public void showStartScreen(boolean rebuild) {
    }

    public void fillModuleMenus(JMenu menu) {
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
        Object selected = cbPortModel.getSelectedItem();
        cbPortModel.removeAllElements();
        cbPortModel.addElement("Automatisch");
        for (SerialPort serialPort : SerialPort.getCommPorts()) {
            cbPortModel.addElement(serialPort.getSystemPortPath());
        }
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
        Logger.infoArea = area;
    }

    private void setConnectBoxButtonsEnabled(final boolean enabled) {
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
        return sendcmd(cmd, retries, true);
    }

    public int sendcmd(String cmd, int retries, boolean resetTimeOut) {
        return lastReceiveFailure;
    }

    public int sendcmdSilent(String cmd, int retries, boolean resetTimeOut) {
        return lastReceiveFailure;
    }

    public void setTimeOut(int timeOut) {
    }

    public String getPort() {
        return port;
    }

    public boolean getPortFound() {
        return portFound;
    }

    public void disablePing() {
    }

    public void enablePing() {
    }

    public void handlePing(String buffer) {
    }

    public void serialConnectionLost() {
    }

    public void serialConnectionEstablished() {
    }

    /*
     * Modules
     */

    public boolean connected(DeviceMap map, boolean justConnect, boolean damagedModulesFound) {
        return false;
    }

    public void matchDevices(DeviceMap map, boolean replace, boolean ignoreType) {
    }

    public DeviceMap createDemoConfig() {
        return new DeviceMap();
    }

    public Device checkUsbInterfaceUpdate() {
        return null;
    }

    public boolean loaded(Device device, BuildGuiType buildGui) {
        return false;
    }

    public boolean checkIfDeviceIsAccessible(Device device, boolean showMessage) {
        return false;
    }

    public void resetDevice(Device device) {
    }

    public void restoreFactorySettings(Device device) {
    }

    public void saveChangedOutputSettings(SingleValue value, boolean silent, boolean all) {
    }

    public void saveAllChangedOutputSettings(SingleValue value) {
    }

    public void handleActiveSpinnerBorders(int tag, int bitNr, boolean active) {
    }

    public Assistant getAssistants(String key) {
        return null;
    }

    public void updateHandler(Device device, int mode) {
    }

    /*
     * Update server
     */

    public String[] getFtpFileList(String path) {
        return new String[0];
    }

    public String[] getFtpFileList(String path, String ext) {
        return new String[0];
    }

    public String downloadFTPFileToBuffer(String path) {
        return "";
    }

    public void downloadFTPFile(String dest, String src) {
    }
}

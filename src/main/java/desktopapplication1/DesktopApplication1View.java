/*
 * Builds one of two kinds of window, chosen by the constructor flag: the start screen, with the
 * file, module, assistant and language menus and a hidden connection-lost toolbar, or a module
 * window showing one ValueBoard for the device's global settings and one per output. Each module
 * board is registered with the shared ActionController's device map under the device's
 * back-reference address and its output number, with -1 for the global settings. Most menu items
 * pass their action command to the ActionController. When a module window closes, it clears the
 * device's window record and hands focus back to the start screen.
 */
package desktopapplication1;

import Control.ActionController;

import db.KDictionary;

import gui.ValueBoard;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

import types.Assistant;
import types.Device;
import types.Output;
import types.WindowStructureInfo;

/**
 * The main window of the program: the start screen with the module tiles and the menu bar.
 */
public class DesktopApplication1View extends FrameView {

    public enum ScreenType { STARTSCREEN, MODULE }

    public ScreenType screenType;
    public Device device;
    /**
     * The shared controller instance, used as the Action of the file and assistant items, as the
     * holder of the board map, and for window focus.
     */
    ActionController actionController = ActionController.getInstance();
    /**
     * Created lazily by getWindowStructureInfo, so repeated calls return the same object;
     * moduleWindowClosed relies on that identity.
     */
    WindowStructureInfo windowStructureInfo;

    /**
     * In module mode device must be non-null, since its name, lists and outputs are read at once;
     * the start screen path never reads it.
     */
    public DesktopApplication1View(SingleFrameApplication app, boolean startScreen, Device device) {
        super(app);
        this.device = device;
        // Must run before setComponent, because mainPanel and every menu stay null until
        // initComponents creates them.
        initComponents();
        setComponent(mainPanel);
        if (startScreen) {
            // Both menus are filled only on the start screen, and only it gets a menu bar, so
            // module windows have none.
            fillLanguageMenu();
            fillAssistantMenu();
            setMenuBar(menuBar);
            setToolBar(connectionLostToolBar);
            // The toolbar is installed but hidden; connectionLostToolBar is public so other code
            // can show it.
            connectionLostToolBar.setVisible(false);
            // getBaseTitle ends in " - ", so the start screen title ends with that dash, while a
            // module window appends the device name after it.
            getFrame().setTitle(getBaseTitle());
        } else {
            showValueTable();
            getFrame().setTitle(getBaseTitle() + device.getName());
            // windowClosed fires after the frame is disposed, not when closing is first requested.
            getFrame().addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(java.awt.event.WindowEvent evt) {
                    moduleWindowClosed();
                }
            });
        }
    }

    /**
     * A module window: the module's global settings, then one column per output.
     */
    private void showValueTable() {
        // One constraints object serves every board. The global board keeps the default relative
        // position and lands in column 0; output i is then set to column i + 1, to its right.
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.NORTH;
        gbc.insets = new java.awt.Insets(4, 4, 4, 4);
        // Output number -1 marks the global settings board, both in the board's own name and in
        // the map key.
        ValueBoard board = new ValueBoard(device, -1, device.getName(), device.globalSettingsList);
        actionController.deviceMap.addValueBoard(device.backRefAddress, -1, board);
        startScreenPanel.add(board, gbc);
        for (int i = 0; i < device.getNrOfOutputs(); i++) {
            Output output = device.outputList.get(i);
            // Each output board shows five lists, one after another: the output's own values, then
            // the first and second function's settings.
            board = new ValueBoard(device, i, output.toString(), output.outputGlobal, output.outputFirstGlobalSettings,
                    output.outputFirstFunctionSettings, output.outputSecondGlobalSettings, output.outputSecondFunctionSettings);
            // Registered under the same output number the board was built with, so the pair of
            // address and output number finds it again.
            actionController.deviceMap.addValueBoard(device.backRefAddress, i, board);
            gbc.gridx = i + 1;
            startScreenPanel.add(board, gbc);
        }
    }

    private void moduleWindowClosed() {
        // Compared by identity: a record belonging to another window of this device is left alone,
        // and if this window never created one, a fresh object is made here and cannot match.
        if (device.moduleWindowInfo == getWindowStructureInfo()) {
            device.moduleWindowInfo = null;
        }
        // Focus goes back to the start screen only when this window held it; otherwise the focused
        // window is unchanged.
        if (actionController.focusedWindow == this) {
            actionController.setFocusedWindow(actionController.getStartScreenWindow());
        }
    }

    public String getBaseTitle() {
        return "KraftwerK ControlPanel " + Properties.applicationVersion + " - ";
    }

    public WindowStructureInfo getWindowStructureInfo() {
        if (windowStructureInfo == null) {
            windowStructureInfo = new WindowStructureInfo(getFrame());
        }
        return windowStructureInfo;
    }

    /**
     * One entry per language of the program; the choice is stored and takes effect at the next
     * start.
     */
    private void fillLanguageMenu() {
        // The group makes the language items mutually exclusive, so selecting one clears the
        // others.
        ButtonGroup group = new ButtonGroup();
        for (Object language : KDictionary.getAllLanguages()) {
            // Each language entry is split on ";": the first part is the code, used in the item's
            // name and stored as the setting, and the second is the label shown. For example "a;B"
            // gives an item named "language_a" that reads "B".
            final String[] info = language.toString().split(";");
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(info[1]);
            item.setName("language_" + info[0]);
            // The item is preselected only when its code equals the current language exactly; if
            // none matches, no item starts selected.
            item.setSelected(info[0].compareTo(actionController.getLanguage()) == 0);
            item.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    GetSetInit.setInit("LANGUAGE", info[0]);
                }
            });
            group.add(item);
            languageMenu.add(item);
        }
    }

    private void fillAssistantMenu() {
        for (Assistant assistant : actionController.getAssistants().values()) {
            // The item takes the controller as its Action, which sets its text, so setText must
            // come after to replace it. The command "menuAssistantSelected" plus the key tells the
            // controller which assistant was picked.
            javax.swing.JMenuItem item = new javax.swing.JMenuItem(actionController);
            item.setText(assistant.assistantName);
            item.setActionCommand("menuAssistantSelected" + assistant.assistantKey);
            assistantMenu.add(item);
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        startScreenScrollPane = new javax.swing.JScrollPane();
        startScreenPanel = new javax.swing.JPanel();
        menuBar = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        openMenuItem = new javax.swing.JMenuItem();
        saveMenuItem = new javax.swing.JMenuItem();
        saveAsMenuItem = new javax.swing.JMenuItem();
        exitMenuItem = new javax.swing.JMenuItem();
        languageMenu = new javax.swing.JMenu();
        moduleMenu = new javax.swing.JMenu();
        assistantMenu = new javax.swing.JMenu();
        connectionLostToolBar = new javax.swing.JToolBar();
        connectionLostLabel = new javax.swing.JLabel();

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setLayout(new java.awt.BorderLayout());

        startScreenPanel.setName("startScreenPanel"); // NOI18N
        startScreenPanel.setLayout(new java.awt.GridBagLayout());
        startScreenScrollPane.setViewportView(startScreenPanel);
        mainPanel.add(startScreenScrollPane, java.awt.BorderLayout.CENTER);

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(KDictionary.getTranslation("Datei")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        // setAction copies the Action's name and command onto the item, so setText and
        // setActionCommand must follow it, or they would be overwritten.
        openMenuItem.setAction(actionController);
        openMenuItem.setText(KDictionary.getTranslation("Öffnen ...")); // NOI18N
        openMenuItem.setActionCommand("menuFileOpen"); // NOI18N
        openMenuItem.setName("openMenuItem"); // NOI18N
        fileMenu.add(openMenuItem);

        saveMenuItem.setAction(actionController);
        saveMenuItem.setText(KDictionary.getTranslation("Speichern")); // NOI18N
        saveMenuItem.setActionCommand("menuFileSave"); // NOI18N
        saveMenuItem.setName("saveMenuItem"); // NOI18N
        fileMenu.add(saveMenuItem);

        saveAsMenuItem.setAction(actionController);
        saveAsMenuItem.setText(KDictionary.getTranslation("Speichern unter ...")); // NOI18N
        saveAsMenuItem.setActionCommand("menuFileSaveAs"); // NOI18N
        saveAsMenuItem.setName("saveAsMenuItem"); // NOI18N
        fileMenu.add(saveAsMenuItem);
        fileMenu.addSeparator();

        // Exit has no Action; its own listener ends the application directly.
        exitMenuItem.setText(KDictionary.getTranslation("Beenden")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                DesktopApplication1.getApplication().exit();
            }
        });
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        moduleMenu.setText(KDictionary.getTranslation("Module")); // NOI18N
        moduleMenu.setName("moduleMenu"); // NOI18N
        menuBar.add(moduleMenu);

        assistantMenu.setText(KDictionary.getTranslation("Assistenten")); // NOI18N
        assistantMenu.setName("assistantMenu"); // NOI18N
        menuBar.add(assistantMenu);

        languageMenu.setText(KDictionary.getTranslation("Sprache")); // NOI18N
        languageMenu.setName("languageMenu"); // NOI18N
        menuBar.add(languageMenu);

        // Fixed in place, with white text on red.
        connectionLostToolBar.setFloatable(false);
        connectionLostToolBar.setBackground(java.awt.Color.red);
        connectionLostToolBar.setName("connectionLostToolBar"); // NOI18N

        connectionLostLabel.setForeground(java.awt.Color.white);
        connectionLostLabel.setText(KDictionary.getTranslation("Verbindung zum Modul unterbrochen!")); // NOI18N
        connectionLostToolBar.add(connectionLostLabel);
    }

    private javax.swing.JMenu assistantMenu;
    private javax.swing.JLabel connectionLostLabel;
    /**
     * Public, as are moduleMenu and startScreenPanel, so code outside this class can reach them.
     */
    public javax.swing.JToolBar connectionLostToolBar;
    private javax.swing.JMenuItem exitMenuItem;
    private javax.swing.JMenuItem openMenuItem;
    private javax.swing.JMenuItem saveAsMenuItem;
    private javax.swing.JMenuItem saveMenuItem;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JMenu languageMenu;
    javax.swing.JPanel mainPanel;
    javax.swing.JMenuBar menuBar;
    public javax.swing.JMenu moduleMenu;
    public javax.swing.JPanel startScreenPanel;
    private javax.swing.JScrollPane startScreenScrollPane;
}

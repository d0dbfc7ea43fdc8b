/*
 * Runs a modal live-data dialog for the device at map index 1 and keeps it updated from a
 * background polling thread. The first call to init loads that device, builds the Swing layout and
 * two sticks, and creates one check box per function in each known function group, keyed by a
 * two-byte hex string of group tag and bit number. Every opening reads the device's PWM mapping
 * table and starts a fresh GetDebugDataThread. That thread sleeps, sends any command waiting in
 * cmdToSend, requests live data, and spreads the TLV records over the gear label, check boxes,
 * debug field, channel bars and sticks. Check box clicks and channel bar edits never talk to the
 * device themselves; they leave a command in cmdToSend for the polling loop to send, and closing
 * the window stops the loop.
 */
package Ralmetra;

import Algorithms.BasicAlgorithms;
import Algorithms.LoadThread;

import Control.ActionController;
import Control.Logger;
import Control.Misc;

import db.Commands;
import db.KDictionary;

import desktopapplication1.GetSetInit;

import gui.ChannelBar;
import gui.Stick;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import types.Assistant;
import types.ComboBoxEntity;
import types.Device;
import types.PwmMapping;
import types.SimpleGridBagConstraints;
import types.SingleValue;
import types.TLVParser;

public class LiveDataAssistant extends Assistant {
    
    /**
     * True makes every live-data request in the polling loop go through sendcmdSilent; false uses
     * sendcmd with the same arguments.
     */
    boolean liveDataSilent = true;
    ActionController actionController;
    LinkedList<Device> devices;
    /**
     * Holds the most recently created check box while init builds the panels; the boxes themselves
     * are reached later through checkBoxMap.
     */
    JCheckBox checkBox;
    JTextField textField;
    /**
     * Created only when a "Grundfunktionen" group exists, which is why the polling thread checks
     * it for null before setting the gear text.
     */
    JLabel gearLabel;

    /**
     * Maps a key of two lowercase hex bytes, group tag then bit number, to its check box; tag 0x05
     * with value 3 gives "0503". The polling thread builds the same key from a TLV tag and a
     * 1-based bit index to find which box to tick.
     */
    HashMap <String,JCheckBox> checkBoxMap = new HashMap <String,JCheckBox>();
    /**
     * Maps a function's display name to the same key, so a click handler can turn its box's name
     * back into tag and bit. Names must be unique across all groups, since a later put with the
     * same name overwrites the earlier key.
     */
    HashMap <String,String> checkBoxMapReverse = new HashMap <String,String>();

    // Kommando, das an das Gerät gesendet werden muss (zum Dimmen eines Kanals, Funktionen schalten)
    // The polling thread takes it and clears it in one step, so a command set while another one
    // is sent is kept.
    AtomicReference<CmdToSend> cmdToSend = new AtomicReference<CmdToSend>();

    Stick stickLeft, stickRight;

    /**
     * Only setPwmMappingEntry uses this logger, for its debug message about an invalid mapping.
     */
    public Logger logger = Logger.getLogger(LiveDataAssistant.class.getName());
    /**
     * Hex text of the PWM mapping table as last read from or sent to the device;
     * setPwmMappingEntry compares each rebuilt table against it and sends only when they differ.
     */
    String originalPwmMapping = "";
    /**
     * Integer values of the light-profile global settings read in init; the polling thread hands
     * them to the channel bars for outputs 2 and 3, and every other bar gets 0.
     */
    int lightModeK1 = 0;
    int lightModeK2 = 0;


    /**
     * assistantName is looked up with KDictionary from assistantKey, so the key must exist as a
     * dictionary entry for a translated title.
     */
    public LiveDataAssistant(){
         assistantTarget = "HELPER";
         assistantKey = "Live - Daten";
         assistantName = KDictionary.getTranslation(assistantKey);
         ftxUsbUsedBlocked = true;
    }

    /**
     * Splits into a one-time part, guarded by classInitialized, that loads the device and builds
     * all components and maps, and a part run on every opening that adds the channel board
     * listener once, reads the PWM table, starts a new polling thread and shows the dialog
     * modally.
     */
    @Override
    public void init(){

        if (!classInitialized){
            /***** area for custom code *****/
            actionController = ActionController.getInstance();
            
            // Joining the load thread makes init wait until device 1's data is loaded, because the
            // function groups and global settings read below come from it; an interrupt while
            // waiting is logged and building goes on.
            Device master = actionController.deviceMap.getDevice(1);
            LoadThread load = new LoadThread(master, LoadThread.LOAD_NO_OUTPUTS, ActionController.BuildGuiType.NONE);
            load.start();
            try { load.join();} catch (InterruptedException ex) {Logger.getLogger(ActionController.class.getName()).log(Level.SEVERE, null, ex);}

            // Must come before the setVisible calls and the stick setup, because it creates every
            // panel they use.
            initComponents();
           
            // These panels start hidden; each group loop below makes its own panel visible only
            // when the device reports that group, so absent groups take no space.
            jDebugData.setVisible(false);
            jAdditionalFunctionPanel.setVisible(false);
            jAdditionalFunctionPanelCarrier.setVisible(false);
            jAdditionalFunctionPanelLightAndSound.setVisible(false);
            jAdditionalFunctionPanelLightAndSoundCarrier.setVisible(false);
            jAnalog.setVisible(false);
            jAnalogCarrier.setVisible(false);

            // The polling thread drives the left stick from channels K1 (horizontal) and gas
            // (vertical), and the right one from steering (horizontal) and K2 (vertical).
            stickLeft = new Stick(250, 250, 10, "K1", KDictionary.getTranslation("Gas"));
            stickRight = new Stick(250, 250, 10, KDictionary.getTranslation("Lenk"), "K2");
            SticksBoard.add(stickLeft);
            SticksBoard.add(stickRight);

            // Load Parameters
            try{
                // Suche erstes Lichtprofil (0x79, sonst 0x9A, sonst 0xC6)
                SingleValue singleValue = actionController.deviceMap.getDevice(1).getGlobalSetting(0x79);
                // Setting 0x79 is tried first for both profiles, so when it exists lightModeK1 and
                // lightModeK2 get the same value; 0x9A/0x9B and then 0xC6/0xC7 are used only when
                // it is missing.
                if (singleValue == null){
                    singleValue = actionController.deviceMap.getDevice(1).getGlobalSetting(0x9A);
                    if (singleValue == null)
                        singleValue = actionController.deviceMap.getDevice(1).getGlobalSetting(0xC6);
                }
                // If all three lookups return null, getIntValue throws and the catch below runs;
                // lightModeK1 then keeps its earlier value, which is 0 on the first run.
                lightModeK1 = singleValue.getIntValue();
                // Suche zweites Lichtprofil (0x79, sonst 0x9B, sonst 0xC7)
                singleValue = actionController.deviceMap.getDevice(1).getGlobalSetting(0x79);
                if (singleValue == null){
                    singleValue = actionController.deviceMap.getDevice(1).getGlobalSetting(0x9B);
                    if (singleValue == null)
                        singleValue = actionController.deviceMap.getDevice(1).getGlobalSetting(0xC7);
                }
                lightModeK2 = singleValue.getIntValue();
            }
            catch (Exception ex){
                // Covers both lookup chains and any failure from getDevice; only lightModeK2 is
                // reset here.
                lightModeK2 = 0;
            }


            if (master == null){
                master = new Device();
                master.tagsSwitches = new ArrayList<ComboBoxEntity>();

                ComboBoxEntity dummy = new ComboBoxEntity(
                        actionController.fctTagDescr.getName('\0'), 0x05, 0x00, actionController.fctTagDescr.getList(0));
                // The group loop compares this text with the KDictionary translation of the same
                // word, so these fallback groups are only picked up when that translation returns
                // the German text unchanged.
                dummy.text = "Zusatzfunktionen";
                dummy.strap2 = new ArrayList<ComboBoxEntity>();
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Keine",0, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Digitalschalter 1",1, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Digitalschalter 2",2, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Digitalschalter 3",3, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Digitalschalter 4",4, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Digitalschalter 5",5, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Digitalschalter 6",6, 0x0, actionController.fctTagDescr.getList(0)));
                master.tagsSwitches.add(dummy);

                dummy = new ComboBoxEntity(
                        actionController.fctTagDescr.getName('\0'), 0x01, 0x0, actionController.fctTagDescr.getList(0));
                dummy.text = "Grundfunktionen";
                dummy.strap2 = new ArrayList<ComboBoxEntity>();
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Keine",0, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Standlicht",1, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Abblendlicht",2, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Fernlicht",3, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Nebelscheinwerfer",4, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Lichthupe",5, 0x0, actionController.fctTagDescr.getList(0)));
                ((ArrayList<ComboBoxEntity>)dummy.strap2).add(new ComboBoxEntity("Blinker rechts",6, 0x0, actionController.fctTagDescr.getList(0)));
                master.tagsSwitches.add(dummy);
            }

            // Each group whose text matches one of four translated names fills its own panel; a
            // group matching none is skipped. Every inner loop starts at j = 1, so entry 0 (the
            // "Keine" entry in the fallback lists) never gets a box.
            for(int i=0; i < master.tagsSwitches.size(); i++){

                if (master.tagsSwitches.get(i).text.compareTo(KDictionary.getTranslation("Grundfunktionen"))==0){
                    SimpleGridBagConstraints sgbc = new SimpleGridBagConstraints(0, 0);
                    // Base functions get a box only when fctTagDescr knows grid constraints for
                    // their name; any other entry is left out of both maps, so live-data bits for
                    // it find no box and are ignored.
                    for(int j=1; j<((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).size(); j++){
                        String fctName = ((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).get(j).text;
                        SimpleGridBagConstraints found = actionController.fctTagDescr.getGridBagConstraints(fctName);
                        if (found != null){
                            sgbc = found;
                            // The constraints object came from fctTagDescr and is changed in place
                            // before the box is added with it.
                            sgbc.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
                            checkBox = new JCheckBox();
                            checkBox.setOpaque(false);
                            checkBox.setText(fctName);
                            checkBox.setName(fctName);
                            // Each click queues one command and replaces any command still waiting
                            // in cmdToSend, so only the latest click before the next polling cycle
                            // reaches the device.
                            checkBox.addMouseListener(new java.awt.event.MouseAdapter() {
                                @Override
                                public void mouseClicked(java.awt.event.MouseEvent evt) {

                                    String tagAndOffs = checkBoxMapReverse.get(((JCheckBox)evt.getSource()).getName());
                                    // Splits the four-character key into two hex bytes, so "0503"
                                    // gives tag 5 and bitNr 3, and the box's selection is sent as
                                    // 1 or 0.
                                    int tag = Integer.valueOf(tagAndOffs.substring(0,2), 16);
                                    int bitNr = Integer.valueOf(tagAndOffs.substring(2,4), 16);
                                    
                                    cmdToSend.set(new CmdToSend( Commands.setFctDirect(
                                            tag, bitNr, ((JCheckBox)evt.getSource()).isSelected()?1:0) , null));
                                }
                            });
                            jBaseFunctionPanel.add(checkBox, sgbc);
                            int val = ((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).get(j).value;
                            // The forward and reverse maps are written together with the same key,
                            // which the click handler and the polling thread both depend on.
                            checkBoxMap.put(String.format("%02x%02x", master.tagsSwitches.get(i).value, val), checkBox);
                            checkBoxMapReverse.put(fctName, String.format("%02x%02x", master.tagsSwitches.get(i).value, val));
                        }
                    }

                    // The label's text is set only by the polling thread, from live-data record
                    // tag 1.
                    gearLabel = new JLabel();
                    gearLabel.setOpaque(false);
                    gearLabel.setName(KDictionary.getTranslation("Gang"));
                    // The gear label goes one row below the constraints of the last function that
                    // has a place in the panel.
                    sgbc = (SimpleGridBagConstraints)sgbc.clone();
                    // Cloning leaves the constraints object that came from fctTagDescr untouched.
                    // If no function had constraints, sgbc is still the new (0, 0) one and the
                    // label lands at row 1.
                    sgbc.gridy = sgbc.gridy + 1;
                    jBaseFunctionPanel.add(gearLabel, sgbc);
                }


                // Unlike the base functions, every entry here gets a box, stacked by the panel's
                // vertical BoxLayout without constraints.
                if (master.tagsSwitches.get(i).text.compareTo(KDictionary.getTranslation("Zusatzfunktionen"))==0){
                    for(int j=1; j<((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).size(); j++){
                        String fctName = ((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).get(j).text;
                        checkBox = new JCheckBox();
                        checkBox.setOpaque(false);
                        checkBox.setText(fctName);
                        checkBox.setName(fctName);
                        checkBox.addMouseListener(new java.awt.event.MouseAdapter() {
                            @Override
                            public void mouseClicked(java.awt.event.MouseEvent evt) {

                                String tagAndOffs = checkBoxMapReverse.get(((JCheckBox)evt.getSource()).getName());
                                int tag = Integer.valueOf(tagAndOffs.substring(0,2), 16);
                                int bitNr = Integer.valueOf(tagAndOffs.substring(2,4), 16);

                                cmdToSend.set(new CmdToSend( Commands.setFctDirect(
                                        tag, bitNr, ((JCheckBox)evt.getSource()).isSelected()?1:0) , null));
                            }
                        });
                        jAdditionalFunctionPanel.add(checkBox);
                        int val  = ((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).get(j).value;
                        checkBoxMap.put( String.format("%02x%02x", master.tagsSwitches.get(i).value, val), checkBox);
                        checkBoxMapReverse.put(fctName, String.format("%02x%02x", master.tagsSwitches.get(i).value, val));
                    }
                    // Both the panel and its carrier must be shown, because init hid both.
                    jAdditionalFunctionPanel.setVisible(true);
                    jAdditionalFunctionPanelCarrier.setVisible(true);
                }


                // Same pattern as the additional functions, filling the "Light and Sound" panel.
                if (master.tagsSwitches.get(i).text.compareTo(KDictionary.getTranslation("Light and Sound"))==0){
                    for(int j=1; j<((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).size(); j++){
                        String fctName = ((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).get(j).text;
                        checkBox = new JCheckBox();
                        checkBox.setOpaque(false);
                        checkBox.setText(fctName);
                        checkBox.setName(fctName);
                        checkBox.addMouseListener(new java.awt.event.MouseAdapter() {
                            @Override
                            public void mouseClicked(java.awt.event.MouseEvent evt) {

                                String tagAndOffs = checkBoxMapReverse.get(((JCheckBox)evt.getSource()).getName());
                                int tag = Integer.valueOf(tagAndOffs.substring(0,2), 16);
                                int bitNr = Integer.valueOf(tagAndOffs.substring(2,4), 16);

                                cmdToSend.set(new CmdToSend( Commands.setFctDirect(
                                        tag, bitNr, ((JCheckBox)evt.getSource()).isSelected()?1:0) , null));
                            }
                        });
                        jAdditionalFunctionPanelLightAndSound.add(checkBox);
                        int val  = ((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).get(j).value;
                        checkBoxMap.put( String.format("%02x%02x", master.tagsSwitches.get(i).value, val), checkBox);
                        checkBoxMapReverse.put(fctName, String.format("%02x%02x", master.tagsSwitches.get(i).value, val));
                    }
                    jAdditionalFunctionPanelLightAndSound.setVisible(true);
                    jAdditionalFunctionPanelLightAndSoundCarrier.setVisible(true);
                }

                
                // Same pattern for the analog inputs panel; these boxes are also keyed by tag and
                // value, so live data ticks them like the others.
                if (master.tagsSwitches.get(i).text.compareTo(KDictionary.getTranslation("Analogeingänge"))==0){
                    for(int j=1; j<((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).size(); j++){
                        String fctName = ((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).get(j).text;
                        checkBox = new JCheckBox();
                        checkBox.setOpaque(false);
                        checkBox.setText(fctName);
                        checkBox.setName(fctName);
                        checkBox.addMouseListener(new java.awt.event.MouseAdapter() {
                            @Override
                            public void mouseClicked(java.awt.event.MouseEvent evt) {

                                String tagAndOffs = checkBoxMapReverse.get(((JCheckBox)evt.getSource()).getName());
                                int tag = Integer.valueOf(tagAndOffs.substring(0,2), 16);
                                int bitNr = Integer.valueOf(tagAndOffs.substring(2,4), 16);

                                cmdToSend.set(new CmdToSend( Commands.setFctDirect(
                                        tag, bitNr, ((JCheckBox)evt.getSource()).isSelected()?1:0) , null));
                            }
                        });
                        jAnalog.add(checkBox);
                        int val  = ((ArrayList<ComboBoxEntity>)master.tagsSwitches.get(i).strap2).get(j).value;
                        checkBoxMap.put( String.format("%02x%02x", master.tagsSwitches.get(i).value, val), checkBox);
                        checkBoxMapReverse.put(fctName, String.format("%02x%02x", master.tagsSwitches.get(i).value, val));
                    }
                    jAnalog.setVisible(true);
                    jAnalogCarrier.setVisible(true);
                }
            }

            // Only the base and additional panels are refreshed here; the other two are just made
            // visible.
            jBaseFunctionPanel.updateUI();
            jAdditionalFunctionPanel.updateUI();

            // Later calls to init skip everything above and go straight to the per-opening steps
            // below.
            classInitialized = true;

            // Reads the thread field when the window closes, so it stops whichever polling thread
            // the latest opening started. Setting the flag and interrupting both end the run loop,
            // and the interrupt also cuts short its sleep.
            addWindowListener(new WindowAdapter(){
                @Override
                public void windowClosing(WindowEvent e)
                {
                    // sobald Fenster geschlossen wird, Thread stoppen
                    thread.interrupted = true;
                    thread.interrupt();
                }
            });
        }

        // The board stays from one opening to the next, so its listener is added only once.
        if (InputChannelBoard.getPropertyChangeListeners("valueChanged").length == 0)
            InputChannelBoard.addPropertyChangeListener("valueChanged",
                new PropertyChangeListener(){
                    // The event's old value must be a Long holding the output number whose mapping
                    // changed; -1 makes setPwmMappingEntry take the current values of every bar.
                    public void propertyChange(PropertyChangeEvent evt) {
                        setPwmMappingEntry(((Long)evt.getOldValue()).intValue());
                    }
                }
            );

        // lese die aktuelle PwmMapping-Tabelle vom Gerät als Ausgangszustand
        actionController.sendcmd(Commands.GetSetPwmMappingTable(), 0);
        // Reset on every opening, so the comparison in setPwmMappingEntry starts from what the
        // device holds now.
        originalPwmMapping = Misc.b2a_hex(actionController.receivedData);


        // A new instance is needed for each opening because a Java thread can be started only
        // once; the window listener stops the previous one.
        thread = new GetDebugDataThread();
        thread.start();

        /***** end custom code *****/
        pack();


        // With modality set, setVisible(true) does not return until the dialog is closed, so init
        // itself blocks for the whole session.
        setModal(true);
        setLocationRelativeTo(actionController.getFocusedFrame());
        setVisible(true);

    }

    /**
     * Rebuilds the whole PWM table as text by walking the channel bars in board order, where
     * component index equals output number. For a board of 8 bars and outputNr 3, bars 0-2 and 4-7
     * give their saved original config and bar 3 gives its current one, which also becomes its new
     * original.
     */
    private void setPwmMappingEntry(int outputNr){
         int valNr = 0;
         String pwmMapping = "";

         // erzeuge PWM Mapping Tabelle aus den vorhandenen Componenten.
         // ist ein Eintrag ungültig, wird abgebrochen; das Ende der Componenten beendet die Schleife per Exception.
         try{
            ChannelBar cb;
            while(true){
                // Running past the last component throws, which is how a full walk normally ends
                // and reaches the catch block; a component that isn't a ChannelBar throws too and
                // lands there with a partial table.
                cb = (ChannelBar)InputChannelBoard.getComponent(valNr);

                // An invalid entry in either copy stops the walk, logs and returns without sending
                // anything.
                if (!cb.pwmMapping.isValid() || !cb.pwmMappingOrig.isValid())
                    break;
                
                // nur der geänderte Wert oder alle (nur bei -1) werden neu übernommen
                if (valNr != outputNr && outputNr != -1){
                    pwmMapping += cb.pwmMappingOrig.getConfigString();
                }
                else{
                    pwmMapping += cb.pwmMapping.getConfigString();
                    // Copies the bar's current values into its original, even if the table later
                    // turns out not to be sent.
                    cb.copyParamsToOrig();
                }
                valNr++;
            }
            // cb is the bar whose mapping was invalid, since the break leaves it assigned.
            logger.debug(String.format("PwmMapping invalid %s", cb.pwmMapping));
            return;
         }
         catch(Exception ex){
            // wenn dieselbe Anzahl an Parametern noch immer vorhanden ist, wie vorher,
            //  und wenn die neue Konfiguration sich von der alten unterscheidet,
            //  sende dann die neue Konfiguration
            if (originalPwmMapping.length()==pwmMapping.length() &&
                originalPwmMapping.toUpperCase().compareTo(pwmMapping.toUpperCase())!=0){
                // Updated before the command is queued, so repeated edits compare against the last
                // table handed to the polling thread.
                originalPwmMapping = pwmMapping;
                // The callback does nothing with the reply; the polling loop still calls it with
                // the received data.
                cmdToSend.set(new CmdToSend(Commands.GetSetPwmMappingTable(pwmMapping), new IFunction(){
                    public void execute(){}
                    public void execute(String receivedData){}
                }));
            }
            return;
         }
    }

    /**
     * Builds the fixed layout: a flow of content panels holding the stick board and scrolled
     * channel board, the base function grid, three vertical function panels and the debug field.
     * Channel bars, check boxes and the gear label are added later.
     */
    private void initComponents() {

        jPanel1Carrier = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        SticksBoard = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        InputChannelBoard = new javax.swing.JPanel();
        jBaseFunctionPanelCarrier = new javax.swing.JPanel();
        jBaseFunctionPanel = new javax.swing.JPanel();
        jAdditionalFunctionPanelCarrier = new javax.swing.JPanel();
        jAdditionalFunctionPanel = new javax.swing.JPanel();
        jAdditionalFunctionPanelLightAndSoundCarrier = new javax.swing.JPanel();
        jAdditionalFunctionPanelLightAndSound = new javax.swing.JPanel();
        jAnalogCarrier = new javax.swing.JPanel();
        jAnalog = new javax.swing.JPanel();
        jDebugData = new javax.swing.JTextField();


        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Live Daten");
        setBackground(new java.awt.Color(231, 237, 249));
        setName("Form"); // NOI18N
        // A centered flow with zero gaps puts the carriers side by side in the order they are
        // added below.
        getContentPane().setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 0));

        jPanel1Carrier.setName("jPanel1Carrier"); // NOI18N

        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setOpaque(false);
        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.PAGE_AXIS));

        SticksBoard.setBackground(new java.awt.Color(255, 0, 0));
        SticksBoard.setBorder(javax.swing.BorderFactory.createTitledBorder("Eingelernte Werte"));
        SticksBoard.setMaximumSize(new java.awt.Dimension(32768, 32768));
        SticksBoard.setMinimumSize(new java.awt.Dimension(600, 300));
        SticksBoard.setName("SticksBoard"); // NOI18N
        SticksBoard.setOpaque(false);
        SticksBoard.setPreferredSize(new java.awt.Dimension(620, 300));
        SticksBoard.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 10, 10));
        jPanel1.add(SticksBoard);

        jScrollPane1.setBorder(javax.swing.BorderFactory.createTitledBorder("Empfängerkanäle"));
        // Channel bars are added left to right, so only horizontal scrolling is offered.
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane1.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        jScrollPane1.setMaximumSize(new java.awt.Dimension(32768, 32768));
        jScrollPane1.setMinimumSize(new java.awt.Dimension(600, 300));
        jScrollPane1.setName("jScrollPane1"); // NOI18N
        jScrollPane1.setOpaque(false);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(620, 330));

        InputChannelBoard.setBackground(new java.awt.Color(255, 255, 255));
        InputChannelBoard.setMaximumSize(new java.awt.Dimension(32768, 32768));
        InputChannelBoard.setMinimumSize(new java.awt.Dimension(480, 280));
        InputChannelBoard.setName("InputChannelBoard"); // NOI18N
        InputChannelBoard.setOpaque(false);
        // Line-axis layout keeps bars in one row in the order added, so component index equals
        // output number, which both setPwmMappingEntry and the polling thread rely on.
        InputChannelBoard.setLayout(new javax.swing.BoxLayout(InputChannelBoard, javax.swing.BoxLayout.LINE_AXIS));
        jScrollPane1.setViewportView(InputChannelBoard);
        InputChannelBoard.getAccessibleContext().setAccessibleName("Prop Werte Eingang");

        jPanel1.add(jScrollPane1);

        jPanel1Carrier.add(jPanel1);

        getContentPane().add(jPanel1Carrier);

        jBaseFunctionPanelCarrier.setName("jBaseFunctionPanelCarrier"); // NOI18N
        jBaseFunctionPanelCarrier.setPreferredSize(new java.awt.Dimension(300, 640));


        jBaseFunctionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Basislichtfunktionen"));
        jBaseFunctionPanel.setName("jBaseFunctionPanel"); // NOI18N
        jBaseFunctionPanel.setOpaque(false);
        // Grid bag layout lets base function boxes take positions from fctTagDescr rather than
        // from insertion order.
        jBaseFunctionPanel.setLayout(new java.awt.GridBagLayout());
        jBaseFunctionPanelCarrier.add(jBaseFunctionPanel);

        getContentPane().add(jBaseFunctionPanelCarrier);

        jAdditionalFunctionPanelCarrier.setMinimumSize(new java.awt.Dimension(190, 320));
        jAdditionalFunctionPanelCarrier.setName("jAdditionalFunctionPanelCarrier"); // NOI18N
        jAdditionalFunctionPanelCarrier.setPreferredSize(new java.awt.Dimension(190, 640));


        jAdditionalFunctionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Zusatzfunktionen"));
        jAdditionalFunctionPanel.setName("jAdditionalFunctionPanel"); // NOI18N
        jAdditionalFunctionPanel.setOpaque(false);
        jAdditionalFunctionPanel.setLayout(new javax.swing.BoxLayout(jAdditionalFunctionPanel, javax.swing.BoxLayout.Y_AXIS));
        jAdditionalFunctionPanelCarrier.add(jAdditionalFunctionPanel);

        getContentPane().add(jAdditionalFunctionPanelCarrier);


        jAdditionalFunctionPanelLightAndSoundCarrier.setName("jAdditionalFunctionPanelLightAndSoundCarrier"); // NOI18N
        jAdditionalFunctionPanelLightAndSoundCarrier.setPreferredSize(new java.awt.Dimension(190, 640));


        jAdditionalFunctionPanelLightAndSound.setBorder(javax.swing.BorderFactory.createTitledBorder("Zusatzfunktionen"));
        jAdditionalFunctionPanelLightAndSound.setName("jAdditionalFunctionPanelLightAndSound"); // NOI18N
        jAdditionalFunctionPanelLightAndSound.setOpaque(false);
        jAdditionalFunctionPanelLightAndSound.setLayout(new javax.swing.BoxLayout(jAdditionalFunctionPanelLightAndSound, javax.swing.BoxLayout.Y_AXIS));
        jAdditionalFunctionPanelLightAndSoundCarrier.add(jAdditionalFunctionPanelLightAndSound);

        getContentPane().add(jAdditionalFunctionPanelLightAndSoundCarrier);


        jAnalogCarrier.setName("jAnalogCarrier"); // NOI18N
        jAnalogCarrier.setPreferredSize(new java.awt.Dimension(130, 640));


        jAnalog.setBorder(javax.swing.BorderFactory.createTitledBorder("Analogeingänge"));
        jAnalog.setAutoscrolls(true);
        jAnalog.setName("jAnalog"); // NOI18N
        jAnalog.setOpaque(false);
        jAnalog.setLayout(new javax.swing.BoxLayout(jAnalog, javax.swing.BoxLayout.Y_AXIS));
        jAnalogCarrier.add(jAnalog);
        jAnalog.getAccessibleContext().setAccessibleName("");

        getContentPane().add(jAnalogCarrier);

        // Hidden by init and shown by the polling thread once a tag 8 record supplies text.
        jDebugData.setText("jTextField1");
        jDebugData.setMinimumSize(new java.awt.Dimension(600, 20));
        jDebugData.setName("jDebugData"); // NOI18N
        jDebugData.setPreferredSize(new java.awt.Dimension(600, 20));
        getContentPane().add(jDebugData);

        pack();
    }

    /**
     * One pending device command plus an optional callback that receives the reply; held in
     * cmdToSend until the polling loop sends it.
     */
    class CmdToSend{
        String cmd;
        IFunction validator;
        public CmdToSend(String cmd, IFunction validator){
            this.cmd = cmd;
            this.validator = validator;
        }
    }

    /**
     * Callback type for CmdToSend; the polling loop calls only the variant that takes the received
     * data.
     */
    public interface IFunction{
        public void execute();
        public void execute(String receivedData);
    }

    /**
     * init replaces this instance with a fresh one before starting it, so the started thread is
     * always the one from the latest opening.
     */
    GetDebugDataThread thread = new GetDebugDataThread();
    private class GetDebugDataThread extends Thread{
        /**
         * Set by the window listener next to a real interrupt; the run loop stops on either
         * signal.
         */
        public boolean interrupted = false;
        /**
         * Hex text of the PWM table, read at most once per thread and reused for every new channel
         * bar.
         */
        private String pwmMapping = "";
        /**
         * Milliseconds slept before each polling cycle; keeps 25 unless LIVE_DATA_FRQ holds one of
         * the known settings.
         */
        int sleep = 25;


        public GetDebugDataThread(){
        }

        /**
         * Gibt die gefundene Konfiguration wieder, oder aber den Standardwert
         */
        private PwmMapping getPwmMappingEntry(int output){
            // bei FTX-USB wird ein Standard-Mapping verwendet
            if (actionController.ftxUsbUsed){
                return new PwmMapping(output, 1900, 1100, 1500, false);
            }

            // beim ersten Aufruf wird die Tabelle vom Gerät gelesen und zwischengespeichert
            if (pwmMapping.length()==0){
                actionController.sendcmd(Commands.GetSetPwmMappingTable(), 0);
                pwmMapping = Misc.b2a_hex(actionController.receivedData);
            }

            // Config Objekt aus der Tabelle bilden
            return new PwmMapping(pwmMapping, output);
       }

        /**
         * Each cycle sleeps, sends at most one pending command, requests live data and, only when
         * the receive succeeded, walks every TLV record in the reply.
         */
        public void run(){

            int value=0;
            int valNr=0;
            ChannelBar cb;

            BasicAlgorithms.startIO(false);
            actionController.setTimeOut(8);

            String pingFrq = GetSetInit.getInit("LIVE_DATA_FRQ");
            // An unrecognized setting string leaves sleep at its default of 25 ms.
            if (pingFrq.compareTo("25ms")==0)  sleep = 25;       
            if (pingFrq.compareTo("50ms")==0)  sleep = 50;      
            if (pingFrq.compareTo("100ms")==0) sleep = 100;      
            if (pingFrq.compareTo("250ms")==0) sleep = 250;     
            if (pingFrq.compareTo("1s")==0)    sleep = 1000;

            TLVParser tlv;
            int i;

            JCheckBox box;

            while (!this.isInterrupted() && !interrupted){
                // Catching InterruptedException clears the interrupt status, so it is set again
                // here to make the loop condition end the thread.
                try { Thread.sleep(sleep);} catch (InterruptedException ex) {this.interrupt();}

                // wenn ein cmd auszuführen ist, so wird das hier erledigt.
                CmdToSend cmd = cmdToSend.getAndSet(null);
                if (cmd!=null){
                    // Only commands longer than 20 characters are wrapped in startIO and stopIO.
                    if (cmd.cmd.length() > 20)
                        BasicAlgorithms.startIO();
                    
                    actionController.sendcmd(cmd.cmd, 0);
                    // The callback sees the reply to this command, before the live-data request
                    // below overwrites receivedData.
                    if (cmd.validator!=null) cmd.validator.execute(actionController.receivedData);

                    if (cmd.cmd.length() > 20)
                        BasicAlgorithms.stopIO();
                }

                if (liveDataSilent)
                    actionController.sendcmdSilent(Commands.GetLiveData(true), 0, true);
                else
                    actionController.sendcmd(Commands.GetLiveData(true), 0, true);

                // bearbeite Rückmeldung nur, wenn der Empfang fehlerfrei war
                if (actionController.lastReceiveFailure!=0)
                    continue;
                  
                // The reply is turned into hex text first because TLVParser works on hex strings.
                tlv = new TLVParser(Misc.b2a_hex(actionController.receivedData));
                try {
                    while(tlv.hasNext()){
                        tlv.next();

                        switch(tlv.tag){
                            case 1: // Berechne Gang aus Bit 4 und Bit 5
                                // Bit 4 of data byte 4 adds 1 and bit 5 adds 2: byte 0x30 gives
                                // gear 3, and byte 0x20 gives 2, since 0x20 << 1 is 0x40 and
                                // non-zero.
                                int gear = ((tlv.getByteAt(4)&0x10)!=0?1:0) + (((tlv.getByteAt(4)&0x20)<<1)!=0?2:0);
                                if (gearLabel!=null) gearLabel.setText(String.format("%s: %d", KDictionary.getTranslation("Gang"), gear));
                                // Fallthrough: auch die Schaltzustände übernehmen

                            case 5, 6, 7:
                                // Bit i of the record sits in byte i/8 at position i%8, and its
                                // key uses the 1-based number i+1. With tag 5 and first byte 0x04,
                                // only i = 2 is set, so the box keyed "0503" is ticked and the
                                // others in that byte are cleared.
                                for(i=0; i<tlv.length*8; i++){
                                    boolean enabledInfo = (tlv.getByteAt(i/8)&(1<<i%8))!=0;
                                    box = checkBoxMap.get(String.format("%02x%02x", tlv.tag, i+1));
                                    if (box!=null){
                                        // handleActiveSpinnerBorders runs only when the device
                                        // state differs from the box, so a steady state gives no
                                        // repeated calls.
                                        if (box.isSelected() != enabledInfo)
                                            actionController.handleActiveSpinnerBorders(tlv.tag, i+1, enabledInfo);
                                        box.setSelected(enabledInfo);
                                    }
                                }
                                break;
                            case 8:
                                // The record's data text is shown as it is, and the field stays
                                // visible from then on.
                                jDebugData.setText(tlv.data);
                                jDebugData.setVisible(true);
                                break;

                            case 0x44: // Standardkanäle fangen an ab 0x44=68dez
                                // Each two-byte word is one input channel, so a 16-byte record
                                // carries channels 0 to 7. A bar is created the first time its
                                // index is beyond the board's count, which builds the board as
                                // data arrives; after that only its value changes.
                                for ( valNr = 0; valNr<tlv.length/2; valNr++){
                                    value = tlv.getWordAt(valNr*2);

                                    if (valNr >= InputChannelBoard.getComponentCount()){
                                        // The mapping is fetched before the bar is built, and on
                                        // the first call this reads the table from the device
                                        // within this cycle.
                                        PwmMapping pm = getPwmMappingEntry(valNr);
                                        if (valNr == 2)
                                            cb = new ChannelBar(InputChannelBoard, Integer.toString(valNr), lightModeK1);
                                        else if (valNr == 3)
                                            cb = new ChannelBar(InputChannelBoard, Integer.toString(valNr), lightModeK2);
                                        else
                                            cb = new ChannelBar(InputChannelBoard, Integer.toString(valNr), 0);

                                        InputChannelBoard.add(cb);
                                        cb.setParams(pm);
                                        cb.setValue(value);
                                    }
                                    else{
                                        ((ChannelBar)InputChannelBoard.getComponent(valNr)).setValue(value);
                                    }
                                }
                                // Repacking after every channel record lets the dialog grow as new
                                // bars appear.
                                pack();
                                break;

                            // Karte mit Sticks
                            case 0x61:
                                // Words past the fourth are ignored, and channels missing from a
                                // short record stay 0 for this update.
                                int gas=0, steer=0, k1=0, k2=0;

                                for ( valNr = 0; valNr<tlv.length/2; valNr++){
                                    value = tlv.getWordAt(valNr*2);
                                    switch (valNr){
                                        case 0: gas=value;break;
                                        case 1: steer=value;break;
                                        case 2: k1=value;break;
                                        case 3: k2=value;break;
                                    }
                                }

                                // Each value is divided by 5 before being passed as a percent, so
                                // gas 250 gives 50. The horizontal axes are negated, so positive
                                // k1 or steering moves the stick left.
                                stickLeft.setXYPercent((k1)/5f*-1, gas/5f);
                                stickRight.setXYPercent((steer*-1)/5f, k2/5f);
                                break;

                            default:
                                break;
                        }
                    }
                }
                catch (Exception e ) {}
            }
        }
    }

    /**
     * Panels and field built by initComponents; none exists before it runs, so init must call it
     * first.
     */
    private JPanel InputChannelBoard;
    private JPanel SticksBoard;
    private JPanel jAdditionalFunctionPanel;
    private JPanel jAdditionalFunctionPanelCarrier;
    private JPanel jAdditionalFunctionPanelLightAndSound;
    private JPanel jAdditionalFunctionPanelLightAndSoundCarrier;
    private JPanel jAnalog;
    private JPanel jAnalogCarrier;
    private JPanel jBaseFunctionPanel;
    private JPanel jBaseFunctionPanelCarrier;
    private JTextField jDebugData;
    private JPanel jPanel1;
    private JPanel jPanel1Carrier;
    private JScrollPane jScrollPane1;
}

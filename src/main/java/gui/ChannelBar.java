/*
 * Edits one PWM channel mapping (plus, minus and middle pulse values, the assigned channel and the
 * inverted flag) and runs a button-driven calibration. setParams loads a PwmMapping into the
 * fields and keeps a clone as a baseline. Edits in the text fields or combo boxes flow through
 * guiToData into the mapping, and valueChanged compares the mapping with the baseline to switch
 * the button between its calibrate and save labels. setValue must be fed live stick values,
 * because calibration reads them back from stickValue. When a change is pending, a button press
 * fires a valueChanged property change on the parent, and copyParamsToOrig then makes the current
 * mapping the new baseline.
 */
package gui;

import db.KDictionary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import types.PwmMapping;

public class ChannelBar extends javax.swing.JPanel {
    /**
     * Mapping that guiToData and the calibration steps edit in place. It is null until setParams
     * runs, and the handlers stay off until then.
     */
    public PwmMapping pwmMapping;
    /**
     * Baseline clone that valueChanged compares the edited mapping against. setParams and
     * copyParamsToOrig replace it.
     */
    public PwmMapping pwmMappingOrig;
    /**
     * Gate for every listener. It is false while fields are filled in code, so text and selection
     * changes made by setParams or by the swap handler don't read half-updated fields back into
     * the mapping.
     */
    boolean actionHandlerActive = false;
    /**
     * When true, the next button press saves instead of advancing calibration. valueChanged sets
     * it when the mapping differs from the baseline, and the last calibration step sets it
     * directly.
     */
    boolean calibrateValueChanged = false;
    /**
     * Calibration step for the next button press, 0 to 3. After step 3 it is set to -1, so the
     * increment that follows starts the next calibration at 0.
     */
    int calibrateStatus = 0;
    /**
     * Latest value passed to setValue. The calibration steps copy it into middle, plus and minus.
     */
    int stickValue;
    /**
     * Slider mode set by calibration: 0 shows the raw value, 1 mirrors it above middle, and 2
     * mirrors it below middle.
     */
    int upDown = 0;
    /**
     * Only compared against 13, which swaps in different prompt labels during calibration.
     */
    int type;
    JPanel root = this;
    private JButton jBSave;
    private JComboBox jCBChannel;
    private JComboBox jCBInverted;
    private JLabel jLCurrent;
    private JLabel jLPercentage;
    private JSlider jSlider1;
    public JTextField jTFMiddle;
    public JTextField jTFMinus;
    public JTextField jTFPlus;

    /**
     * Routes every edit of the three value fields to valueChanged, so the mapping and the button
     * label follow each keystroke.
     */
    class MyDocumentListener implements DocumentListener {

        public void insertUpdate(DocumentEvent e) {
            valueChanged();
        }

        public void removeUpdate(DocumentEvent e) {
            valueChanged();
        }

        public void changedUpdate(DocumentEvent e) {
            valueChanged();
        }
    }

    /**
     * Copies the fields into the mapping and updates the button label. Example: with baseline plus
     * 2000, typing 2050 makes compareTo differ, so the label turns to the bold save text and
     * calibrateValueChanged becomes true. Typing 2000 back returns the button to its calibrate
     * label.
     */
    private void valueChanged() {
        if (actionHandlerActive) {
            guiToData();
            if (pwmMapping.compareTo(pwmMappingOrig) != 0) {
                jBSave.setText(KDictionary.getTranslation("<html><b>Speichern</b></html>"));
                this.calibrateValueChanged = true;
            }
            else {
                jBSave.setText(KDictionary.getTranslation("<html>Einlernen</html>"));
                this.calibrateValueChanged = false;
            }
        }
    }

    /** Creates new form ChannelBar */
    public ChannelBar(JPanel parent, String name, int type) {
        // initComponents must run first, because it creates the fields and combo boxes that the
        // following lines attach listeners and models to.
        this.type = type;
        initComponents();
        setName(name);

        // Each document gets its own listener, plus the parent panel and bar name stored under the
        // keys source and source_name.
        this.jTFPlus.getDocument().addDocumentListener(new MyDocumentListener());
        this.jTFPlus.getDocument().putProperty("source", parent);
        this.jTFPlus.getDocument().putProperty("source_name", name);

        this.jTFMinus.getDocument().addDocumentListener(new MyDocumentListener());
        this.jTFMinus.getDocument().putProperty("source", parent);
        this.jTFMinus.getDocument().putProperty("source_name", name);

        this.jTFMiddle.getDocument().addDocumentListener(new MyDocumentListener());
        this.jTFMiddle.getDocument().putProperty("source", parent);
        this.jTFMiddle.getDocument().putProperty("source_name", name);

        // Replaces the untranslated lists set in initComponents. The index order is fixed: index 0
        // maps to channel 31 and every other index n maps to channel n - 1, which setParams and
        // guiToData both assume.
        this.jCBChannel.setModel(new DefaultComboBoxModel(new String[]{KDictionary.getTranslation("Nicht zugewiesen"), KDictionary.getTranslation("Gas"), KDictionary.getTranslation("Lenkung"), "K1", "K2", "K3", "K4", "K5", "K6", "K7", "K8", "K9", "K10", "K11", "K12", "K13", "K14"}));
        this.jCBInverted.setModel(new DefaultComboBoxModel(new String[]{KDictionary.getTranslation("Nicht invertiert"), KDictionary.getTranslation("Invertiert")}));
    }

    /**
     * Call after the mapping has been stored. valueChanged then finds no difference and puts the
     * button back to its calibrate label.
     */
    public void copyParamsToOrig() {
        this.pwmMappingOrig = this.pwmMapping.clone();
        this.valueChanged();
    }

    /**
     * Shows a live value on the slider and labels. With upDown 1 and middle 1500, an input of 1300
     * is drawn at 1500 + 200 = 1700. With upDown 2, an input of 1700 is drawn at 1300.
     */
    public void setValue(int value) {
        this.stickValue = value;
        if (this.upDown == 0) {
            this.jSlider1.setValue(value);
        }
        else if (this.upDown == 1) {
            this.jSlider1.setValue(this.pwmMapping.middle + Math.abs(value - this.pwmMapping.middle));
        }
        else if (this.upDown == 2) {
            this.jSlider1.setValue(this.pwmMapping.middle - Math.abs(value - this.pwmMapping.middle));
        }
        // Shows the offset from 1500 and the raw value, so 1700 gives 200/1700.
        this.jLCurrent.setText(Integer.toString(value - 1500) + "/" + Integer.toString(value));

        // A value of 0 skips the mapping entirely and shows 0.0%.
        if (value == 0) {
            this.jLPercentage.setText(String.format("%2.1f%%", 0.0F));
        }
        else {
            // Percent of travel from middle, positive toward plus and negative toward minus.
            // Inverted, with plus 1000, minus 2000 and middle 1500: an input of 1250 gives 250 /
            // (1500 - 1000) = 50.0%, and 1750 gives 250 / (1500 - 2000) = -50.0%.
            if (this.jCBInverted.getSelectedIndex() == 1) {
                if (value > this.pwmMapping.middle) {
                    float temp = value - this.pwmMapping.middle;
                    temp /= this.pwmMapping.middle - this.pwmMapping.minus;
                    temp *= 100.0F;
                    this.jLPercentage.setText(String.format("%2.1f%%", temp));
                }
                else {
                    float temp = this.pwmMapping.middle - value;
                    temp /= this.pwmMapping.middle - this.pwmMapping.plus;
                    temp *= 100.0F;
                    this.jLPercentage.setText(String.format("%2.1f%%", temp));
                }
            }
            else if (value > this.pwmMapping.middle) {
                float temp = value - this.pwmMapping.middle;
                temp /= this.pwmMapping.plus - this.pwmMapping.middle;
                temp *= 100.0F;
                this.jLPercentage.setText(String.format("%2.1f%%", temp));
            }
            else {
                float temp = this.pwmMapping.middle - value;
                temp /= this.pwmMapping.minus - this.pwmMapping.middle;
                temp *= 100.0F;
                this.jLPercentage.setText(String.format("%2.1f%%", temp));
            }
        }
    }

    /**
     * Takes ownership of pm, so later edits and calibration write into this same object. The clone
     * becomes the baseline, so right after loading, valueChanged sees no difference.
     */
    public void setParams(PwmMapping pm) {
        // Handlers are off while the fields are set. Otherwise setting plus would make guiToData
        // read the stale minus and middle texts into pm, and selecting the inverted index would
        // run the plus/minus swap.
        this.actionHandlerActive = false;
        this.pwmMapping = pm;
        this.pwmMappingOrig = pm.clone();
        this.jCBInverted.setSelectedIndex(this.pwmMapping.inverted ? 1 : 0);
        this.jTFPlus.setText(String.format("%d", this.pwmMapping.plus));
        this.jTFMinus.setText(String.format("%d", this.pwmMapping.minus));
        this.jTFMiddle.setText(String.format("%d", this.pwmMapping.middle));
        // Channel 31 means unassigned and shows as index 0. Channel 0 shows as index 1, and
        // channel 2 as index 3.
        if (this.pwmMapping.channel == 31) {
            this.jCBChannel.setSelectedIndex(0);
        }
        else {
            this.jCBChannel.setSelectedIndex(this.pwmMapping.channel + 1);
        }
        this.actionHandlerActive = true;
    }

    /**
     * Parsing stops at the first field that isn't an integer, an empty field included. Values
     * assigned before it remain, and the combo box values are then not copied.
     */
    private void guiToData() {
        if (!this.actionHandlerActive) {
            return;
        }
        try {
            this.pwmMapping.plus = Integer.parseInt(this.jTFPlus.getText());
            this.pwmMapping.minus = Integer.parseInt(this.jTFMinus.getText());
            this.pwmMapping.middle = Integer.parseInt(this.jTFMiddle.getText());
            if (this.jCBChannel.getSelectedIndex() == 0) {
                this.pwmMapping.channel = 31;
            }
            else {
                this.pwmMapping.channel = (this.jCBChannel.getSelectedIndex() - 1);
            }
            if (this.jCBInverted.getSelectedIndex() == 1) {
                this.pwmMapping.inverted = true;
            }
            else {
                this.pwmMapping.inverted = false;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Example output: Channel 2 2000/1000/1500 not inverted, with the numbers in plus/minus/middle
     * order.
     */
    public String toString() {
        return String.format("Channel %d %d/%d/%d %s", this.pwmMapping.channel, this.pwmMapping.plus, this.pwmMapping.minus, this.pwmMapping.middle, this.pwmMapping.inverted ? "inverted" : "not inverted");
    }

    /**
     * Lays out a two-column grid. Row 0 holds the channel combo, row 1 the inverted combo, row 2
     * the minus field (left) and plus field (right), row 3 the slider with the percentage, row 4
     * the middle field with the current label, and row 5 the button.
     */
    private void initComponents() {
        this.jLCurrent = new JLabel();
        this.jLPercentage = new JLabel();
        this.jSlider1 = new JSlider();
        this.jTFPlus = new JTextField();
        this.jTFMinus = new JTextField();
        this.jTFMiddle = new JTextField();
        this.jCBChannel = new JComboBox();
        this.jCBInverted = new JComboBox();
        this.jBSave = new JButton();

        setMinimumSize(new Dimension(20, 100));
        setName("Form");
        setOpaque(false);
        setPreferredSize(new Dimension(150, 250));
        setLayout(new GridBagLayout());

        this.jLCurrent.setText("1500");
        this.jLCurrent.setHorizontalTextPosition(SwingConstants.CENTER);
        this.jLCurrent.setName("jLCurrent");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        // The label shares row 4 with jTFMiddle, which is anchored WEST.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        add(this.jLCurrent, gridBagConstraints);

        this.jLPercentage.setFont(new Font("Tahoma", 1, 13));
        this.jLPercentage.setText("0%");
        this.jLPercentage.setName("jLPercentage");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        // The percentage label (SOUTHEAST) and the slider share the cell at row 3.
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        add(this.jLPercentage, gridBagConstraints);

        this.jSlider1.setMaximum(2200);
        this.jSlider1.setMinimum(800);
        // The range 800..2200 is the same scale setValue uses.
        this.jSlider1.setOrientation(JSlider.VERTICAL);
        this.jSlider1.setValue(1500);
        this.jSlider1.setName("jSlider1");
        this.jSlider1.setOpaque(false);
        this.jSlider1.setPreferredSize(new Dimension(30, 120));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        add(this.jSlider1, gridBagConstraints);

        this.jTFPlus.setToolTipText("Max Plus");
        this.jTFPlus.setName("jTFPlus");
        this.jTFPlus.setPreferredSize(new Dimension(50, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        add(this.jTFPlus, gridBagConstraints);

        this.jTFMinus.setToolTipText("Max Minus");
        this.jTFMinus.setName("jTFMinus");
        this.jTFMinus.setPreferredSize(new Dimension(50, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        add(this.jTFMinus, gridBagConstraints);

        this.jTFMiddle.setToolTipText("Mittelstellung");
        this.jTFMiddle.setName("jTFMiddle");
        this.jTFMiddle.setPreferredSize(new Dimension(50, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(this.jTFMiddle, gridBagConstraints);

        this.jCBChannel.setModel(new DefaultComboBoxModel(new String[]{"Nicht zugewiesen", "Gas", "Lenkung", "K1", "K2", "K3", "K4", "K5", "K6", "K7", "K8", "K9", "K10", "K11", "K12", "K13", "K14"}));
        this.jCBChannel.setName("jCBChannel");
        this.jCBChannel.setPreferredSize(new Dimension(110, 20));
        this.jCBChannel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jCBChannelActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        add(this.jCBChannel, gridBagConstraints);

        this.jCBInverted.setModel(new DefaultComboBoxModel(new String[]{"Nicht invertiert", "Invertiert"}));
        this.jCBInverted.setName("jCBInverted");
        this.jCBInverted.setPreferredSize(new Dimension(110, 20));
        this.jCBInverted.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jCBInvertedActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        add(this.jCBInverted, gridBagConstraints);

        this.jBSave.setText(KDictionary.getTranslation("<html>Einlernen</html>"));
        this.jBSave.setMaximumSize(new Dimension(70, 23));
        this.jBSave.setMinimumSize(new Dimension(70, 23));
        this.jBSave.setName("jBSave");
        this.jBSave.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jBSaveActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        add(this.jBSave, gridBagConstraints);
    }

    /**
     * Channel changes are copied only after setParams has enabled the handlers.
     */
    private void jCBChannelActionPerformed(ActionEvent evt) {
        if (this.actionHandlerActive) {
            guiToData();
            valueChanged();
        }
    }

    /**
     * Switching direction swaps plus and minus, so plus 2000 / minus 1000 becomes plus 1000 /
     * minus 2000. The fields are rewritten with handlers off so the document listener doesn't read
     * a half-swapped pair. valueChanged then reads both fields and the new inverted index.
     */
    private void jCBInvertedActionPerformed(ActionEvent evt) {
        if (this.actionHandlerActive) {
            int itemp = this.pwmMapping.plus;
            this.pwmMapping.plus = this.pwmMapping.minus;
            this.pwmMapping.minus = itemp;

            this.actionHandlerActive = false;
            this.jTFPlus.setText(Integer.toString(this.pwmMapping.plus));
            this.jTFMinus.setText(Integer.toString(this.pwmMapping.minus));
            this.actionHandlerActive = true;

            valueChanged();
        }
    }

    /**
     * Either saves a pending change or advances calibration by one step.
     */
    private void jBSaveActionPerformed(ActionEvent evt) {
        if (this.calibrateValueChanged) {
            // Direction is derived from the values: plus below middle, such as plus 1000 with
            // middle 1500, means inverted.
            if (this.pwmMapping.plus < this.pwmMapping.middle) {
                this.pwmMapping.inverted = true;
            }
            else {
                this.pwmMapping.inverted = false;
            }

            // Handlers are off so that selecting the index doesn't trigger the plus/minus swap.
            this.actionHandlerActive = false;
            this.jCBInverted.setSelectedIndex(this.pwmMapping.inverted ? 1 : 0);
            this.actionHandlerActive = true;

            // The old value is the bar name parsed by Integer.decode, so the name passed to the
            // constructor has to be a decimal, hex or octal integer, or this throws
            // NumberFormatException.
            getParent().firePropertyChange("valueChanged", Integer.decode(getName()).intValue(), -1L);
        }
        else {
            // Each press shows the prompt for the next step and stores the value held at the
            // previous prompt. Press 0 only prompts, press 1 stores middle, press 2 stores plus,
            // and press 3 stores minus.
            switch (this.calibrateStatus) {
                case 0:
                    if (this.type == 13) {
                        this.jBSave.setText(KDictionary.getTranslation("Keine Taste"));
                    }
                    else {
                        this.jBSave.setText(KDictionary.getTranslation("Mittelstellung"));
                    }
                    break;
                case 1:
                    if (this.type == 13) {
                        this.jBSave.setText(KDictionary.getTranslation("Ebenentaste"));
                    }
                    else {
                        this.jBSave.setText(KDictionary.getTranslation("Oben bzw links"));
                    }
                    // setParams refreshes the fields and makes this mapping the new baseline.
                    this.pwmMapping.middle = this.stickValue;
                    this.upDown = 1;
                    setParams(this.pwmMapping);
                    break;
                case 2:
                    // The stick must be at least 50 away from middle. With middle 1500, a value of
                    // 1530 turns the current label red and returns before the increment, so the
                    // same step runs on the next press. A value of 1900 is accepted as plus.
                    if (Math.abs(this.stickValue - this.pwmMapping.middle) < 50) {
                        this.jLCurrent.setForeground(Color.red);
                        return;
                    }
                    this.jLCurrent.setForeground(Color.black);
                    if (this.type == 13) {
                        this.jBSave.setText(KDictionary.getTranslation("Hupe"));
                    }
                    else {
                        this.jBSave.setText(KDictionary.getTranslation("Unten bzw rechts"));
                    }
                    this.upDown = 2;
                    this.pwmMapping.plus = this.stickValue;
                    setParams(this.pwmMapping);
                    break;
                case 3:
                    if (Math.abs(this.stickValue - this.pwmMapping.middle) < 50) {
                        this.jLCurrent.setForeground(Color.red);
                        return;
                    }
                    this.jLCurrent.setForeground(Color.black);
                    // calibrateValueChanged is set before setParams, whose field updates run with
                    // handlers off. So it stays true, and the next press takes the save branch
                    // even though the baseline now equals the mapping.
                    this.jBSave.setText(KDictionary.getTranslation("<html><b>Speichern</b></html>"));
                    this.calibrateValueChanged = true;
                    this.calibrateStatus = -1;
                    this.upDown = 0;
                    this.pwmMapping.minus = this.stickValue;
                    setParams(this.pwmMapping);
            }

            this.calibrateStatus += 1;
        }
    }
}

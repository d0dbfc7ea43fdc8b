/*
 * Opens assistants against one BusStandIn bus shared by the class and checks their effect through
 * the bus's text commands. The live-data test clicks a function checkbox, changes the gear and
 * saves channel-bar values. It compares the bus's pwm dump with hex tables built by table() and
 * pwmEntry(). learningRun() sets the mode global 0x79, steps the learning assistant with its next
 * button until it ends, and collects every text its command label showed.
 */
package Ralmetra;

import static Algorithms.BusStandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Algorithms.BusStandIn;

import Control.ActionController;

import db.Commands;
import db.ValueInfoMap;

import desktopapplication1.StartTest;

import gui.ChannelBar;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import types.Assistant;
import types.SingleValue;

/**
 * The assistants opened from the "Assistenten" menu, against the bus stand-in.
 */
public class AssistantTest {

    /**
     * Set up once in start(), so both tests run against the same module state.
     */
    static BusStandIn bus;
    static ActionController ac;

    @BeforeAll
    static void start() throws Exception {
        bus = new BusStandIn(44, null);
        ac = bus.connectProgram();
    }

    @AfterAll
    static void stop() throws Exception {
        bus.close();
    }

    static Assistant open(String key) throws Exception {
        return BusStandIn.openAssistant(key);
    }

    /**
     * Sends WINDOW_CLOSING rather than calling dispose, so the assistant's own closing handling
     * runs.
     */
    static void close(Window window) throws Exception {
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    /**
     * Seven bytes as 14 hex digits: the flags, then plus, minus and middle, each low byte first.
     * For example, pwmEntry(1, 2000, 1000, 1500) gives 01 d0 07 e8 03 dc 05, that is
     * 01d007e803dc05.
     */
    static String pwmEntry(int flags, int plus, int minus, int middle) {
        return String.format("%02x%02x%02x%02x%02x%02x%02x", flags, plus & 0xff, plus >> 8, minus & 0xff, minus >> 8, middle & 0xff, middle >> 8);
    }

    /**
     * Makes one entry for each of channels 1 to 8, with flags equal to the channel number, minus
     * 1000 and middle 1500, and adds a trailing newline to match the pwm answer. At least eight
     * plus values are needed.
     */
    static String table(int... plus) {
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < 8; c++) {
            sb.append(pwmEntry(c + 1, plus[c], 1000, 1500));
        }
        return sb.toString() + "\n";
    }

    /**
     * Only changes the text field; nothing reaches the module until a save button or a
     * valueChanged event.
     */
    static void edit(ChannelBar bar, String plus) throws Exception {
        SwingUtilities.invokeAndWait(() -> bar.jTFPlus.setText(plus));
    }

    @Test
    public void liveDataSwitchesGearAndPwmTable() throws Exception {
        Assistant live = open("Live - Daten");
        JCheckBox lowBeam = (JCheckBox) StartTest.find(live.getContentPane(), "Abblendlicht");
        SwingUtilities.invokeAndWait(() -> {
            // doClick toggles the box, and the dispatched MOUSE_CLICKED event reaches mouse
            // listeners, which doClick does not notify.
            lowBeam.doClick();
            lowBeam.dispatchEvent(new MouseEvent(lowBeam, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        });
        waitFor(() -> {
            try {
                return bus.command("switches", 1).equals("01:2 05:0\n");
            } catch (Exception e) {
                return false;
            }
        }, "function switched on the module");
        // The pause lets further live data arrive, so the box being selected reflects the module's
        // answer and not only the click.
        Thread.sleep(300);
        assertTrue(lowBeam.isSelected(), "the module's live data show it on");

        // gear from bits 4 and 5 of the fifth byte of tag 1
        JLabel gear = (JLabel) StartTest.find(live.getContentPane(), "Gang");
        bus.command("gear 2", 1);
        waitFor(() -> "Gang: 2".equals(gear.getText()), "gear 2");
        bus.command("gear 3", 1);
        waitFor(() -> "Gang: 3".equals(gear.getText()), "gear 3");

        // the PWM table from the channel bars: only the saved bar, all for -1, nothing when invalid
        waitFor(() -> StartTest.find(live.getContentPane(), "7") != null, "channel bars");
        ChannelBar bar1 = (ChannelBar) StartTest.find(live.getContentPane(), "1");
        ChannelBar bar2 = (ChannelBar) StartTest.find(live.getContentPane(), "2");
        ChannelBar bar3 = (ChannelBar) StartTest.find(live.getContentPane(), "3");
        edit(bar1, "1900");
        edit(bar2, "1800");
        // Saving bar 1 alone puts 1900 into the second table entry, and bar 2's unsaved 1800 must
        // not appear yet.
        SwingUtilities.invokeAndWait(((JButton) StartTest.find(bar1, "jBSave"))::doClick);
        waitFor(() -> pwm().equals(table(2000, 1900, 2000, 2000, 2000, 2000, 2000, 2000)), "bar 1 saved alone");
        // Fired on the bars' parent with old value -1 and new value 0; afterwards bar 2's 1800 is
        // also in the third entry.
        SwingUtilities.invokeAndWait(() -> bar1.getParent().firePropertyChange("valueChanged", -1L, 0L));
        waitFor(() -> pwm().equals(table(2000, 1900, 1800, 2000, 2000, 2000, 2000, 2000)), "all bars saved");
        edit(bar3, "3000");
        edit(bar2, "1700");
        // With bar 3 at 3000 the table must stay unchanged; the fixed sleep gives any write time
        // to arrive before the comparison.
        SwingUtilities.invokeAndWait(() -> bar1.getParent().firePropertyChange("valueChanged", 2L, -1L));
        Thread.sleep(500);
        assertEquals(table(2000, 1900, 1800, 2000, 2000, 2000, 2000, 2000), pwm());
        close(live);
    }

    /**
     * Empty on exception so that waitFor keeps polling.
     */
    static String pwm() {
        try {
            return bus.command("pwm", 1);
        } catch (Exception e) {
            return "";
        }
    }

    /** Runs the learning assistant to its end with the K1/K2 mode (global 0x79); returns its texts. */
    static List<String> learningRun(int mode) throws Exception {
        SingleValue profile = ValueInfoMap.getSingleValue((char) 0x79).clone();
        profile.setIntValue(mode);
        // The mode is sent to address 1 with SetGlobalSetting, and sendcmd must return 0 before
        // the assistant opens.
        assertEquals(0, ac.sendcmd(Commands.SetGlobalSetting(1, profile), 2));
        Assistant learning = open("Kanäle einlernen");
        JLabel cmdLabel = (JLabel) StartTest.find(learning.getContentPane(), "cmdLabel");
        List<String> texts = new ArrayList<String>();
        // Records every text the label takes, in order and with repeats; the listeners are removed
        // at the end so that a later run starts a fresh list.
        cmdLabel.addPropertyChangeListener("text", evt -> texts.add(String.valueOf(evt.getNewValue())));
        JButton next = (JButton) StartTest.find(learning.getContentPane(), "jButton1");
        // Up to 100 rounds of 400 ms each. Weiter is clicked whenever it is enabled, and the loop
        // stops once the button reads Abbrechen.
        for (int i = 0; i < 100 && !next.getText().equals("Abbrechen"); i++) {
            Thread.sleep(400);
            if (next.isEnabled() && next.getText().equals("Weiter")) {
                SwingUtilities.invokeAndWait(next::doClick);
            }
        }
        waitFor(() -> texts.contains("Einlernvorgang erfolgreich beendet!"), "learning ends with 0xFF");
        close(learning);
        // Closing the window must stop the run and set the button back to Weiter.
        waitFor(() -> next.getText().equals("Weiter"), "learning stopped when closed");
        Thread.sleep(500);
        for (java.beans.PropertyChangeListener listener : cmdLabel.getPropertyChangeListeners("text")) {
            cmdLabel.removePropertyChangeListener("text", listener);
        }
        return texts;
    }

    @Test
    public void learningRunWithPadAndKeyModes() throws Exception {
        // Modes 0x09 and 0x0D produce different K1/K2 prompts; both runs use the same bus and
        // controller in turn.
        List<String> pad = learningRun(0x09);
        assertTrue(pad.contains("Gas: Vollgas"), pad.toString());
        assertTrue(pad.contains("K1: Linke Taste drücken"), pad.toString());
        assertTrue(pad.contains("K1: Taste loslassen"));
        assertTrue(pad.contains("K2: Rechte Taste drücken"));
        List<String> keys = learningRun(0x0D);
        assertTrue(keys.contains("K1: Ebenentaste drücken"), keys.toString());
        assertTrue(keys.contains("K2: Hupe drücken"));
        assertTrue(keys.contains("K2: Taste loslassen"));
    }
}

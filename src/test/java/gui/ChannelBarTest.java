package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import desktopapplication1.StartTest;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import types.PwmMapping;

/**
 * A channel bar's teach-in: middle, one end, the other end, then save.
 */
public class ChannelBarTest {

    @Test
    public void secondTeachInStartsAgainWithTheMiddle() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JPanel board = new JPanel();
            ChannelBar bar = new ChannelBar(board, "0", 0);
            board.add(bar);
            bar.setParams(new PwmMapping(0, 1900, 1100, 1500, false));
            JButton save = (JButton) StartTest.find(bar, "jBSave");
            for (int round = 0; round < 2; round++) {
                // the first press only asks for the middle, the second takes it
                int[] readings = {1400, 1500, 2000 - round, 1000 + round};
                for (int value : readings) {
                    bar.setValue(value);
                    save.doClick();
                }
                assertEquals(1500, bar.pwmMapping.middle);
                assertEquals(2000 - round, bar.pwmMapping.plus);
                assertEquals(1000 + round, bar.pwmMapping.minus);
                save.doClick();             // save
                bar.copyParamsToOrig();     // as the live data assistant does when it takes the table
            }
        });
    }
}

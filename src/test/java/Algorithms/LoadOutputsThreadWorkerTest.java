/*
 * Feeds grepOutputSettings and grepGlobalSettings hand-built replies, one char per byte, and
 * checks where each value lands in an Output's groups. Each record is an output number, a length
 * one greater than its data, and then the data. In OUTPUTS, records 0 and 1 carry the two outputs'
 * first functions and records 2 and 3 their second functions. The device has address 3, two
 * outputs and eight-char names. The tests vary two flags: loading default values (fifth argument)
 * and parsing function parameters (sixth).
 */
package Algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import types.Device;
import types.Output;
import types.SingleValue;

/**
 * The parse of the modules' replies: output records and global settings.
 */
public class LoadOutputsThreadWorkerTest {

    static String record(int output, String data) {
        // Example: record(3, c(0x23, 0x00)) gives the chars 3, 3, 0x23, 0x00.
        return "" + (char) output + (char) (data.length() + 1) + data;
    }

    static String c(int... bytes) {
        StringBuilder sb = new StringBuilder();
        for (int b : bytes) {
            // Each int becomes one char, so only values up to 0xff stand for a single byte.
            sb.append((char) b);
        }
        return sb.toString();
    }

    /** two outputs: first functions (group 0), then second functions (group 1); output 1 locked */
    static final String OUTPUTS = record(0, c(0x01) + "Out one " + c(0x29, 0x02, 0x03, 0x80, 0x22, 0x05, 0x23, 0x01, 0x24, 0x0a))
            + record(1, c(0x01) + "Out two " + c(0x29, 0x22, 0x03, 0x40, 0x22, 0x01, 0x23, 0x02))
            + record(2, c(0x22, 0x07, 0x23, 0x03, 0x24, 0x0b))
            + record(3, c(0x23, 0x00));

    static Device device() {
        Device dev = new Device();
        dev.backRefAddress = 3;
        dev.setMaxNrOfOutputs(2);
        // Eight chars match the padded "Out one ", which is read back trimmed as "Out one".
        dev.nameLength = 8;
        return dev;
    }

    @Test
    public void valueGroupsOptionAndName() {
        Device dev = device();
        // Trace for output 0: 0x29 0x02 gives option 2; 0x03 0x80 becomes global entry 1 after the
        // name; 0x22 0x05 is the first global; 0x23 0x01 and 0x24 0x0a are the first-function
        // values.
        new LoadOutputsThreadWorker().grepOutputSettings(dev, OUTPUTS, LoadThread.LOAD_OUTPUTS_ALL, -1, false, true);
        Output out0 = dev.outputList.get(0);
        assertEquals("Out one", out0.toString());
        assertEquals(2, out0.option);
        assertEquals(2, out0.outputGlobal.size());
        SingleValue brightness = out0.outputGlobal.get(1);
        assertEquals(0x80, brightness.getIntValue());
        assertEquals(1, brightness.backRefValueOffs);   // the 0x29 option takes no position
        assertEquals(3, brightness.backRefAddr);
        assertEquals(5, out0.outputFirstGlobalSettings.get(0).getIntValue());
        assertEquals(0x23, out0.outputFirstFunctionSettings.get(0).valueNumber);
        assertEquals(10, out0.outputFirstFunctionSettings.get(1).getIntValue());
        assertEquals(7, out0.outputSecondGlobalSettings.get(0).getIntValue());
        assertEquals(2, out0.outputSecondGlobalSettings.get(0).outputOffset);
        assertEquals(3, out0.outputSecondFunctionSettings.get(0).getIntValue());
        // Output 1's second function comes from record 3 and is 0.
        assertEquals(0, dev.outputList.get(1).outputSecondFunctionSettings.get(0).getIntValue());
        // A freshly parsed value is its own saved value, so nothing counts as changed.
        assertFalse(brightness.getIntValueChanged());
    }

    @Test
    public void lockedOutputDisablesValuesBeforeItsFunction() {
        Device dev = device();
        new LoadOutputsThreadWorker().grepOutputSettings(dev, OUTPUTS, LoadThread.LOAD_OUTPUTS_ALL, -1, false, true);
        Output out1 = dev.outputList.get(1);
        // Output 1's global and first-global values are disabled, while its function value stays
        // enabled, and output 0 is unaffected.
        assertFalse(dev.outputGlobalSettingsModifiable(1));
        assertFalse(out1.outputGlobal.get(1).enabled);
        assertFalse(out1.outputFirstGlobalSettings.get(0).enabled);
        assertTrue(out1.outputFirstFunctionSettings.get(0).enabled);
        assertTrue(dev.outputList.get(0).outputGlobal.get(1).enabled);
    }

    @Test
    public void defaultValuesReplaceAllButFunctionAndName() {
        Device dev = device();
        // The fifth argument is true here, so default values are loaded.
        new LoadOutputsThreadWorker().grepOutputSettings(dev, OUTPUTS, LoadThread.LOAD_OUTPUTS_ALL, -1, true, true);
        Output out0 = dev.outputList.get(0);
        // 200 replaces the 0x80 that was read and counts as a change against it.
        assertEquals(200, out0.outputGlobal.get(1).getIntValue());
        assertTrue(out0.outputGlobal.get(1).getIntValueChanged());
        assertEquals(1, out0.outputFirstFunctionSettings.get(0).getIntValue());
        assertEquals("Out one", out0.outputGlobal.get(0).getStringValue());
    }

    @Test
    public void withoutFunctionParametersTheParseStopsAtTheFunction() {
        Device dev = device();
        // The sixth argument is false, so function parameters are not parsed.
        new LoadOutputsThreadWorker().grepOutputSettings(dev, OUTPUTS, LoadThread.LOAD_OUTPUTS_ALL, -1, false, false);
        Output out0 = dev.outputList.get(0);
        // Only one first-function entry is kept, holding 0, and output 1 gets no global entries at
        // all.
        assertEquals(1, out0.outputFirstFunctionSettings.size());
        assertEquals(0, out0.outputFirstFunctionSettings.get(0).getIntValue());
        assertTrue(dev.outputList.get(1).outputGlobal.isEmpty());
    }

    @Test
    public void globalSettingsByTag() {
        Device dev = device();
        // An eight-char padded name under tag 0x00, then the tag and value pairs 0x50 = 80 and
        // 0x79 = 0x0d.
        new LoadThreadWorker().grepGlobalSettings(dev, c(0x00) + "Licht   " + c(0x50, 80, 0x79, 0x0d));
        assertEquals("Licht", dev.getGlobalSetting(0x00).getStringValue());
        assertEquals(80, dev.getGlobalSetting(0x50).getIntValue());
        assertEquals(0x0d, dev.getGlobalSetting(0x79).getIntValue());
        // A global setting carries -1 as its output number and the device's address 3.
        assertEquals(-1, dev.getGlobalSetting(0x79).backRefOutputNr);
        assertEquals(3, dev.getGlobalSetting(0x79).backRefAddr);
    }
}

package types;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the program knows of one device class: its names, its type ("m" master, "sub" partner of a
 * master, ...), its device ids and its factory settings.
 */
public class InfoPerDeviceClass {

    public int deviceClass;
    public String deviceClassDecoded = "";
    public String[] deviceId = new String[0];
    public String name = "";
    public String type = "";
    public int partnerDeviceClass;
    public HashMap<Integer, GlobalSetting> globalSettingsMap = new HashMap<Integer, GlobalSetting>();
    /** the factory values of each output's first function, by output number */
    public ArrayList<OutputInfo> outputInfos = new ArrayList<OutputInfo>();
    /** the factory values of the outputs that have a second function, by output number */
    public HashMap<Integer, OutputInfo> secondOutputInfos = new HashMap<Integer, OutputInfo>();

    public int getNrOfOutputs() {
        return outputInfos.size();
    }

    public OutputInfo getOutputInfo(int outputNr) {
        return (outputNr < outputInfos.size()) ? outputInfos.get(outputNr) : null;
    }

    public OutputInfo getSecondOutputInfo(int outputNr) {
        return secondOutputInfos.get(outputNr);
    }

    public static class GlobalSetting {
        public int tag;
        public int value;
    }

    public static class OutputInfo {
        public int outputNr;
        public String outputName = "";
        public int[] globalData = new int[0];
        public int[] fctData = new int[0];
    }
}

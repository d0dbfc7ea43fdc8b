package db;

import types.SingleValue;

/**
 * Builds the commands to the modules, each as hex text.
 */
public class Commands {

    public static String FindDamagedModules() {
        return "";
    }

    public static String GetBootloaderActive(int target) {
        return "";
    }

    public static String GetBootloaderVersion(int target) {
        return "";
    }

    public static String GetDataTags() {
        return "";
    }

    public static String GetDebugData(int target, int record) {
        return "";
    }

    public static String GetDeviceId(int target) {
        return "";
    }

    public static String GetLiveData(boolean all) {
        return "";
    }

    public static String GetLiveDataChannelLearning(boolean all) {
        return "";
    }

    public static String GetNrOfOutputs(int target) {
        return "";
    }

    public static String GetOutPutSettings(int target, int output, int script) {
        return "";
    }

    public static String GetScripts(int target) {
        return "";
    }

    public static String GetSetPwmMappingTable() {
        return "";
    }

    public static String GetSetPwmMappingTable(String table) {
        return "";
    }

    public static String LeaveBootloader(int target) {
        return "";
    }

    public static String MasterConnect() {
        return "";
    }

    public static String MasterConnectAndGetSystemInformation(boolean incremental) {
        return "";
    }

    public static String MasterGetAllGlobalSettings(int target) {
        return "";
    }

    public static String MasterGetAllOutputSettings(int target, int script) {
        return "";
    }

    public static String SetFunctionForOutputPlain(int target, int output, boolean first, int[] fctData) {
        return "";
    }

    public static String SetGlobalSetting(int target, SingleValue value) {
        return "";
    }

    public static String SetGlobalSettingString(int target, int tag, String text) {
        return "";
    }

    public static String SetOutputSettingByte(int target, int output, int offset, int value) {
        return "";
    }

    public static String SetOutputSettingString(int target, int output, int offset, String text) {
        return "";
    }

    public static String SetTimeOut(int timeOut) {
        return "";
    }

    public static String StartBootloader(int target) {
        return "";
    }

    public static String StartChannelLearning() {
        return "";
    }

    public static String StartIo(int target) {
        return "";
    }

    public static String StopChannelLearning() {
        return "";
    }

    public static String StopIo(int target) {
        return "";
    }

    public static String getSystemInformation(int target) {
        return "";
    }

    public static String loopBack(int target) {
        return "";
    }

    public static String loopBackGenerateData(int target, byte data) {
        return "";
    }

    public static String setAddress(int target, int newAddress) {
        return "";
    }

    public static String setFctDirect(int tag, int bitNr, int value) {
        return "";
    }

    public static String setNrOfOutputs(int target, int nrOfOutputs) {
        return "";
    }

    public static String setUid(int target, String uid) {
        return "";
    }

    public static String setUidSecured(int target, String uid) {
        return "";
    }

}

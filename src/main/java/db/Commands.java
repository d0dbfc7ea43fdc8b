/*
 * Builds each module command as hex text: one byte for the target address, one for the command
 * code, then the command's data fields, two hex digits per byte. The shared command method frames
 * target and code; the public builders only choose the target (MASTER, LOCAL or a given address)
 * and format their parameters. No method sends anything or keeps state, so calls may come in any
 * order.
 */
package db;

import Control.Misc;

import types.SingleValue;

/**
 * Builds the commands to the modules, each as hex text.
 */
public class Commands {

    /** the master module, which answers for the whole bus */
    static final int MASTER = 1;
    /** the node at the serial port itself: the USB interface or the master module */
    static final int LOCAL = 0xfe;

    /**
     * Command codes go into the second byte; command formats them with %02x without masking, so
     * each code must stay below 0x100 to keep that field two digits wide.
     */
    static final int MASTER_CONNECT = 0x01;
    static final int MASTER_CONNECT_AND_GET_SYSTEM_INFORMATION = 0x02;
    static final int GET_SYSTEM_INFORMATION = 0x03;
    static final int GET_DEVICE_ID = 0x04;
    static final int SET_TIMEOUT = 0x05;
    static final int LOOPBACK = 0x06;
    static final int GET_BOOTLOADER_ACTIVE = 0x07;
    static final int GET_BOOTLOADER_VERSION = 0x08;
    static final int START_BOOTLOADER = 0x09;
    static final int LEAVE_BOOTLOADER = 0x0a;
    static final int SET_UID = 0x0b;
    static final int SET_UID_SECURED = 0x0c;
    static final int SET_ADDRESS = 0x0d;
    static final int START_IO = 0x0e;
    static final int STOP_IO = 0x0f;
    static final int PING = 0x10;
    static final int FIND_DAMAGED_MODULES = 0x11;
    static final int GET_DEBUG_DATA = 0x12;
    static final int WRITE_FIRMWARE_BLOCK = 0x13;
    /** bytes that loopBackGenerateData sends, counting up from its data byte */
    static final int LOOPBACK_DATA_LENGTH = 16;
    static final int GET_SCRIPTS = 0x20;
    static final int GET_ALL_GLOBAL_SETTINGS = 0x21;
    static final int GET_ALL_OUTPUT_SETTINGS = 0x22;
    static final int GET_OUTPUT_SETTINGS = 0x23;
    static final int GET_DATA_TAGS = 0x24;
    static final int SET_GLOBAL_SETTING = 0x25;
    static final int SET_GLOBAL_SETTING_STRING = 0x26;
    static final int SET_OUTPUT_SETTING_BYTE = 0x27;
    static final int SET_OUTPUT_SETTING_STRING = 0x28;
    static final int GET_NR_OF_OUTPUTS = 0x29;
    static final int SET_NR_OF_OUTPUTS = 0x2a;
    static final int SET_FUNCTION_FOR_OUTPUT = 0x2b;
    static final int RESET = 0x2c;
    static final int GET_LIVE_DATA = 0x30;
    static final int GET_LIVE_DATA_CHANNEL_LEARNING = 0x31;
    static final int START_CHANNEL_LEARNING = 0x32;
    static final int STOP_CHANNEL_LEARNING = 0x33;
    static final int SET_FCT_DIRECT = 0x34;
    static final int GET_SET_PWM_MAPPING_TABLE = 0x35;

    /**
     * Target, command and data as hex text; the serial line frames it.
     */
    static String command(int target, int command, String data) {
        // Only the target is masked, so 0x1fe also gives "fe"; for example command(LOCAL, PING,
        // "") yields "fe10" and Reset(1) yields "012c".
        return String.format("%02x%02x", target & 0xff, command) + data;
    }

    /**
     * Asks the bus which modules answer; the reply holds one address per module.
     */
    public static String Ping() {
        return command(LOCAL, PING, "");
    }

    /**
     * A block of a firmware image (hex text) for the module's bootloader: its number (low byte
     * first), the sum of its bytes, then the data.
     */
    public static String WriteFirmwareBlock(int target, int blockNr, String data) {
        // The checksum adds the byte values of the data's hex pairs and keeps the low byte: "ff02"
        // sums to 257 and sends "01". An odd trailing hex digit is left out of the sum but still
        // appended with the data.
        int sum = 0;
        for (int i = 0; i + 1 < data.length(); i += 2) {
            sum += Integer.parseInt(data.substring(i, i + 2), 16);
        }
        // The block number goes low byte first: block 300 (0x12c) becomes "2c01". The high byte is
        // not masked, so the field is four digits only for block numbers 0 to 65535.
        return command(target, WRITE_FIRMWARE_BLOCK, String.format("%02x%02x%02x", blockNr & 0xff, blockNr >> 8, sum & 0xff) + data);
    }

    /**
     * Restarts the module.
     */
    public static String Reset(int target) {
        return command(target, RESET, "");
    }

    public static String FindDamagedModules() {
        return command(MASTER, FIND_DAMAGED_MODULES, "");
    }

    public static String GetBootloaderActive(int target) {
        return command(target, GET_BOOTLOADER_ACTIVE, "");
    }

    public static String GetBootloaderVersion(int target) {
        return command(target, GET_BOOTLOADER_VERSION, "");
    }

    public static String GetDataTags() {
        return command(MASTER, GET_DATA_TAGS, "");
    }

    public static String GetDebugData(int target, int record) {
        return command(target, GET_DEBUG_DATA, String.format("%02x", record));
    }

    public static String GetDeviceId(int target) {
        return command(target, GET_DEVICE_ID, "");
    }

    public static String GetLiveData(boolean all) {
        // The flag is sent as one data byte, 01 for true and 00 for false; the channel-learning
        // variant and MasterConnectAndGetSystemInformation follow the same pattern.
        return command(MASTER, GET_LIVE_DATA, all ? "01" : "00");
    }

    public static String GetLiveDataChannelLearning(boolean all) {
        return command(MASTER, GET_LIVE_DATA_CHANNEL_LEARNING, all ? "01" : "00");
    }

    public static String GetNrOfOutputs(int target) {
        return command(target, GET_NR_OF_OUTPUTS, "");
    }

    public static String GetOutPutSettings(int target, int output, int script) {
        // Builders such as this one, GetDebugData, setAddress, setNrOfOutputs and setFctDirect
        // format their int parameters unmasked, so each gives exactly two hex digits only for
        // values 0 to 255.
        return command(target, GET_OUTPUT_SETTINGS, String.format("%02x%02x", output, script));
    }

    public static String GetScripts(int target) {
        return command(target, GET_SCRIPTS, "");
    }

    public static String GetSetPwmMappingTable() {
        return command(MASTER, GET_SET_PWM_MAPPING_TABLE, "");
    }

    /**
     * Same code as the overload without data; here the table, already hex text, is appended
     * unchanged.
     */
    public static String GetSetPwmMappingTable(String table) {
        return command(MASTER, GET_SET_PWM_MAPPING_TABLE, table);
    }

    public static String LeaveBootloader(int target) {
        return command(target, LEAVE_BOOTLOADER, "");
    }

    public static String MasterConnect() {
        return command(MASTER, MASTER_CONNECT, "");
    }

    public static String MasterConnectAndGetSystemInformation(boolean incremental) {
        return command(MASTER, MASTER_CONNECT_AND_GET_SYSTEM_INFORMATION, incremental ? "01" : "00");
    }

    public static String MasterGetAllGlobalSettings(int target) {
        return command(target, GET_ALL_GLOBAL_SETTINGS, "");
    }

    public static String MasterGetAllOutputSettings(int target, int script) {
        return command(target, GET_ALL_OUTPUT_SETTINGS, String.format("%02x", script));
    }

    public static String SetFunctionForOutputPlain(int target, int output, boolean first, int[] fctData) {
        // Output number, a first flag byte (01 or 00), then one masked byte per function value:
        // output 2, first true, {1, 256, -1} gives "0201" "01" "00" "ff". An empty array sends
        // only the first two bytes.
        String data = String.format("%02x%02x", output, first ? 1 : 0);
        for (int value : fctData) {
            data += String.format("%02x", value & 0xff);
        }
        return command(target, SET_FUNCTION_FOR_OUTPUT, data);
    }

    public static String SetGlobalSetting(int target, SingleValue value) {
        // The key is unmasked, the value masked to its low byte: key 5 with value 300 gives
        // "052c", and a value of -1 gives "ff".
        return command(target, SET_GLOBAL_SETTING, String.format("%02x%02x", value.key, value.getIntValue() & 0xff));
    }

    public static String SetGlobalSettingString(int target, int tag, String text) {
        // Misc.b2a_hex writes each char's low byte as two uppercase hex digits, so "AB" appends
        // "4142"; chars above 0xff lose their high byte.
        return command(target, SET_GLOBAL_SETTING_STRING, String.format("%02x", tag) + Misc.b2a_hex(text));
    }

    public static String SetOutputSettingByte(int target, int output, int offset, int value) {
        return command(target, SET_OUTPUT_SETTING_BYTE, String.format("%02x%02x%02x", output, offset, value & 0xff));
    }

    public static String SetOutputSettingString(int target, int output, int offset, String text) {
        return command(target, SET_OUTPUT_SETTING_STRING, String.format("%02x%02x", output, offset) + Misc.b2a_hex(text));
    }

    public static String SetTimeOut(int timeOut) {
        // The timeout goes to the node at the serial port, not to a bus module, and is masked to
        // one byte, so 300 is sent as 2c.
        return command(LOCAL, SET_TIMEOUT, String.format("%02x", timeOut & 0xff));
    }

    public static String StartBootloader(int target) {
        return command(target, START_BOOTLOADER, "");
    }

    public static String StartChannelLearning() {
        return command(MASTER, START_CHANNEL_LEARNING, "");
    }

    public static String StartIo(int target) {
        return command(target, START_IO, "");
    }

    public static String StopChannelLearning() {
        return command(MASTER, STOP_CHANNEL_LEARNING, "");
    }

    public static String StopIo(int target) {
        return command(target, STOP_IO, "");
    }

    public static String getSystemInformation(int target) {
        return command(target, GET_SYSTEM_INFORMATION, "");
    }

    public static String loopBack(int target) {
        return command(target, LOOPBACK, "");
    }

    public static String loopBackGenerateData(int target, byte data) {
        String generated = "";
        for (int i = 0; i < LOOPBACK_DATA_LENGTH; i++) {
            // Sixteen bytes count up from data and wrap around: data (byte) 0xfe sends fe, ff, 00,
            // 01 and so on up to 0d.
            generated += String.format("%02x", (data + i) & 0xff);
        }
        return command(target, LOOPBACK, generated);
    }

    public static String setAddress(int target, int newAddress) {
        return command(target, SET_ADDRESS, String.format("%02x", newAddress));
    }

    public static String setFctDirect(int tag, int bitNr, int value) {
        return command(MASTER, SET_FCT_DIRECT, String.format("%02x%02x%02x", tag, bitNr, value));
    }

    public static String setNrOfOutputs(int target, int nrOfOutputs) {
        return command(target, SET_NR_OF_OUTPUTS, String.format("%02x", nrOfOutputs));
    }

    public static String setUid(int target, String uid) {
        // The uid is appended as given, so the caller must already pass it as hex text;
        // setUidSecured works the same way with its own code.
        return command(target, SET_UID, uid);
    }

    public static String setUidSecured(int target, String uid) {
        return command(target, SET_UID_SECURED, uid);
    }

}

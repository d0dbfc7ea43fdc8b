package serial;

import Control.Misc;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;

/**
 * The serial line to the bus of modules. A command goes out framed as start byte, length (two
 * bytes, low first), target, command, data and checksum (sum of target, command and data); the
 * reply comes back as start byte, length, status, data and checksum.
 */
public class SerialCom {

    static final int FRAME_START = 0xa5;
    static final int BAUD_RATE = 115200;

    public SerialWatchDog watchDog = new SerialWatchDog();
    SerialPort serialPort;
    String portName;

    public SerialCom() {
        watchDog.setParent(this);
        watchDog.setDaemon(true);
    }

    public synchronized void init(String port) throws Exception {
        deinit();
        SerialPort newPort = SerialPort.getCommPort(port);
        newPort.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        newPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 20, 0);
        if (!newPort.openPort()) {
            throw new Exception(port + (new File(port).exists() ? " not available" : " not found"));
        }
        serialPort = newPort;
        portName = port;
        if (watchDog.getState() == Thread.State.NEW) {
            watchDog.start();
        }
    }

    public synchronized void deinit() {
        if (serialPort != null) {
            serialPort.closePort();
            serialPort = null;
        }
    }

    public synchronized void clearBuffer() {
        byte[] buffer = new byte[256];
        while ((serialPort != null) && (serialPort.bytesAvailable() > 0)) {
            serialPort.readBytes(buffer, Math.min(buffer.length, serialPort.bytesAvailable()));
        }
    }

    /**
     * Writes the data unframed; a closed line is opened again first. Throws when the line is gone
     * or can't be written.
     */
    public synchronized void sendDirect(String data) {
        if ((portName != null) && !new File(portName).exists()) {
            deinit();   // e.g. the USB adapter was unplugged
        } else if ((serialPort == null) && (portName != null)) {
            try {
                init(portName);
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
        if ((serialPort == null) || (write(data) < 0)) {
            throw new IllegalStateException("Serielle Verbindung unterbrochen");
        }
    }

    private int write(String data) {
        byte[] bytes = new byte[data.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) data.charAt(i);
        }
        return serialPort.writeBytes(bytes, bytes.length);
    }

    /**
     * Sends the command (hex text: target, command, data) and waits up to timeOut ms for the
     * reply. Returns the reply's status and data, one char per byte, or null when no valid reply
     * came.
     */
    public synchronized String transfer(String command, int timeOut) {
        if (serialPort == null) {
            return null;
        }
        String payload = Misc.a2b_hex(command);
        String frame = "" + (char) FRAME_START + (char) (payload.length() & 0xff) + (char) (payload.length() >> 8)
                + payload + (char) checksum(payload);
        clearBuffer();
        if (write(frame) < 0) {
            return null;
        }
        long deadline = System.currentTimeMillis() + timeOut;
        int b;
        do {
            b = readByte(deadline);
            if (b < 0) {
                return null;
            }
        } while (b != FRAME_START);
        int low = readByte(deadline);
        int high = readByte(deadline);
        if ((low < 0) || (high < 0)) {
            return null;
        }
        StringBuilder reply = new StringBuilder();
        for (int i = 0; i < low + 256 * high; i++) {
            b = readByte(deadline);
            if (b < 0) {
                return null;
            }
            reply.append((char) b);
        }
        if ((reply.length() == 0) || (readByte(deadline) != checksum(reply.toString()))) {
            return null;
        }
        return reply.toString();
    }

    private int readByte(long deadline) {
        byte[] b = new byte[1];
        while (System.currentTimeMillis() < deadline) {
            int read = serialPort.readBytes(b, 1);
            if (read == 1) {
                return b[0] & 0xff;
            }
            if (read < 0) {
                return -1;
            }
        }
        return -1;
    }

    static int checksum(String data) {
        int sum = 0;
        for (int i = 0; i < data.length(); i++) {
            sum += data.charAt(i);
        }
        return sum & 0xff;
    }
}

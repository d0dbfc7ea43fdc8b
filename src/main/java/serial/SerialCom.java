package serial;

/**
 * The serial line to the bus of modules.
 */
public class SerialCom {

    SerialWatchDog watchDog = new SerialWatchDog();

    public SerialCom() {
        watchDog.setParent(this);
    }

    public void init(String port) throws Exception {
        throw new Exception(port + " not available");
    }

    public void deinit() {
    }

    public void clearBuffer() {
    }

    public void sendDirect(String data) {
    }
}

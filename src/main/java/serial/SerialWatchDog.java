/*
 * A background thread that pings the serial device through ActionController. Each round rereads
 * the PING_FRQ setting and sleeps; a reset() during that sleep restarts the wait. A ping is sent
 * only when the setting allows it, enablePing is active and demo mode is off. A success reports
 * the connection as established, and an exception tears down the parent link and reports it lost.
 * setParent and registerPingFunction must be called before pinging is enabled, because run uses
 * parent and pingCmd.
 */
package serial;

import Control.ActionController;
import Control.Misc;

import desktopapplication1.DesktopApplication1;
import desktopapplication1.GetSetInit;

import java.util.logging.Logger;

public class SerialWatchDog extends Thread{ 
    /**
     * This value is copied into globalEnable only in the dev environment, in the constructor.
     */
    boolean devGlobalEnable = true;
    boolean globalEnable = true;
    boolean silentPing = true;
    int watchDogSleep = 100;
    ActionController actionController = ActionController.getInstance();
    SerialCom parent;
    /**
     * The volatile fields are written by other threads through reset, enablePing and disablePing
     * while run reads them.
     */
    volatile boolean resetWatchDog = false;
    String pingCmd;
    int pingMode;
    volatile boolean enabled = false;
    boolean trace = true;
    public Logger logger = Logger.getLogger(SerialWatchDog.class.getName());

    /**
     * A string that matches none of the options leaves the previous sleep and enable values
     * unchanged. "Aus" disables pinging but keeps the last sleep time.
     */
    private void SerialWatchDogSetPingFrequency() {
        String pingFrq;
        pingFrq = GetSetInit.getInit("PING_FRQ");
        if (pingFrq.compareTo("Aus") == 0) {
            globalEnable = false;
        }
        if (pingFrq.compareTo("0.1s") == 0) {
            watchDogSleep = 100;
            globalEnable = true;
        }
        if (pingFrq.compareTo("0.5s") == 0) {
            watchDogSleep = 500;
            globalEnable = true;
        }
        if (pingFrq.compareTo("1s") == 0) {
            watchDogSleep = 1000;
            globalEnable = true;
        }
        if (pingFrq.compareTo("5s") == 0) {
            watchDogSleep = 5000;
            globalEnable = true;
        }
    }

    public SerialWatchDog() {
        super();
        if (DesktopApplication1.isDevEnv()) {
            globalEnable = devGlobalEnable;
        }
    }

    public void setParent(SerialCom parent) {
        this.parent = parent;
    }

    public void reset() {
        resetWatchDog = true;
    }

    public void registerPingFunction(String fct, int mode) {
        pingCmd = fct;
        pingMode = mode;
    }

    public void disablePing() {
        enabled = false;
    }

    public void enablePing() {
        enabled = true;
    }

    public void run() {
        String buffer = "";
        while (true) {
            /* Timer zum pingen */
            try {
                // A reset delays the ping until one full period passes with no reset. For example,
                // at 1s, a reset during the sleep gives 1000 ms, then 100 ms, then another full
                // 1000 ms.
                while (true) {
                    SerialWatchDogSetPingFrequency();
                    sleep(watchDogSleep);
                    if (!resetWatchDog) {
                        break;
                    }
                    resetWatchDog = false;
                    sleep(100);
                }
            } catch (InterruptedException t) {
            }
            if (globalEnable && enabled && !actionController.demoMode) {
                try {
                    // A zero byte is written directly before the ping command is sent.
                    parent.sendDirect("\0");
                    int serialTimeOutTimerTemp = actionController.serialTimeOutTimer;
                    // The timeout is raised to 2500 for the ping, and the previous value is
                    // restored after it, before the reply is handled.
                    actionController.serialTimeOutTimer = 2500;
                    // silentPing selects the quiet send; a return of 0 counts as a reply.
                    if ((silentPing && actionController.sendcmdSilent(pingCmd, pingMode, false) == 0)
                            || (!silentPing && actionController.sendcmd(pingCmd, pingMode, false) == 0)) {
                        // The reply is copied before the timeout is restored, and before
                        // handlePing can change shared state.
                        buffer = actionController.receivedData;
                        actionController.serialTimeOutTimer = serialTimeOutTimerTemp;
                        actionController.handlePing(buffer);
                        actionController.serialConnectionEstablished();
                    } else {
                        actionController.serialTimeOutTimer = serialTimeOutTimerTemp;
                    }
                } catch (Exception e) {
                    // Here all connections are lost
                    System.out.println("deinit");
                    logger.info("Catched exception during ping handling");
                    e.printStackTrace();
                    // buffer still holds the last successful reply, which is printed as hex for
                    // diagnosis.
                    System.out.println(Misc.b2a_hex(buffer));
                    parent.deinit();
                    actionController.serialConnectionLost();
                }
            }
        }
    }
}

package Algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Control.ActionController;

import desktopapplication1.DesktopApplication1;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import types.Device;

/**
 * The program started as main starts it, "Verbinden" against the bus stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ConnectTest {

    static BusStandIn bus;
    static ActionController ac;

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    @BeforeAll
    static void start() throws Exception {
        bus = new BusStandIn(41, null);
        DesktopApplication1.main(new String[0]);
        ac = ActionController.getInstance();
        waitFor(() -> ac.connectBox != null && ac.connectBox.isShowing(), "connect dialog");
        ac.fillCBPort().setSelectedItem(bus.port);
        ac.connectBox.connect();
        waitFor(() -> !ac.connectBox.isShowing() && ac.focusedWindow.startScreenPanel.getComponentCount() == 2, "tiles");
    }

    @AfterAll
    static void stop() throws Exception {
        bus.close();
    }

    @Test
    @Order(1)
    public void connectShowsModulesAndWritesMissingUid() throws Exception {
        Device master = ac.deviceMap.getDevice(1);
        Device servo = ac.deviceMap.getDevice(2);
        assertEquals("Lichtmodul", master.getName());
        assertEquals(1, master.getDeviceClass());
        assertEquals("LIGHT", master.deviceClassDecoded);
        assertEquals(6, master.getNrOfOutputs());
        assertEquals(8, master.getMaxNrOfOutputs());
        assertEquals("Servomodul", servo.getName());
        assertEquals(2, servo.getDeviceClass());
        assertEquals("V4.10", servo.romVersion);
        assertEquals(bus.port, ac.port);
        assertTrue(servo.uidValidate());
        String modules = bus.command("list", 2);
        assertTrue(modules.contains("uid " + servo.uidAscii().toLowerCase()), modules);
        assertEquals(2, ac.focusedWindow.moduleMenu.getItemCount());
    }

    @Test
    @Order(2)
    public void moduleThatStopsAnsweringThePingTurnsUnavailable() throws Exception {
        Device servo = ac.deviceMap.getDevice(2);
        bus.command("unplug 2", 2);
        waitFor(() -> !servo.available, "module 2 unavailable");
        assertTrue(ac.deviceMap.getDevice(1).available);
        bus.command("plug 2", 2);
        waitFor(() -> servo.available, "module 2 available again");
    }
}

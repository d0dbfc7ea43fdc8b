package Control;

import static Algorithms.BusStandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Algorithms.BusStandIn;
import Algorithms.NoDeviceTest;

import desktopapplication1.GetSetInit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * After the first connect: a newer program version and a newer module firmware on the update
 * server's stand-in.
 */
public class ServerUpdateTest {

    static void answer(String message, int option) throws Exception {
        waitFor(() -> NoDeviceTest.shownMessage() != null && message.equals(NoDeviceTest.shownMessage().getMessage()), message);
        JOptionPane pane = NoDeviceTest.shownMessage();
        SwingUtilities.invokeAndWait(() -> pane.setValue(option));
    }

    @Test
    public void newerProgramFoundAndServerFirmwareWritten() throws Exception {
        Process ftp = BusStandIn.ftpServer("stubs/ftp", 2151);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (BusStandIn bus = new BusStandIn(51, null)) {
            GetSetInit.setInit("FTP_HOST", "127.0.0.1");
            GetSetInit.setInit("FTP_PORT", "2151");
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            bus.connectProgram();
            answer("Es ist eine neue Version verfügbar. Wollen Sie diese installieren?", JOptionPane.NO_OPTION);
            answer("Für diese Module gibt es eine neuere Firmware:\nServomodul (V4.10)\n\nJetzt aktualisieren?", JOptionPane.YES_OPTION);
            waitFor(() -> {
                try {
                    return bus.command("list", 2).contains("resets 0 V4.30 plugged");
                } catch (Exception e) {
                    return false;
                }
            }, "the server's firmware written");
            // the release notes, with the firmware newer than the last release's
            String text = printed.toString("UTF-8");
            assertTrue(text.contains("<h2>Verbesserungen und Entwicklungen</h2>"), text);
            assertTrue(text.contains("<li>BCS - SERCO 32k (V4.30): </li>"), text);
            assertEquals(-1, text.indexOf("<li>BCS - LIGHT 32k (V4.15): </li>"));
        } finally {
            System.setOut(out);
            ftp.destroy();
        }
    }
}

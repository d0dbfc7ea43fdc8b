/*
 * Checks the first connect against a local FTP server process that serves stubs/ftp on port 2151,
 * with a bus whose master runs V4.10 while V4.15 is listed. The test declines the program update,
 * accepts the module firmware update, confirms the failure message and then waits for module 2 to
 * run the server's V4.30. The master must stay at V4.10 with no write step logged for it.
 * System.out is captured so that the printed release notes can be checked, and it is restored in
 * finally together with destroying the FTP process.
 */
package Control;

import static Algorithms.BusStandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Algorithms.BusStandIn;
import Algorithms.NoDeviceTest;

import desktopapplication1.GetSetInit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * After the first connect: a newer program version and newer module firmware on the update
 * server's stand-in, one of them listed without its file.
 */
public class ServerUpdateTest {

    /**
     * Waits for a pane with exactly this message and then sets its value on the event thread. The
     * message also serves as the waitFor label, so a timeout names the dialog that never came.
     */
    static void answer(String message, int option) throws Exception {
        waitFor(() -> NoDeviceTest.shownMessage() != null && message.equals(NoDeviceTest.shownMessage().getMessage()), message);
        JOptionPane pane = NoDeviceTest.shownMessage();
        SwingUtilities.invokeAndWait(() -> pane.setValue(option));
    }

    @Test
    public void newerProgramFoundAndServerFirmwareWritten() throws Exception {
        // Started before the try so that finally can always destroy it; its port matches the
        // FTP_PORT setting below.
        Process ftp = BusStandIn.ftpServer("stubs/ftp", 2151);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // the master's V4.15 is listed on the server, its file is not there
        String modules = Files.readString(new File("stubs/device/modules.json").toPath()).replace("\"V4.15\"", "\"V4.10\"");
        try (BusStandIn bus = new BusStandIn(51, BusStandIn.config(modules))) {
            // The server settings have to be in place before connectProgram(), because the update
            // check runs during the connect.
            GetSetInit.setInit("FTP_HOST", "127.0.0.1");
            GetSetInit.setInit("FTP_PORT", "2151");
            // Redirected before the connect, so that the release notes printed during the update
            // check end up in printed.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            bus.connectProgram();
            java.util.List<String> log = BusStandIn.programLog();
            answer("Es ist eine neue Version verfügbar. Wollen Sie diese installieren?", JOptionPane.NO_OPTION);
            answer("Für diese Module gibt es eine neuere Firmware:\nLichtmodul (V4.10)\nServomodul (V4.10)\n\nJetzt aktualisieren?", JOptionPane.YES_OPTION);
            answer("Update fehlgeschlagen!", JOptionPane.OK_OPTION);
            // The bus command can throw while the module is being written, so an exception counts
            // as not done yet.
            waitFor(() -> {
                try {
                    return bus.command("list", 2).contains("resets 0 V4.30 plugged");
                } catch (Exception e) {
                    return false;
                }
            }, "the server's firmware written");
            assertTrue(bus.command("list", 2).contains("Lichtmodul   BCS - LIGHT 32k      uid 0f3a1234 outputs 6 resets 0 V4.10"));
            assertTrue(log.stream().noneMatch(m -> m.startsWith("Schreibe BCS - LIGHT")), log.toString());
            // the release notes, with the firmware newer than the last release's
            String text = printed.toString("UTF-8");
            assertTrue(text.contains("<h2>Verbesserungen und Entwicklungen</h2>"), text);
            assertTrue(text.contains("<li>BCS - SERCO 32k (V4.30): </li>"), text);
            // The master's listed V4.15 must not appear in the notes; only the firmware that was
            // written does.
            assertEquals(-1, text.indexOf("<li>BCS - LIGHT 32k (V4.15): </li>"));
        } finally {
            System.setOut(out);
            ftp.destroy();
        }
    }
}

/*
 * Starts a local server process on a temporary folder once and points the application's FTP
 * settings at it. Each test then runs ApplicationUpdateThread against a different set of installer
 * file names. offered clears the folder, writes the named files and starts the thread. While the
 * thread runs, offered answers any open, unanswered dialog with the shared answer field, so the
 * thread does not stay blocked on its question. The tests share that field and the folder, so each
 * call replaces the files of the one before, and a test that changes answer puts it back. The last
 * test hands SoftwareVersions a list with one name that climbs out of its folder.
 */
package desktopapplication1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Algorithms.BusStandIn;
import Algorithms.NoDeviceTest;

import db.SoftwareVersions;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import types.Software;
import types.UpdateInfo;
import types.UpdateInfoList;

/**
 * The server check's rules against a server stand-in serving a folder of the test's own.
 */
public class ApplicationUpdateThreadTest {

    /**
     * Created once in server and shared by every test; offered rewrites its top level on each
     * call.
     */
    static File root;
    /**
     * Destroyed in stop after all tests have run.
     */
    static Process ftp;
    /** how the question about the new version is answered */
    static Object answer = JOptionPane.NO_OPTION;

    @BeforeAll
    static void server() throws Exception {
        root = Files.createTempDirectory("server").toFile();
        new File(root, "updates/software").mkdirs();
        ftp = BusStandIn.ftpServer(root.getPath(), 2152);
        // The host and port stored here must match the port handed to ftpServer, or the check
        // would reach nothing.
        GetSetInit.setInit("FTP_HOST", "127.0.0.1");
        GetSetInit.setInit("FTP_PORT", "2152");
        SoftwareVersions.SoftwareVersions();
    }

    @AfterAll
    static void stop() {
        ftp.destroy();
    }

    /** Runs the check with these program files on the server; true when it offered a new version. */
    static boolean offered(String... files) throws Exception {
        // File.delete leaves a folder that is not empty, such as updates, in place, so only plain
        // files and empty folders go.
        for (File f : root.listFiles()) {
            f.delete();
        }
        for (String name : files) {
            Files.writeString(new File(root, name).toPath(), "installer");
        }
        ApplicationUpdateThread check = new ApplicationUpdateThread();
        check.start();
        boolean asked = false;
        // Polls every 50 ms while the thread lives. A pane whose value is still
        // UNINITIALIZED_VALUE has not been answered yet, so it is answered once, on the event
        // thread as Swing requires.
        while (check.isAlive()) {
            JOptionPane pane = NoDeviceTest.shownMessage();
            if ((pane != null) && (pane.getValue() == JOptionPane.UNINITIALIZED_VALUE)) {
                asked = true;
                SwingUtilities.invokeAndWait(() -> pane.setValue(answer));
            }
            Thread.sleep(50);
        }
        // Waits until no message is showing, so the next call cannot mistake this call's dialog
        // for its own.
        BusStandIn.waitFor(() -> NoDeviceTest.shownMessage() == null, "question closed");
        return asked;
    }

    @Test
    public void versionScaling() throws Exception {
        // 2020.4 is 202040; "ControlPanel_" numbers below six digits count ten times
        assertFalse(offered("ControlPanel_2020.4.exe", "ControlPanel_V3.01.exe"));
        // 2020.5 becomes 202050 and is offered, where 202040 was not.
        assertTrue(offered("ControlPanel_2020.5.exe"));
        // "ControlPanel_V" numbers are scaled the same way
        assertTrue(offered("ControlPanel_V2020.5.exe"));
    }

    @Test
    public void closedQuestionInstallsNothing() throws Exception {
        // The file is deleted first so that a copy left by an earlier run cannot fail the final
        // check.
        File installer = new File(DesktopApplication1.getDocPath() + "\\ControlPanel_2020.5.exe");
        installer.delete();
        answer = JOptionPane.CLOSED_OPTION;  // the question closed, as Escape closes it
        try {
            assertTrue(offered("ControlPanel_2020.5.exe"));
        } finally {
            // Restored in finally, so later tests decline again even when the assertion fails.
            answer = JOptionPane.NO_OPTION;
        }
        assertFalse(installer.exists());
    }

    @Test
    public void downloadStaysInsideTheDocumentFolder() throws Exception {
        new File(root, "updates/software").mkdirs();
        // Written one level above updates/software, which is where "../evil.ssc" points from that
        // folder.
        Files.writeString(new File(root, "updates/evil.ssc").toPath(), "target=EVIL\nversion=V9.99\n");
        Files.writeString(new File(root, "updates/software/ok.ssc").toPath(), "target=OK TARGET\nversion=V1.23\n");
        UpdateInfo info = new UpdateInfo();
        info.swList.add(new Software("../evil.ssc", "999", "EVIL", "V9.99"));
        info.swList.add(new Software("ok.ssc", "123", "OK TARGET", "V1.23"));
        UpdateInfoList list = new UpdateInfoList();
        list.getUpdateInfoList().add(info);
        SoftwareVersions.downloadSoftwareVersions(list);
        // The climbing name must not have produced a file outside the document folder.
        assertFalse(new File(DesktopApplication1.getDocPath(), "../evil.ssc").exists());
        Software ok = SoftwareVersions.getLatestSoftwareVersion("OK TARGET").get(0);
        // The version string "123" comes back as the number 123.
        assertEquals(123, ok.getVersion());
        assertFalse(ok.isServerModule());
        // A target with no kept entry yields null, not an empty list.
        assertTrue(SoftwareVersions.getLatestSoftwareVersion("EVIL") == null);
    }
}

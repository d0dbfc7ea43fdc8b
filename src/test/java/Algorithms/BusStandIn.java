/*
 * Runs stubs/device/bus.py as a child process linked to the pseudo serial port /dev/ttyUSB<n>, and
 * drives it through its standard input and its merged output. The constructor blocks until the
 * script prints its ready line. After that, command writes one console line and reads back a fixed
 * number of lines. Static helpers write module lists to temporary JSON files, poll conditions,
 * capture the program's log, start a local FTP server, and steer the program through main, the
 * connect dialog and the assistant menu. close asks the script to quit, waits up to five seconds
 * and then destroys the process.
 */
package Algorithms;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Starts the bus stand-in (stubs/device/bus.py) as the README starts it, on a port of its own.
 */
public class BusStandIn implements AutoCloseable {

    /**
     * Device path built from n; tests select it in the program's port box, and a different n per
     * test keeps their links apart.
     */
    public final String port;
    /** the tiles that connectProgram waits for */
    public int tiles = 2;
    final Process process;
    /**
     * Autoflush is on, so each println reaches the script at once without an explicit flush.
     */
    final PrintWriter console;
    /**
     * Reads stdout and stderr together, because the builder below merges the error stream.
     */
    final BufferedReader output;

    public BusStandIn(int n, String config, String... options) throws Exception {
        port = "/dev/ttyUSB" + n;
        // Copied into an ArrayList because List.of is immutable and the config and options are
        // appended to it.
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.List.of("python3", "stubs/device/bus.py", "--link", port));
        if (config != null) {
            command.add("--config");
            command.add(config);
        }
        command.addAll(java.util.List.of(options));
        // Merging stderr means a Python traceback shows up as the first line and fails the ready
        // check with its text.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The hook kills the script even when a test aborts before close is reached.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        console = new PrintWriter(process.getOutputStream(), true);
        output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // A null line means the output ended before any line was printed.
        String line = output.readLine();
        if (line == null || !line.startsWith("bus ready")) {
            throw new IllegalStateException("stand-in did not start: " + line);
        }
    }

    /** Writes a console command and returns the module list it prints. */
    public String command(String text, int modules) throws Exception {
        // Reads exactly the given number of lines: if the script prints fewer, readLine blocks,
        // and any extra lines stay buffered for the next read.
        console.println(text);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < modules; i++) {
            sb.append(output.readLine()).append('\n');
        }
        return sb.toString();
    }

    public static String config(String json) throws Exception {
        // Deleted when the JVM exits, so each call leaves a fresh file only for the run.
        File file = File.createTempFile("modules", ".json");
        file.deleteOnExit();
        java.nio.file.Files.writeString(file.toPath(), json);
        return file.getPath();
    }

    public static void waitFor(java.util.function.BooleanSupplier condition, String what) throws InterruptedException {
        // Polls at most 300 times 100 ms, about 30 seconds, then checks once more so a timeout
        // fails with the given message.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        org.junit.jupiter.api.Assertions.assertTrue(condition.getAsBoolean(), what);
    }

    /** Collects the messages that the program logs from now on. */
    public static java.util.List<String> programLog() {
        // Synchronized because the handler may publish from other threads while the test reads the
        // list.
        java.util.List<String> messages = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
        // The handler stays on that logger for the rest of the JVM, so each call adds another
        // collector.
        java.util.logging.Logger.getLogger("Control.ActionController").addHandler(new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return messages;
    }

    /** Starts the update server's stand-in (pyftpdlib) on this machine, serving the folder. */
    public static Process ftpServer(String folder, int port) throws Exception {
        // A successful connect means something already listens, so the body throws; only a refused
        // connection is taken as a free port.
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            throw new IllegalStateException("port " + port + " is taken");
        } catch (java.net.ConnectException free) {
            // as it should be
        }
        // Output is discarded so a full pipe cannot stall the server.
        Process ftp = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", Integer.toString(port), "-d", folder)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(ftp::destroy));
        // Returns only once the port accepts a connection, or fails after about 30 seconds.
        waitFor(() -> {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }, "FTP stand-in");
        return ftp;
    }

    /** Points the program's update server at this machine (a closed port unless one is set). */
    public static void localServer() {
        desktopapplication1.GetSetInit.setInit("FTP_HOST", "127.0.0.1");
        // Keeps an FTP_PORT that is already set and otherwise stores 9.
        desktopapplication1.GetSetInit.setInit("FTP_PORT", desktopapplication1.GetSetInit.getInit("FTP_PORT", "9"));
    }

    /** Starts the program as main does and presses "Verbinden" with this port chosen. */
    public Control.ActionController connectProgram() throws Exception {
        localServer();
        desktopapplication1.DesktopApplication1.main(new String[0]);
        Control.ActionController ac = Control.ActionController.getInstance();
        waitFor(() -> ac.connectBox != null && ac.connectBox.isShowing(), "connect dialog");
        ac.fillCBPort().setSelectedItem(port);
        ac.connectBox.connect();
        // Waits for the dialog to close and the tile count to reach tiles, so callers with more
        // modules raise tiles first.
        waitFor(() -> !ac.connectBox.isShowing() && ac.focusedWindow.startScreenPanel.getComponentCount() == tiles, "tiles");
        return ac;
    }

    /** Opens the assistant as its entry in the "Assistenten" menu does. */
    public static types.Assistant openAssistant(String key) throws Exception {
        Control.ActionController ac = Control.ActionController.getInstance();
        // Fetched before the click so the wait below checks the same instance.
        types.Assistant assistant = ac.getAssistants(key);
        // Posted to the event thread without waiting, as a menu click would be; the wait below
        // does the synchronizing.
        javax.swing.SwingUtilities.invokeLater(() -> ac.actionPerformed(new java.awt.event.ActionEvent(ac, 0, "menuAssistantSelected" + key)));
        waitFor(assistant::isShowing, key);
        return assistant;
    }

    @Override
    public void close() throws Exception {
        console.println("quit");
        // Gives the script up to five seconds to exit on its own; destroy then ends it either way.
        process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
        process.destroy();
    }
}

package Control;

import java.util.logging.Level;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Logging of the program. info() also writes to the text area of the connect box; a text that
 * ends in "<<" continues the current line instead of ending it.
 */
public class Logger {

    static JTextArea infoArea;
    private final java.util.logging.Logger logger;

    private Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    static String line(String text) {
        if (text == null) {
            return "null\n";
        }
        return text.endsWith("<<") ? text.substring(0, text.length() - 2) : text + "\n";
    }

    public void debug(String text) {
        logger.fine(text);
    }

    public void trace(String text) {
        logger.finest(text);
    }

    public void error(String text) {
        logger.severe(text);
    }

    public void exception(String text) {
        logger.log(Level.SEVERE, "Exception: " + text);
    }

    public void log(Level level, String text, Throwable t) {
        logger.log(level, text, t);
    }

    public void info(String text) {
        logger.info(text);
        final JTextArea area = infoArea;
        if (area != null) {
            final String out = line(text);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    area.append(out);
                }
            });
        }
    }

    /**
     * Writes the text as it is to the standard output, e.g. release notes.
     */
    public synchronized void direct(String text) {
        System.out.print(line(text));
        System.out.flush();
    }
}

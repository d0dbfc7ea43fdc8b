package desktopapplication1;

import db.VersionLog;

import java.awt.Dimension;

/**
 * Program-wide constants.
 */
public class Properties {
    /** the newest version of the version log */
    public static String applicationVersion = VersionLog.getCurrentVersion();
    /** offers every firmware as an update, whatever the module's version */
    public static boolean debugForceUpdate = false;
    /** the size of a value editor in a module window */
    public static Dimension size1Dimension = new Dimension(60, 22);
}

package types;

import java.io.File;
import java.io.Serializable;

/**
 * A firmware (or bootloader) in the software database: its target (the device id or bootloader
 * name it is for), its version and, for a firmware still on the update server, its file name.
 */
public class Software implements Serializable {

    private static final long serialVersionUID = 1;

    private String target = "";
    private String versionString = "";
    private int version;
    private String fileName = "";
    private boolean serverModule = false;
    /** the firmware image as hex text */
    public String image = "";

    /**
     * A firmware file (.ssc).
     */
    public Software(File file) {
        fileName = file.getName();
    }

    /**
     * A line of the server's firmware list.
     */
    public Software(String fileName, String version, String target, String versionString) {
        this.fileName = fileName.trim();
        this.version = Integer.parseInt(version.trim());
        this.target = target.trim();
        this.versionString = versionString.trim();
        this.serverModule = true;
    }

    public String getTarget() {
        return target;
    }

    public int getVersion() {
        return version;
    }

    public String getVersionString() {
        return versionString;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isServerModule() {
        return serverModule;
    }
}

package types;

import Control.Logger;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A firmware (or bootloader) in the software database: its target (the device id or bootloader
 * name it is for), its version and, for a firmware still on the update server, its file name.
 */
public class Software implements Serializable {

    private static final long serialVersionUID = 1;
    static Logger logger = Logger.getLogger(Software.class.getName());

    private String target = "";
    private String versionString = "";
    private int version;
    private String fileName = "";
    private boolean serverModule = false;
    /** the firmware image as hex text */
    public String image = "";

    /**
     * A firmware file (.ssc): the lines "target=...", "version=V4.15", then the image as hex
     * text.
     */
    public Software(File file) {
        fileName = file.getName();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("target=")) {
                    target = line.substring(7).trim();
                } else if (line.startsWith("version=")) {
                    versionString = line.substring(8).trim();
                    version = Integer.parseInt(versionString.substring(1).replace(".", ""));
                } else {
                    image += line.trim();
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Firmware-Datei %s nicht lesbar: %s", file, e));
        }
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

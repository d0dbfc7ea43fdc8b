package types;

/**
 * What the server check found: the server's file names and the versions compared.
 */
public class FtpData {
    public String[] fileNames;
    public int currVersion;
    public int highestVersion;
    public String highestVersionFileName;
    public boolean applUpdateAvailable = false;
}

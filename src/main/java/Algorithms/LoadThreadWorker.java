package Algorithms;

import types.Device;

/**
 * Parses the replies that LoadThread reads into the module.
 */
public class LoadThreadWorker {

    public void grepScripts(Device device, String buffer) {
    }

    public void grepGlobalSettings(Device device, String buffer) {
    }

    public void grepDataTags(Device device, String buffer) {
    }
}

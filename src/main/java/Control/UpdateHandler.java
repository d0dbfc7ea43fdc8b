package Control;

import types.Device;

/**
 * The firmware update of one module.
 */
public class UpdateHandler {

    Device device;
    boolean askUser;

    public UpdateHandler(Device device, boolean askUser) {
        this.device = device;
        this.askUser = askUser;
    }

    public void execute() {
    }
}

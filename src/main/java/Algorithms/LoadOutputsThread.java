/*
 * Loads one device's output settings over the serial link on a background thread. run calls
 * loadOutputs up to three times and sets the device's outputsLoaded flag on the first success.
 * loadOutputs opens IO with startIO, raises the timeout to 240 for the request and sets it back to
 * 8 afterwards. It then passes the reply to LoadOutputsThreadWorker, which parses it into the
 * device.
 */
package Algorithms;

import Control.ActionController;
import Control.Logger;
import Control.Misc;

import db.Commands;

import javax.swing.JTextArea;

import serial.SerialCom;

import types.Device;

public class LoadOutputsThread extends Thread {

    int outputNr;
    int loadTarget;
    int selectedScript;
    boolean loadDefaultValues;
    ActionController actionController;
    SerialCom serialCom;
    Device device;
    JTextArea box;
    static Logger logger = Logger.getLogger(ActionController.class.getName());

    /**
     * Leaves device, actionController and serialCom unset; only the other constructor assigns
     * them.
     */
    public LoadOutputsThread() {
    }

    public LoadOutputsThread(Device device, int outputNr, int loadTarget, int selectedScript, boolean loadDefaultValues) {
        this.device = device;
        this.outputNr = outputNr;
        this.selectedScript = selectedScript;
        this.loadDefaultValues = loadDefaultValues;
        this.loadTarget = loadTarget;
        actionController = ActionController.getInstance();
        serialCom = actionController.serialCom;
    }

    @Override
    public void run() {
        int tryCounter = 0;
        // The post-increment check allows tries at counter values 0, 1 and 2, so there are three
        // attempts; if all fail, outputsLoaded is left as it was.
        while (tryCounter++ < 3) {
            if (loadOutputs(outputNr, loadTarget, selectedScript, loadDefaultValues)) {
                device.outputsLoaded = true;
                break;
            }
        }
    }

    public boolean loadOutputs(int output, int loadTarget, int selectedScript, boolean loadDefaultValues) {
        String buffer;
        boolean loadFctParameters = true;
        LoadOutputsThreadWorker worker = new LoadOutputsThreadWorker();

        BasicAlgorithms.startIO();
        try {
            // Output -1 requests all outputs and skips conversion; a non-negative number is mapped
            // for loadTarget through convertOutputNr.
            if (output >= 0) {
                output = device.convertOutputNr(output, loadTarget);
            }
            // A script of -1 becomes script 0 and still loads function parameters; an explicit 0
            // loads script 0 without them.
            if (selectedScript == -1) {
                selectedScript = 0;
            } else if (selectedScript == 0) {
                loadFctParameters = false;
            }
            serialCom.clearBuffer();
            this.actionController.setTimeOut(240);
            if (output == -1) {
                this.actionController.sendcmd(Commands.MasterGetAllOutputSettings(device.backRefAddress, 0), 0);
                buffer = this.actionController.receivedData;
            } else if (this.actionController.demoMode == true) {
                buffer = "";
            } else {
                this.actionController.sendcmd(Commands.GetOutPutSettings(device.backRefAddress, output, selectedScript), 0);
                if (this.actionController.lastReceiveFailure != 0) {
                    this.actionController.setTimeOut(8);
                    BasicAlgorithms.stopIO();
                    return false;
                }
                // prefix the answer with output number and length, the format of the all-outputs answer
                buffer = Misc.a2b_hex(String.format("%02x%02x", output, this.actionController.receivedData.length())) + this.actionController.receivedData;
            }

            this.actionController.setTimeOut(8);
            this.actionController.progressBar.setValue(this.actionController.progressBar.getValue() + 10);
            // A failed single-output request has already returned, so this check matters for the
            // all-outputs request; in demo mode it sees the failure code left by an earlier
            // command.
            if (this.actionController.lastReceiveFailure == 0) {
                if (box != null) {
                    this.actionController.progressBar.setValue(this.actionController.progressBar.getValue() + 8);
                }
                worker.grepOutputSettings(device, buffer, loadTarget, output, loadDefaultValues, loadFctParameters);
            }
        } catch (Exception e) {
            logger.exception(e.toString());
            BasicAlgorithms.stopIO();
            return false;
        }
        // This call matches startIO on the success path; each failure return calls stopIO itself
        // before leaving.
        BasicAlgorithms.stopIO();
        return true;
    }
}

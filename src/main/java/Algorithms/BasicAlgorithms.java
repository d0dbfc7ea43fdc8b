/*
 * Static helpers that open and close an IO session with the module through the shared
 * ActionController. startIO opens the serial port if needed and sends a start command, with one
 * retry. stopIO sends a stop command and closes the port. While actionController.atomicIo is set,
 * both return at once, so a caller can group several operations into one session. storeAtomicIO
 * and restoreAtomicIO save and put back that flag around such use.
 */
package Algorithms;

import Control.ActionController;
import Control.Logger;

import db.Commands;

import javax.swing.JOptionPane;

public class BasicAlgorithms {
	static boolean atomicIoStore = false;
	static ActionController actionController = ActionController.getInstance();
	public static Logger logger = Logger.getLogger(ActionController.class.getName());
	public static void storeAtomicIO(){
		atomicIoStore = actionController.atomicIo;
	}
	public static void restoreAtomicIO(){
		actionController.atomicIo = atomicIoStore;
	}
	/**
	 * startIO is called before the flag is set, because it returns at once when the flag is
	 * already on; stopAtomicIO clears the flag first for the same reason.
	 */
	public static void startAtomicIO(){
		startIO(true);
		actionController.atomicIo = true;
	}
	public static void stopAtomicIO(){
		actionController.atomicIo = false;
		stopIO(true);
	}
	public static void startIO(){
		startIO(true);
	}
	public static void forceStartIOSending(){
		actionController.sendcmd(Commands.StartIo(254), actionController.CMD_LOCAL);
	}
	/**
	 * If StartIo gets no answer, the bootloader is queried. If that also fails, the code waits 250
	 * ms, resends StartIo, and only then alerts the user. A port that cannot be opened ends the
	 * process. In demo mode nothing is sent, but the receive buffer is still cleared.
	 */
	public static void startIO(boolean sendStartIoCmd){
		if (actionController.atomicIo == true) return;
		if (actionController.demoMode == false){
			if (actionController.getPortFound() == false){
				try {
					actionController.serialCom.init(actionController.getPort());
				} catch( Exception e ){
					JOptionPane.showMessageDialog(null, "COM Port blockiert", "Fehler", JOptionPane.ERROR_MESSAGE);
					System.exit(-1);
				}
			}
			if (sendStartIoCmd){
				actionController.sendcmd(Commands.StartIo(254), actionController.CMD_LOCAL);
				if (actionController.lastReceiveFailure != 0){
					actionController.sendcmd(Commands.GetBootloaderActive(1), actionController.CMD_LOCAL);
					if (actionController.lastReceiveFailure != 0){
						logger.debug("StartIO ohne Antwort. Warte 250ms und versuche erneut.");
						try {
							Thread.sleep(250);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					
						actionController.sendcmd(Commands.StartIo(254), actionController.CMD_LOCAL);
						if (actionController.lastReceiveFailure != 0){
							JOptionPane.showConfirmDialog(actionController.getFocusedFrame(), "Keine Antwort vom Modul!", "Alarm", JOptionPane.OK_CANCEL_OPTION);
						} 
					}
				} 
			}
		}
		actionController.serialCom.clearBuffer();
	}
	public static void stopIO(){
		stopIO(true);
	}
	public static void stopIO(boolean sendStopIoCmd){
		if (actionController.atomicIo == true) return;
		if (actionController.demoMode == false){
			if (sendStopIoCmd) actionController.sendcmd(Commands.StopIo(254), actionController.CMD_LOCAL);
			// The port is closed only in the same case in which startIO opens it.
			if (actionController.getPortFound() == false){
				actionController.serialCom.deinit();
			}
		}
	}
}

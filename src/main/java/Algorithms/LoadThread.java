/*
 * Reads a device's configuration over the serial link on its own thread: run loads the device, and
 * for a device of type "m" with a partner class also its partner, repeating while
 * ActionController.loaded returns true. Each load fetches scripts and global settings with up to
 * three attempts, then hands output parsing to a LoadOutputsThread it waits for, and finally
 * fetches data tags. The shared buffer field carries each reply from actionController.receivedData
 * to the matching LoadThreadWorker parser.
 */
package Algorithms;

import Control.ActionController;
import Control.Logger;

import db.Commands;

import serial.SerialCom;

import types.Device;

public class LoadThread extends Thread {

	ActionController actionController = ActionController.getInstance();
	SerialCom serialCom;
	Device device;
	String buffer;
	int loadTarget;
	ActionController.BuildGuiType buildGui;

	private static final int LOOP_COUNT = 3;

	/**
	 * Load targets checked by the output parser: ALL stores every list, the three FUNCTION values
	 * store only the primary, secondary or additional function lists, and LOAD_NO_OUTPUTS skips
	 * output loading altogether.
	 */
	public static final int LOAD_OUTPUTS_ALL = 0x01;
	public static final int LOAD_OUTPUTS_FIRST_FUNCTION = 0x02;
	public static final int LOAD_OUTPUTS_SECOND_FUNCTION = 0x03;
	public static final int LOAD_OUTPUTS_ADDITIONAL_FUNCTION = 0x04;
	public static final int LOAD_NO_OUTPUTS = 0x05;	
	
	static Logger logger = Logger.getLogger(ActionController.class.getName());

	
	
	
	public LoadThread(Device dev, int loadTarget, ActionController.BuildGuiType buildGui) {
		device = dev;
		this.buildGui = buildGui;
		this.loadTarget = loadTarget; 
		serialCom = actionController.serialCom;

	}

	
	public void run() {

		Device subDevice = null;

		if (device == null)
			return;

		do {

			if (	(device.getDeviceInfo().partnerDeviceClass != 0) &&	
					(device.getDeviceInfo().type.compareTo("m") == 0)) {
				subDevice = actionController.deviceMap.getDeviceByDeviceClass(device.getDeviceInfo().partnerDeviceClass);

				load(device);
									
				// The partner is loaded only when actionController.oldestTrack is at least TRACK4,
				// but it is linked as device.subDevice whenever the lookup finds it.
				if (subDevice != null) {
					
					// Slave-Master-Verarbeitung
					if (actionController.oldestTrack >= Device.TRACK4)
						load(subDevice);
									
					device.subDevice = subDevice;
				}
			}
			else
				load(device);						
				
		} while(actionController.loaded(device, buildGui));		
		
	}	



	
	void load(Device device) {

		int tryCtr = LOOP_COUNT;	
		LoadThreadWorker worker = new LoadThreadWorker();
		
		if (actionController.demoMode)
			return;
		
		
		// Tries the script and global-settings exchange up to LOOP_COUNT times; each exception
		// costs one attempt, and after the third the loop gives up while loading still goes on
		// with outputs and data tags.
		while(true) {
			
			try {
					// open serial port and read/write COM settings
					// anzahl an scripts auslesen
					BasicAlgorithms.startIO();
					actionController.sendcmd(Commands.GetScripts(device.backRefAddress), 2);
					buffer = actionController.receivedData;

					// Fehlerbehandlung, wenn Gerät ausgeschaltet
					// oder nicht konfiguriert
					if (buffer.length() == 0) {
						// An empty reply to the first request is retried once with IO stopped and
						// no timeout reset, then IO is restarted for the global-settings request.
						BasicAlgorithms.stopIO();
						actionController.sendcmd(Commands.GetScripts(device.backRefAddress), actionController.NO_TIMEOUT_RESET);
						buffer = actionController.receivedData;						
						BasicAlgorithms.startIO();
					}

					
					actionController.progressBar.setValue(actionController.progressBar.getValue() + 10);

					worker.grepScripts(device, buffer);
					
					// alle globalen Settings laden:
					actionController.sendcmd(Commands.MasterGetAllGlobalSettings(device.backRefAddress), 
							ActionController.NO_TIMEOUT_RESET);
					buffer = actionController.receivedData;						
					
					actionController.progressBar.setValue(actionController.progressBar.getValue() + 10);

					worker.grepGlobalSettings(device, buffer);
					
					
					BasicAlgorithms.stopIO();

					// Werte ok, Schleife verlassen
					break;			
				
			}
			catch(Exception e) {
				
				logger.debug(e.getLocalizedMessage());

				tryCtr--;
			
				if (tryCtr != 0)								
					continue;
				
				// Versuche erschoepft
				break;
			}
		}
		
		

		
		
		
		// Ausgänge lesen...
		if (loadTarget != LoadThread.LOAD_NO_OUTPUTS) {
			if (device.getNrOfOutputs() > 0 || device.getNrOfAnalogMixers() > 0 || device.getNrOfDigitalMixers() > 0) {
				logger.debug("Lade Ausgänge ... ");
				
				if (!actionController.demoMode) {
					
					// Output parsing runs on its own thread, but the join makes it synchronous, so
					// data tags are read only after outputs are finished.
					LoadOutputsThread loadOutput = new LoadOutputsThread(device, -1, loadTarget, -1, false);
					loadOutput.start();

					try {
						loadOutput.join();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}				
			}
		}		
		
		
		// Daten-Tags laden
		if (!actionController.demoMode) {
			BasicAlgorithms.startIO();

			actionController.sendcmd(Commands.GetDataTags(), actionController.NO_TIMEOUT_RESET);
			buffer = actionController.receivedData;
			
			worker.grepDataTags(device, buffer);
			
			BasicAlgorithms.stopIO();
		}
				

	}




}

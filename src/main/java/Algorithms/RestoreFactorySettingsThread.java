/*
 * Writes a device's factory configuration, taken from its InfoPerDeviceClass, back to the device
 * over the serial link. After an accessibility check with one delayed retry, it first reloads the
 * device with a LoadThread so that device.globalSettingsList is filled, then sends the factory
 * values for matching global settings, the device name, output count and class, and per-output
 * names, bytes and function data. It ends with a device reset and, if requested, another full load
 * that builds a value table in a new window.
 */
package Algorithms;

import Control.ActionController;
import Control.Logger;

import db.Commands;
import db.KDictionary;

import java.util.Iterator;
import java.util.Set;

import types.Device;
import types.InfoPerDeviceClass;
import types.SingleValue;

public class RestoreFactorySettingsThread extends Thread {

	Device device;
	ActionController actionController = ActionController.getInstance();	
	boolean loadOutputAndCloseConnect;

	static Logger logger = Logger.getLogger(ActionController.class.getName());	
	
	
	public RestoreFactorySettingsThread(Device device, boolean loadOutputAndCloseConnect) {

		this.device = device;
		this.loadOutputAndCloseConnect = loadOutputAndCloseConnect;
	}

	
	
	public void run() {

		int nrOfOutputs;
		
		BasicAlgorithms.startIO();
		actionController.progressBar.setValue(0);
		
		InfoPerDeviceClass factorySettings = device.getDeviceInfo();
		
		// Missing device info or device class 255 ends the run before anything is written; IO is
		// stopped on this and every later early return.
		if (factorySettings == null || device.getDeviceInfo().deviceClass == 255) {
			BasicAlgorithms.stopIO();
			return;
		}

		
			logger.info(KDictionary.getTranslation("Wiederherstellen der Werkseinstellungen ... <<"));
			
			
			// baudrate-Test nur bei Werkseinstellungen oder Scene
			if (!actionController.checkIfDeviceIsAccessible(device, true)) {

				// A second check follows a one-second pause with IO closed and reopened; if that
				// also fails the run ends.
				try {
					BasicAlgorithms.stopIO();
					Thread.sleep(1000);
					BasicAlgorithms.startIO();
				} catch (Exception e) {
					logger.exception(e.toString());
					e.printStackTrace();
				}
				
				if (!actionController.checkIfDeviceIsAccessible(device, true)) {
					BasicAlgorithms.stopIO();
					return;
				}
			}		
		

			
			// alle globale Settings laden lassen
			if (!factorySettings.globalSettingsMap.isEmpty()) {
				LoadThread load = new LoadThread(device, LoadThread.LOAD_OUTPUTS_ALL, ActionController.BuildGuiType.NONE);
				load.start();
				try {
					load.join();
				} catch (InterruptedException ex) {
				}
				
				// IO is started again here because LoadThread's load calls stopIO after its
				// requests.
				BasicAlgorithms.startIO();
				
				
				actionController.setTimeOut(240);			
				
				
				Set fs = factorySettings.globalSettingsMap.keySet();
				for (Iterator fsIter = fs.iterator(); fsIter.hasNext();) {
					int fsTag = ((Integer) fsIter.next()).intValue();
					
					// Each factory tag is matched against every loaded setting by valueNumber;
					// only matches are sent, so a factory tag missing from the loaded list is not
					// written.
					for (Iterator gsIter = device.globalSettingsList.iterator(); gsIter.hasNext();) {
						SingleValue setting = (SingleValue) gsIter.next();
						InfoPerDeviceClass.GlobalSetting fsGs = factorySettings.globalSettingsMap.get(fsTag);
						if (fsGs.tag == setting.valueNumber) {
							setting.setSavedIntValue(fsGs.value);
							actionController.sendcmd(Commands.SetGlobalSetting(device.backRefAddress, setting), 
											ActionController.NO_TIMEOUT_RESET);
						}		
					}
				}			
			}
			
			actionController.setTimeOut(192);
			
			actionController.sendcmd(Commands.GetNrOfOutputs(device.backRefAddress), ActionController.NO_TIMEOUT_RESET);
			// A two-char reply carries the maximum number of outputs in its second char; any other
			// length leaves the current maximum unchanged.
			if (actionController.receivedData.length() == 2)
				device.setMaxNrOfOutputs(actionController.receivedData.charAt(1));


			// Geraetename setzen
			actionController.sendcmd(Commands.SetGlobalSettingString(device.backRefAddress, 0x00, factorySettings.name),
					ActionController.NO_TIMEOUT_RESET);
			device.setName(factorySettings.name.trim());

			// Anzahl der Ausgaenge setzen
			actionController.sendcmd(Commands.setNrOfOutputs(device.backRefAddress, factorySettings.getNrOfOutputs()),
							ActionController.NO_TIMEOUT_RESET);
			device.setNrOfOutputs(factorySettings.getNrOfOutputs());
			
			// neue DeviceClass
			device.setDeviceClass(factorySettings.deviceClass);


			int globalDataOffset = 0;

			nrOfOutputs = factorySettings.getNrOfOutputs();
			// Indexes 0 to n-1 cover the primary outputs and n to 2n-1 the second-function
			// outputs, where n is the factory output count.
			for (int i=0; i<nrOfOutputs*2; i++) {

				InfoPerDeviceClass.OutputInfo outputInfo;
				int output;
				int[] fctData;					
				if (i < nrOfOutputs) {
					outputInfo = factorySettings.getOutputInfo(i);

					// Outputdaten setzen
					output = outputInfo.outputNr;
					actionController.sendcmd(Commands.SetOutputSettingString(device.backRefAddress, output, 0x00, outputInfo.outputName),
							ActionController.NO_TIMEOUT_RESET);
					fctData = factorySettings.getOutputInfo(output).fctData;
					// Position 0 of a primary output holds its name, written just above, so its
					// global bytes start at position 1.
					globalDataOffset = 1;
				}
				else {
					outputInfo = factorySettings.getSecondOutputInfo(i - nrOfOutputs);
					if (outputInfo == null)
						continue;
	
					// Second-function outputs are addressed past the device's maximum output
					// count, the same valueGroup times maximum offset the output parser stores in
					// outputOffset; with a maximum of 8, second output 2 becomes output 10.
					output = outputInfo.outputNr + device.getMaxNrOfOutputs();
					fctData = factorySettings.getSecondOutputInfo(outputInfo.outputNr).fctData;
					globalDataOffset = 0;
				}

				// Outputdaten setzen
				for (int j = 0; j < outputInfo.globalData.length; j++) {
					actionController.sendcmd(Commands.SetOutputSettingByte(device.backRefAddress, output, j+globalDataOffset, outputInfo.globalData[j]),
									ActionController.NO_TIMEOUT_RESET);
				}				
				
				// Funktionswerte setzen
				actionController.sendcmd(Commands.SetFunctionForOutputPlain(device.backRefAddress, output, true, fctData),
								ActionController.NO_TIMEOUT_RESET);

			}				
			BasicAlgorithms.stopIO();

			actionController.resetDevice(device);
			actionController.progressBar.setValue(0);
			logger.info("fertig\n");

			if (loadOutputAndCloseConnect) {
				LoadThread load = new LoadThread(device, LoadThread.LOAD_OUTPUTS_ALL, ActionController.BuildGuiType.VALUE_TABLE_NEW_WINDOW);
				load.start();
				
				try {
					load.join();
				} catch (InterruptedException ex1) {
					ex1.printStackTrace();
				}
			}
			
	}	
}

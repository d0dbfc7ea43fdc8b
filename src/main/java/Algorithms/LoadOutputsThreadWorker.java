package Algorithms;

import Control.ActionController;
import Control.Logger;

import db.ValueInfoMap;

import java.util.LinkedList;

import types.Device;
import types.SingleValue;

public class LoadOutputsThreadWorker {

	static Logger logger = Logger.getLogger(ActionController.class.getName());	
	ActionController actionController = ActionController.getInstance();


	
	public void grepOutputSettings(Device device, String buffer, int loadTarget, int loadOutputNr, boolean loadDefaultValues, boolean loadFctParameters) {

		// With loadOutputNr -1, valueGroup starts at -1 and rises each time outputNr reaches a
		// multiple of getMaxNrOfOutputs(). Otherwise it is fixed by the caller's number. Example:
		// max 4 and loadOutputNr 6 give group 1, output 2.
		int i = 0;
		int valOffs = 0;
		int loopEndOffs = 0;
		int valueGroup;
		boolean scriptNrReached = false;
		LinkedList<SingleValue> localList = new LinkedList<SingleValue>();
		int outputNr = loadOutputNr;
		
		
		// ersten lade-Vorgang mit beiden Funktionen durchfuehren
		if (loadOutputNr == -1) {			
			outputNr = 0;
			valueGroup = -1;
		}
		else {			
			valueGroup = outputNr / device.getMaxNrOfOutputs();	// im Offset-Bereich des Aufrufers	
		}

		
		
		
		// At least two chars must remain, for the skipped char and the length char.
		while (i < buffer.length()-1) {

			valOffs = 0;

			// Each record starts with one skipped char, then a length char. Java reads the
			// left-hand i before charAt(i++), so the end is measured from the length char itself.
			// Example: length char 5 at index 1 gives loopEndOffs 6, so the record's data is at
			// indexes 2..5.
			buffer.charAt(i++);
			// Grenze fuer aktuellen Ausgang ermitteln
			loopEndOffs = i + buffer.charAt(i++);

			
			if (outputNr % device.getMaxNrOfOutputs() == 0 && loadOutputNr == -1) {

				// naechste Wertegruppe beginnt
				valueGroup++;

			}
			
			

			
			// sonst ist valueGroup ok
				
			// Bereich auf Gerätebereich zurückrechnen
			// 0,1,2,3 ... primaere-, sekundaere-, ... Funktion
			outputNr %= device.getMaxNrOfOutputs();

			while (i < loopEndOffs) {
				// tag
				char number = buffer.charAt(i++);

				// Objekt erzeugen und Daten default auslesen
				SingleValue val;
				try {
					// Cloned so the shared template from ValueInfoMap is not changed.
					val = ValueInfoMap.getSingleValue(number).clone();
				} catch (CloneNotSupportedException e) {
					val = null;
				}

				val.outputOffset = device.getMaxNrOfOutputs() * valueGroup;

				// The value char is read without advancing; i++ below consumes it.
				val.setIntValue(buffer.charAt(i));
				
				// Werkseinstellungen wiederherstellen
				if (loadDefaultValues && val.defValue != 0xff && val.valueNumber != 0x23) {
					// A defValue of 0xff, or tag 0x23, keeps the value read from the device.
					val.setIntValue(val.defValue);
				}
				
				
				i++;
				
				try {
					if (actionController.valueInfoMap.getSingleValue(number).type == ValueInfoMap.TYPE_NAME) {
						// A TYPE_NAME value is a name of nameLength chars that starts at the value
						// char. Example: nameLength 16 consumes 16 chars in total. If the buffer
						// is too short, this is logged and parsing goes on after the single char.
						String temp = buffer.substring(i-1, i-1+device.nameLength);
						val.setStringValue(temp.trim());
						i += temp.length() - 1;
					}
				} catch(Exception e) {
					logger.exception(e.getMessage());
				}
				

					// Tag 0x29 only sets the output option and is not stored in any list.
					if (number == 0x29) {
						device.outputList.get(outputNr).option = val.getIntValue();
						scriptNrReached = false;
						}
					else {
						val.backRefAddr = device.backRefAddress;			
						val.backRefOutputNr = outputNr;
						// valOffs counts only the values stored for this record, so 0x29 tags do
						// not take a position.
						val.backRefValueOffs = valOffs++;
						logger.trace(val.toString());

						// keine Parameter nötig
						if (!loadFctParameters) {
							if (number == '#') {		
									val.setIntValue(0);
									// Without function parameters, parsing stops once the '#'
									// value is stored. MAX_VALUE ends both loops, so only the
									// first record is used.
									i = Integer.MAX_VALUE;
								}
							}

						 // In group 0 these tags close the global part. The collected values go to
						 // outputGlobal, and the tag itself starts the new list.
						 switch (number) {
							case 0x22:
							case 0x38:
							case 0xb6:
								// globale Ausgangs-Settings fertig
								if (valueGroup == 0) {
								
								if (loadTarget == LoadThread.LOAD_OUTPUTS_ALL) {
									device.outputList.get(outputNr).outputGlobal = localList;									
								}
								localList = new LinkedList<SingleValue>();
								}						
								break;
								
								
								
							case(35):							
								scriptNrReached = true;
								
								// erster Durchlauf mit Script Nr, deshalb bisherige Liste global ablegen UND neue anlegen
								if (device.outputList.get(outputNr).outputGlobal.isEmpty()) {
									if (loadTarget == LoadThread.LOAD_OUTPUTS_ALL) {
										device.outputList.get(outputNr).outputGlobal = localList;									
									}
									localList = new LinkedList<SingleValue>();	
								}
								
								// zweiter Durchlauf mit anderer Script Nr, deshalb neue Liste anlegen, aber nicht global ablegen
								else {						
									if (valueGroup == 0) {				
										if (loadTarget == LoadThread.LOAD_OUTPUTS_ALL) {
											device.outputList.get(outputNr).outputFirstGlobalSettings = localList;
										}
									}
									else if (valueGroup == 1) {
										
										if (loadTarget == LoadThread.LOAD_OUTPUTS_ALL) {
											device.outputList.get(outputNr).outputSecondGlobalSettings = localList;
										}
									}
									else if (valueGroup == 2) {
										if (loadTarget == LoadThread.LOAD_OUTPUTS_ALL) {
											device.outputList.get(outputNr).outputAdditionalGlobalSettings = localList;
										}
									}
									localList = new LinkedList<SingleValue>();	
								}

								
								break;
							
						}				
						
						// globale Werte vor der Script-Nr. nur aenderbar, wenn der Ausgang es erlaubt
						if (!scriptNrReached && !device.outputGlobalSettingsModifiable(outputNr))
							val.enabled = false;
						
						// The value is added after the switch, so a value that closes a list
						// always opens the next one.
						localList.add(val);

					}
					
				}
				
			
			
			
			// an die passende Liste anlegen
			if (valueGroup == 0) {				
				// Only groups 0 to 2 are stored. A list whose group does not match loadTarget,
				// unless loadTarget is ALL, is dropped.
				if (loadTarget == LoadThread.LOAD_OUTPUTS_FIRST_FUNCTION || loadTarget == LoadThread.LOAD_OUTPUTS_ALL)
					device.outputList.get(outputNr).outputFirstFunctionSettings = localList;
			}
			else if (valueGroup == 1) {
				if (loadTarget == LoadThread.LOAD_OUTPUTS_SECOND_FUNCTION || loadTarget == LoadThread.LOAD_OUTPUTS_ALL)
					device.outputList.get(outputNr).outputSecondFunctionSettings = localList;
			}
			else if (valueGroup == 2) {
				if (loadTarget == LoadThread.LOAD_OUTPUTS_ADDITIONAL_FUNCTION || loadTarget == LoadThread.LOAD_OUTPUTS_ALL)
					device.outputList.get(outputNr).outputAdditionalFunctionSettings = localList;
			}
			
			
					// Counts up across groups; the modulo above maps it back to the device range.
					outputNr++;
			
			
			// neue Liste fuer den naechsten Ausgang anlegen
			localList = new LinkedList<SingleValue>();			

		}
	}
	
}

/*
 * Runs a diagnostic pass over the modules in a background thread, with the steps chosen by the bit
 * flags in mode: a search for damaged modules, a loopback communication test per device, and a
 * readout of each device's debug data. Every step talks through the shared ActionController
 * singleton. Each step sends a command and then reads actionController.receivedData, so each reply
 * must be read before the next sendcmd replaces it. All results are appended to statusText. At the
 * end the timeout is reset, and the connect box is closed unless the mode is exactly the startup
 * check.
 */
package Algorithms;

import Control.ActionController;
import Control.Logger;
import Control.Misc;
import Control.ReceivedDataParser;

import db.Commands;
import db.KDictionary;

import java.util.Iterator;

import types.Device;
import types.PwmMappingTable;

public class AnalyseSystemWorker extends Thread
{
	public static final int MODE_COMMUNICATION_TEST = 1;
	public static final int MODE_FIND_DAMAGED_MODULES = 2;
	public static final int MODE_CHECK_DEVICES = 4;
	/**
	 * MODE_STARTUP_CHECK is 4|128 = 132, and MODE_FULL_CHECK is 132|2|1 = 135. Bit 128 is never
	 * tested with a mask; it only makes the equality tests against MODE_STARTUP_CHECK in run()
	 * fail for a full check.
	 */
	public static final int MODE_STARTUP_CHECK = MODE_CHECK_DEVICES | 128;
	public static final int MODE_FULL_CHECK = MODE_STARTUP_CHECK | MODE_FIND_DAMAGED_MODULES | MODE_COMMUNICATION_TEST;
	ActionController actionController = ActionController.getInstance();
	static Logger logger = Logger.getLogger(ActionController.class.getName());

	Device dev;
	String stream;
	boolean internalUse;
	public String statusText = "";
	int mode = 0;
	
	/**
	 * The progress bar is reset here, so it is reset when the worker is created, not when the
	 * thread is started.
	 */
	public AnalyseSystemWorker(int mode){
		this.actionController.progressBar.setValue(0);
		this.mode = mode;
	}

	@Override
	public void run() {
			// Tag numbers of the tag-length-value records in a device's debug data reply; the
			// parser below switches on them.
			final int CHIP_DATA_FUSES_LBITS = 1;
			final int CHIP_DATA_FUSES_EFUSE = 2;
			final int CHIP_DATA_FUSES_HFUSE = 3;
			final int CHIP_DATA_FUSES_LFUSE = 4;
			final int CHIP_DATA_RESET_SRC = 5;
			final int CHIP_DATA_MCUSR = 6;
			final int CHIP_DATA_INIT_DATA = 7;
			final int CHIP_DATA_SUPPLY_VOLTAGE = 8;
			final int CHIP_DATA_PWM_MAPPING = 9;
			final int CHIP_DATA_ERROR_LOG = 10;
			final int CHIP_DATA_TIMINGS = 11;
			final int CHIP_DATA_PULL_UPS = 12;
			final int CHIP_DATA_NR_OF_DETECTED_INPUTS = 13;
			final int CHIP_DATA_INPUT_MASK = 14;

			int numberOfDetectedInputs = 0;
			// Because there are 100 turns, the success count doubles as a percentage, which the
			// log line after the loop relies on.
			int communicationTestTurns = 100;
			// Set by an INPUT_MASK record and applied to TIMINGS samples. It is declared outside
			// the device loop, so a mask record must come before the timings, or the last device's
			// mask (or 0) is used.
			int inputMask = 0;

			if( (this.mode & MODE_FIND_DAMAGED_MODULES) > 0){
				logger.info("Suche beschädigte Module ... ");
				// The timeout stays at 0xff for this search. It is set back to 8 at the end of
				// the run.
				actionController.setTimeOut(0xff);
				actionController.sendcmd(Commands.FindDamagedModules(), actionController.CMD_LOCAL);
				// The reply length is taken as the number of damaged modules, one byte per module;
				// each byte is appended via the parser.
				String damagedModulesAddresses = actionController.receivedData;
				if (damagedModulesAddresses.length() == 0){
					statusText = "Keine beschädigten Module gefunden\n\n";
				} else {
					if (actionController.receivedData.length() == 1){
						statusText = String.format("%d", damagedModulesAddresses.length()) + " beschädigtes Modul gefunden\n\n";
					} else {
						statusText = String.format("%d", damagedModulesAddresses.length()) + " beschädigte Module gefunden\n\n";
					}
					ReceivedDataParser rdp = new ReceivedDataParser(damagedModulesAddresses);
					
					for (int i = 0; i < damagedModulesAddresses.length(); i++){
						statusText += rdp.getByte();
					}
				}
				logger.info("fertig\n");
			}

			if( (this.mode & MODE_COMMUNICATION_TEST) > 0){
				// This loop runs exactly once.
				for(int cntr = 0; cntr < 1; cntr++){
					int ok = 0;
					String result;
					Iterator iter = actionController.deviceMap.getAllDevices(false, false, true).iterator();
					while (iter.hasNext()) {
						Device devInTest = (Device) iter.next();
						int i = 0;
						ok = 0;
						actionController.progressBar.setValue(0);

						logger.info(String.format("Starte Kommunikationstest für Modul %s: ", devInTest.backRefAddress));
						for (i = 0; i < communicationTestTurns; i++){
							// A return value of 0 from sendcmd counts as a successful loopback;
							// the bar is advanced once per turn, so it ends at 100 per device.
							if (actionController.sendcmd(Commands.loopBackGenerateData(devInTest.backRefAddress, (byte)'0'), 1) == 0){
								ok++;
							}
							actionController.progressBar.setValue(actionController.progressBar.getValue() + 1);
						}
						logger.info(String.format("%d%%\n", ok));
						// With 100 turns: 99 or more is very good, 90 to 98 good, 80 to 89 bad,
						// below 80 an error; for example 95 gives " ... gut".
						if (ok >= communicationTestTurns * 0.99){
							result = " ... sehr gut";
						} else if(ok >= communicationTestTurns * 0.90){
							result = " ... gut";
						}else if(ok >= communicationTestTurns * 0.80){
							result = " ... schlecht";
						} else {
							result = " ... fehler";
						}
						statusText += String.format("%s: %d / %d%s\n", devInTest.getName(), ok, communicationTestTurns, result);
					}
				}
			}
			statusText += "\n";
			if( (this.mode & MODE_CHECK_DEVICES) > 0){
				actionController.setTimeOut(0xff);
				logger.info(db.KDictionary.getTranslation("Prüfe Geräte") + " ... <<");
				Iterator iter = actionController.deviceMap.getAllDevices(false, false, true).iterator();
				while (iter.hasNext()) {
					Device devInTest = (Device) iter.next();
					// In the exact startup mode only the device at address 1 is checked; a full
					// check (135) does not match, so it checks every device.
					if (mode == MODE_STARTUP_CHECK && devInTest.backRefAddress != 1){
						continue;
					}
					if (devInTest.getName().contains("Beschädigtes Modul")){
						continue;
					} else {
						statusText += String.format("%s (%02d)\n", devInTest.getName(), devInTest.backRefAddress);
					}
					String buffer = "";
					// Index 0 asks for all debug data in one reply. If that reply is empty, the
					// five basic items are requested one by one and concatenated in tag order.
					actionController.sendcmd(Commands.GetDebugData(devInTest.backRefAddress, 0), actionController.CMD_LOCAL);
					if (actionController.receivedData.length() > 0){
						buffer = actionController.receivedData;
					} else {
					actionController.sendcmd(Commands.GetDebugData(devInTest.backRefAddress, CHIP_DATA_FUSES_LBITS), actionController.CMD_LOCAL);
					buffer += actionController.receivedData;
					actionController.sendcmd(Commands.GetDebugData(devInTest.backRefAddress, CHIP_DATA_FUSES_EFUSE), actionController.CMD_LOCAL);
					buffer += actionController.receivedData;
					actionController.sendcmd(Commands.GetDebugData(devInTest.backRefAddress, CHIP_DATA_FUSES_HFUSE), actionController.CMD_LOCAL);
					buffer += actionController.receivedData;
					actionController.sendcmd(Commands.GetDebugData(devInTest.backRefAddress, CHIP_DATA_FUSES_LFUSE), actionController.CMD_LOCAL);
					buffer += actionController.receivedData;
					actionController.sendcmd(Commands.GetDebugData(devInTest.backRefAddress, CHIP_DATA_RESET_SRC), actionController.CMD_LOCAL);
					buffer += actionController.receivedData;
					}
					int i = 0;

					// The buffer is parsed as records only if it starts with 01 01 (an LBITS tag
					// of length 1) or 0f 06; any other content is shown as a raw hex dump.
					if (buffer.length() > 1
							&& ((buffer.charAt(0) == 0x01
									&& buffer.charAt(1) == 0x01)
									|| (buffer.charAt(0) == 0xf
											&& buffer.charAt(1) == 0x6))) {
						while(i < buffer.length()){
							// Each record is a tag byte, a length byte and then the value.
							// Single-byte tags consume one value byte and ignore the length.
							int tag = buffer.charAt(i++);
							int length = buffer.charAt(i++);
							switch (tag) {
							case CHIP_DATA_FUSES_LBITS:
								statusText += String.format("   ChipInfo: %s", Misc.b2a_hex(String.valueOf(buffer.charAt(i++))));
								break;
							case CHIP_DATA_FUSES_EFUSE:
								statusText += String.format("%s", Misc.b2a_hex(String.valueOf(buffer.charAt(i++))));
								break;
							case CHIP_DATA_FUSES_HFUSE:
								statusText += String.format("%s", Misc.b2a_hex(String.valueOf(buffer.charAt(i++))));
								break;
							case CHIP_DATA_FUSES_LFUSE:
								statusText += String.format("%s\n", Misc.b2a_hex(String.valueOf(buffer.charAt(i++))));
								break;
							case CHIP_DATA_RESET_SRC:
								statusText += String.format("   ResetInfo: %s", Misc.b2a_hex(String.valueOf(buffer.charAt(i++))));
								break;
							case CHIP_DATA_MCUSR:
								statusText += String.format("%s\n", Misc.b2a_hex(String.valueOf(buffer.charAt(i++))));
								break;
							case CHIP_DATA_INIT_DATA:
								{
									// The value holds three blocks of 2*ch bytes, and each channel
									// has a byte pair in every block; a byte b is shown as b/256*5
									// V. Example: length 12 gives ch = 2; for channel 2 the pairs
									// sit at i+2, i+6 and i+10, and a byte of 128 prints 2.50V.
									int ch = length / 6;
									statusText += "   Pegel:\n";
									for (int a = 0; a < ch; a++){
										statusText += String.format("      Kanal %d: ", a + 1);
										float f;	
										f = ( buffer.charAt(i + 2 * a + 0 * 2 * ch) / 256.0f ) * 5.0f;
										statusText += String.format("%2.2fV -", f);
										f = ( buffer.charAt(i + 2 * a + 0 * 2 * ch + 1) / 256.0f ) * 5.0f;
										statusText += String.format(" %2.2fV ", f);
										f = ( buffer.charAt(i + 2 * a + 1 * 2 * ch) / 256.0f ) * 5.0f;
										statusText += String.format("(%2.2fV -", f);
										f = ( buffer.charAt(i + 2 * a + 1 * 2 * ch + 1) / 256.0f ) * 5.0f;
										statusText += String.format(" %2.2fV |", f);
										f = ( buffer.charAt(i + 2 * a + 2 * 2 * ch) / 256.0f ) * 5.0f;
										statusText += String.format(" %2.2fV -", f);
										f = ( buffer.charAt(i + 2 * a + 2 * 2 * ch + 1) / 256.0f ) * 5.0f;
										statusText += String.format(" %2.2fV)", f);
										statusText += "\n";
									}
									i += 6 * ch;
								}
								break;
							case CHIP_DATA_SUPPLY_VOLTAGE:
								// The byte is consumed so that the index stays on the next record,
								// but nothing is appended for it.
								float voltage = buffer.charAt(i++);
								
								break;
							case CHIP_DATA_PWM_MAPPING:
								{
								PwmMappingTable mappingTable = new PwmMappingTable(buffer.substring(i, i + length));
								statusText += mappingTable.getPrettyPrint();
								i += length;
								}
								break;
							case CHIP_DATA_ERROR_LOG:
								statusText += String.format("   ErrorLog:\n");
								// The error list is rebuilt from this record. Each of the length
								// bytes is one code; codes 1 to 5 add a line to statusText and to
								// actionController.errors, and code 0 adds none.
								actionController.errors = "";
								String errorText = "";
								for(;length > 0; length--){
									switch (buffer.charAt(i)) {
									case 0x00:
										errorText = "";
										break;
									case 0x01:
										errorText = "Kanäle nicht kalibriert";
										break;
									case 0x02:
										errorText = "Nicht alle Kanäle angeschlossen";
										break;
									case 0x03:
										errorText = "Spannung zu niedrig";
										break;
									case 0x04:
										errorText = "Empfängerpegel außerhalb der Norm";
										break;
									case 0x05:
										errorText = "FailSafe aktiv";
										break;
									default:
										break;
									}
									if (!errorText.isEmpty()){
										statusText += "      " + errorText + "\n";
										actionController.errors += errorText + "\n";
									}
									i++;
								}
								break;
							case CHIP_DATA_TIMINGS:
								// Samples are 3 bytes each: the input state, then a 16-bit timer
								// (low byte at i+1, high byte at i+2) halved. Example: 05 10 02
								// gives (2*256+16)/2 = 264.0. The printed time is the difference
								// from the previous sample.
								int lastValue = 0;
								int currentValue = 0;
								float lastTimer = 0;
								int cntr = 0; 
								float timer;
								statusText += String.format("   Timings: ");
								// Rows 1 to 8 draw one input bit each, and row 0 shows the
								// interval lengths during which all inputs were low.
								String[] inputLevels = new String[8 + 1];
								inputLevels[0] = "         ";
								for(int itemp = 1; itemp <= 8; itemp++){
									inputLevels[itemp] = "      ___";
								}
								while(length > 0){
									
									timer  = buffer.charAt(i + 2) * 256;
									timer += buffer.charAt(i + 1);
									timer  /= 2.0f;
									currentValue = buffer.charAt(i) & inputMask;

									statusText += String.format("%2.2f: %02x; ", (timer - lastTimer), currentValue);

									// Chart segments start at the third sample. Each one draws the
									// previous sample's level over the time up to the current
									// sample.
									if (cntr >= 2){
										int checkMask = 1;
										int itemp = 0;
										for(itemp = 1; itemp <= 8; itemp++){
											if ((lastValue & checkMask) != 0){
												inputLevels[itemp] += String.format("--- %5.2f ---", (timer - lastTimer));
											} else {
												inputLevels[itemp] += String.format("_______________");
											}
											checkMask <<= 1;
										}
										if (lastValue == 0){
											inputLevels[0] += String.format("    %5.2f    ", (timer - lastTimer));
										} else {
											inputLevels[0] += String.format("               ", (timer - lastTimer));
										}
									}

									lastValue = currentValue;
									lastTimer = timer;
									i += 3;
									length -= 3;
									cntr++;
								}
								// Printed with bit 8 at the top and the gap row last.
								for(int itemp = 8; itemp >= 0; itemp--){
									statusText += "\n" + inputLevels[itemp];
								}
								statusText += "\n";
								
								break;
							case CHIP_DATA_PULL_UPS:
								statusText += String.format("   Pull Ups: %s\n", Misc.b2a_hex(String.valueOf(buffer.charAt(i++))));
								break;
							case CHIP_DATA_NR_OF_DETECTED_INPUTS:
								numberOfDetectedInputs = buffer.charAt(i++);
								statusText += String.format("   Verwendete Eingänge: %s\n", numberOfDetectedInputs);
								break;
							case CHIP_DATA_INPUT_MASK:
								inputMask = buffer.charAt(i++);
								statusText += String.format("   InputMask: %02x", inputMask);
								break;
							default:
								// Unknown tags are dumped as hex over their declared length, so
								// parsing can continue with the next record.
								statusText += "   " + Misc.b2a_hex(buffer.substring(i, i + length)) + "\n";
								i += length;
								break;
							}
						}
						
					} else {
						statusText += "   " + Misc.b2a_hex(buffer) + "\n";
					}
				}
			}
			// Runs even if no check step was selected.
			actionController.setTimeOut(8);
			logger.info("OK\n");

			// In the exact startup mode the connect box stays open.
			if (mode != MODE_STARTUP_CHECK) {
				actionController.connectBox.dispose();
			}
	}
}

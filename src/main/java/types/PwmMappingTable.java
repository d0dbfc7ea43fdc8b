/*
 * Splits a raw PWM mapping string of 7 characters per channel into PwmMapping objects and checks
 * them. It also rebuilds hex text in which another table's channels take over this table's values.
 * The raw string is kept unchanged and returned by getTableString(), and getPrettyPrint reads it
 * directly, character by character.
 */
package types;

import Control.Misc;

import java.util.ArrayList;

public class PwmMappingTable
{

	ArrayList<PwmMapping>	pmArray					= new ArrayList<PwmMapping>();
	String					pwmMappingString;
	int						numberOfChannels;

	/*
	 * *****************************************************************
	 * 
	 * Konstruktoren
	 */

	public PwmMappingTable(String pwmMappingTable)
	{
		pwmMappingString = pwmMappingTable;

		// Integer division, so trailing characters that do not fill a whole 7-character channel
		// are ignored.
		numberOfChannels = pwmMappingString.length() / 7;

		for (int i = 0; i < numberOfChannels; i++)
		{
			// Each PwmMapping receives the whole hex form and picks its own 14-digit slice by
			// index i.
			this.pmArray.add(new PwmMapping(Misc.b2a_hex(pwmMappingString), i));
		}
	}

	/*******************************************************************
	 * 
	 * isValid
	 * 
	 */

	public boolean isValid()
	{
		for (int i = 0; i < numberOfChannels; i++)
		{
			if (!this.pmArray.get(i).isValid())
			{
				return false;
			}
		}

		return true;
	}

	/********************************************************************
	 * 
	 * returniert einen linearen String zur normalen Abspeicherung
	 * 
	 */

	public String getTableString()
	{
		return this.pwmMappingString;
	}

	/********************************************************************
	 * 
	 * returniert einen linearen String zur normalen Abspeicherung
	 * mit Overwrite des PWM-Mappings aus dieser Tabelle
	 * 
	 */

	public String getTableString(PwmMappingTable pmt)
	{
		String returnString = "";

		PwmMapping pmParameter;
		PwmMapping pwmClass;

		// For each channel in pmt, the first entry here with the same channel is used when both
		// plus values are non-zero. Its flag and three values are copied into pmt's own PwmMapping
		// objects, so pmt is changed in place.
		for (int i = 0; i < pmt.numberOfChannels; i++)
		{
			pmParameter = pmt.pmArray.get(i);
			for (int index = 0; index < this.numberOfChannels; index++)
			{
				pwmClass = this.pmArray.get(index);
				if ((pmParameter.channel == pwmClass.channel) && (pmParameter.plus != 0) && (pwmClass.plus != 0))
				{
					pmParameter.inverted = pwmClass.inverted;
					pmParameter.plus = pwmClass.plus;
					pmParameter.minus = pwmClass.minus;
					pmParameter.middle = pwmClass.middle;
					break;
				}

			}


		}

		// Each channel becomes 14 hex digits: the channel with 0x10 added when inverted, then
		// plus, minus and middle, each low byte first. For example, plus 1500 (0x05DC) gives dc05.
		for (int i = 0; i < pmt.numberOfChannels; i++) {
			PwmMapping pm = pmt.pmArray.get(i);
			returnString += String.format("%02x", pm.channel | (pm.inverted ? 0x10 : 0x00));
			returnString += String.format("%02x%02x", pm.plus & 0xff, pm.plus >> 8);
			returnString += String.format("%02x%02x", pm.minus & 0xff, pm.minus >> 8);
			returnString += String.format("%02x%02x", pm.middle & 0xff, pm.middle >> 8);
		}

		return returnString;
	}

	/********************************************************************
	 * 
	 * Create an ASCII representation of this object
	 * 
	 */
	public String getPrettyPrint()
	{
		String statusText = "   Kanal Mapping:\n";

		int offset = 0;
		int numberOfChannels = pwmMappingString.length() / 7;
		for (int i = 0; i < numberOfChannels; i++)
		{
			statusText += String.format("      Kanal %d: ", i + 1);
			// Characters are read as byte values: the low nibble is the channel, and bits 0x30
			// mark inversion.
			int status = pwmMappingString.charAt(offset++);
			statusText += String.format(" (%d", status & 0x0f);
			if ((status & 0x30) > 0)
			{
				statusText += " - invers";
			}
			statusText += "): ";

			for (int j = 0; j < 3; j++) {
				// Each value is stored low byte first, then high byte; for example, characters
				// 0xDC and 0x05 give 1500.
				statusText += String.format("%4d ", 256 * pwmMappingString.charAt(offset + 1) + pwmMappingString.charAt(offset));
				offset += 2;
			}
			statusText += "\n";
		}

		return statusText;
	}
}

/*
 * Holds one PWM channel mapping: a channel number, an inverted flag and the plus, minus and middle
 * values. It is built either from hex text, where each output takes 14 characters, or from the
 * values directly, and getConfigString encodes it back as a flag byte followed by three
 * little-endian words. compareTo only separates equal from unequal, and isValid checks the values
 * against 500 to 2500.
 */
package types;

import Control.Misc;

/**
 * 
 *         Ein PWM Mapping kann als einzelnes Objekt gelten.
 * 
 */
public class PwmMapping implements Comparable, Cloneable
{
	public int	channel;
	public int	plus;
	public int	minus;
	public int	middle;
	public boolean	inverted;

	/*
	 * *****************************************************************
	 * 
	 * Konstruktoren
	 */

	public PwmMapping(String data, int output)
	{
		// Output n starts at character n*14: 2 hex digits for channel and flag, then 4 each for
		// plus, minus and middle. For example, output 2 reads at offsets 28, 30, 34 and 38.
		int offset = output * 14;
		int mapping = Misc.getByteValueOutOfString(data, offset);
		// The low six bits are the channel, and bit 0x40 is the inverted flag.
		channel = mapping & 0x3f;
		inverted = (mapping & 0x40) != 0;
		offset += 2;
		plus = Misc.getWordValueOutOfString(data, offset);
		offset += 4;
		minus = Misc.getWordValueOutOfString(data, offset);
		offset += 4;
		middle = Misc.getWordValueOutOfString(data, offset);
		offset += 4;
	}

	public PwmMapping(int channel, int plus, int minus, int middle, boolean inverted)
	{
		this.channel = channel;
		this.plus = plus;
		this.minus = minus;
		this.middle = middle;
		this.inverted = inverted;
	}

	/**
	 * Returns 0 when all five fields match and 1 otherwise, never a negative value, so it suits
	 * equality checks but not sorting.
	 */
	public int compareTo(Object o)
	{
		PwmMapping other = (PwmMapping) o;
		if (channel != other.channel)
		{
			return 1;
		}

		if (plus != other.plus)
		{
			return 1;
		}

		if (minus != other.minus)
		{
			return 1;
		}

		if (middle != other.middle)
		{
			return 1;
		}

		if (inverted != other.inverted)
		{
			return 1;
		}
		return 0;
	}

	public PwmMapping clone()
	{
		try
		{
			return (PwmMapping) super.clone();
		}

		catch (CloneNotSupportedException ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	/*******************************************************************
	 * 
	 * isValid: all values within 500..2500, an unset middle value counts as valid
	 * 
	 */

	public boolean isValid()
	{
		if (middle == 0)
		{
			return true;
		}

		if (middle > 2500 || middle < 500)
		{
			return false;
		}

		if (plus > 2500 || plus < 500)
		{
			return false;
		}

		if (minus > 2500 || minus < 500)
		{
			return false;
		}

		return true;
	}

	/*******************************************************************
	 * 
	 * Liefert die Konfigurationsdaten, die dem PIC Command entsprechen, i.e 7 Byte
	 * 
	 */

	public String getConfigString() {

		// Output configuration

		String temp = String.format("%02x", channel | (this.inverted ? 0x40 : 0x00));

		// PWM values

		temp += Misc.toLittleEndianWord(plus);
		temp += Misc.toLittleEndianWord(minus);
		temp += Misc.toLittleEndianWord(middle);
		return temp;
	}

	@Override
	public String toString()
	{
		return String.format("PwmMapping %d %d/%d/%d %s", channel, plus, minus, middle, inverted?"inverted":"not inverted");
	}
}

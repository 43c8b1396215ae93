package com.fenvavio.trueview.render;

import com.fenvavio.trueview.misc.AbstractExternal;

import java.math.BigInteger;

import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.debug.ui.memory.AbstractTableRendering;

/**
 * This simple renderer renders raw memory as binary.
 */
public class BinRendering extends AbstractTableRendering
{
	/**
	 * A private utility method that used to convert one byte to a char array
	 * A Byte has 8 bits.
	 * 
	 * @param aByte the byte to convert
	 * @return char[] that contains 8 characters
	 */
	private static char[] convertByteToCharArray(byte aByte)
	{
		char[] charArray = new char[8];

		// Widening sign-extends the byte, but only the low 8 bits are read, so -1 gives
		// "11111111".
		int val = aByte;
		// Fills from the rightmost slot, so the most significant bit comes first: 5 becomes
		// "00000101".
		for (int i = 7; i >= 0; i--) 
		{
			charArray[i] = (val & 0x01) == 0x01 ? '1' : '0';
			val >>= 1;
		}

		return charArray;
	}

	/**
	 * This method converts a byte array to binary format string
	 * 
	 * @param byteArray cannot be null
	 * @return the byteArray in the binary format string
	 */
	public static String convertByteArrayToBinString(byte[] byteArray)
	{
		StringBuilder strBuffer = new StringBuilder();
		for (int i = 0; i < byteArray.length; i++) 
		{
			char[] charArray = convertByteToCharArray(byteArray[i]);
			strBuffer.append(charArray);
		}

		return strBuffer.toString();
	}

	public BinRendering(String renderingId)
	{
		super(renderingId);
	}

	/**
	 * This method converts a binary format string to a byte array
	 * 
	 * @param str. The binary format string
	 * @param numBytes original size of byte array
	 * @return the byte array represented by the bin string
	 * @throws NumberFormatException
	 */
	public byte[] convertBinStringToByteArray(String str, int numBytes) throws NumberFormatException
	{

		// Empty input gives null, not a zero-length array.
		if (str.length() == 0) 
		{
			return null;
		}

		StringBuilder buf = new StringBuilder(str);
		// Left-pads with zeros to numBytes*8 characters, e.g. "101" for one byte becomes
		// "00000101". Longer input is not trimmed, and only its first numBytes*8 characters are
		// parsed.
		int requiredPadding = numBytes * getNumCharsPerByte() - str.length();
		while (requiredPadding > 0) 
		{
			buf.insert(0, "0"); //$NON-NLS-1$
			requiredPadding--;
		}

		byte[] bytes = new byte[numBytes];
		str = buf.toString();
		for (int i = 0; i < bytes.length; i++) 
		{
			String oneByte = str.substring(i * 8, (i * 8) + 8);
			// Any character other than 0 or 1 throws NumberFormatException.
			Integer number = Integer.valueOf(oneByte, 2);
			// Values above 127 are wrapped to two's complement: "11111111" is 255, and 255 - 256 =
			// -1.
			if (number.compareTo(Integer.valueOf(Byte.toString(Byte.MAX_VALUE))) > 0) 
			{
				//-128 to 127
				int temp = number.intValue();
				temp = temp - 256;
				String tempStr = Integer.toString(temp);
				Byte myByte = Byte.valueOf(tempStr);
				bytes[i] = myByte.byteValue();
			}
			else 
			{
				Byte myByte = Byte.valueOf(oneByte, 2);
				bytes[i] = myByte.byteValue();
			}
		}
		return bytes;
	}

	/**
	 * @see org.eclipse.debug.ui.memory.AbstractTableRendering#getBytes(java.lang.String, java.math.BigInteger, org.eclipse.debug.core.model.MemoryByte[], java.lang.String)
	 */
	@Override
	public byte[] getBytes(String dataType, BigInteger address, MemoryByte[] currentValues, String data)
	{
		// The length of currentValues decides how many bytes the string must encode.
		return convertBinStringToByteArray(data, currentValues.length);
	}

	/**
	 * @return number of characters per byte
	 */
	@Override
	public int getNumCharsPerByte()
	{
		return 8;
	}

	/**
	 * @see org.eclipse.debug.ui.memory.AbstractTableRendering#getString(java.lang.String, java.math.BigInteger, org.eclipse.debug.core.model.MemoryByte[])
	 */
	@Override
	public String getString(String dataType, BigInteger address, MemoryByte[] data)
	{
		StringBuilder strBuffer = new StringBuilder();
		// Unreadable bytes show the Debug UI padded-string preference in place of bits.
		String paddedStr = AbstractExternal.getPreferenceStoreString("org.eclipse.debug.ui.memory.paddedStr");

		for (int i = 0; i < data.length; i++) 
		{
			if (data[i].isReadable())
				strBuffer.append(new String(convertByteToCharArray((data[i].getValue()))));
			else
				strBuffer.append(paddedStr);

		}
		// Bit characters have no case, so lowercasing can only change the padded string.
		return strBuffer.toString().toLowerCase();
	}
}

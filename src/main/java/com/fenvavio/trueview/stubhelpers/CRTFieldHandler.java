/*
 * Reads and writes one bit field inside a register value given as a decimal or "0x" hex string.
 * The constructor parses a field spec such as "[7:4]" or "[3]" once into a shift, a width and two
 * masks. getValue and modifyValue then both use these.
 */
package com.fenvavio.trueview.stubhelpers;

import java.math.BigInteger;

public class CRTFieldHandler
{
	private final static int START = 0;
	private final static int END = 1;
	private final static int DECIMAL = 10;
	private final static int HEXADECIMAL = 16;
	private final static String EMPTY_STRING = "";
	private final static String HEX_PREFIX = "0x";
	private final static String FIELD_SPLITTER = "\\[|\\:|\\]";
	private BigInteger maskBit = BigInteger.ZERO;
	private int numBit = 0;
	private int shiftBit = 0;
	private BigInteger shiftedMask = BigInteger.ZERO;
	
	public CRTFieldHandler(String offsetString)
	{
		parseField(offsetString);
	}

	public int getIntValue(String sValue)
	{
		return getValue(sValue).intValue();
	}

	public int getNumBits()
	{
		return numBit;
	}

	private BigInteger getValue(String sValue)
	{
		BigInteger value = toBigInteger(sValue);
		BigInteger fieldValue = value.shiftRight(shiftBit).and(maskBit);
		return fieldValue;
	}

	public String modifyValue(int field, String currentValue)
	{
		return modifyValue(Integer.toString(field), currentValue);
	}
	public String modifyValue(String field, String currentValue)
	{
		BigInteger fieldValue = toBigInteger(field);
		fieldValue = fieldValue.and(maskBit);
		BigInteger shiftedFieldValue = fieldValue.shiftLeft(shiftBit);
		
		BigInteger oldValue = toBigInteger(currentValue);
		
		// Clears the field in the old value, then ORs in the new field after it is cut to the
		// width. For example, field 3 written into 0xff with "[7:4]" gives 0x0f | 0x30 = 0x3f.
		BigInteger maskedOldValue = oldValue.and(shiftedMask);
		BigInteger newValue = maskedOldValue.or(shiftedFieldValue);
		
		return new StringBuilder(HEX_PREFIX).append(newValue.toString(HEXADECIMAL)).toString();
	}

	private void parseField(String offset)
	{
		// Splitting "[7:4]" gives "", "7", "4". The leading empty piece is skipped below, and the
		// numbers fill START then END.
		String []fields = offset.split(FIELD_SPLITTER);
		int []bits = { -1, -1 };
		int j = 0;
		
		for (int i=0; i<fields.length; i++)
		{
			if (!fields[i].equals(EMPTY_STRING))
			{
				bits[j] = Integer.valueOf(fields[i]);				
				++j;
			}
		}
	
		// A one-number spec such as "[3]" leaves END unset, so the field becomes one bit wide at
		// that bit.
		if (bits[END] == -1)
			bits[END] = bits[START];	
	
		// For "[7:4]": shiftBit is 4, numBit is 8 - 4 = 4, maskBit is 0xf, and shiftedMask is
		// every bit except 4 to 7. The order of the two numbers does not matter.
		shiftBit = Math.min(bits[START], bits[END]);
		numBit = (Math.max(bits[START], bits[END]) + 1) - shiftBit;
		maskBit = BigInteger.ONE.shiftLeft(numBit).subtract(BigInteger.ONE);	
		shiftedMask = maskBit.shiftLeft(shiftBit).not();
	}
	
	public BigInteger toBigInteger(String sVal)
	{
		int radix = DECIMAL;
	
		// Only a lowercase "0x" prefix switches to radix 16. Any other text is parsed as decimal.
		if (sVal.startsWith(HEX_PREFIX))
		{
			sVal = sVal.substring(HEX_PREFIX.length());
			radix = HEXADECIMAL;
		}	
		
		return new BigInteger(sVal, radix);
	}
	
	public String toHexString(String sValue)
	{
		return new StringBuilder(HEX_PREFIX).append(getValue(sValue).toString(HEXADECIMAL)).toString();
	}

}

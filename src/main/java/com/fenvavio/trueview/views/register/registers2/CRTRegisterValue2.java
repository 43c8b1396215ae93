package com.fenvavio.trueview.views.register.registers2;

import com.fenvavio.debugcommon.stub.StubRegister;

import java.util.regex.Pattern;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * Wraps a StubRegister and renders its raw strings in the chosen display format; the debug-model
 * accessors return null or false.
 */
public class CRTRegisterValue2 implements IValue {

	private int displayFormat = HEX0X_FORMAT;

	StubRegister value;
	
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
	// alternate values
	public static final int ALT_VALUE = 		  1; // CRTDetailView
	public static final int NUMERIC_VALUE = 	  2; // CRTRegisterView
	
	public static final int BINARY_FORMAT = 		1; 
	public static final int DECIMAL_FORMAT = 		2;
	public static final int HEX_FORMAT =			3; // XML format field format
	public static final int HEX0X_FORMAT =			4; // CRT internal format
	public static final int FLOAT_FORMAT =			5; 
	public static final int UNSIGNED_DECIMAL_FORMAT =	6;  // XML format field format
	public static final int NATURAL_FORMAT =			7;  // XML format field format
	
	
	private static final String sBINARY = "0b"; //$NON-NLS-1$

	private static final String sDECIMAL = ""; //$NON-NLS-1$
	private static final String sHEX0X = "0x"; //$NON-NLS-1$
	private static final String sHEX = ""; //$NON-NLS-1$
	
	private static final int VALUE = 0;
	private static final String ZERO = "0";
		
	public CRTRegisterValue2(StubRegister value, int format) {
		this.value = value; 
		this.displayFormat = format;
	}

	/**
	 * Returns null for null input and the input unchanged when it cannot be parsed, so non-numeric
	 * register text is shown as is. E.g. "0x1F" in DECIMAL_FORMAT gives "31". The text is the
	 * stub's ("0x" hex or decimal), whatever the format it is shown in.
	 */
	public static String formatValue(String sval, int format) {
		if (sval == null)
			return null;
		int intVal=0;
		try {
			intVal = toInt(sval, 16);
		} catch (NumberFormatException e) {
			return sval;
		}
		return toString(intVal, format);
	}

	public static boolean isNumeric(String expression) {
		final String numeric = "(0x|\\+|\\-)?[0-9A-Fa-f]+"; // this allows 'x' in string - spurious
		return Pattern.matches(numeric, expression);
	}
	
	private static String padString(String s, int n,
			char c, boolean paddingLeft) {
		StringBuilder str = new StringBuilder(s);

		return str.toString();
	}

	public static int toInt(String sval, int radix) throws NumberFormatException{
		// The 0b prefix is stripped case-insensitively before parsing.
		if (sval.toLowerCase().startsWith(sBINARY)) {
			sval = sval.substring(sBINARY.length());
		}
		
		/*
		 * Long.parseLong returns 64 bit representation of negative integers, 
		 * whereas Long.decode throws exception on hex strings which are invalid Signed numbers
		 */
		long longVal = 0;
		// Binary text must go through parseLong, since Long.decode does not accept digits in base
		// 2.
		if (radix==2) {
				longVal = Long.parseLong(sval, radix); // handles binary and -ve decimal
		} else {
				longVal = Long.decode(sval);	// doesn't handle hex -ve numbers
		} 
		// The int cast keeps the low 32 bits, so "0xFFFFFFFF" becomes -1 and prints again as
		// 0xffffffff.
		return (int) (longVal & 0xFFFFFFFF);  // strip back to 32-bit
	}

	/**
	 * Convert int to String
	 * @param intVal
	 * @param format
	 */
	public static String toString(int intVal, int format) {
		String prefix = EMPTY_STRING;
		
		String converted;
		int padLen = 10;
		
		if (format == HEX_FORMAT) {
			prefix = sHEX;
			padLen = 8;
			converted = Integer.toHexString(intVal);
		} else if (format == HEX0X_FORMAT) {
			prefix = sHEX0X;
			padLen = 8;
			converted = Integer.toHexString(intVal);
		} else if (format == BINARY_FORMAT) {
			prefix = sBINARY;
			padLen = 32;
			converted = Integer.toBinaryString(intVal);
		} else if (format == FLOAT_FORMAT) {
			// Reinterprets the 32 bits as an IEEE 754 float: 0x3f800000 prints as "1.0".
			converted = Float.toString(Float.intBitsToFloat(intVal));
		} else {
			converted = Integer.toString(intVal);
		}
		// Lower-casing makes hex digits print as a-f.
		converted = (prefix  + padString(converted.toLowerCase(), padLen, '0', true));
		return 	converted;
	}

	public IDebugTarget getDebugTarget() {
		return null;
	}


	public ILaunch getLaunch() {
		return null;
	}

	public String getModelIdentifier() {

		return null;
	}

	public String getReferenceTypeName() throws DebugException {

		return null;
	}

	@Override
	public String getValueString() throws DebugException {
		// VALUE is 0, kept apart from ALT_VALUE and NUMERIC_VALUE.
		return getValueString(VALUE);
	}

	public String getValueString(int type) {
		String sValue = EMPTY_STRING;
		if (value==null)
			return sValue;
		
		switch (type) {
		
		case VALUE: {
			sValue = formatValue(value.getValue(), displayFormat) + sValue;
			break;
		}
			
		case ALT_VALUE: {
			// The alternate value follows the main value in brackets, and is left out when absent.
			String altValue = formatValue(value.getAltValue(), displayFormat);
			if (altValue == null)
				altValue = EMPTY_STRING;
			else
				altValue = "[" + altValue + "]";
			sValue = formatValue(value.getValue(), displayFormat) + altValue;
			break;
		}
		case NUMERIC_VALUE: {
			// Always hex with 0x regardless of the display format; "0" when there is no alternate
			// value.
			String numericValue = formatValue(value.getAltValue(), HEX0X_FORMAT);
			if (numericValue == null)
				sValue = ZERO;
			else
				sValue = numericValue;
		}

		}
		
		return sValue;
	}

	public IVariable[] getVariables() throws DebugException {

		return null;
	}

	public boolean hasVariables() throws DebugException {

		return false;
	}

	public boolean isAllocated() throws DebugException {

		return false;
	}

	public void setDisplayFormat(int displayFormat) {
		this.displayFormat = displayFormat;
	}

	public boolean update(StubRegister value) {
		StubRegister oldValue = this.value;
		this.value = value;
		// Counts as changed whenever no earlier value was held; otherwise StubRegister.equals
		// decides.
		boolean changed = true;
		if (oldValue!=null)
			changed = !oldValue.equals(this.value);
		
		return changed;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

}

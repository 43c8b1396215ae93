/*
 * Chooses the display format for a peripheral value by name and passes the stub entry and that
 * format to CRTRegisterValue2.
 */
package com.fenvavio.trueview.memory.peripheral;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterValue2;

public class PeripheralRegisterValue extends CRTRegisterValue2
{

	private static String[] formatNames = {"binary", "decimal", "hex", "hex0x", "unsigned_decimal"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private static int[] formats = {BINARY_FORMAT, DECIMAL_FORMAT, HEX_FORMAT, HEX0X_FORMAT, UNSIGNED_DECIMAL_FORMAT};

	/**
	 * Names are compared case-insensitively, by position, against formats; an unknown or null name
	 * gives HEX0X_FORMAT.
	 */
	private static int getFormat(String formatString) {
		for (int i = 0; i < formatNames.length; i++) {
			if (formatNames[i].equalsIgnoreCase(formatString)) {
				return formats[i];
			}
		}
		return HEX0X_FORMAT;
	}

	public PeripheralRegisterValue(StubRegister value, String format) {
		super(value, getFormat(format));
	}
}

/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.model.CVariableFormat: the formats a value can be
 * shown in.
 */
package org.eclipse.cdt.debug.core.model;

/**
 * A format to show a value in.
 */
public final class CVariableFormat {

	/** The value's own format: hex for addresses, decimal for numbers. */
	public static final CVariableFormat NATURAL = new CVariableFormat("natural");
	/** Binary digits. */
	public static final CVariableFormat BINARY = new CVariableFormat("binary");
	/** Decimal digits. */
	public static final CVariableFormat DECIMAL = new CVariableFormat("decimal");
	/** "0x" and hex digits. */
	public static final CVariableFormat HEXADECIMAL = new CVariableFormat("hexadecimal");

	private final String name;

	private CVariableFormat(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}

/*
 * Stand-in for CDT's org.eclipse.cdt.core.IAddressFactory: makes addresses from text.
 */
package org.eclipse.cdt.core;

/**
 * Makes target addresses from text.
 */
public interface IAddressFactory {

	/**
	 * @param address "0x" and hex digits, or decimal digits
	 * @return the address
	 * @throws NumberFormatException if the text is not a number in the target's address range
	 */
	IAddress createAddress(String address);
}

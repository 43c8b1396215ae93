/*
 * Stand-in for CDT's org.eclipse.cdt.core.IAddress: an address on the target.
 */
package org.eclipse.cdt.core;

/**
 * An address on the 32-bit target.
 */
public interface IAddress {

	/**
	 * @return the address as "0x" and eight hex digits, for example "0x00001158"
	 */
	String toHexAddressString();
}

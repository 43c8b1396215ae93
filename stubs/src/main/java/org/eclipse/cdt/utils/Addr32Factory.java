/*
 * Stand-in for CDT's org.eclipse.cdt.utils.Addr32Factory: makes 32-bit target addresses.
 */
package org.eclipse.cdt.utils;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.core.IAddressFactory;

/**
 * Makes 32-bit addresses.
 */
public class Addr32Factory implements IAddressFactory {

	private static final long LAST_ADDRESS = 0xFFFFFFFFL;

	/**
	 * @param address "0x" and hex digits, or decimal digits
	 * @return the address
	 * @throws NumberFormatException if the text is not a 32-bit number
	 */
	@Override
	public IAddress createAddress(String address) {
		boolean hex = address.trim().toLowerCase().startsWith("0x");
		return createAddress(address, hex ? 16 : 10);
	}

	/**
	 * @param address digits in the radix; with radix 16 a leading "0x" is allowed
	 * @param radix the radix
	 * @return the address
	 * @throws NumberFormatException if the text is not a 32-bit number
	 */
	public IAddress createAddress(String address, int radix) {
		String digits = address.trim();
		if (radix == 16 && digits.toLowerCase().startsWith("0x")) {
			digits = digits.substring(2);
		}
		long value = Long.parseLong(digits, radix);
		if (value < 0 || value > LAST_ADDRESS) {
			throw new NumberFormatException("Not a 32-bit address: " + address);
		}
		return new Addr32(value);
	}

	/** A 32-bit address. */
	private record Addr32(long value) implements IAddress {

		@Override
		public String toHexAddressString() {
			return String.format("0x%08x", value);
		}
	}
}

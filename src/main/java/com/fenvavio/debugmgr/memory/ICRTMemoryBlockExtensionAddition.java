package com.fenvavio.debugmgr.memory;

import java.math.BigInteger;

/**
 * Knowledge about the target's memory map that a CRTCDebugTarget uses for its memory blocks.
 */
public interface ICRTMemoryBlockExtensionAddition
{
	/**
	 * @param containsAddress an address
	 * @return the inclusive last address of the memory region that contains the address, or null
	 *         if no known region contains it
	 */
	BigInteger findEndOfMemoryBlock(BigInteger containsAddress);

	/**
	 * @param containsAddress an address
	 * @return true if the address lies within a peripheral
	 */
	boolean isPeripheralAddress(BigInteger containsAddress);
}

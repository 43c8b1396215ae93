/*
 * Memory block type that CRTCDebugTarget creates when it knows the end of the region holding the
 * start address; it only passes the start and the inclusive end on to CDT's CMemoryBlockExtension.
 */
package com.fenvavio.debugmgr.memory;

import java.math.BigInteger;

import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.internal.core.model.CMemoryBlockExtension;

/**
 * A memory block bounded to start..end: bytes past end are not readable.
 */
@SuppressWarnings("restriction")
public class CRTCMemoryBlockExtension extends CMemoryBlockExtension
{
	/**
	 * @param target the debug target
	 * @param expression the expression the block was created for
	 * @param start the first address
	 * @param end the inclusive last address
	 */
	public CRTCMemoryBlockExtension(CDebugTarget target, String expression, BigInteger start, BigInteger end)
	{
		super(target, expression, start, end);
	}
}

/*
 * Extends CDT's debug target with a store of objects keyed by class. put registers an object, such
 * as the StubCommandHandler from CRTDebugManager, and getAdapter returns it before asking CDT.
 * getExtendedMemoryBlock looks for a stored ICRTMemoryBlockExtensionAddition. If one is present,
 * it replaces CDT's block with one that ends where the region holding the block's start address
 * ends.
 */
package com.fenvavio.debugmgr.model;

import com.fenvavio.debugmgr.memory.CRTCMemoryBlockExtension;
import com.fenvavio.debugmgr.memory.ICRTMemoryBlockExtensionAddition;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IMemoryBlockExtension;

/**
 * A CDT debug target that also holds objects that other parts put on it, looked up by class
 * through getAdapter, and that bounds its memory blocks to the memory regions an
 * ICRTMemoryBlockExtensionAddition knows.
 */
@SuppressWarnings("restriction")
public class CRTCDebugTarget extends CDebugTarget
{
	/**
	 * A ConcurrentHashMap, so put and getAdapter need no extra locking; put throws on a null key
	 * or value.
	 */
	private final Map<Class<?>, Object> additions = new ConcurrentHashMap<Class<?>, Object>();

	/**
	 * Creates the target, suspended.
	 *
	 * @param launch the launch
	 * @param project the project
	 * @param program the program being debugged
	 * @param cdiTarget the CDI target over gdb's MI session
	 */
	public CRTCDebugTarget(ILaunch launch, IProject project, IPath program, Target cdiTarget)
	{
		super(launch, project, program, cdiTarget);
	}

	/**
	 * Stores an object that getAdapter returns for the given class.
	 *
	 * @param key the class
	 * @param value the object
	 */
	public void put(Class<?> key, Object value)
	{
		// A second put for the same class replaces the first.
		additions.put(key, value);
	}

	/**
	 * @return the object put for the class, else the base adapter
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter)
	{
		Object value = additions.get(adapter);
		if (value != null)
		{
			// cast throws ClassCastException if the stored object is not of the key's type,
			// because put does not check this.
			return adapter.cast(value);
		}
		return super.getAdapter(adapter);
	}

	/**
	 * @return a block bounded by the end of its memory region when the region is known, else the
	 *         base block
	 */
	@Override
	public IMemoryBlockExtension getExtendedMemoryBlock(String expression, Object context) throws DebugException
	{
		// The base block is created first to learn its start address.
		IMemoryBlockExtension block = super.getExtendedMemoryBlock(expression, context);
		Object addition = additions.get(ICRTMemoryBlockExtensionAddition.class);
		// The instanceof test also covers the case where nothing was stored.
		if (addition instanceof ICRTMemoryBlockExtensionAddition)
		{
			BigInteger start = block.getBigBaseAddress();
			BigInteger end = ((ICRTMemoryBlockExtensionAddition) addition).findEndOfMemoryBlock(start);
			// Null means no known region contains the address, and the base block is returned
			// unchanged.
			if (end != null)
			{
				// The base block is disposed because it is replaced and never reaches the caller.
				block.dispose();
				return new CRTCMemoryBlockExtension(this, expression, start, end);
			}
		}
		return block;
	}
}

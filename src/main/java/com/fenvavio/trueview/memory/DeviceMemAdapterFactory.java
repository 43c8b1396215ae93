/*
 * Hands out label adapters for memory blocks: if either label adapter type is requested for an
 * IMemoryBlockExtension, it returns a new DeviceMemLabelAdapter, and otherwise null.
 */
package com.fenvavio.trueview.memory;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.provisional.IAsynchronousLabelAdapter;

public class DeviceMemAdapterFactory implements IAdapterFactory
{
	@SuppressWarnings({ "rawtypes" })
	public Object getAdapter(Object adaptableObject, Class adapterType)
	{
		// Is this a CRTC memory block extension class ?
		if ((adapterType.equals(IAsynchronousLabelAdapter.class) || adapterType.equals(IElementLabelProvider.class))
				&& adaptableObject instanceof IMemoryBlockExtension)
			return new DeviceMemLabelAdapter();

		return null;
	}

	@SuppressWarnings({ "rawtypes" })
	public Class[] getAdapterList()
	{
		// These are the adapter types the platform's adapter manager will route to getAdapter.
		return new Class[] {IAsynchronousLabelAdapter.class, IElementLabelProvider.class};
	}
}

package com.fenvavio.trueview.render;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingTypeDelegate;

/**
 * An IMemoryRenderingTypeDelegate creates a renderer
 * which renders raw memory as Binary
 *
 */
public class BinRenderingTypeDelegate implements IMemoryRenderingTypeDelegate
{
	/**
	 * This method creates the renderer specified by renderingId
	 * 
	 * @param renderingId. The id of a memory rendering type.
	 * @see com.fenvavio.trueview.render.BinRendering
	 * 
	 * @return IMemoryRendering. Cannot be null
	 */
	public IMemoryRendering createRendering(String renderingId) throws CoreException
	{
		// Every call returns a new rendering. The renderingId is passed unchanged to
		// AbstractTableRendering.
		return new BinRendering(renderingId);
	}
}

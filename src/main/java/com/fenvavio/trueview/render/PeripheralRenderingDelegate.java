/*
 * Creates a fresh PeripheralRendering2 for the given id whenever the debug UI asks this rendering
 * type for an instance; the rendering receives its container and block later, through init.
 */
package com.fenvavio.trueview.render;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingTypeDelegate;

public class PeripheralRenderingDelegate implements IMemoryRenderingTypeDelegate {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.ui.memory.IMemoryRenderingTypeDelegate#createRendering(
	 * java.lang.String)
	 */
	public IMemoryRendering createRendering(String renderingId)
			throws CoreException {
		return new PeripheralRendering2(renderingId);
	}
}

/*
 * Factory for this rendering type: each createRendering call returns a new ChipRendering tagged
 * with the requested id.
 */
package com.fenvavio.trueview.render.chipview;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingTypeDelegate;

public class ChipRenderingDelegate implements IMemoryRenderingTypeDelegate {
	public IMemoryRendering createRendering(String id) throws CoreException {
		return new ChipRendering(id);
	}
}

package com.fenvavio.debugmgr.mi;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * A participant that the CRTDebugManager runs when a debug target of a launch starts.
 */
public interface ICRTDebugStartup
{
	/**
	 * Called once the target has been added to its launch.
	 *
	 * @param launch the launch
	 * @param target the debug target that has started
	 */
	void debugStartup(ILaunch launch, IDebugTarget target);
}

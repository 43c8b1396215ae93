/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.GDBProcess: gdb's process in the launch, whose
 * output is gdb's console text.
 */
package org.eclipse.cdt.debug.mi.core;

import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.RuntimeProcess;

/**
 * gdb's process in the launch; the console shows its session's console text, and terminating it
 * ends gdb.
 */
public class GDBProcess extends RuntimeProcess {

	private final Target target;

	/**
	 * Creates the process over the session's process view and adds it to the launch.
	 *
	 * @param launch the launch
	 * @param target the CDI target over gdb's MI session
	 * @param label the process label
	 */
	public GDBProcess(ILaunch launch, Target target, String label) {
		super(launch, target.getMISession().getSessionProcess(), label, null);
		this.target = target;
	}

	/**
	 * @return the CDI target, whose getMISession() is gdb's MI session
	 */
	public Target getTarget() {
		return target;
	}
}

/*
 * Stand-in for CDT's org.eclipse.cdt.debug.internal.core.CRegisterManager: the register groups of
 * a debug target, over the simulated target's core registers.
 */
package org.eclipse.cdt.debug.internal.core;

import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.internal.core.model.CRegister;
import org.eclipse.cdt.debug.internal.core.model.CRegisterGroup;
import org.eclipse.cdt.debug.internal.core.model.CStackFrame;
import org.eclipse.cdt.debug.internal.core.model.CThread;
import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IThread;

/**
 * The register groups of a debug target: one group, "Main", with the target's core registers in
 * gdb's order and names.
 */
public class CRegisterManager {

	private final CDebugTarget target;
	private CRegisterGroup main = null;
	private CStackFrame frame = null;

	/**
	 * @param target the debug target
	 */
	public CRegisterManager(CDebugTarget target) {
		this.target = target;
	}

	/**
	 * @param frame a stack frame of the target
	 * @return the register groups; for a frame of a new suspension the registers first take their
	 *         values at it, for hasValueChanged
	 * @throws DebugException never here: the simulated target's registers are always readable
	 */
	public synchronized IRegisterGroup[] getRegisterGroups(CStackFrame frame) throws DebugException {
		if (main == null) {
			String[] names = ((Target) target.getCDITarget()).getMISession().getSimulatedTarget().getCoreRegisterNames();
			// CDT builds its groups from the debugger's register groups and the user's saved
			// groups; this stub always makes one group from the simulated target's register names.
			main = new CRegisterGroup(target, "Main", names);
		}
		else if (frame != this.frame) {
			for (CRegister register : main.getRegisters()) {
				register.update();
			}
		}
		this.frame = frame;
		return new IRegisterGroup[] { main };
	}

	/**
	 * @return the stack frame of the suspended thread, or null while the target runs
	 */
	public CStackFrame getCurrentFrame() {
		IThread[] threads = target.getThreads();
		return (threads.length > 0) ? ((CThread) threads[0]).getTopStackFrame() : null;
	}
}

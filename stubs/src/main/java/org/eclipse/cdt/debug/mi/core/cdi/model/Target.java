/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.cdi.model.Target: the CDI target of a gdb/MI
 * session, whose run state is the simulated target's.
 */
package org.eclipse.cdt.debug.mi.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.ICDISession;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.cdi.EventManager;

/**
 * The CDI target of a gdb/MI session.
 */
public class Target implements ICDITarget {

	private final MISession miSession;
	private final EventManager eventManager = new EventManager();
	private final ICDISession session = () -> eventManager;

	/**
	 * @param miSession gdb's MI session
	 */
	public Target(MISession miSession) {
		this.miSession = miSession;
	}

	/**
	 * @return gdb's MI session
	 */
	public MISession getMISession() {
		return miSession;
	}

	/**
	 * @return the CDI session, whose event manager is an EventManager
	 */
	public ICDISession getSession() {
		return session;
	}

	/**
	 * @return true while the simulated target is halted
	 */
	public boolean isSuspended() {
		// This reads the simulated target's halt state. CDT's Target asks the state of gdb's
		// inferior instead.
		return miSession.getSimulatedTarget().isSuspended();
	}

	/**
	 * @return this target
	 */
	@Override
	public ICDITarget getTarget() {
		return this;
	}
}

/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.ICDISession: the debugger session, here only
 * the holder of its event manager.
 */
package org.eclipse.cdt.debug.core.cdi;

/**
 * A debugger session.
 */
public interface ICDISession {

	/**
	 * @return the manager of the session's CDI event listeners
	 */
	ICDIEventManager getEventManager();
}

/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.event.ICDIEventListener: gets CDI events.
 */
package org.eclipse.cdt.debug.core.cdi.event;

/**
 * Gets the debugger's events.
 */
public interface ICDIEventListener {

	/**
	 * @param events the events, in the order they happened
	 */
	void handleDebugEvents(ICDIEvent[] events);
}

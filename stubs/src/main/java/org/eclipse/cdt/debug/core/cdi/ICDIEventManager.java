/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.ICDIEventManager: the listeners of a session's
 * CDI events.
 */
package org.eclipse.cdt.debug.core.cdi;

import org.eclipse.cdt.debug.core.cdi.event.ICDIEventListener;

/**
 * Keeps the listeners that get a session's CDI events.
 */
public interface ICDIEventManager {

	/**
	 * @param listener the listener to add
	 */
	void addEventListener(ICDIEventListener listener);

	/**
	 * @param listener the listener to remove
	 */
	void removeEventListener(ICDIEventListener listener);
}

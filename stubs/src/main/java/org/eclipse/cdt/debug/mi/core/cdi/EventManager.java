/*
 * Stand-in for CDT's CDI event manager of the gdb/MI session (org.eclipse.cdt.debug.mi.core.cdi):
 * keeps the CDI event listeners and sends them events.
 */
package org.eclipse.cdt.debug.mi.core.cdi;

import org.eclipse.cdt.debug.core.cdi.ICDIEventManager;
import org.eclipse.cdt.debug.core.cdi.event.ICDIEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDIEventListener;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;

/**
 * Keeps the CDI event listeners of a session.
 */
public class EventManager implements ICDIEventManager {

	private final ListenerList<ICDIEventListener> listeners = new ListenerList<ICDIEventListener>();

	@Override
	public void addEventListener(ICDIEventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeEventListener(ICDIEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sends events to each listener, in the caller's thread; a failing listener is logged.
	 *
	 * @param events the events
	 */
	public void fireEvents(ICDIEvent[] events) {
		for (ICDIEventListener listener : listeners) {
			SafeRunner.run(() -> listener.handleDebugEvents(events));
		}
	}
}

/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.event.ICDIEvent: an event of the debugger.
 */
package org.eclipse.cdt.debug.core.cdi.event;

import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;

/**
 * An event of the debugger.
 */
public interface ICDIEvent {

	/**
	 * @return the object the event is about
	 */
	ICDIObject getSource();
}

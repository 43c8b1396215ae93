/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.event.ICDIResumedEvent: the target has resumed.
 */
package org.eclipse.cdt.debug.core.cdi.event;

/**
 * The event that the target has resumed.
 */
public interface ICDIResumedEvent extends ICDIEvent {
}

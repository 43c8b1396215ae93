/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.event.ICDISuspendedEvent: the target has suspended.
 */
package org.eclipse.cdt.debug.core.cdi.event;

/**
 * The event that the target has suspended.
 */
public interface ICDISuspendedEvent extends ICDIEvent {
}

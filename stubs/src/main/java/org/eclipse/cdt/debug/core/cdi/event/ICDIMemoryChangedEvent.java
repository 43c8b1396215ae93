/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.event.ICDIMemoryChangedEvent: target memory was written.
 */
package org.eclipse.cdt.debug.core.cdi.event;

/**
 * The event that target memory was written.
 */
public interface ICDIMemoryChangedEvent extends ICDIEvent {
}

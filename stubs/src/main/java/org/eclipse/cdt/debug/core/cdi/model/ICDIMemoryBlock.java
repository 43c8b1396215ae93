/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIMemoryBlock: a block of target
 * memory, the source of memory-changed events.
 */
package org.eclipse.cdt.debug.core.cdi.model;

/**
 * A block of target memory.
 */
public interface ICDIMemoryBlock extends ICDIObject {
}

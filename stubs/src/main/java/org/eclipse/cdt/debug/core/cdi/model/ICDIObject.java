/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIObject: an object of the debugger.
 */
package org.eclipse.cdt.debug.core.cdi.model;

/**
 * An object of the debugger.
 */
public interface ICDIObject {

	/**
	 * @return the target the object belongs to
	 */
	ICDITarget getTarget();
}

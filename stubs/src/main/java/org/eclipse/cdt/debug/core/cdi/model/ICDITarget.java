/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDITarget: the debugger's target.
 */
package org.eclipse.cdt.debug.core.cdi.model;

/**
 * The debugger's target; its getTarget() is itself.
 */
public interface ICDITarget extends ICDIObject {
}

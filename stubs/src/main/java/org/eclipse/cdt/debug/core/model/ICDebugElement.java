/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.model.ICDebugElement: an element of the C debug
 * model.
 */
package org.eclipse.cdt.debug.core.model;

import org.eclipse.debug.core.model.IDebugElement;

/**
 * An element of the C debug model.
 */
public interface ICDebugElement extends IDebugElement {
}

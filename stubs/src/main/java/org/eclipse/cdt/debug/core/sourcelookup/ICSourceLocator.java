/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.sourcelookup.ICSourceLocator: a source locator
 * that finds a source element by file name.
 */
package org.eclipse.cdt.debug.core.sourcelookup;

import org.eclipse.debug.core.model.ISourceLocator;

/**
 * Finds source files.
 */
public interface ICSourceLocator extends ISourceLocator {

	/**
	 * @param fileName a file name as the debugger reports it
	 * @return the source element (for example an IFile or an IStorage), or null if not found
	 */
	Object findSourceElement(String fileName);
}

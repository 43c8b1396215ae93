/*
 * Stand-in for CDT's org.eclipse.cdt.core.model.ITranslationUnit: a C source file that a source
 * locator may find.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.IPath;

/**
 * A C source file.
 */
public interface ITranslationUnit {

	/**
	 * @return the file's location in the file system
	 */
	IPath getLocation();
}

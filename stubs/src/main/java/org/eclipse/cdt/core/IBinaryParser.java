/*
 * Stand-in for CDT's org.eclipse.cdt.core.IBinaryParser: here only the holder of IBinaryObject,
 * the program file being debugged.
 */
package org.eclipse.cdt.core;

import org.eclipse.core.runtime.IPath;

/**
 * Binary files.
 */
public interface IBinaryParser {

	/**
	 * A binary file, such as the program being debugged.
	 */
	interface IBinaryObject {

		/**
		 * @return the file's path
		 */
		IPath getPath();
	}
}

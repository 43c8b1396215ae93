/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.CDebugCorePlugin: the C debug model's identifier
 * and its error log.
 */
package org.eclipse.cdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * The C debug model's identifier and log.
 */
public class CDebugCorePlugin {

	/**
	 * CDT gives its bundle's own id, org.eclipse.cdt.debug.core; this stub gives a fixed id of its
	 * own.
	 */
	private static final String ID = "trueview.stubs";

	/**
	 * @return the identifier of the bundle that holds the C debug model
	 */
	public static String getUniqueIdentifier() {
		return ID;
	}

	/**
	 * Writes an error to the platform log.
	 *
	 * @param t the error; a CoreException is logged with its own status
	 */
	public static void log(Throwable t) {
		IStatus status = (t instanceof CoreException ce) ? ce.getStatus()
				: new Status(IStatus.ERROR, ID, String.valueOf(t.getMessage()), t);
		Platform.getLog(CDebugCorePlugin.class).log(status);
	}
}

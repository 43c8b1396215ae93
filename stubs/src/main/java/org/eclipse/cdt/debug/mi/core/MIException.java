/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.MIException: a failed gdb/MI command.
 */
package org.eclipse.cdt.debug.mi.core;

/**
 * A gdb/MI command failed: gdb answered ^error, did not answer, or has exited.
 */
public class MIException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the reason, such as gdb's error message
	 */
	public MIException(String message) {
		super(message);
	}
}

/*
 * Checked exception that carries either the stub's error text for a register entry or a message
 * about a reply line that could not be parsed.
 */
package com.fenvavio.debugcommon.stub;

/**
 * An error the debug stub reported for a register entry, or a reply line that could not be parsed.
 */
public class StubRegisterException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the stub's error text
	 */
	public StubRegisterException(String message) {
		super(message);
	}
}

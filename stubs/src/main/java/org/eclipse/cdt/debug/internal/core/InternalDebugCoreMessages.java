/*
 * Stand-in for CDT's org.eclipse.cdt.debug.internal.core.InternalDebugCoreMessages: the C debug
 * model's message texts.
 */
package org.eclipse.cdt.debug.internal.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The C debug model's message texts.
 */
public class InternalDebugCoreMessages {

	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle("org.eclipse.cdt.debug.internal.core.InternalDebugCoreMessages");

	/**
	 * @param key the message key
	 * @return the message, or the key between '!' if there is none
	 */
	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		}
		catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}

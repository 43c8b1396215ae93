/*
 * Maps keys to localized texts of this package through one bundle that is loaded when the class is
 * first used; a missing key becomes visible marked text rather than an exception.
 */
package com.fenvavio.trueview.memory.peripheral;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Accessor for the texts in this package's messages.properties.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.fenvavio.trueview.memory.peripheral.messages"; //$NON-NLS-1$

	/**
	 * If the bundle cannot be found, this initializer throws and the class cannot be used at all.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Returns the text stored under a key.
	 *
	 * @param key the key in messages.properties
	 * @return the text, or the key between '!' characters when the bundle has no such key
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A key "name" with no entry yields "!name!", so the gap stands out in the UI.
			return '!' + key + '!';
		}
	}
}

/*
 * Static-only facade that passes each key lookup to Messages, so the DeviceMemHandler texts and
 * the Messages texts come from the same bundle.
 */
package com.fenvavio.trueview.memory;

/**
 * Accessor for the DeviceMemHandler texts in this package's messages.properties, a file it shares
 * with {@link Messages}.
 */
public class InternalDebugCoreMessages
{
	private InternalDebugCoreMessages()
	{
	}

	/**
	 * Returns the text stored under a key.
	 *
	 * @param key the key in messages.properties
	 * @return the text, or the key between '!' characters when the bundle has no such key
	 */
	public static String getString(String key)
	{
		return Messages.getString(key);
	}
}

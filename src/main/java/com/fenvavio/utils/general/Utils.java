/*
 * Static helpers without shared state: word wrapping of text, checks of the operating system name,
 * and locating files in the bundle's config folder.
 */
package com.fenvavio.utils.general;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Static text, platform and configuration helpers.
 */
public class Utils
{
	private static final String CONFIG_PATH = "config/"; //$NON-NLS-1$

	/**
	 * Breaks text into lines of at most width characters, at spaces. A word longer than width
	 * stays whole on its own line; existing line breaks are kept.
	 *
	 * @param text the text, may be null
	 * @param width the maximum line length
	 * @return the wrapped text, null for null
	 */
	public static String wrapText(String text, int width)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder();
		// The limit -1 keeps trailing empty strings, so "a\n" yields ["a", ""] and the final line
		// break survives.
		for (String line : text.split("\n", -1)) //$NON-NLS-1$
		{
			if (result.length() > 0)
			{
				result.append('\n');
			}
			int lineLength = 0;
			// split drops trailing empty strings, and two spaces in a row give an empty word that
			// is appended as one extra space.
			for (String word : line.split(" ")) //$NON-NLS-1$
			{
				// Example with width 10 and "aaaa bbbb cccc": bbbb fits (4 + 1 + 4 = 9), cccc
				// would reach 14, so the result is "aaaa bbbb\ncccc". lineLength > 0 keeps an
				// over-long first word from getting an empty line before it.
				if (lineLength > 0 && lineLength + 1 + word.length() > width)
				{
					result.append('\n');
					lineLength = 0;
				}
				else if (lineLength > 0)
				{
					result.append(' ');
					lineLength++;
				}
				result.append(word);
				// A word wider than width still gets appended whole, so such a line may exceed
				// width.
				lineLength += word.length();
			}
		}
		return result.toString();
	}

	/**
	 * @return true when the os.name system property names Windows
	 */
	public static boolean isWindows()
	{
		// The "" default avoids a NullPointerException when os.name is not set.
		return System.getProperty("os.name", "").startsWith("Windows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return true when the os.name system property is Windows XP
	 */
	public static boolean isWindowsXP()
	{
		// Exact match, so any other Windows version gives false.
		return "Windows XP".equals(System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the file config/&lt;name&gt; of the product's config folder, which ships in the
	 * plug-in bundle (extracted to a local file when the bundle is a jar).
	 *
	 * @param name the file name inside the config folder
	 * @return the file, or null when the bundle has no such entry
	 */
	public static File getConfigFile(String name)
	{
		Bundle bundle = FrameworkUtil.getBundle(Utils.class);
		// Example: name "board.xml" looks up the entry "config/board.xml".
		URL entry = bundle == null ? null : bundle.getEntry(CONFIG_PATH + name);
		if (entry == null)
		{
			return null;
		}
		try
		{
			// toFileURL gives a file: URL for the entry, extracting it to a local file when the
			// bundle is packed, so callers get a real file.
			return new File(FileLocator.toFileURL(entry).getPath());
		}
		catch (IOException e)
		{
			// A failed conversion is treated like a missing entry.
			return null;
		}
	}
}

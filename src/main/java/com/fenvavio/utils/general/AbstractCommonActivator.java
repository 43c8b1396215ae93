/*
 * Shared base of the UI plug-in activators. start runs the platform start and then the subclass
 * hook. Images are taken from icons/<key>.png in the bundle and registered in the plug-in's image
 * registry the first time a key is asked for. Tracing prints to standard output only when the
 * platform runs in debug mode with the plug-in's debug option on. Log entries go to the plug-in's
 * log. Configuration values come from config/product.properties in the bundle, read once into a
 * lazily built Properties object and parsed per call as text, int or boolean.
 */
package com.fenvavio.utils.general;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Common base of the plug-in activators: images from the bundle's icons folder, tracing, logging to
 * the plug-in's log and the product configuration (config/product.properties in the bundle).
 */
public abstract class AbstractCommonActivator extends AbstractUIPlugin
{
	/**
	 * Folder and extension wrapped around an image key to form the bundle entry path.
	 */
	private static final String ICONS_PATH = "icons/"; //$NON-NLS-1$
	private static final String ICONS_EXT = ".png"; //$NON-NLS-1$
	/**
	 * Bundle-relative path of the product configuration; it is read by getConfig.
	 */
	private static final String CONFIG_ENTRY = "config/product.properties"; //$NON-NLS-1$

	/** The product configuration, read on first use. */
	private Properties config = null;

	/**
	 * Starts the plug-in, then calls the {@link #post_start(BundleContext)} hook.
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		// The superclass start runs first so that the bundle, the log and the image registry are
		// ready when the subclass hook uses them.
		super.start(context);
		post_start(context);
	}

	/**
	 * Hook called at the end of {@link #start(BundleContext)}, once the plug-in is started.
	 *
	 * @param context the bundle context
	 */
	public abstract void post_start(BundleContext context);

	/**
	 * Puts the image icons/&lt;key&gt;.png of this bundle into the image registry under key. A key
	 * whose file is missing is not registered.
	 *
	 * @param key the image key, also the icon's file name without extension
	 */
	protected void declareImage(String key)
	{
		// Example: the key "run" looks up "icons/run.png" in this bundle.
		URL url = getBundle().getEntry(ICONS_PATH + key + ICONS_EXT);
		if (url != null)
		{
			// The registry holds only the descriptor here; it creates the Image itself on the
			// first get.
			getImageRegistry().put(key, ImageDescriptor.createFromURL(url));
		}
	}

	/**
	 * Returns the image registered under key, declaring icons/&lt;key&gt;.png first when the key was
	 * never declared.
	 *
	 * @param key the image key
	 * @return the image, or null when the bundle has no such icon
	 */
	public Image getImage(String key)
	{
		// Going through getImageDescriptor declares an unknown key first, so registry.get finds a
		// descriptor and can create the image; without an icon the result is null.
		return getImageDescriptor(key) == null ? null : getImageRegistry().get(key);
	}

	/**
	 * Returns the image descriptor registered under key, declaring icons/&lt;key&gt;.png first when
	 * the key was never declared.
	 *
	 * @param key the image key
	 * @return the descriptor, or null when the bundle has no such icon
	 */
	public ImageDescriptor getImageDescriptor(String key)
	{
		ImageRegistry registry = getImageRegistry();
		// Declaring only unknown keys is needed because the registry refuses a second put under a
		// key it already holds.
		if (registry.getDescriptor(key) == null)
		{
			declareImage(key);
		}
		// Read again after declaring; it stays null when the icon is missing, so such a key is
		// looked up in the bundle on every call.
		return registry.getDescriptor(key);
	}

	/**
	 * @return the symbolic name of the plug-in's bundle
	 */
	public String getPluginID()
	{
		return getBundle().getSymbolicName();
	}

	/**
	 * @return true when the platform runs in debug mode and the option &lt;plugin id&gt;/debug is on
	 */
	public boolean isTracing()
	{
		// getDebugOption returns null for an unset option, and "true".equalsIgnoreCase(null) is
		// false, so tracing stays off. Example: the option "<plugin id>/debug=TRUE" with the
		// platform in debug mode turns it on.
		return Platform.inDebugMode() && "true".equalsIgnoreCase(Platform.getDebugOption(getPluginID() + "/debug")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Prints the message to standard output when tracing is on.
	 *
	 * @param message the trace text
	 */
	public void trace(String message)
	{
		if (isTracing())
		{
			// Each line is prefixed with the bundle's symbolic name, so the output of several
			// plug-ins can be told apart.
			System.out.println(getPluginID() + ": " + message); //$NON-NLS-1$
		}
	}

	/**
	 * Prints the exception's stack trace to standard output when tracing is on.
	 *
	 * @param e the exception
	 */
	public void trace(Throwable e)
	{
		if (isTracing())
		{
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Writes an information entry with the exception to the plug-in's log.
	 *
	 * @param message the text of the entry
	 * @param e the exception, may be null
	 */
	public void log(String message, Throwable e)
	{
		// Logged at INFO level, not as an error, so it does not show as a failure in the log.
		getLog().log(new Status(IStatus.INFO, getPluginID(), message, e));
	}

	/**
	 * Writes an error entry to the plug-in's log (shown in the Error Log view).
	 *
	 * @param message the error text
	 */
	public void reportError(String message)
	{
		getLog().log(new Status(IStatus.ERROR, getPluginID(), message));
	}

	/**
	 * Writes an error entry for the exception to the plug-in's log (shown in the Error Log view).
	 *
	 * @param e the exception
	 */
	public void reportException(Throwable e)
	{
		// Falls back to toString when the exception carries no message, so the entry shows at
		// least the exception class, for example "java.lang.NullPointerException".
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		getLog().log(new Status(IStatus.ERROR, getPluginID(), message, e));
	}

	/**
	 * @param key the configuration key
	 * @param def the default
	 * @return the key's value in the product configuration, or def when it is not set
	 */
	public String getConfigResource(String key, String def)
	{
		// A key absent from the file, or any key when the file is missing, returns def.
		return getConfig().getProperty(key, def);
	}

	/**
	 * @param key the configuration key
	 * @param def the default
	 * @return the key's value (decimal or 0x hex), or def when it is not set or not a number
	 */
	public int getConfigResource(String key, int def)
	{
		String value = getConfig().getProperty(key);
		try
		{
			// Integer.decode accepts decimal, "0x" or "#" hex and a leading 0 as octal: " 0x1F "
			// gives 31, and "010" gives 8, not 10.
			return value == null ? def : Integer.decode(value.trim());
		}
		catch (NumberFormatException e)
		{
			// An empty value, a value out of int range or text such as "abc" also falls back to
			// def.
			return def;
		}
	}

	/**
	 * @param key the configuration key
	 * @param def the default
	 * @return true when the key's value is "true" (any case), def when it is not set
	 */
	public boolean getConfigResource(String key, boolean def)
	{
		String value = getConfig().getProperty(key);
		// Any value other than "true" in any case gives false even when def is true: "yes" gives
		// false.
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	/**
	 * Reads config/product.properties from the bundle once; a missing file gives an empty
	 * configuration.
	 */
	private synchronized Properties getConfig()
	{
		// Synchronized, so concurrent first calls load the file only once.
		if (config == null)
		{
			// Assigned before loading, so a missing or unreadable file leaves an empty or partly
			// filled configuration that is never read again.
			config = new Properties();
			URL url = getBundle().getEntry(CONFIG_ENTRY);
			if (url != null)
			{
				try (InputStream in = url.openStream())
				{
					config.load(in);
				}
				catch (IOException e)
				{
					// A read failure is logged as an error and not thrown, so the callers simply
					// get their defaults.
					reportException(e);
				}
			}
		}
		return config;
	}
}

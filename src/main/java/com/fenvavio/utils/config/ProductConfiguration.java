/*
 * Loads numbered PNG images from the plug-in bundle on demand and keeps them in a static cache
 * keyed by number. Access is synchronized, so concurrent callers share one image per number.
 */
package com.fenvavio.utils.config;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Product-wide settings shipped with the plug-in: the product images icons/product&lt;n&gt;.png.
 */
public class ProductConfiguration
{
	/** Images created so far, by number; they live as long as the plug-in. */
	private static final Map<Integer, Image> images = new HashMap<Integer, Image>();

	/**
	 * Returns the product image number n (1: ChipView logo, 2: dialog title image), created once
	 * from icons/product&lt;n&gt;.png of the plug-in bundle.
	 *
	 * @param n the image number
	 * @return the image, or null when the bundle has no such icon
	 */
	public static synchronized Image getProductImage(int n)
	{
		// A cached image is reused until it has been disposed.
		Image image = images.get(n);
		// A disposed image, for example one whose display has gone, is created again from the file
		// instead of handing out an unusable handle.
		if (image == null || image.isDisposed())
		{
			// The bundle is null when this class was not loaded by an OSGi framework; the result
			// is then null.
			Bundle bundle = FrameworkUtil.getBundle(ProductConfiguration.class);
			// Example: n = 2 looks up the entry "icons/product2.png".
			URL url = bundle == null ? null : bundle.getEntry("icons/product" + n + ".png"); //$NON-NLS-1$ //$NON-NLS-2$
			// With false, createImage returns null instead of a placeholder image when the data
			// cannot be read.
			image = url == null ? null : ImageDescriptor.createFromURL(url).createImage(false);
			// A null is stored as well; because null fails the cache check, a missing icon is
			// looked up again on every call.
			images.put(n, image);
		}
		return image;
	}
}

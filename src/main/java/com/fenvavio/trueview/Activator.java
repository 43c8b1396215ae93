package com.fenvavio.trueview;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.debugmgr.memory.CRTCMemoryBlockExtension;
import com.fenvavio.trueview.memory.DeviceMemAdapterFactory;
import com.fenvavio.trueview.memory.PeripheralMemoryBlockExtension;
import com.fenvavio.utils.general.AbstractCommonActivator;

import org.eclipse.cdt.debug.internal.core.model.CMemoryBlockExtension;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageRegistry;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */

public class Activator extends AbstractCommonActivator
{
	/**
	 * Set by the constructor, so getDefault returns null until the framework has created the
	 * plug-in instance.
	 */
	private static Activator instance = null;

	/**
	 * Returns the shared instance.
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return instance;
	}

	/**
	 * The constructor
	 */
	public Activator() {
		instance = this;
	}

	/**
	 * Each key is passed to declareImage, so labels can later fetch images by these peripheral
	 * type names and extension names.
	 */
	protected void initializeImageRegistry(ImageRegistry reg) {

		// Read the peripheral files images.
		declareImage(XMLPeripheral.sTYPE_FIELD);
		declareImage(XMLPeripheral.sTYPE_REGISTER);
		declareImage(XMLPeripheral.sTYPE_GROUP);
		declareImage(XMLPeripheral.sTYPE_PERIPHERAL);
		declareImage(XMLPeripheral.sGENTYPE_PERIPHERALS);
		declareImage(XMLPeripheral.sGENTYPE_MEMORY);
		declareImage(XMLPeripheral.sTYPE_PERIPHERAL_INSTANCE);
		declareImage(XMLPeripheral.sTYPE_MEMORY_INSTANCE);
		declareImage(XMLPeripheral.sTYPE_SYSTEM);

		// Extensions images.
		declareImage("readOnly");
		declareImage("regbank");
		declareImage("corereg");
		declareImage("refresh");
		declareImage("volatile");
		declareImage("filter");
		declareImage("filter_rem");
	}

	public void post_start(BundleContext context)
	{
		// Get the CDT framework ready for the CRTC memory extensions.
		// Write extensions to use my memory block.
		IAdapterManager adapterManager	= Platform.getAdapterManager();

		IAdapterFactory adapterFactory	= new DeviceMemAdapterFactory();

		// One factory is registered for each concrete block class, so plain CDT, CRTC and
		// peripheral memory blocks all get their labels from the same adapter.
		adapterManager.registerAdapters(adapterFactory, CMemoryBlockExtension.class);
		adapterManager.registerAdapters(adapterFactory, CRTCMemoryBlockExtension.class);
		adapterManager.registerAdapters(adapterFactory, PeripheralMemoryBlockExtension.class);
	}
}

/*
 * Supplies labels and icons for memory blocks in the Memory view's tree. getLabels maps a block
 * back to its peripheral instance through the default DeviceMemHandler and shows the instance ID
 * with the hex base address, or the bare address when no instance owns the block.
 * getImageDescriptors picks the icon by block class: coprocessor or peripheral instance for a
 * PeripheralMemoryBlockExtension, memory instance for any other extension. update feeds both into
 * the tree's label requests, while colours and fonts stay at their defaults.
 */
package com.fenvavio.trueview.memory;

import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.memory.peripheral.PeripheralDatabase;
import com.fenvavio.trueview.memory.peripheral.PeripheralInstance;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.provisional.AsynchronousLabelAdapter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;

public class DeviceMemLabelAdapter extends AsynchronousLabelAdapter implements IElementLabelProvider
{
	private static final String EMPTY_STRING = "";
	ImageDescriptor fImgFolder	= PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJ_FOLDER");
    ImageDescriptor fImgProject	= PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJ_PROJECT");

	private PeripheralInstance findElement(IMemoryBlockExtension mbe)
	{
		PeripheralInstance el = null;
		DeviceMemHandler mh = DeviceMemHandler.getDefault();

		// With no handler there is no owning instance, so the label falls back to the bare
		// address.
		if (mh != null) {
			el = mh.findMemBlock(mbe);
		}

		return el;
	}

	@Override
	protected RGB[] getBackgrounds(Object element,
			IPresentationContext context) throws CoreException
	{
		return null;
	}

	@Override
	protected FontData[] getFontDatas(Object element,
			IPresentationContext context) throws CoreException
	{
		return null;
	}

	@Override
	protected RGB[] getForegrounds(Object element,
			IPresentationContext context) throws CoreException
	{
		return null;
	}

	@Override
	protected ImageDescriptor[] getImageDescriptors(Object element,
			IPresentationContext context) throws CoreException
	{
		if (element instanceof IMemoryBlockExtension) {
			final IMemoryBlockExtension imbe = (IMemoryBlockExtension)element;
			int type = PeripheralDatabase.MEMORY_INSTANCE;

			if (imbe instanceof PeripheralMemoryBlockExtension)
			{
				PeripheralMemoryBlockExtension pmbe = (PeripheralMemoryBlockExtension)imbe;

				if (pmbe.isCoprocessor()) {
					type = PeripheralDatabase.COPROC_INSTANCE;
				} else
					type = PeripheralDatabase.PERIPHERAL_INSTANCE;
			}

            // The icon is looked up by the name that PeripheralDatabase gives for the chosen type.
            ImageDescriptor image = Activator.getDefault().getImageDescriptor(PeripheralDatabase.getInstanceTypeName(type));
            return new ImageDescriptor[] { image };
		}

		return null;
	}

	@Override
	protected String[] getLabels(Object element, IPresentationContext context)
			throws CoreException
	{
		if (element instanceof IMemoryBlockExtension)
		{
			final IMemoryBlockExtension mbe = (IMemoryBlockExtension)element;
			PeripheralInstance el = findElement(mbe);
			String name = EMPTY_STRING;
			// E.g. a base of 0x40001000 owned by instance UART0 gives "UART0[0x40001000]";
			// toString(16) uses lowercase digits and no leading zeros.
			String address = mbe.getBigBaseAddress().toString(16);

			if (el != null) {
				name = String.format("%s[0x%s]", el.getID(), address);
			} else
				name = address;

			return new String[] { name };
		}

		return new String[] { "<unknown>" };
	}

	/**
	 * Answers the label updates of the Memory view's tree with the label and image of getLabels
	 * and getImageDescriptors.
	 */
	public void update(ILabelUpdate[] updates)
	{
		for (ILabelUpdate update : updates)
		{
			// A CoreException from either lookup becomes the update's status, and done is called
			// for every update either way.
			try {
				update.setLabel(getLabels(update.getElement(), update.getPresentationContext())[0], 0);
				update.setImageDescriptor(getImageDescriptors(update.getElement(), update.getPresentationContext())[0], 0);
			} catch (CoreException e) {
				update.setStatus(e.getStatus());
			}
			update.done();
		}
	}
}

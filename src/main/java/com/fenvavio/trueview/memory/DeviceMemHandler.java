/*
 * Manages memory blocks for peripheral instances. addElement builds a block from an instance's
 * address text, stores it on the instance, opens a rendering in the Memory view and hands the
 * block to the debug platform's memory block manager. Memory instances get a
 * CRTCMemoryBlockExtension spanning the derived peripheral's size, and other instances get a
 * PeripheralMemoryBlockExtension. The handler listens to that manager: when blocks are removed it
 * clears them from their owning instances and tells the viewer. Reads and base-address lookups go
 * through the block stored on the instance, and the label adapter reaches the handler through the
 * static default to map blocks back to instances.
 */
package com.fenvavio.trueview.memory;

import com.fenvavio.debugmgr.memory.CRTCMemoryBlockExtension;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.memory.peripheral.PeripheralDatabase;
import com.fenvavio.trueview.memory.peripheral.PeripheralInstance;
import com.fenvavio.trueview.misc.AbstractExternal;
import com.fenvavio.trueview.misc.ITrueviewConstants;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.IMemoryBlockListener;
import org.eclipse.debug.core.IMemoryBlockManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.debug.ui.memory.IMemoryRenderingType;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceMemHandler implements IMemoryBlockListener
{
	private static final String	EMPTY_STRING				= "";
	private static final String	HEX_PREFIX					= "0x";
	/**
	 * Set by each constructor call, so getDefault returns the most recently created handler, or
	 * null before any exists.
	 */
	private static DeviceMemHandler	instance			= null;
	/**
	 * Element and attribute names for the memento that getFromMemento parses, a deviceMemList root
	 * holding device elements with name attributes.
	 */
	private static final String	sDEVICE_MEM					= "device";
	/**
	 * Computed when the class initializes, so Activator.getDefault() must already return the
	 * plug-in instance by then.
	 */
	private static final String	sDEVICE_MEM_ATTRIBUTE		= Activator.getDefault().getPluginID() + ".devices";
	private static final String	sDEVICE_MEM_LIST			= "deviceMemList";
	private static final String	sDEVICE_NAME				= "name";

	public static DeviceMemHandler getDefault()
	{
		return instance;
	}

	/**
	 * Texts already reported, so reportError and reportException show each one once; both lists
	 * are created on first use.
	 */
	private List<String> errors								= null;
	private List<String> exceptions							= null;
	private IMemoryRenderingSite memoryRenderingSite;
	/**
	 * Rendering ID for memory instances, chosen once at construction; FavouriteMemoryRendering
	 * gives null if none of its preferred renderings is installed.
	 */
	private String defaultRenderingId;
	IPeripheralsViewer peripheralsViewer					= null;

	public DeviceMemHandler(IPeripheralsViewer viewer)
	{
		peripheralsViewer = viewer;
		instance = this;
		defaultRenderingId = FavouriteMemoryRendering.getFavouriteRenderingId();
	}

	/**
	 * Returns false if the instance is already shown or its block cannot be built; on a
	 * DebugException the error is reported and nothing is stored on the instance.
	 */
	public boolean addElement(IDebugTarget debugTarget, PeripheralInstance pi)
	{
		// Already present ?
		if (pi.isShown())
			return false;

		IMemoryBlockExtension mbe = null;

		try {
			mbe = getMemoryBlock(debugTarget, pi);
		} catch (DebugException de) {
			Activator.getDefault().reportException(de);
			return false;
		}

		// The block is stored before it is shown, so findMemBlock can map it back to this instance
		// when the Memory view asks for its label.
		pi.setMemoryBlock(mbe);

		// Now add the rendering.
		String renderId = ITrueviewConstants.sID_PERIPHERAL_RENDERER;
		if (pi.getInstanceType() == PeripheralDatabase.MEMORY_INSTANCE)
			renderId = defaultRenderingId;

		showMemoryBlock(mbe, renderId);

		if (mbe != null)
			return true;

		return false;
	}


	/**
	 * Add a memory rendering of the given rendering type to the first rendering pane of the Memory View.
	 * <p>Multiple memory renderings can be added to a Memory View.</p>
	 * @param renderId
	 */
	private void addRendering(IMemoryBlock memoryBlock, String renderId)
	{
		// If no type is registered under renderId, the first default rendering type for the block
		// is used instead; if neither exists, no rendering is added.
		IMemoryRenderingType primaryType = DebugUITools.getMemoryRenderingManager().getRenderingType(renderId);
		IMemoryRenderingType[] renderingTypes = DebugUITools.getMemoryRenderingManager().getDefaultRenderingTypes(memoryBlock);

		try {
			if (primaryType == null && renderingTypes.length > 0)
				primaryType = renderingTypes[0];

			// if there is a primary type create a rendering in the selected pane/container in the view
			if (primaryType != null)
			{
				// Renderings always go into the Memory view's first rendering pane, named by this
				// fixed pane ID.
				createRenderingInContainer(memoryBlock, primaryType, "org.eclipse.debug.ui.MemoryView.RenderingViewPane.1");
			}
		} catch (CoreException e) {
			// The memory view may not be visible so just ignore this exception.
			AbstractExternal.logException(e);
		}
	}

	/**
	 * Looks up the Memory view in the active workbench page; if it is not open, findView gives
	 * null and an error is reported instead of a rendering being created.
	 */
	private void createRenderingInContainer(IMemoryBlock memoryBlock, IMemoryRenderingType primaryType, String paneId) throws CoreException
	{
		// Get the memory renderer view site.
		IViewPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(ITrueviewConstants.sID_MEMORY_VIEW);
		memoryRenderingSite = (IMemoryRenderingSite)part;

		if (memoryRenderingSite == null) {
			Activator.getDefault().reportError(String.format(InternalDebugCoreMessages.getString("DeviceMemHandler.0"), ITrueviewConstants.sID_MEMORY_VIEW));
			return;
		}

		IMemoryRendering rendering = primaryType.createRendering();
		IMemoryRenderingContainer container = memoryRenderingSite.getContainer(paneId);
		// The rendering is initialised with its container and block before being added to that
		// container.
		rendering.init(container, memoryBlock);
		container.addMemoryRendering(rendering);
	}

	/**
	 * When the plugin has stopped.
	 */
	public void dispose()
	{
		// Undoes the listener registration made in showMemoryBlock.
		IMemoryBlockManager mgr = DebugPlugin.getDefault().getMemoryBlockManager();
		mgr.removeListener(this);
	}

	/**
	 * Linear search over the viewer's instances for the one whose stored block equals mbe; gives
	 * null for a null block, no instances or no match.
	 */
	public PeripheralInstance findMemBlock(IMemoryBlockExtension mbe)
	{
		if (mbe == null)
			return null;

		PeripheralInstance[] instances = getPeripheralInstances();

		if (instances != null)
		{
			// Find the instance that owns this memory block.
			for (int i = 0; i < instances.length; i++)
			{
				PeripheralInstance pi = instances[i];

				if (mbe.equals(pi.getMemoryBlock()))
					return pi;
			}

			return null;
		}

		return null;
	}

	/**
	 * Return the Base Address as a BigInteger
	 */
	public BigInteger getBaseAddress(PeripheralInstance pe)
	{
		// Prefers the live block's base address and falls back to the instance's own base address;
		// any failure is reported once per message text and yields zero.
		try {
			IMemoryBlockExtension mem = getMemory(pe);

			if (mem == null)
				return BigInteger.valueOf(pe.getBaseAddress());

			return mem.getBigBaseAddress();
		} catch (Exception e) {
			reportError(pe, String.format (InternalDebugCoreMessages.getString("DeviceMemHandler.1"), e.getMessage()));
		}

		return BigInteger.ZERO;
	}

	/**
	 * Collects the name attribute of each direct device child of a deviceMemList root, matching
	 * names case-insensitively, e.g. <deviceMemList><device name="UART0"/></deviceMemList> gives
	 * ["UART0"]; any other root gives an empty array, and a parse failure surfaces as
	 * CoreException.
	 */
	private Object[] getFromMemento(String memento)
			throws CoreException {
			Element root = null;

			root = DebugPlugin.parseDocument(memento);

			if (root.getNodeName().equalsIgnoreCase(sDEVICE_MEM_LIST))
			{
				List<String> devices = new ArrayList<String>();

				NodeList list = root.getChildNodes();
				int length = list.getLength();
				for (int i = 0; i < length; ++i)
				{
					Node node = list.item(i);

					// Skips text and comment nodes, such as whitespace between entries.
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						Element entry = (Element) node;

						if (entry.getNodeName().equalsIgnoreCase(sDEVICE_MEM))
						{
							devices.add(entry.getAttribute(sDEVICE_NAME));
						}
					}
				}
				return devices.toArray();
			}

		return new Object[0];
	}

	public String getMemento()
			throws CoreException
	{
		return null;
	}

	/**
	 * Reports an error when the instance has no block yet, and returns null so callers can fall
	 * back.
	 */
	private IMemoryBlockExtension getMemory(PeripheralInstance pi) throws Exception
	{
		IMemoryBlockExtension mem = pi.getMemoryBlock();

		if (mem == null)
			Activator.getDefault().reportError(InternalDebugCoreMessages.getString("DeviceMemHandler.2"));

		return mem;
	}

	/**
	 * Builds the block but does not register it; the target must be a CDebugTarget. Address and
	 * size text may be decimal or 0x-prefixed hex.
	 */
	private IMemoryBlockExtension getMemoryBlock(IDebugTarget debugTarget, PeripheralInstance pi) throws DebugException
	{
		String address = pi.getAddressText();

		String msg = null;

		try {
			if (address != null)
			{
				BigInteger bigStartAddress = toBigInteger(address);
				IMemoryBlockExtension block = null;
				String expression = pi.getID();

				if (pi.getInstanceType() == PeripheralDatabase.MEMORY_INSTANCE)
				{
					String size = pi.getDerivedPeripheral().getSizeText();
					// The end address is inclusive: start 0x40000000 with size 0x100 gives end
					// 0x400000FF.
					BigInteger bigEndAddress = bigStartAddress.add(toBigInteger(size)).subtract(BigInteger.ONE);

					block = new CRTCMemoryBlockExtension((CDebugTarget) debugTarget, expression, bigStartAddress, bigEndAddress);
				}
				else {
					block = new PeripheralMemoryBlockExtension((CDebugTarget) debugTarget, expression, bigStartAddress, pi);
				}

				return block;
			}
		} catch(NumberFormatException e) {
			// A malformed address or size ends up here and becomes the message of the
			// DebugException thrown below.
			msg = MessageFormat.format(org.eclipse.cdt.debug.internal.core.InternalDebugCoreMessages.getString("CMemoryBlockRetrievalExtension.0"), new Object[]{ address, address });
		}

		// Reached with no message when the instance has no address text.
		if (msg == null)
			msg = "getMemoryBlock() failed"; //$NON-NLS-1$

		throw new DebugException(new Status(IStatus.ERROR, CDebugCorePlugin.getUniqueIdentifier(), DebugException.REQUEST_FAILED, msg, null));
	}

	/**
	 * Read the memory specified.
	 * The memory is qualified by the peripheral instance 'pe'.
	 * The starting address is the base address + 'offset'
	 */
	public MemoryByte[] getMemoryBytes(PeripheralInstance pe, long offset, long length)
	{
		// Stays null, and an empty array is returned, if the instance has no block or the read
		// fails; a failure is reported once per message.
		MemoryByte bytes[] = null;

		try {
			IMemoryBlockExtension mem = getMemory(pe);

			if (mem != null)
			{
				BigInteger offsetAddress = BigInteger.valueOf(offset);
				BigInteger baseAddress	= mem.getBigBaseAddress();
				// E.g. base 0x40000000 with offset 0x10 reads from 0x40000010.
				BigInteger getAddress	= baseAddress.add(offsetAddress);

				// Read whole words, rounding the length up to a multiple of 4.
				long blength = ((length + 3) >> 2) << 2;

				// For a length of 5 this asks for 8 bytes, which the trim below cuts back to 5.
				bytes = mem.getBytesFromAddress(getAddress, blength);
			}
		} catch (Exception ex) {
			reportException(pe, ex);
		}


		if (bytes == null) {
			bytes = new MemoryByte[0];
			return bytes;
		}
		else if (bytes.length > length)
		{
			// Trims the surplus from rounding so the caller gets exactly length bytes; the int
			// cast relies on length fitting in an int.
			MemoryByte newBytes[] = new MemoryByte[(int) length];

			for(int i=0;i<length;i++)
				newBytes[i] = bytes[i];

			return newBytes;
		}

		return bytes;
	}

	public PeripheralInstance[] getPeripheralInstances()
	{
		return peripheralsViewer.getPeripheralInstances();
	}

	/**
	 * Load the names of the devices being viewed from the launch configuration memento.
	 * @param debugTarget
	 */
	public Object[] load(IDebugTarget debugTarget)
	{
		// Reads the device-list attribute from the target's launch configuration; a blank value,
		// or a CoreException (which is logged), gives an empty array.
		ILaunchConfiguration config = debugTarget.getLaunch().getLaunchConfiguration();

		try {
			String memento = config.getAttribute(sDEVICE_MEM_ATTRIBUTE, EMPTY_STRING);
			if (memento != null && memento.trim().length() != 0)
				return getFromMemento(memento);
		} catch (CoreException e) {
			CDebugCorePlugin.log(e);
		}

		return new Object[0];
	}

	public void memoryBlocksAdded(IMemoryBlock[] added)
	{
	// *don't* need to add anything as the peripheral viewer is updated by the element add.
	}

	/**
	 * Cleanup memory blocks that have been removed.
	 */
	public void memoryBlocksRemoved(IMemoryBlock[] removed)
	{
		/**
		 * Check which mem block has been removed
		 */
		boolean changes	= false;
		// A block that is not an IMemoryBlockExtension maps to null, which findMemBlock answers
		// with null, so it is skipped.
		for(int i=0;i<removed.length;i++)
		{
			IMemoryBlockExtension mem	= (removed[i] instanceof IMemoryBlockExtension) ? (IMemoryBlockExtension) removed[i] : null;

			PeripheralInstance element	= findMemBlock(mem);

			if (element != null)
			{
				// Detaches the removed block so getMemory no longer finds it for this instance.
				element.setMemoryBlock(null);
				changes = true;
			}
		}

		/**
		 * Update the peripheral viewer if it's changed.
		 */
		if (changes)
		{
			// The viewer is told at most once per batch, and only when some instance lost its
			// block.
			peripheralsViewer.changed();
		}
	}

	public boolean removeElement(PeripheralInstance pe)
	{
		try {
			// Asks the memory block manager to drop the block; the manager then calls
			// memoryBlocksRemoved on its listeners, which clears the block from the instance.
			return removeMemoryBlock(pe.getMemoryBlock());
		} catch (Exception e) {
		}

		return false;
	}

	private boolean removeMemoryBlock(IMemoryBlockExtension memBlock)
	{
		// A null block does nothing, and the method still returns true.
		if (memBlock != null)
		{
			IMemoryBlock[] memArray = new IMemoryBlock[1];
			memArray[0] = memBlock;
			IMemoryBlockManager mgr = DebugPlugin.getDefault().getMemoryBlockManager();
			mgr.removeMemoryBlocks(memArray);
		}

		return true;
	}

	/**
	 * Report an error (only report it once).
	 * @param pe The Peripheral Instance.
	 * @param message Error message to report.
	 */
	private void reportError(PeripheralInstance pe, String message)
	{
		// Deduplicates by message text, not by instance, so the same text from two instances is
		// shown only once.
		if (errors == null)
			errors = new ArrayList<String>();

		// Only report this once for any instance.
		if (errors.contains(message))
			return;

		Activator.getDefault().reportError(message);
		errors.add(message);
	}

	private void reportException(PeripheralInstance pe, Exception e)
	{
		if (exceptions == null)
			exceptions = new ArrayList<String>();

		// Only report this once.
		String msg = e.getMessage();

		// Keyed on the exception message, so different exceptions with the same message, including
		// a null message, are reported only once.
		if (exceptions.contains(msg))
			return;

		Activator.getDefault().reportException(e);
		AbstractExternal.logException(e);
		exceptions.add(msg);
	}

	/**
	 * Saving the device state is not implemented; this only traces the call.
	 * @param debugTarget
	 */
	public void save(IDebugTarget debugTarget)
	{
		Activator.getDefault().trace("**** save not done ****");
	}

	public void setValue(PeripheralInstance pi, BigInteger offset, byte[] bytes) throws Exception
	{
	}

	private void showMemoryBlock(IMemoryBlockExtension memBlock, String renderId)
	{
		// A null block does nothing; otherwise the rendering is created before the block is handed
		// to the manager.
		if (memBlock != null)
		{
			// Add this to new memory renderings.
			IMemoryBlockManager mgr = DebugPlugin.getDefault().getMemoryBlockManager();
			// Listening is what lets memoryBlocksRemoved clear the block from its instance when
			// the Memory view drops it.
			mgr.addListener(this);
			addRendering(memBlock, renderId);

			IMemoryBlock[] memArray = new IMemoryBlock[1];
			memArray[0] = memBlock;
			mgr.addMemoryBlocks(memArray);
		}
	}

	/**
	 * Only a lowercase 0x prefix selects hex: "0x1F" and "31" both give 31, while "0X1F" or other
	 * non-numeric text throws NumberFormatException.
	 */
	private BigInteger toBigInteger(String number)
	{
		if (number.startsWith(HEX_PREFIX))
			return new BigInteger(number.substring(2), 16);

		return new BigInteger(number);
	}
}

/*
 * Represents one peripheral instance as a debug-model memory block. Its range starts at the
 * instance's base address and its length is computed from the derived peripheral details. Byte
 * reads go to a CDT memory block created on demand for the same expression and address. For
 * non-memory instances, and only when the stub can read peripherals, the constructor fetches the
 * register list from the stub, builds a register group and subscribes to CDI debug events and
 * peripheral events. A suspend of this target, or a peripheral event from another peripheral,
 * refetches the registers, updates the group and fires a content change event. dispose drops the
 * group and the CDT block and removes both listeners.
 */
package com.fenvavio.trueview.memory;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.debugmgr.mi.PeripheralPath;
import com.fenvavio.debugmgr.mi.StubCommandHandler;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.memory.peripheral.PeripheralDatabase;
import com.fenvavio.trueview.memory.peripheral.PeripheralDetails;
import com.fenvavio.trueview.memory.peripheral.PeripheralInstance;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegisterGroup;
import com.fenvavio.trueview.misc.IPeripheralEvent;
import com.fenvavio.trueview.misc.PeripheralEventManager;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.event.ICDIEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDIEventListener;
import org.eclipse.cdt.debug.core.cdi.event.ICDIMemoryChangedEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDIResumedEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDISuspendedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIMemoryBlock;
import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;
import org.eclipse.cdt.debug.internal.core.model.CDebugElement;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.internal.core.model.CMemoryBlockExtension;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * PeripheralMemoryBlockExtension renders a memory block for a specific peripheral instance.
 * The peripheral instance is identified by a PeripheralInstance (object).
 */
@SuppressWarnings("restriction")
public class PeripheralMemoryBlockExtension extends CDebugElement implements IMemoryBlockExtension,
		ICDIEventListener, IPeripheralEvent {

	/**
	 * Returned as both the start and the base address; the end address is this plus fSize.
	 */
	private BigInteger fBaseAddress;
	private String fExpression;
	/**
	 * Byte length from the derived peripheral details; it caps reads by address and bounds
	 * setValue offsets.
	 */
	private BigInteger fSize;
	private String peripheralID;
	/**
	 * Null for memory instances, when the stub cannot read peripherals, when createGroups returns
	 * null, and after dispose; updatePeripheralRegisters checks it.
	 */
	private PeripheralRegisterGroup group;
	private PeripheralDetails details;
	/**
	 * Fetched once in the constructor and reused for the first register query and every later
	 * refresh.
	 */
	private StubCommandHandler stubCommandHandler = null;
	private boolean isCoprocessor = false;

	// We create this on demand
	private CMemoryBlockExtension cMemoryShadow = null;

	public PeripheralMemoryBlockExtension(CDebugTarget target, String expression, BigInteger baseAddress,
			PeripheralInstance pi) {
		// Delegates with a word size of 1.
		this(target, expression, baseAddress, 1, pi);
	}

	public PeripheralMemoryBlockExtension(CDebugTarget target, String expression, BigInteger baseAddress, int wordSize,
			PeripheralInstance pi) {
		super(target);

		// Must be set before the canReadPeripherals check and the register query below.
		stubCommandHandler = CRTDebugManager.getDefault().getStubCommandHandler();

		fExpression = expression;
		fBaseAddress = baseAddress;
		peripheralID = pi.getID();

		details = pi.getDerivedPeripheral();
		isCoprocessor = pi.isCoprocessor();
		fSize = details.calculateSize();

		// Get the visible registers of the peripheral
		if ( (pi.getInstanceType() == PeripheralDatabase.MEMORY_INSTANCE)
			|| (stubCommandHandler.canReadPeripherals() == false) ) {
			// Do not create the register group or listen for events if this is a memory block OR we can't read peripheral registers
			return;
		}
		// The stub is queried by instance ID, the same key that updatePeripheralRegisters uses
		// later.
		StubRegister[] stubRegisters = getPeripheralRegistersFromStub(peripheralID);

		group = PeripheralRegisterGroup.createGroups(stubCommandHandler, pi, details, stubRegisters);
		// A null group is only reported. The listeners below are still added, so later refreshes
		// skip the group but still fire change events.
		if (group == null) {
			Activator.getDefault().reportError(String.format(Messages.getString("PeripheralMemoryBlockExtension.0"), peripheralID)); //$NON-NLS-1$
		}

		// The early return above means memory instances and stubs without peripheral reads never
		// reach this registration. dispose removes both listeners in every case.
		getCDISession().getEventManager().addEventListener(this);

		PeripheralEventManager.getDefault().addListener(this);
	}

	public void connect(Object client) {
	}

	public void disconnect(Object client) {
	}

	public void dispose() throws DebugException {
		group = null;
		// The CDT block exists only if a read has happened since construction or since the last
		// dispose.
		if (cMemoryShadow != null) {
			cMemoryShadow.dispose();
			cMemoryShadow = null;
		}
		getCDISession().getEventManager().removeEventListener(this);

		PeripheralEventManager.getDefault().removeListener(this);
	}

	public int getAddressableSize() throws DebugException {
		return 1;
	}

	public int getAddressSize() throws DebugException {
		// Addresses are 4 bytes wide. getAddressableSize returns 1, so offsets and lengths count
		// single bytes.
		return 4;
	}

	@Override
	public BigInteger getBigBaseAddress() throws DebugException {
		return fBaseAddress;
	}

	public BigInteger getBigLength() throws DebugException {
		return fSize;
	}

	public byte[] getBytes() throws DebugException {
		return null;
	}

	private CMemoryBlockExtension getCMemoryShadow() {

		// Built on first use. If construction throws, the exception is swallowed and null is
		// returned, so the next call tries again and callers fall back to an empty array.
		if (cMemoryShadow == null) {
			try {
				cMemoryShadow = new CMemoryBlockExtension((CDebugTarget) getDebugTarget(), getExpression(),
						getBigBaseAddress());
			}
			catch (Exception e) {
			}
		}
		return cMemoryShadow;
	}

	@Override
	public MemoryByte[] getBytesFromAddress(BigInteger address, long length) throws DebugException {

		CMemoryBlockExtension cmbx = getCMemoryShadow();

		if (cmbx != null) {
			// Clamps the request to the block size. With a size of 0x40, a request for 0x100 reads
			// 0x40 bytes. The start address itself is not checked against the base.
			if (length > getBigLength().longValue()) {
				length = getBigLength().longValue();
			}

			return cmbx.getBytesFromAddress(address, length);
		}
		return new MemoryByte[0];

	}

	public MemoryByte[] getBytesFromOffset(BigInteger unitOffset, long addressableUnits) throws DebugException {

		CMemoryBlockExtension cmbx = getCMemoryShadow();

		if (cmbx != null) {
			// Unlike the address-based read, the unit count is passed through without clamping.
			return cmbx.getBytesFromOffset(unitOffset, addressableUnits);
		}
		return new MemoryByte[0];

	}

	public Object[] getConnections() {
		return new Object[0];
	}

	public String getExpression() {
		return fExpression;
	}

	public boolean isCoprocessor() {
		return isCoprocessor;
	}

	public long getLength() {
		try {
			return getBigLength().longValue();
		}
		catch (DebugException e) {
			// Both paths yield fSize, because getBigLength simply returns it.
			return fSize.longValue();
		}
	}

	public BigInteger getMemoryBlockEndAddress() throws DebugException {
		// With a base of 0x40000000 and a size of 0x1000 this gives 0x40001000, one past the last
		// byte of the block.
		return fBaseAddress.add(fSize);
	}

	public IMemoryBlockRetrieval getMemoryBlockRetrieval() {
		return getDebugTarget().getAdapter(IMemoryBlockRetrieval.class);
	}

	public BigInteger getMemoryBlockStartAddress() throws DebugException {
		return fBaseAddress;
	}

	public PeripheralRegisterGroup getPeripheralRegisters() {
		return group;
	}

	/**
	 * Returns a list of registers for a named peripheral
	 *
	 * @param peripheralName
	 * @return the registers parsed from the stub's reply
	 */
	private StubRegister[] getPeripheralRegistersFromStub(String peripheralName) {
		String result = stubCommandHandler.getPeripheralRegisters(new PeripheralPath(peripheralName));

		// StubRegister.parse converts the stub's textual reply into register objects.
		return StubRegister.parse(result);
	}


	public long getStartAddress() {
		return fBaseAddress.longValue();
	}

	public void handleDebugEvents(ICDIEvent[] events) {
		for (int i = 0; i < events.length; i++) {
			ICDIEvent event = events[i];

			// Quick sanity check
			ICDIObject source = event.getSource();

			Activator.getDefault().trace(String.format("DebugEvent:%s source=%s",
					event.getClass().getSimpleName(),
					(source==null?"null":source.getClass().getSimpleName())));

			// Skips events that have no source or come from another CDI target, so only this
			// block's own target can trigger a refresh.
			if ((source == null) || (source.getTarget().equals(getCDITarget()) == false)) {
				continue;
			}

			if (event instanceof ICDIResumedEvent) {
				handleResumedEvent((ICDIResumedEvent) event);
			}
			else if (event instanceof ICDIMemoryChangedEvent) {

				if (source instanceof ICDIMemoryBlock) {
				}
			}

			else if (event instanceof ICDISuspendedEvent) {
				// Every suspend of this target refetches all registers from the stub.
				handleSuspendedEvent((ICDISuspendedEvent) event);
			}

		}

	}

	private void handleResumedEvent(ICDIResumedEvent event) {
	}

	private void handleSuspendedEvent(ICDISuspendedEvent event) {
		updatePeripheralRegisters();
	}

	/**
	 * Called on a peripheral event. (non-Javadoc)
	 *
	 * @see com.fenvavio.trueview.misc.IPeripheralEvent#peripheralEvent(int, java.lang.String, java.lang.String)
	 */
	@Override
	public void peripheralEvent(int type, String affects, String source) {
		// Events whose source is this peripheral are ignored, so its own changes do not cause a
		// refetch. The type and affects arguments are not consulted.
		if (peripheralID.equals(source) == false) {
			updatePeripheralRegisters();
		}
	}

	public void setBaseAddress(BigInteger address) throws DebugException {
		// supportBaseAddressModification returns false, and this call only reports an error;
		// fBaseAddress is left unchanged.
		Activator.getDefault().reportError(Messages.getString("PeripheralMemoryBlockExtension.1")); //$NON-NLS-1$
	}

	public void setValue(BigInteger bigOffset, byte[] bytes) throws DebugException {
		setValue(bigOffset.longValue(), bytes);
	}

	public void setValue(long offset, byte[] bytes) throws DebugException {
		// end is the index of the last byte written. Offset 8 with 4 bytes gives 11, which a size
		// of 12 accepts and a size of 10 rejects. The offset is narrowed to int first.
		int end = (int) offset + bytes.length - 1;

		if (end >= fSize.intValue()) {
			Activator.getDefault().reportError(String.format(Messages.getString("PeripheralMemoryBlockExtension.2"), end)); //$NON-NLS-1$
		}
		else {
			// new BigInteger(bytes) reads the bytes as big-endian two's complement, so a leading
			// byte of 0x80 or above prints as a negative hex value.
			Activator.getDefault().trace(String.format("setvalue:offset=%d = %s", offset, (new BigInteger(bytes)).toString(16)));
		}

	}

	public boolean supportBaseAddressModification() throws DebugException {
		return false;
	}

	public boolean supportsChangeManagement() {
		return true;
	}

	public boolean supportsValueModification() {
		return true;
	}

	/**
	 * Retrieves the registers from the stub and updates the peripheral registers state,
	 * then issues a content change event.
	 */
	private void updatePeripheralRegisters() {

		StubRegister[] stubRegisters = getPeripheralRegistersFromStub(peripheralID);
		// Always true, so a content change event fires after every refresh, even when there is no
		// group.
		boolean changed = true;

		if (group != null) {
			// Passes the group's current disabled state back to it along with the freshly parsed
			// registers.
			group.updateRegisters(group.isDisabled(), stubRegisters);
		}

		if (changed) {
			fireChangeEvent(DebugEvent.CONTENT);
		}
	}
}

/*
 * Stand-in for CDT's org.eclipse.cdt.debug.internal.core.model.CMemoryBlockExtension: a block of
 * the simulated target's memory for the Memory view, read and written as MemoryBytes.
 */
package org.eclipse.cdt.debug.internal.core.model;

import java.math.BigInteger;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.cdt.debug.core.cdi.event.ICDIMemoryChangedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIMemoryBlock;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * A block of target memory from its start address to its inclusive end address, in bytes.
 * Addresses outside the block or not mapped on the target read as not readable.
 */
public class CMemoryBlockExtension extends CDebugElement implements IMemoryBlockExtension {

	private static final BigInteger LAST_ADDRESS = BigInteger.valueOf(0xFFFFFFFFL);
	private static final byte READ_WRITE = MemoryByte.READABLE | MemoryByte.WRITABLE | MemoryByte.ENDIANESS_KNOWN;

	private final String expression;
	private final BigInteger baseAddress;
	private final BigInteger endAddress;
	private final Set<Object> connections = new CopyOnWriteArraySet<Object>();

	/**
	 * Creates a block from the base address to the end of the 32-bit address space.
	 *
	 * @param target the debug target
	 * @param expression the expression the block was created for
	 * @param baseAddress the first address
	 */
	public CMemoryBlockExtension(CDebugTarget target, String expression, BigInteger baseAddress) {
		this(target, expression, baseAddress, LAST_ADDRESS);
	}

	/**
	 * Creates a block from the base address to the end address.
	 *
	 * @param target the debug target
	 * @param expression the expression the block was created for
	 * @param baseAddress the first address
	 * @param endAddress the inclusive last address
	 */
	protected CMemoryBlockExtension(CDebugTarget target, String expression, BigInteger baseAddress,
			BigInteger endAddress) {
		super(target);
		this.expression = expression;
		this.baseAddress = baseAddress;
		this.endAddress = endAddress;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	@Override
	public BigInteger getBigBaseAddress() throws DebugException {
		return baseAddress;
	}

	@Override
	public BigInteger getMemoryBlockStartAddress() throws DebugException {
		return baseAddress;
	}

	@Override
	public BigInteger getMemoryBlockEndAddress() throws DebugException {
		return endAddress;
	}

	@Override
	public BigInteger getBigLength() throws DebugException {
		return getMemoryBlockEndAddress().subtract(getMemoryBlockStartAddress()).add(BigInteger.ONE);
	}

	@Override
	public long getStartAddress() {
		return baseAddress.longValue();
	}

	@Override
	public long getLength() {
		return endAddress.subtract(baseAddress).longValue() + 1;
	}

	@Override
	public int getAddressSize() throws DebugException {
		return 4;
	}

	@Override
	public int getAddressableSize() throws DebugException {
		return 1;
	}

	@Override
	public boolean supportBaseAddressModification() throws DebugException {
		return false;
	}

	@Override
	public void setBaseAddress(BigInteger address) throws DebugException {
		notSupported("The base address of a memory block is fixed", null);
	}

	/**
	 * @return false: the Memory view finds the changed bytes itself
	 */
	@Override
	public boolean supportsChangeManagement() {
		return false;
	}

	@Override
	public boolean supportsValueModification() {
		return true;
	}

	/**
	 * @return the whole block's bytes
	 * @throws DebugException if the block is longer than an array can hold
	 */
	@Override
	public byte[] getBytes() throws DebugException {
		if (getLength() > Integer.MAX_VALUE) {
			notSupported("The memory block is too long to read at once", null);
		}
		return getSimulatedTarget().readMemory(getStartAddress(), (int) getLength());
	}

	@Override
	public MemoryByte[] getBytesFromOffset(BigInteger unitOffset, long addressableUnits) throws DebugException {
		return getBytesFromAddress(getBigBaseAddress().add(unitOffset), addressableUnits);
	}

	/**
	 * Reads target memory; bytes outside the block or not mapped on the target are not readable.
	 */
	@Override
	public MemoryByte[] getBytesFromAddress(BigInteger address, long units) throws DebugException {
		BigInteger start = getMemoryBlockStartAddress();
		BigInteger end = getMemoryBlockEndAddress();
		byte[] data = getSimulatedTarget().readMemory(address.longValue(), (int) units);
		MemoryByte[] bytes = new MemoryByte[data.length];
		for (int i = 0; i < data.length; i++) {
			BigInteger at = address.add(BigInteger.valueOf(i));
			boolean readable = at.compareTo(start) >= 0 && at.compareTo(end) <= 0
					&& getSimulatedTarget().isMapped(at.longValue());
			bytes[i] = new MemoryByte(data[i], readable ? READ_WRITE : 0);
		}
		return bytes;
	}

	/**
	 * Writes the bytes to target memory at the base address plus the offset, then fires an
	 * ICDIMemoryChangedEvent and a CHANGE/CONTENT DebugEvent.
	 *
	 * @throws DebugException if a byte is outside the block or not mapped on the target
	 */
	@Override
	public void setValue(BigInteger offset, byte[] bytes) throws DebugException {
		BigInteger address = getBigBaseAddress().add(offset);
		BigInteger end = getMemoryBlockEndAddress();
		for (int i = 0; i < bytes.length; i++) {
			BigInteger at = address.add(BigInteger.valueOf(i));
			if (at.compareTo(end) > 0 || !getSimulatedTarget().isMapped(at.longValue())) {
				requestFailed(String.format("Address 0x%08x cannot be written", at), null);
			}
		}
		getSimulatedTarget().writeMemory(address.longValue(), bytes);
		ICDIMemoryBlock source = this::getCDITarget;
		fireCDIEvent((ICDIMemoryChangedEvent) () -> source);
		fireChangeEvent(DebugEvent.CONTENT);
	}

	@Override
	public void setValue(long offset, byte[] bytes) throws DebugException {
		setValue(BigInteger.valueOf(offset), bytes);
	}

	@Override
	public void connect(Object client) {
		connections.add(client);
	}

	@Override
	public void disconnect(Object client) {
		connections.remove(client);
	}

	@Override
	public Object[] getConnections() {
		return connections.toArray();
	}

	/**
	 * Disconnects all clients.
	 */
	@Override
	public void dispose() throws DebugException {
		connections.clear();
	}

	@Override
	public IMemoryBlockRetrieval getMemoryBlockRetrieval() {
		return (IMemoryBlockRetrieval) getDebugTarget();
	}
}

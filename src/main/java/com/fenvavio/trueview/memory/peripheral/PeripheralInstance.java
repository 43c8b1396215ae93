/*
 * Represents one placed instance of a peripheral. The wrapped element supplies the instance's
 * location, while a second details object built from the derived element supplies the description,
 * size and coprocessor flag. An optional Eclipse memory block links the instance to a view, and
 * holding one is what makes the instance count as shown.
 */
package com.fenvavio.trueview.memory.peripheral;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.trueview.Activator;

import org.eclipse.debug.core.model.IMemoryBlockExtension;

public class PeripheralInstance extends PeripheralDetails {

	public static final String sNAME_REGISTER = "Register"; //$NON-NLS-1$
	
	public static final String sNAME_ADDRESS = "Address"; //$NON-NLS-1$
	public static final String sNAME_VALUE = "Value"; //$NON-NLS-1$

	public static final String EMPTY_STRING = ""; //$NON-NLS-1$
	public static final String HEX_PREFIX = "0x"; //$NON-NLS-1$


	/**
	 * Built in the constructor from the derived element; getSize, getDescription and isCoprocessor
	 * read through it rather than through this instance's own element.
	 */
	private PeripheralDetails derivedFrom;
	IMemoryBlockExtension memoryBlock;
	private boolean enabled = true;
	private int instanceType;

	public PeripheralInstance(XMLPeripheral peripheral, XMLPeripheral derived,
			int type) {
		super(peripheral);
		instanceType = type;
		if (derived == null) {
			Activator.getDefault().reportError(
					"Internal: derived peripheral is null:"
							+ peripheral.getID());
		}
		derivedFrom = new PeripheralDetails(derived);
		setMemoryBlock(null);
	}

	@Override
    public int compareTo(PeripheralInstance compare, int what) {
		switch (what) {
		case iADDRESS:
			return getAddressText().compareTo(compare.getAddressText());
		case iID:
			return getID().compareTo(compare.getID());
		}
		return 0;
	}

	/**
	 * A missing location gives "0x0".
	 */
	public String getAddressText() {
		return (HEX_PREFIX + Long.toHexString(getBaseAddress()));
	}

	protected String getAddressText(XMLPeripheral peripheral) {
		return peripheral.getProperty("location");
	}

	public long getBaseAddress() {
		return getPeripheral().getProperty("location", 0L);
	}

	public PeripheralDetails getDerivedPeripheral() {
		return derivedFrom;
	}

	/**
	 * For a derived element of type 14, builds a summary from its type property and size. A size
	 * of 0x2000 gives "size=0x2000 (8k)", since 8192 / 1024 = 8. Size text that Integer.decode
	 * cannot read is appended as is. Other types return the derived element's own description.
	 */
	@Override
    public String getDescription() {
		XMLPeripheral derivedP = derivedFrom.getPeripheral();
		if (derivedP.getType() == 14) {
			StringBuilder sb = new StringBuilder(derivedP.getTypeProperty());
			sb.append(": size="); //$NON-NLS-1$
			String sizeString = derivedFrom.getSizeText();
			try {
				int size = Integer.decode(sizeString);
				int sizek = size / 1024;
				sb.append(HEX_PREFIX);
				sb.append(Integer.toHexString(size));
				sb.append(" ("); //$NON-NLS-1$
				sb.append(Integer.toString(sizek));
				sb.append("k)"); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				sb.append(sizeString);
			}
			return sb.toString();
		}
		return derivedFrom.getDescription();
	}

	public int getInstanceType() {
		return instanceType;
	}

	public String getInstanceTypeName() {
		return getPeripheral().getTypeString();
	}

	public IMemoryBlockExtension getMemoryBlock() {
		return memoryBlock;
	}

    /**
     * Reads the derived element's size, not this instance's; a missing size gives 0.
     */
    public long getSize() {
		return getDerivedPeripheral().getPeripheral().getProperty("size", 0L);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isShown() {
		if (memoryBlock != null) {
			return true;
		}
		return false;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// Set the peripheral to be associated with a memory block.
	// May be set to null if none associated.
	public void setMemoryBlock(IMemoryBlockExtension mem) {
		memoryBlock = mem;

	}
	@Override
	public boolean isCoprocessor() {
		return getDerivedPeripheral().isCoprocessor();
	}

}

/*
 * Wraps one XMLPeripheral element from the device description and answers questions about it: its
 * id, offset, size, access flags, enumeration and whether it holds coprocessor registers. The
 * constructor does the lookups once. For a type 6 element it builds a CRTFieldHandler from the
 * offset text and, when the element names an enum, resolves that enumeration from the document
 * root. Every instance also scans its type 5 descendants for an opcode property. Most getters then
 * read properties straight from the wrapped element, while the access-flag checks fall back from a
 * type 6 element to its parent.
 */
package com.fenvavio.trueview.memory.peripheral;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.stubhelpers.CRTFieldHandler;
import com.fenvavio.utils.xmlparser.IXMLElement;
import com.fenvavio.utils.xmlparser.XMLElementIterator;

import java.math.BigInteger;

public class PeripheralDetails {
	public static final String EMPTY_STRING = "";
	public static final String HEX_PREFIX = "0x";
	public static final String ZERO = "0";

	public static final int iID = 0;
	public static final int iADDRESS = 1;
	public static final int iVALUE = 2;

	static public final String FALSE_TRUE_ENUM = "<enumeration id=\"falseTrue\"> "
			+ " <enum name=\"false\" value=\"0\"/>"
			+ "  <enum name=\"true\" value=\"1\"/></enumeration>";

	static public final String FALSE_TRUE = "falseTrue";

	/**
	 * Looks for matches by id first and, only if that finds none, by displayName. A match is
	 * accepted only when its own parent's id (or displayName, when the parent has no id) equals
	 * the given parent's id, so a name reused under another parent is skipped. Returns the first
	 * accepted match in a new object, or null.
	 */
	public static PeripheralDetails getPeripheralDetails(
			PeripheralDetails parent, String name) {
		String nameProp = "id";
		Object[] perips = IXMLElement.findTypePropertyMatches(
				parent.getPeripheral().getChildren(), -1, nameProp, name);
		if (perips == null || perips.length == 0) {
			nameProp = "displayName";
			perips = IXMLElement.findTypePropertyMatches(parent.getPeripheral()
					.getChildren(), -1, nameProp, name);
		}
		String parentName = parent.getID();
		for (int i = 0; i < perips.length; i++) {
			String thisParentName = ((IXMLElement) perips[i]).getParent()
					.getProperty("id");
			if (thisParentName == null)
				thisParentName = ((IXMLElement) perips[i]).getParent()
						.getProperty("displayName");
			if (parentName.equals(thisParentName)) {
				return new PeripheralDetails((XMLPeripheral) perips[i]);
			}
		}

		return null;
	}

	private XMLPeripheral peripheral;
	/**
	 * Stays null unless the element is type 6, has an enum property type and the resolved
	 * enumeration has at least one entry.
	 */
	private PeripheralEnumeration enumeration = null;
	/**
	 * Set only for type 6 elements; getSizeText and getSizeInBytes read its bit count.
	 */
	private CRTFieldHandler field;
	private boolean isCoprocessor = false;

	public PeripheralDetails(XMLPeripheral peripheral) {
		this.peripheral = peripheral;
		if (isField()) {
			field = new CRTFieldHandler(getOffsetText());

			// A null lookup result still yields entries, because PeripheralEnumeration then
			// supplies its built-in false/true pair.
			if (peripheral.getEnumPropertyType() != -1) {
				String enumID = peripheral.getProperty("enum");
				Object enm = IXMLElement.findTypePropertyMatch(peripheral
						.getRoot(), 1, "id",
						enumID);
				enumeration = new PeripheralEnumeration((XMLPeripheral) enm);
				if (!enumeration.hasEnumerations())
					enumeration = null;
			}
		}
		calcIsCoprocessor();
	}

	private void calcIsCoprocessor() {
		// The first type 5 element under the wrapped element that has an opcode property marks
		// this whole object as coprocessor, and the loop stops there.
		Object[] registers = XMLPeripheral.findType(peripheral, 5);
		for (int i = 0; i < registers.length; i++) {
			if (registers[i] instanceof XMLPeripheral) {
				XMLPeripheral register = (XMLPeripheral) registers[i];
				//  Assume only coprocessor registers have opcodes.
				String opcode = register.getProperty("opcode");
				if (opcode != null) {
					isCoprocessor = true;
					break;
				}
			}
		}
	}

	public boolean isCoprocessor() {
		return isCoprocessor;
	}
	
	/**
	 * Returns the larger of the declared size and the highest end offset among the type 5 and 14
	 * elements the iterator reaches. For example, a declared size of 0x100 with a register at
	 * offset 0xFC of size 8 gives a calculated end of 0x104, which exceeds the declaration, so an
	 * error is reported and 0x104 is returned.
	 */
	public BigInteger calculateSize() {
		BigInteger reported = toBigInteger(getSizeText());
		long calcSize = 0;
		XMLElementIterator iterator = new XMLElementIterator(peripheral);
		while (iterator.hasNext()) {
			XMLPeripheral xe = (XMLPeripheral) iterator.next();
			switch (xe.getType()) {

			case 5:
			case 14: {
				// A missing or unparsable offset or size counts as 0.
				String offsetText = xe.getProperty("offset", "0");
				String sizeText = xe.getProperty("size", "0");
				long offset = toLong(offsetText);
				long size = toLong(sizeText);
				calcSize = Math.max(calcSize, offset + size);

			}
			}
		}
		BigInteger calculated = BigInteger.valueOf(calcSize);

		// Throw up an error if the calculated value is greater than the
		// reported size.
		if (calculated.compareTo(reported) > 0) {
			Activator.getDefault().reportError(
					String.format(Messages.getString("PeripheralDetails.0"), //$NON-NLS-1$
							getID(), reported.toString(16), calculated.toString(16)));
		}
		// Return whichever is larger of the calculated or reported.
		calculated = calculated.max(reported);
		return calculated;
	}

	/**
	 * Compares by one of the column constants. Offsets compare as strings, so the order is lexical
	 * rather than numeric ("0x10" sorts before "0x8"). Any other key gives 0.
	 */
	public int compareTo(PeripheralInstance compare, int what) {
		switch (what) {
		case iADDRESS:
			return getOffsetText().compareTo(compare.getOffsetText());
		case iID:
			return getID().compareTo(compare.getID());
		default:
			break;
		}
		return 0;
	}

	public String getAffects() {
		if (!isField()) {
			return (peripheral.getProperty("affects"));
		}
		return null;
	}

	protected String getDescription() {
		return peripheral.getDescription();
	}

	public PeripheralEnumeration getEnumeration() {
		return enumeration;
	}

	public String getFormatName() {
		return peripheral.getProperty("format", EMPTY_STRING);
	}

	public String getID() {
		return (peripheral.getID());
	}

	public String getOffsetText() {
		return (peripheral.getProperty("offset", EMPTY_STRING));
	}

	/**
	 * At the root this returns the four-letter text "null", not a null reference.
	 */
	public String getParentName() {
		XMLPeripheral parent = (XMLPeripheral) peripheral.getParent();
		if (parent == null)
			return "null";
		return (parent.getID());
	}

	public XMLPeripheral getPeripheral() {
		return peripheral;
	}

	/**
	 * Walks up to the root and reads only the root's defRegSize, defaulting to 0x04; a defRegSize
	 * on this element or on intermediate ancestors is not consulted.
	 */
	private String getDefSize(XMLPeripheral peripheral) {
		XMLPeripheral parent = (XMLPeripheral) peripheral.getParent();
		if (parent == null)
			return peripheral.getProperty("defRegSize", "0x04");
		else
			return getDefSize(parent);
	}

	/**
	 * A field reports its width as bracketed bits, so a 3-bit field gives "[3]". Other elements
	 * use their size property; when it is absent, type 4 gives an empty string and the rest
	 * inherit the root default.
	 */
	public String getSizeText() {
		if (isField()) {
			return String.format("[%d]", field.getNumBits());
		}
		String size = peripheral.getProperty("size");
		if (size == null) {
			if (peripheral.getType() == 4)
				size = EMPTY_STRING;
			else
				size = getDefSize(peripheral);
		}
		return size;
	}

	/**
	 * Unlike getSizeText there is no inherited default, so a missing size gives 0. Field bits
	 * round up to whole bytes: 9 bits gives (9+7)/8 = 2. Integer.decode accepts hex or decimal
	 * size text.
	 */
	public int getSizeInBytes() {
		int sizeBytes = 0;
		if (isField()) {
			int numBits = field.getNumBits();
			sizeBytes = (numBits + 7) / 8;
		} else {
			String size = peripheral.getProperty("size");
			if (size == null) {
				sizeBytes = 0;
			} else {
				sizeBytes = Integer.decode(size);
			}
		}
		return sizeBytes;
	}

	public String getType() {
		return peripheral.getTypeString();
	}

	public boolean isEnum() {
		if (enumeration == null || !enumeration.hasEnumerations()) {
			return false;
		}
		return true;
	}

	public boolean isField() {
		if (peripheral.getType() == 6) {
			return true;
		}
		return false;
	}

	public boolean isPeripheral() {
		if (peripheral.getType() == 2) {
			return true;
		}
		return false;
	}

	/**
	 * For a field, a true flag on the field itself wins; otherwise the parent register decides. A
	 * non-field reads only its own flag. isVolatile and isWriteOnly follow the same pattern.
	 */
	public boolean isReadOnly() {
		XMLPeripheral tryit = peripheral;
		if (isField()) {
			boolean readOnly = peripheral.getProperty("readOnly",
					false);
			if (readOnly)
				return true;
			tryit = (XMLPeripheral) peripheral.getParent();
		}
		return tryit.getProperty("readOnly", false);
	}

	public boolean isValidEnumValue(String name) {
		if (enumeration != null) {
			return enumeration.isValidEnum(name);
		}
		return false;
	}

	public boolean isVolatile() {
		XMLPeripheral tryit = peripheral;
		if (isField()) {
			boolean isVolatile = peripheral.getProperty(
					"readVolatile", false);
			if (isVolatile)
				return true;
			tryit = (XMLPeripheral) peripheral.getParent();
		}
		return tryit.getProperty("readVolatile", false);
	}

	public boolean isWriteOnly() {
		XMLPeripheral tryit = peripheral;
		if (isField()) {
			boolean writeOnly = peripheral.getProperty(
					"writeOnly", false);
			if (writeOnly)
				return true;
			tryit = (XMLPeripheral) peripheral.getParent();
		}
		return tryit.getProperty("writeOnly", false);
	}

	/**
	 * Accepts only lowercase-0x hex or plain decimal; any other text, including an empty string,
	 * makes the BigInteger constructor throw NumberFormatException.
	 */
	private BigInteger toBigInteger(String number) {
		if (number.startsWith(HEX_PREFIX)) {
			return (new BigInteger(number.substring(2), 16));
		} else {
			return (new BigInteger(number));
		}
	}

	/**
	 * Long.decode takes decimal, 0x, 0X or # hex, and leading-zero octal, so "010" decodes as 8.
	 */
	private long toLong(String longString) {
		long lnum = 0;
		if (longString != null) {
			try {
				lnum = Long.decode(longString);
			} catch (NumberFormatException e) {
				// Can't do anything about it, so don't worry.
				// Default is 0 for if we pick up a bad number.
			}
		}
		return lnum;
	}

}

/*
 * Represents each element of a parsed chip description and maps its element name to a type number.
 * The number is the name's position in supportedElements, found through the base class's
 * getType(String[]). The same list decides which names the parser accepts and supplies the public
 * element-name constants. InfolistDB queries by raw numbers (2, 20 and 25), so the list's order is
 * part of the contract: inserting or moving a name shifts every type after it.
 */
package com.fenvavio.config.info;

import com.fenvavio.utils.xmlparser.IXMLElement;

/**
 * An element of a chip description (infolist): chip info, memory and peripheral definitions and
 * instances, registers, fields, enumerations and core register formats. An element's type number
 * is the index of its name in the supported-element list.
 */
public class XMLPeripheral extends IXMLElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The supported element names; an element's type is its index here, so the order is fixed.
	 */
	private static final String[] supportedElements = {
			/* 0 */ "infoList", //$NON-NLS-1$
			/* 1 */ "enumeration", //$NON-NLS-1$
			/* 2 */ "peripheral", //$NON-NLS-1$
			/* 3 */ "peripheralInstance", //$NON-NLS-1$
			/* 4 */ "group", //$NON-NLS-1$
			/* 5 */ "register", //$NON-NLS-1$
			/* 6 */ "field", //$NON-NLS-1$
			/* 7 */ "memoryInstance", //$NON-NLS-1$
			/* 8 */ "enum", //$NON-NLS-1$
			/* 9 */ "peripherals", //$NON-NLS-1$
			/* 10 */ "system", //$NON-NLS-1$
			/* 11 */ "family", //$NON-NLS-1$
			/* 12 */ "processor", //$NON-NLS-1$
			/* 13 */ "core", //$NON-NLS-1$
			/* 14 */ "memory", //$NON-NLS-1$
			/* 15 */ "memories", //$NON-NLS-1$
			/* 16 */ "clock", //$NON-NLS-1$
			/* 17 */ "interrupt", //$NON-NLS-1$
			/* 18 */ "interrupts", //$NON-NLS-1$
			/* 19 */ "debug", //$NON-NLS-1$
			/* 20 */ "chip", //$NON-NLS-1$
			/* 21 */ "flashDriver", //$NON-NLS-1$
			/* 22 */ "coprocessor", //$NON-NLS-1$
			/* 23 */ "coprocessorInstance", //$NON-NLS-1$
			/* 24 */ "regFormats", //$NON-NLS-1$
			/* 25 */ "regFormat", //$NON-NLS-1$
			/* 26 */ "fieldFormat", //$NON-NLS-1$
	};

	/** Element name of a register's bit field; also its image key. */
	public static final String sTYPE_FIELD = supportedElements[6];
	/** Element name of a register; also its image key. */
	public static final String sTYPE_REGISTER = supportedElements[5];
	/** Element name of a register group; also its image key. */
	public static final String sTYPE_GROUP = supportedElements[4];
	/** Element name of a peripheral definition; also its image key. */
	public static final String sTYPE_PERIPHERAL = supportedElements[2];
	/** Element name of a list of peripherals; also its image key. */
	public static final String sGENTYPE_PERIPHERALS = supportedElements[9];
	/** Element name of a memory definition; also its image key. */
	public static final String sGENTYPE_MEMORY = supportedElements[14];
	/** Element name of a peripheral instance; also its image key. */
	public static final String sTYPE_PERIPHERAL_INSTANCE = supportedElements[3];
	/** Element name of a memory instance; also its image key. */
	public static final String sTYPE_MEMORY_INSTANCE = supportedElements[7];
	/** Element name of a system block; also its image key. */
	public static final String sTYPE_SYSTEM = supportedElements[10];

	/**
	 * @param name an element name
	 * @return true if name is one of the supported elements
	 */
	public static boolean isSupported(String name) {
		// InfolistParser.elementSupported asks here, so this list is also the set of elements the
		// parser builds.
		return isSupported(supportedElements, name);
	}

	/**
	 * @param typeString the element name
	 */
	public XMLPeripheral(String typeString) {
		super(typeString);
	}

	/**
	 * @return 1 (enumeration) when this element names an enumeration in its "enum" attribute, -1
	 *         when it names none
	 */
	public int getEnumPropertyType() {
		// Only whether the enum attribute is present counts; there is no result other than 1 or
		// -1.
		return (getProperty("enum") == null) ? -1 : 1; //$NON-NLS-1$
	}

	/**
	 * @return the index of this element's name in the supported-element list, -1 if absent
	 */
	@Override
	public int getType() {
		// For example an element named regFormat has type 25, the number InfolistDB.getRegFormats
		// queries, and one named chip has type 20.
		return getType(supportedElements);
	}

	/**
	 * @return the "type" attribute (a memory's kind, a field format's editor), empty when absent
	 */
	public String getTypeProperty() {
		// The two-argument getProperty supplies the empty default, so callers can compare strings
		// without a null check.
		return getProperty("type", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

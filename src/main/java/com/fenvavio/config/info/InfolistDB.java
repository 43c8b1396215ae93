/*
 * Wraps the element trees that InfolistParser builds from a chip description and answers queries
 * by element type number. The numbers passed to IXMLElement.findType are indices into
 * XMLPeripheral's supported-element list: 20 is chip, 2 is peripheral and 25 is regFormat.
 * Reordering that list therefore changes what these queries find.
 */
package com.fenvavio.config.info;

import com.fenvavio.utils.xmlparser.IXMLElement;

import java.util.Arrays;

/**
 * The chip description (infolist) of a debug session, parsed from the text the debug stub returns
 * for a project: chip info, memory and peripheral definitions and instances, and core register
 * formats.
 */
public class InfolistDB {

	/**
	 * One shared zero-length array stands for an empty database, so infoList is never null after
	 * construction or dispose.
	 */
	private static final Object[] NONE = new Object[0];

	private Object[] infoList;

	/**
	 * Parses a chip description. Text that is missing or not a valid description gives an empty
	 * database.
	 *
	 * @param descriptionText the description XML document
	 */
	public InfolistDB(String descriptionText) {
		Object[] parsed = null;
		if (descriptionText != null) {
			InfolistParser parser = new InfolistParser();
			parsed = parser.parse(descriptionText);
			// The parser is disposed as soon as parsing ends, dropping its own reference to the
			// tree; the returned array stays referenced here.
			parser.dispose();
		}
		infoList = (parsed == null) ? NONE : parsed;
	}

	/**
	 * Releases the parsed trees; the database is empty afterwards.
	 */
	public void dispose() {
		infoList = NONE;
	}

	/**
	 * @return the configuration named by the first chip info element
	 */
	public ConfigInfo getConfigInfo() {
		Object[] chips = IXMLElement.findType(infoList, 20);
		// The cast holds because InfolistParser creates every element as an XMLPeripheral.
		return new ConfigInfo((chips.length > 0) ? ((XMLPeripheral) chips[0]).getName() : null);
	}

	/**
	 * @return the description's root elements, holding the chip info with its family, the memory
	 *         and peripheral instances and the memory definitions
	 */
	public Object[] getInfoList() {
		return infoList;
	}

	/**
	 * @return the peripheral definitions
	 */
	public Object[] getPeripherals() {
		return IXMLElement.findType(infoList, 2);
	}

	/**
	 * @return the core register formats
	 */
	public XMLPeripheral[] getRegFormats() {
		Object[] formats = IXMLElement.findType(infoList, 25);
		return Arrays.copyOf(formats, formats.length, XMLPeripheral[].class);
	}
}

/*
 * Provides both the parse entry points and the element factory that XMLParser calls back while
 * parsing. Both parse methods pass this object as the factory to parseXML. The factory hooks
 * accept every name XMLPeripheral supports, create each element as an XMLPeripheral, leave
 * attributes and names unchanged, and resolve no referenced streams. The root and current file
 * handed in through setRoot and setCurrentFile are kept until dispose clears them.
 */
package com.fenvavio.config.info;

import com.fenvavio.utils.xmlparser.IXMLElement;
import com.fenvavio.utils.xmlparser.IXMLElementFactory;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;

/**
 * Parses a chip description into trees of XMLPeripheral elements. It is its own element factory:
 * every supported element becomes an XMLPeripheral, with no attribute expansion, no external
 * streams and no renaming.
 */
class InfolistParser extends XMLParser implements IXMLElementFactory {

	private static final String factoryID = "com.fenvavio.config.info.infolist"; //$NON-NLS-1$

	private Object[] root;
	private String currentFile;

	/**
	 * Parses a chip description file.
	 */
	@Override
	public Object[] parse(File file) {
		return parseXML(file, this);
	}

	/**
	 * Parses chip description text, such as the stub's infolist reply.
	 *
	 * @return the root elements, or null if the text is not a valid description
	 */
	Object[] parse(String text) {
		// The text is encoded as UTF-8 bytes and given to parseXML as an in-memory stream.
		return parseXML(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), this);
	}

	/**
	 * Drops the parsed tree this factory holds.
	 */
	@Override
	public void dispose() {
		root = null;
		currentFile = null;
	}

	@Override
	public InputStream filterStream(InputStream stream) {
		return stream;
	}

	@Override
	public boolean elementSupported(String element) {
		// Support is decided by XMLPeripheral's fixed list, the same list that numbers element
		// types.
		return XMLPeripheral.isSupported(element);
	}

	@Override
	public boolean expandAttribute(String name, IXMLElement value, IXMLElement parent) {
		return false;
	}

	@Override
	public String getID() {
		return factoryID;
	}

	@Override
	public int getParserFlags() {
		return 0;
	}

	@Override
	public InputStream getStream(String href) {
		// A description is one self-contained document; no references are resolved.
		return null;
	}

	@Override
	public boolean ignoreElement(String element, Attributes atts) {
		return false;
	}

	@Override
	public boolean ignoreUnsupported(String element) {
		return false;
	}

	@Override
	public String mapElementName(String element) {
		return element;
	}

	@Override
	public IXMLElement newElement(String element) {
		return new XMLPeripheral(element);
	}

	@Override
	public void setCurrentFile(String filename) {
		currentFile = filename;
	}

	@Override
	public void setRoot(Object[] root) {
		this.root = root;
	}

	@Override
	public Object[] getRoot() {
		return root;
	}

	@Override
	public String getCurrentFile() {
		return currentFile;
	}

	@Override
	public boolean useCache() {
		// Each description comes fresh from the stub, so nothing is cached.
		return false;
	}
}

package com.fenvavio.utils.xmlparser;

import java.io.InputStream;

import org.xml.sax.Attributes;

/**
 * Creates and filters the elements for an {@link XMLParser}. The parser maps each element name
 * with {@link #mapElementName(String)}, skips it (and everything inside it) when
 * {@link #ignoreElement(String, Attributes)} says so or when it is not supported, and otherwise
 * asks {@link #newElement(String)} for it.
 */
public interface IXMLElementFactory
{
	/**
	 * @param stream the raw document stream
	 * @return the stream the parser reads (the same one, or a filter on it)
	 */
	InputStream filterStream(InputStream stream);

	/**
	 * @param element a (mapped) element name
	 * @return true when newElement creates elements of that name
	 */
	boolean elementSupported(String element);

	/**
	 * Asks the factory to expand an attribute that refers to another element. XMLParser itself
	 * keeps attributes as plain properties and does not call this.
	 *
	 * @param name an attribute name
	 * @param value the element the attribute refers to
	 * @param parent the element holding the attribute
	 * @return true when the factory expanded the attribute itself
	 */
	boolean expandAttribute(String name, IXMLElement value, IXMLElement parent);

	/**
	 * @return the factory's identifier; it also keys the parser's cache
	 */
	String getID();

	/**
	 * @return factory-specific parser flags, 0 for none (XMLParser defines none)
	 */
	int getParserFlags();

	/**
	 * Resolves an external reference (an external entity's system id).
	 *
	 * @param href the reference
	 * @return the stream to read, or null to read the reference as empty
	 */
	InputStream getStream(String href);

	/**
	 * @param element a (mapped) element name
	 * @param atts the element's attributes
	 * @return true to skip the element and everything inside it
	 */
	boolean ignoreElement(String element, Attributes atts);

	/**
	 * @param element an unsupported element name
	 * @return true to skip it silently, false to skip it with a warning in the log
	 */
	boolean ignoreUnsupported(String element);

	/**
	 * @param element the element name in the document
	 * @return the name the factory knows the element by
	 */
	String mapElementName(String element);

	/**
	 * @param element a supported (mapped) element name
	 * @return a new element of that type, without properties or children
	 */
	IXMLElement newElement(String element);

	/**
	 * @param filename the path of the file being parsed
	 */
	void setCurrentFile(String filename);

	/**
	 * @param root the top-level elements of the parsed document
	 */
	void setRoot(Object[] root);

	/**
	 * @return the top-level elements of the last parsed document
	 */
	Object[] getRoot();

	/**
	 * @return the path of the file being parsed
	 */
	String getCurrentFile();

	/**
	 * @return true to let the parser reuse the elements parsed from an unchanged file
	 */
	boolean useCache();
}

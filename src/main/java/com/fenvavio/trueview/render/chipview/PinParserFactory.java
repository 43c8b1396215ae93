/*
 * Tells the shared XML parser how to read pin files. It accepts only the element names PinElement
 * supports and builds every element as a PinElement. Names and streams pass through unchanged, and
 * the factory keeps the root array the parser sets. Most other hooks are fixed no-op answers.
 */
package com.fenvavio.trueview.render.chipview;

import com.fenvavio.utils.xmlparser.IXMLElement;
import com.fenvavio.utils.xmlparser.IXMLElementFactory;

import java.io.InputStream;

import org.xml.sax.Attributes;

public class PinParserFactory implements IXMLElementFactory
{

	private Object[] root;
	private static final String factoryID = "com.fenvavio.config.connelement";

	@Override
	public InputStream filterStream(InputStream stream)
	{
		return stream;
	}

	@Override
	public boolean elementSupported(String element)
	{
		return PinElement.isSupported(element);
	}

	@Override
	public boolean expandAttribute(String name, IXMLElement value, IXMLElement parent)
	{
		return false;
	}

	@Override
	public String getID()
	{
		return factoryID;
	}

	@Override
	public int getParserFlags()
	{
		return 0;
	}

	@Override
	public InputStream getStream(String href)
	{
		return null;
	}

	@Override
	public boolean ignoreElement(String element, Attributes atts)
	{
		return false;
	}

	@Override
	public boolean ignoreUnsupported(String element)
	{
		return false;
	}

	@Override
	public String mapElementName(String element)
	{
		return element;
	}

	@Override
	public IXMLElement newElement(String element)
	{
		// Every element becomes a PinElement whatever its name, so PinDatabase can cast the
		// results of findType to PinElement.
		return new PinElement(element);
	}

	@Override
	public void setCurrentFile(String filename)
	{
		
	}

	@Override
	public void setRoot(Object[] root)
	{
		this.root = root;
	}

	@Override
	public Object[] getRoot()
	{
		return root;
	}

	@Override
	public String getCurrentFile()
	{
		return null;
	}

	@Override
	public boolean useCache()
	{
		return true;
	}
}

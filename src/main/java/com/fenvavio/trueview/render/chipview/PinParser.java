/*
 * Parses a pin XML file by passing it, with a fresh PinParserFactory, to the base parser.
 */
package com.fenvavio.trueview.render.chipview;

import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.File;

public class PinParser extends XMLParser
{
	
	@Override
	public void dispose()
	{
	}

	@Override
	public Object[] parse(File xmlFile)
	{
		PinParserFactory factory = new PinParserFactory();
		return parseXML(xmlFile, factory);
	}

}

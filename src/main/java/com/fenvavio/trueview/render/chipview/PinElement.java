/*
 * Describes one element of a pin XML file: the element names it accepts, the attribute names read
 * from it and the type codes used to pick package and pin elements.
 */
package com.fenvavio.trueview.render.chipview;

import com.fenvavio.utils.xmlparser.IXMLElement;

public class PinElement extends IXMLElement
{
	protected static final long serialVersionUID = -1;
	public static final String supportedElements[] =
		{
			"pins", "pin"
		};
	public static final String sATTR_NAME = "name";
	public static final String sATTR_PIN = "pin";
	public static final String sATTR_REGISTER = "register";
	public static final String sATTR_LOGO = "logo";
	/**
	 * Keep these codes in step with supportedElements. Their values are the positions of "pins"
	 * and "pin" in that array, and getType is given that array.
	 */
	public static final int iTYPE_PACKAGE = 0;
	public static final int iTYPE_PIN = 1;
	
	public static boolean isSupported(String name)
	{
		return isSupported(supportedElements, name);
	}

	public PinElement(String typeString)
	{
		super(typeString);
	}

	@Override
	public int getType()
	{
		return getType(supportedElements);
	}
	
}

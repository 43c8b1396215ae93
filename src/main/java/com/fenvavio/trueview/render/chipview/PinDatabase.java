package com.fenvavio.trueview.render.chipview;

import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegister;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegisterGroup;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.xmlparser.IXMLElement;

import java.io.File;

import org.eclipse.debug.core.DebugException;

/**
 * Pin list for one chip package, read from a pins XML config file; update() refreshes each pin's
 * register from a peripheral register group.
 */
public class PinDatabase
{
	private String chip;
	private Pin[] pinsDatabase;
	private Object[] packageDatabase;

	/**
	 * Constructs a PinDatabase object, and populates it with the pins defined in the pinsXML file
	 * 
	 * @param pinsXML Filename containing database
	 * @param chip Name of the chip
	 * @throws Exception if errors occur while building the pin list
	 */
	public PinDatabase(String pinsXML, String chip) throws Exception
	{
		this.chip = chip;
		parseDatabase(pinsXML);
		// If the config file was not found, packageDatabase stays null and the database is built
		// with zero pins instead of failing.
		Object[] pins = new PinElement[] {};
		if (packageDatabase != null)
		{
			pins = IXMLElement.findType(packageDatabase, PinElement.iTYPE_PIN);
		}
		
		pinsDatabase = new Pin[pins.length];
		for (int i = 0; i < pins.length; i++)
		{
			PinElement pinEl = (PinElement) pins[i];
			String name = pinEl.getProperty(PinElement.sATTR_NAME);
			String pin = pinEl.getProperty(PinElement.sATTR_PIN);
			String register = pinEl.getProperty(PinElement.sATTR_REGISTER);
			// The pin attribute must be a decimal integer; a missing or non-numeric value makes
			// parseInt throw NumberFormatException out of the constructor. Each Pin also receives
			// the total pin count.
			pinsDatabase[i] = new Pin(name, Integer.parseInt(pin), register, pins.length);
		}
	}
	
	/**
	 * Return the chip name
	 * 
	 * @return String representing the chip
	 */
	public String getChipName()
	{
		return chip;
	}
	
	/**
	 * Return the name of the logo file for this package type
	 * 
	 * @return String representing logo file
	 */
	public String getPackageLogo()
	{
		String name = null;
		// Only the first package element is used; null is returned when there is none.
		Object[] pkgs = IXMLElement.findType(packageDatabase, PinElement.iTYPE_PACKAGE);
		if (pkgs.length > 0 && pkgs[0] instanceof PinElement)
		{
			PinElement pkg = (PinElement) pkgs[0];
			name = pkg.getProperty(PinElement.sATTR_LOGO);
		}
		
		return name;
	}

	/**
	 * Return the name of the package type
	 * 
	 * @return String containing package
	 */
	public String getPackageName()
	{
		String name = null;
		Object[] pkgs = IXMLElement.findType(packageDatabase, PinElement.iTYPE_PACKAGE);
		if (pkgs.length > 0 && pkgs[0] instanceof PinElement)
		{
			PinElement pkg = (PinElement) pkgs[0];
			name = pkg.getProperty(PinElement.sATTR_NAME);
		}
		
		return name;
	}
	
	/**
	 * Return the Pin object at the given index in the database
	 * 
	 * @param index Index, a positive int
	 * @return Pin object representing the index'th pin in database
	 */
	public Pin getPin(int index)
	{
		// Valid indices run from 0 to getPinCount() - 1; anything else throws
		// ArrayIndexOutOfBoundsException.
		return pinsDatabase[index];
	}
	
	/**
	 * Return the total number of pins in the chip
	 * 
	 * @return Number of pins
	 */
	public int getPinCount()
	{
		return pinsDatabase.length;
	}
	
	/**
	 * Return the Pin objects for this package type
	 * 
	 * @return Array of Pin objects
	 */
	public Pin[] getPins()
	{
		// Returns the internal array itself, so changes made by callers affect this database.
		return pinsDatabase;
	}
	
	/**
	 * The register attribute has the form "REG.FIELD", e.g. "CTRL.EN" looks up field EN of
	 * register CTRL, both matched case-insensitively. A null attribute, any other number of
	 * dot-separated parts, or no match gives null.
	 */
	private PeripheralRegister findRegister(PeripheralRegisterGroup group, Pin pin)
	{
		String register = pin.getRegister();
		if (register == null)
		{
			return null;
		}
	
		String regs[] = register.split("\\.");
		if (regs.length == 2)
		{
			String reg = regs[0];
			String field = regs[1];

			for (Object object : group.getChildren())
			{
				if (object instanceof PeripheralRegister)
				{
					PeripheralRegister kid = (PeripheralRegister) object;
					// A DebugException while reading one register skips only that register and the
					// search continues.
					try
					{
						if (kid.getName().equalsIgnoreCase(reg))
						{
							for (PeripheralRegister peripheralRegister : kid.getFields())
							{
								if (peripheralRegister.getName().equalsIgnoreCase(field))
								{
									return peripheralRegister;
								}
							}
						}
					}
					catch (DebugException e)
					{
					}
				}
			}
		}
		return null;
	}

	private void parseDatabase(String pinsXML)
	{
		File xmlFile = Utils.getConfigFile(pinsXML);
		if (xmlFile == null || !xmlFile.exists())
		{
			// A missing file is reported, not thrown, so construction goes on with an empty pin
			// list.
			Activator.getDefault().reportError(String.format("Error: Cannot find %s", pinsXML)); //$NON-NLS-1$
		}
		else
		{
			// Parse XML
			PinParser pinsParser = new PinParser();
			packageDatabase = pinsParser.parse(xmlFile);
		}
	}
	
	/**
	 * Update the registers associated with the Pin objects in this object.
	 * 
	 * @param group Peripheral register group to look the pin registers up in
	 */
	public void update(PeripheralRegisterGroup group)
	{
		// Every pin is reassigned, so a pin whose lookup fails gets null and loses any earlier
		// value.
		for (int i = 0; i < pinsDatabase.length; ++i)
		{
			pinsDatabase[i].setValue(findRegister(group, pinsDatabase[i]));
		}
	}

}

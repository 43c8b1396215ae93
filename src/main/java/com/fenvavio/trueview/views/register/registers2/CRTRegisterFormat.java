/*
 * Finds a register's XML format among the manager's register formats by exact name, and derives
 * from it the register ID, its field descriptions and the editor type. If that format has a
 * "special" property, the part before its first underscore is matched against a "special" property
 * under the format's parent. The matching master element's "gdb_name" is then looked up, ignoring
 * case, among the registers of the same group, and CRTRegister2.setValue sends writes to it. Field
 * formats come from the master when one is found, else from the register's own format.
 */
package com.fenvavio.trueview.views.register.registers2;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.trueview.views.register.CRTRegisterManager;
import com.fenvavio.utils.xmlparser.IXMLElement;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegister;

public class CRTRegisterFormat {

	public static final int TYPE_TEXT = 0;
	public static final int TYPE_TOGGLE = 1;
	public static final int TYPE_DIALOG = 2;

	/**
	 * Stays null when no format matched the register name.
	 */
	XMLPeripheral[] fieldFormats;
	String ID;
	IRegister parent;
	XMLPeripheral regFormatDetails;
	CRTRegisterManager registerManager;
	XMLPeripheral specialRegFormat;
	/**
	 * Package-visible so CRTRegister2.setValue can send writes here instead of to the register
	 * itself.
	 */
	IRegister specialRegister = null;
	
	public CRTRegisterFormat(CRTRegisterManager manager, IRegister reg)
	{
		parent = reg;
		registerManager = manager;
		String regName = null;
		try {
			regName = reg.getName();
		} catch (DebugException e) {
		}
		XMLPeripheral regFormat = findRegFormat(manager.getRegFormats(), regName);
		if(regFormat != null) {
			String specialProp=regFormat.getProperty("special"); //$NON-NLS-1$
			if(specialProp != null) {
				String[] parts = specialProp.split("_"); //$NON-NLS-1$
				// For example, a special value of "fault_x" gives "fault" as the value to match on
				// the master.
				Object master = IXMLElement.findTypePropertyMatch(regFormat.getParent(), 25, "special", parts[0]); //$NON-NLS-1$
				if(master instanceof XMLPeripheral) {
					specialRegFormat = (XMLPeripheral) master;
					String gdbName = specialRegFormat.getProperty("gdb_name"); //$NON-NLS-1$
					if(gdbName != null) {
						try {
							IRegister[] regs = reg.getRegisterGroup().getRegisters();
							if(regs != null) {
								for(int i = 0; i < regs.length; i++) {
									if(regs[i].getName().equalsIgnoreCase(gdbName)) {
										specialRegister = regs[i];
										break;
									}
								}
							}
						} catch (DebugException e) {
						}
					}
				}
			}
			ID=regFormat.getID();
			// When a master format was found, its fields are used and the register's own fields
			// are ignored.
			Object[] fields=IXMLElement.findType((specialRegFormat == null ? regFormat : specialRegFormat),26);
			fieldFormats=new XMLPeripheral[fields.length];
			System.arraycopy( fields, 0, fieldFormats, 0, fields.length);			
		}
		regFormatDetails = regFormat;
	}
	
	/**
	 * Case-sensitive exact match that skips null entries; a null name gives null.
	 */
	private XMLPeripheral findRegFormat(XMLPeripheral[] regFormats, String name) {
		if(name != null) {
			for(int i = 0; i < regFormats.length; i++) {
				XMLPeripheral regFormat = regFormats[i];
				if(regFormat != null) {
					String formatName = regFormat.getName();
					if(name.equals(formatName))
						return regFormat;
				}
			}
		}
		return null;
	}

	/**
	 * Without a matched format, the live register name serves as the description.
	 */
	public String getDescription() {
		String description = null;
		if (regFormatDetails != null) {
			description = regFormatDetails.getDescription();
		}
		else {
			try {
				description = parent.getName();
			} catch (DebugException e) {
			}
		}
		return description;
	}

	/**
	 * A single field of type "toggle" gives TYPE_TOGGLE, and any other non-empty field list gives
	 * TYPE_DIALOG. No fields gives TYPE_TEXT, unless a master format exists, in which case
	 * TYPE_DIALOG.
	 */
	public int getFieldEditorType() {
		if(fieldFormats != null && fieldFormats.length != 0)
		{
			if(fieldFormats.length == 1) {
				if(fieldFormats[0].getTypeProperty().equalsIgnoreCase("toggle")) //$NON-NLS-1$
					return TYPE_TOGGLE;
			}
			return TYPE_DIALOG;
		}
		if(specialRegFormat == null)
			return TYPE_TEXT;
		return TYPE_DIALOG;
	}

	public XMLPeripheral[] getFieldFormats() {
		return fieldFormats;
	}

	public String getID() {
		return ID;
	}

	public XMLPeripheral getRegFormat() {
		return regFormatDetails;
	}

	public XMLPeripheral getSpecialRegFormat() {
		return specialRegFormat;
	}

	/**
	 * Index 0 holds the "off" label and index 1 the "on" label, each defaulting to the literal
	 * word. Anything but a single toggle field yields an empty array.
	 */
	public String[] getToggleValues() {
		String[] values = new String[0];
		if(fieldFormats != null
		   && fieldFormats.length == 1
		   && fieldFormats[0].getTypeProperty().equalsIgnoreCase("toggle")) { //$NON-NLS-1$
			XMLPeripheral field = fieldFormats[0];
			if(field.getTypeProperty().equalsIgnoreCase("toggle")) //$NON-NLS-1$
				values = new String[] { field.getProperty("off", "off"), //$NON-NLS-1$ //$NON-NLS-2$
									    field.getProperty("on", "on") //$NON-NLS-1$ //$NON-NLS-2$
										};
		}
		return values;
	}

	/**
	 * Only the master format is checked, so a register whose own format says "fault" but has no
	 * matching master is not treated as a fault register.
	 */
	public boolean isFaultRegister() {
		XMLPeripheral p = getSpecialRegFormat();
		if(p != null) {
			String special = p.getProperty("special"); //$NON-NLS-1$
			if(special != null && special.length() > 0) {
				if("fault".equalsIgnoreCase(special)) { //$NON-NLS-1$
					return true;
				}
			}
		}
		return false;
	}

	public boolean isReadOnly() {
		return false;
	}
}

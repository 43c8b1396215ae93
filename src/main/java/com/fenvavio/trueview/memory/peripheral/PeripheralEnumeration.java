/*
 * Holds the name, value and description entries of one enumeration element and answers lookups by
 * index or by name. The constructor builds the entry array once. With no enumeration element it
 * falls back to a two-entry false/true list, and later queries only read that array.
 */
package com.fenvavio.trueview.memory.peripheral;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.trueview.Activator;

import java.util.ArrayList;

public class PeripheralEnumeration {

	private class EnumField {
		final String name;
		final String value;
		final String description;

		EnumField(String name, String value, String description) {
			this.name = name;
			this.value = value;
			this.description = description;
		}

		String getName() {
			return name;
		}

		/**
		 * Falls back to the name when the element had no description.
		 */
		public String getDescription() {
			if (description == null)
				return getName();
			else
				return description;
		}

		String getValue() {
			return value;
		}
	}

	/**
	 * Set by the constructor, whose helper returns an array on every path; the array can be empty.
	 */
	EnumField[] enumFields = null;

	public PeripheralEnumeration(XMLPeripheral enumeration) {
		this.enumFields = getEnumFields(enumeration);
	}

	public boolean hasEnumerations()
	{
		if(enumFields!=null){
			if(enumFields.length>0)
				return true;
			else return false;
		}
		else return false;
	}

	public String[] getEnumerationNames() {
		String[] names = new String[enumFields.length];
		for (int i = 0; i < enumFields.length; i++)
			names[i] = enumFields[i].getName();
		return names;
	}

	public String[] getEnumerationValues() {
		String[] values = new String[enumFields.length];
		for (int i = 0; i < enumFields.length; i++)
			values[i] = enumFields[i].getValue();
		return values;
	}

	/**
	 * Valid indexes run from 0 to length-1. Any other index throws a plain Exception whose message
	 * ends with the index.
	 */
	public String getEnumerationValue(int index) throws Exception {
		if (index < enumFields.length && index >= 0){
			return (enumFields[index].getValue());
		}
		throw new Exception(Messages.getString("PeripheralEnumeration.0")+index); //$NON-NLS-1$
	}

	/**
	 * Names are matched case-sensitively, unlike isValidEnum. An unknown or null name is returned
	 * unchanged.
	 */
	public String getEnumerationDescription(String name) throws Exception {
		if(enumFields == null || name == null)
			return name;
		for (int i = 0; i < enumFields.length; i++) {
			if (name.equals(enumFields[i].getName())) {
				return enumFields[i].getDescription();
			}
		}
		return name;
	}

	private EnumField[] getEnumFields(XMLPeripheral enumeration) {
		if (enumeration == null) {
			return new EnumField[] { new EnumField(Boolean.toString(false),
					"0", "False value"),
					new EnumField(Boolean.toString(true), "1", "True value") };
		}

		Object[] enums = enumeration.getChildren();
		ArrayList<EnumField> enumFields = new ArrayList<EnumField>();
		// Children without a name property are dropped, so there can be fewer entries than
		// children. An entry's value or description may still be null.
		for (int i = 0; i < enums.length; i++) {
			XMLPeripheral enm = (XMLPeripheral) enums[i];
			String name = enm.getProperty("name");
			String value = enm.getProperty("value");
			String description = enm.getProperty("description");
			if (name!= null)
				enumFields.add(new EnumField(name, value, description));
		}
		// An empty result is reported only while tracing is on, and the empty array is returned
		// either way.
		if(enumFields.size()==0)
			if(Activator.getDefault().isTracing())
				Activator.getDefault().reportError(String.format("Internal: no enums defined for %s", enumeration.getID()));

		return enumFields.toArray(new EnumField[enumFields.size()]);
	}

	/**
	 * Matching ignores case, so "TRUE" matches the default "true" entry.
	 */
	public boolean isValidEnum(String name) {
		for (int i = 0; i < enumFields.length; i++) {
			if (name.equalsIgnoreCase(enumFields[i].getName()))
				return true;
		}
		return false;
	}

}

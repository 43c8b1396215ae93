/*
 * Edits a peripheral register through a drop-down of its enumeration names and commits the choice
 * as soon as an item is picked. The static helpers return the register's enumeration names or raw
 * values. When the register has no enumeration they return an empty array, so the combo then has
 * no items.
 */
package com.fenvavio.trueview.render.helpers;

import com.fenvavio.trueview.memory.peripheral.PeripheralEnumeration;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegister;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EnumerationCellEditor extends ComboBoxCellEditor
{
	public static String[] getEnumerationNames(PeripheralRegister register)
	{
		PeripheralEnumeration enumeration = register.getEnumeration();
		if (enumeration != null)
		{
			return enumeration.getEnumerationNames();
		}
		return new String[] {};
	}
	
	public static String[] getEnumerationRawValues(PeripheralRegister register)
	{
		PeripheralEnumeration enumeration = register.getEnumeration();
		if (enumeration != null)
		{
			return enumeration.getEnumerationValues();
		}
		return new String[] {};
	}
	
	public EnumerationCellEditor(Composite parent, PeripheralRegister register)
	{
		super(parent, getEnumerationNames(register), SWT.BORDER);
	}

	@Override
	protected Control createControl(Composite parent)
	{
		CCombo comboBox = (CCombo) super.createControl(parent); 
		// Both selection events call focusLost. This reuses the base ComboBoxCellEditor's
		// focus-lost handling, which applies the value and deactivates the editor, so no click
		// elsewhere is needed.
		comboBox.addSelectionListener(new SelectionAdapter()
		{
			// Apply the value as soon as an item is selected
			public void widgetDefaultSelected(SelectionEvent e)
			{
				focusLost();
			}
			public void widgetSelected(SelectionEvent e)
			{
				focusLost();
			}
		});
		return comboBox;
	}
}

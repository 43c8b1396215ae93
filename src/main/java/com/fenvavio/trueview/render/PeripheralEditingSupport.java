/*
 * Lets the user edit the value column of the register tree. canEdit refuses while the callback
 * reports the target running, and refuses groups, disabled registers and registers that do not
 * support value modification. getCellEditor repeats the same checks: enumeration registers get a
 * new EnumerationCellEditor on each call, and all other registers share one TextCellEditor.
 * getValue turns an enumeration value into the item index the editor expects. setValue writes
 * through setValueComplex, then refreshes the whole tree or just the row and reselects the
 * element.
 */
package com.fenvavio.trueview.render;

import com.fenvavio.trueview.memory.peripheral.PeripheralRegister;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegisterGroup;
import com.fenvavio.trueview.render.helpers.EnumerationCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;

/**
 * Support editing the Value column
 */
public class PeripheralEditingSupport extends EditingSupport {
	private CellEditor textCellEditor;
	private Tree editorParent;
	private ICRTPeripheralViewCallback callback;

	/**
	 * Constructor.
	 * @param viewer the viewer.
	 */
	public PeripheralEditingSupport(TreeViewer viewer, ICRTPeripheralViewCallback callback) {
		super(viewer);
		editorParent = viewer.getTree();
		// Created once and reused for every editable non-enumeration register.
		textCellEditor = new TextCellEditor(editorParent);
		this.callback = callback;
	}

	@Override
	protected boolean canEdit(Object element) {
		// No edits are allowed while the target is running.
		if (callback.isRunning()) {
			return false;
		}
    	if (element instanceof PeripheralRegisterGroup) {
    		return false;
    	}
    	if (element instanceof PeripheralRegister) {
	    	PeripheralRegister register = (PeripheralRegister)element;
	    	if (register.isDisabled())  {
	    		return false;
	    	}
	    	if (register.supportsValueModification()) {
	    		return true;
	    	}
	   	}
		return false;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
    	if (element instanceof PeripheralRegisterGroup) {
    		return null;
    	}
		if (element instanceof PeripheralRegister) {
	    	PeripheralRegister register = (PeripheralRegister)element;
	    	if (register.isDisabled())  {
	    		return null;
	    	}
	    	if (register.supportsValueModification()) {
	    		if (register.isEnumeration()) {
	    			// A fresh editor is built for each edit because its items come from this
	    			// register's enumeration.
	    			return new EnumerationCellEditor(editorParent,register);
	    		}
    			return textCellEditor;
	    	}
		}
    	return null;
	}

	@Override
	protected Object getValue(Object element) {
    	if (element instanceof PeripheralRegisterGroup) {
    		return null;
    	}
        if (element instanceof PeripheralRegister) {
	    	PeripheralRegister register = (PeripheralRegister)element;
        	return getValueForCellEditor(register);
        }
        else {
    		return null;
        }
	}

	// For enumerations, the register value may be one of the enumeration items, like:
	// Clear=0, Set=1  (summary)
	// or the raw value of 0 or 1, or a number in another notation that decodes to a raw value
	private Object getValueForCellEditor(PeripheralRegister register) {
		// Tries three matches in turn: enumeration names, raw value strings, then numeric equality
		// after decoding. For example, with raw values "0" and "1" and a value string of "0x1",
		// the first two passes fail, and the third decodes both to 1 and returns index 1.
		String valueString = register.getValueString();
		if (register.isEnumeration()) {
			String[] toggleValues = EnumerationCellEditor.getEnumerationNames(register);	// eg Clear, Set
			for (int i=0; i<toggleValues.length; i++) {
				if (toggleValues[i].equalsIgnoreCase(valueString)) {
					return new Integer(i);
				}
			}
			toggleValues = EnumerationCellEditor.getEnumerationRawValues(register);	// eg 0, 1
			for (int i=0; i<toggleValues.length; i++) {
				if (toggleValues[i].equalsIgnoreCase(valueString)) {
					return new Integer(i);
				}
			}
			for (int i=0; i<toggleValues.length; i++) {
				try {
					// Entries or values that Integer.decode cannot parse are skipped by the catch,
					// not reported.
					Integer entryValue = Integer.decode(toggleValues[i]);
					Integer registerValue = Integer.decode(valueString);
					if (entryValue.equals(registerValue)) {
						return new Integer(i);
					}
				}
				catch (Exception e) {
				}
			}
			// With no match, the editor opens on the first item.
			return new Integer(0);	// default to the first enumeration item
		}
		// Non-enumeration registers pass the raw value string to the text editor.
		return valueString;
	}

	@Override
	protected void setValue(Object element, Object value) {
		boolean updateGroup = false;
        if (element instanceof PeripheralRegister) {
        	PeripheralRegister register = (PeripheralRegister)element;
			// When setValueComplex returns true, the whole tree is refreshed instead of only this
			// element's row.
			updateGroup = register.setValueComplex(value);
        }
		if (updateGroup) {
			getViewer().refresh();
		}
		else {
			getViewer().update(element, null);
		}
		// The edited element is reselected after the refresh or update.
		getViewer().setSelection(new StructuredSelection(new Object[]{element}));
	}
}

/*
 * Supplies cell editing for one column of a register tree viewer, where a row is either a single
 * register or an array of registers spread across columns. canEdit, getCellEditor, getValue and
 * setValue each map the column to an array slot through getRegisterIndex. They then handle
 * CRTRegister2 entries by their field editor type and treat other registers as plain text. One
 * text editor is shared by plain fields, while toggle and dialog editors are created per request
 * and the previous one is disposed first. Editing is refused while the callback reports the target
 * running, and a write refreshes either the whole tree or only the edited row.
 */
package com.fenvavio.trueview.views.register;

import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.views.register.helpers.ICRTRegisterViewCallback;
import com.fenvavio.trueview.views.register.helpers.RegFormatDialogCellEditor;
import com.fenvavio.trueview.views.register.helpers.ToggleCellEditor;
import com.fenvavio.trueview.views.register.registers2.CRTRegister2;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterFormat;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterUtils;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
public class CRTRegisterEditingSupport2 extends EditingSupport
{

/**
 * Columns taken by each register when banks are shown as a tree: one value column and one
 * description column.
 */
private static final int iREG_VALUE_PAIR = 2;

private boolean banksAsTree;
private ICRTRegisterViewCallback callback;

private int column;
private CellEditor textEditor;
private CellEditor formatEditor;
/**
 * Tree that is the parent of every cell editor created here.
 */
private Tree editorParent;

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
public CRTRegisterEditingSupport2(TreeViewer treeViewer, boolean banksAsTree, int column, ICRTRegisterViewCallback callback)
{
	super(treeViewer);
	this.banksAsTree = banksAsTree;
	this.column = column;
	this.callback = callback;

	editorParent = treeViewer.getTree();
	// Created once and returned for any field without a toggle or dialog editor type, so it is
	// never disposed by getRegFormatEditor.
	textEditor = new TextCellEditor(editorParent);
}

// ----------------------------------------------------------------------------
// can register be modified
// ----------------------------------------------------------------------------
@Override
public boolean canEdit(Object element)
{
	// While the target runs no element is editable, whatever its type.
	if (callback.isRunning())
	{
		return false;
	}

	if (element instanceof IRegister)
	{
		IRegister register = (IRegister)element;
		return register.supportsValueModification();
	}
	else if (element instanceof IRegister[])
	{
		IRegister[] registers = (IRegister[])element;

		int index = getRegisterIndex(column);
		// Array rows may hold empty slots, and a null slot falls through to false.
		if (registers[index] != null)
			return registers[index].supportsValueModification();
	}

	return false;
}

// ----------------------------------------------------------------------------
// get appropriate editor for the field
// ----------------------------------------------------------------------------
@Override
protected CellEditor getCellEditor(Object element)
{
	if (element instanceof IRegister[])
	{
		IRegister[] registers = (IRegister[])element;

		int index = getRegisterIndex(column);
		// Array entries that are not CRTRegister2, null included, fall through and get the shared
		// text editor.
		if (registers[index] instanceof CRTRegister2)
		{
			return getRegFormatEditor((CRTRegister2)registers[index]);
		}
	}
	if (element instanceof CRTRegister2)
	{
		return getRegFormatEditor((CRTRegister2)element);
	}
	return textEditor;
}

// ----------------------------------------------------------------------------
// get editor for the field
// ----------------------------------------------------------------------------
private CellEditor getRegFormatEditor(CRTRegister2 register)
{
	int type = CRTRegisterUtils.getFieldEditorType(register);
	// The toggle or dialog editor of the previous edit is done with.
	if (formatEditor != null)
	{
		formatEditor.dispose();
		formatEditor = null;
	}
	switch (type)
	{
	case CRTRegisterFormat.TYPE_TOGGLE:
		// The new editor is kept in formatEditor so the next request can dispose it before
		// creating another.
		return formatEditor = new ToggleCellEditor(editorParent, register);

	case CRTRegisterFormat.TYPE_DIALOG:
		return formatEditor = new RegFormatDialogCellEditor(editorParent, register);

	default:
		return textEditor;
	}
}

// ----------------------------------------------------------------------------
// get value for the specific field
// ----------------------------------------------------------------------------
 public Object getRegFormatValue(CRTRegister2 register)
{		
	// For toggle fields the editor expects the index of the toggle value rather than its text, so
	// the formatted value is matched without regard to case; with no match, or for other field
	// types, the formatted string itself is returned.
	String value = CRTRegisterUtils.getValue(CRTRegisterUtils.FORMATTED_VALUE, register);

	int type = CRTRegisterUtils.getFieldEditorType(register);
	if (type == CRTRegisterFormat.TYPE_TOGGLE)
	{
		// map the value to its index among the toggle values
		String[] toggleValues = ToggleCellEditor.getToggleValues(register);
		for (int i = 0; i < toggleValues.length; ++i)
		{
			if (toggleValues[i].equalsIgnoreCase(value))
			{
				// Example: toggle values {"OFF", "ON"} and formatted value "on" give Integer 1.
				return new Integer(i);
			}
		}	
	}

	return value;
}

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
private int getRegisterIndex(int columnIndex)
{
	// the first register is in the first column, subsequent registers come in pairs (in value/description columns)
	if (!banksAsTree)
	{
		// Example: columns 0 and 1 both map to register 0, and column 3 maps to register 2.
		if (columnIndex == 0)
			return 0;
		else
			return columnIndex - 1;
	}
	else
	{
		// Example: columns 2 and 3 both give index 1, and column 5 gives index 2.
		return columnIndex / iREG_VALUE_PAIR;
	}
}

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
private String getValue(IRegister register)
{
	// CRTRegister2 values come from the formatted-value path without any error report.
	if (register instanceof CRTRegister2)
	{
		return CRTRegisterUtils.getValue(CRTRegisterUtils.FORMATTED_VALUE, register);
	}

	// These fallbacks end up in the report and the return value if reading the name or the value
	// throws.
	String name = "unknown";
	String value = "0x00badbad";
	try
	{
		name = register.getName();
		value = register.getValue().getValueString();
	}
	catch(DebugException e)
	{
		;
	}
	// Each read of a register that is not a CRTRegister2 reports an error naming its class, name
	// and value, and still returns the value as text.
	Activator.getDefault().reportError(String.format(Messages.getString("CRTRegisterEditingSupport2.0"), register.getClass().getName(), name, value)); //$NON-NLS-1$

	return value;
}

// ----------------------------------------------------------------------------
// get value of element
// ----------------------------------------------------------------------------
public Object getValue(Object element)
{
	if (element instanceof IRegister[])
	{
		IRegister[] registers = (IRegister[])element;

		int index = getRegisterIndex(column);
		if (registers[index] instanceof CRTRegister2)
		{
			return getRegFormatValue((CRTRegister2)registers[index]);
		}
		else
		{
			return getValue(registers[index]);
		}
	}

	if (element instanceof CRTRegister2)
	{
		return getRegFormatValue((CRTRegister2)element);
	}

	if (element instanceof IRegister)
	{
		return getValue((IRegister)element);
	}
	// Elements that are neither registers nor register arrays have no value.
	return null;
}

// ----------------------------------------------------------------------------
// set new value of element
// ----------------------------------------------------------------------------
public void setValue(Object element, Object value)
{
	IRegister register = null;

	if (element instanceof IRegister)
	{
		register = (IRegister)element;
	}
	else if (element instanceof IRegister[])
	{
		IRegister[] registers = (IRegister[])element;

		int index = getRegisterIndex(column);

		register = registers[index];
	}
	else
	{
		// Other element types are ignored, so nothing is written or refreshed.
		return;
	}

	boolean updateGroup = false;

	try
	{
		if (register instanceof CRTRegister2)
		{
			// The boolean result says whether other rows changed as well, which chooses a full
			// refresh below.
			updateGroup = ((CRTRegister2)register).setValueComplex(value);
		}
		else
			register.setValue((String) value);
	}
	catch(DebugException e)
	{
		// A failed write is reported, and the row is still updated below to show the real value.
		Activator.getDefault().reportException(e);
	}


	// either update whole group or just single row
	if (updateGroup)
	{
		// Reloads the whole tree so that every row affected by the write shows its new value.
		getViewer().refresh();
	}
	else
	{
		// Only the labels of the edited element are updated.
		getViewer().update(element, null);
	}
}

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
}

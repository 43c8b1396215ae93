/*
 * A combo box cell editor whose items are the toggle labels from the register's format.
 */
package com.fenvavio.trueview.views.register.helpers;

import com.fenvavio.trueview.views.register.registers2.CRTRegister2;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterFormat;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Toggle cell editor for enabled/disabled feature registers
 */
public class ToggleCellEditor extends ComboBoxCellEditor {

    /**
     * Static so it can run inside the constructor's super call; a register without a format yields
     * an empty array and a combo with no items.
     */
    static public String[] getToggleValues(CRTRegister2 register){
        CRTRegisterFormat regFormat = register.getRegisterFormat();

        if(regFormat != null){
            return regFormat.getToggleValues();
        }

        return new String[0];
    }

    /**
     * Creates toggle cell editor
     */
    public ToggleCellEditor(Composite parent, CRTRegister2 register) {

        super(parent, getToggleValues(register), SWT.BORDER);
    }
}

/*
 * A cell editor whose button opens RegFormatDialog for the register given at construction. The
 * value the user confirms there becomes the edited cell value.
 */
package com.fenvavio.trueview.views.register.helpers;

import com.fenvavio.trueview.views.register.registers2.CRTRegister2;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterFormat;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterUtils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Register format dialog cell editor
 */
public class RegFormatDialogCellEditor extends DialogCellEditor {

    CRTRegister2 register;

    /**
     * Creates register format dialog cell editor
     */
    public RegFormatDialogCellEditor(Composite parent, CRTRegister2 register) {
        super(parent);
        this.register = register;
    }

    protected Object openDialogBox(Control cellEditorWindow) {
        String editValue = null;
        // With no register format no dialog is opened and null is returned, which DialogCellEditor
        // takes as leaving the cell unchanged.
        CRTRegisterFormat regFormat = CRTRegisterUtils.getRegisterFormat(register);

        if (regFormat != null) {
            RegFormatDialog dialog = new RegFormatDialog(cellEditorWindow.getShell(), register);
            // Open up our dialog now we have a valid register
            int result = dialog.open();

            // The result is the dialog's last register value string; Cancel gives null, so nothing
            // is applied.
            if (result == Dialog.OK) {
                editValue = dialog.getValue();
            } else {
                editValue = null;
            }
        }

        return editValue;
    }
}

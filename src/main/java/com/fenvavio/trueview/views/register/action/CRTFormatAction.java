/*
 * Applies one display format to a set of registers and refreshes the tree viewer. In selection
 * mode the action registers itself as a selection listener when built. Each non-empty structured
 * selection then rebuilds its register array from the selected CRTRegister2 items and from
 * IRegister arrays. In format-all mode getRegisters rebuilds the array from every
 * CRTRegisterGroup2 in the callback's register manager on each call, so run sees the manager's
 * current groups.
 */
package com.fenvavio.trueview.views.register.action;

import com.fenvavio.trueview.views.register.helpers.ICRTRegisterViewCallback;
import com.fenvavio.trueview.views.register.registers2.CRTRegister2;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterGroup2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Format register action
 */
public class CRTFormatAction extends Action implements ISelectionChangedListener {

    /**
     * Registers the next run will format; in selection mode this stays null until the first
     * non-empty structured selection.
     */
    private CRTRegister2[] fRegisters;
    private int format;
    private TreeViewer viewer;
    private boolean formatAll;
    private ICRTRegisterViewCallback callback;

    public CRTFormatAction(TreeViewer viewer, boolean formatAll, int format, ICRTRegisterViewCallback callback) {

        this.format = format;
        this.viewer = viewer;
        this.formatAll = formatAll;
        this.callback = callback;

        // Only selection-mode actions listen, because format-all builds its list on demand in
        // getRegisters.
        if (!formatAll) {
            viewer.addSelectionChangedListener(this);
        }
    }

    public void buildFullRegisterList(){

        IRegisterGroup[] groups = callback.getRegisterManager().getRegisterGroups();
        List<CRTRegister2> list = new ArrayList<CRTRegister2>();

        for (int i = 0; i < groups.length; i++) {
            if (groups[i] instanceof CRTRegisterGroup2) {
                // Starts empty so a group whose getRegisters throws DebugException adds nothing
                // and the scan of the other groups continues.
                IRegister[] registers = new IRegister[0];

                try{
                    registers = groups[i].getRegisters();
                }catch(DebugException e){

                }

                for(int j =0; j < registers.length; j++){
                    // Members of other register types are skipped, as are groups that are not
                    // CRTRegisterGroup2.
                    if (registers[j] instanceof CRTRegister2) {
                        list.add((CRTRegister2) registers[j]);
                    }
                }
            }
        }

        setRegisters(list.toArray(new CRTRegister2[list.size()]));
    }

    private void buildRegisterList(IStructuredSelection ssel) {
        List<CRTRegister2> list = new ArrayList<CRTRegister2>();
        for (Iterator i = ssel.iterator(); i.hasNext();) {
            Object object = i.next();
            if (object instanceof CRTRegister2) {
                list.add((CRTRegister2) object);
            }

            // An element that is an IRegister array is flattened; the list has no duplicate check,
            // so a register reached both ways is added twice.
            if (object instanceof IRegister[]) {
                IRegister[] regs = (IRegister[]) object;
                for (int j = 0; j < regs.length; j++) {
                    if (regs[j] instanceof CRTRegister2) {
                        list.add((CRTRegister2) regs[j]);
                    }
                }

            }
        }
        setRegisters(list.toArray(new CRTRegister2[list.size()]));
    }

    public CRTRegister2[] getRegisters() {
        // The full list is rebuilt on every call, replacing any array given earlier through
        // setRegisters.
        if(formatAll){
            buildFullRegisterList();
        }

        return fRegisters;
    }

    public void run() {
        CRTRegister2[] registers = getRegisters();
        // Null only in selection mode before any selection has been handled; then nothing is
        // formatted or refreshed.
        if (registers != null) {
            for (int i = 0; i < registers.length; i++) {

                registers[i].setDisplayFormat(format);
            }
            // One refresh after all registers are updated, so the tree re-reads the new formats at
            // once.
            viewer.refresh();
        }
    }

    public void selectionChanged(SelectionChangedEvent event) {
        // An empty selection keeps the previous array, so the action still applies to the last
        // selected registers.
        if (event.getSelection().isEmpty()) {
            return;
        }
        if (event.getSelection() instanceof IStructuredSelection) {
            buildRegisterList((IStructuredSelection) event.getSelection());
        }
    }

    public void setRegisters(CRTRegister2[] registers) {
        fRegisters = registers;
    }
}

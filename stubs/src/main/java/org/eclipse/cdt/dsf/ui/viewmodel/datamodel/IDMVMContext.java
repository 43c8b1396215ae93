/*
 * Stand-in for CDT's org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext: a view-model element
 * of the DSF debug model, which views of the old debug model skip.
 */
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

/**
 * A view-model element of the DSF debug model.
 */
public interface IDMVMContext {
}

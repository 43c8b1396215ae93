/*
 * Stand-in for CDT's debug model presentation (org.eclipse.cdt.debug.internal.ui): the labels of
 * the C debug model's address breakpoints. Every other element takes the platform's default label
 * and image, and no editor is opened for the model's elements.
 */
package org.eclipse.cdt.debug.internal.ui;

import org.eclipse.cdt.debug.internal.core.breakpoints.CAddressBreakpoint;
import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.IEditorInput;

/**
 * The presentation of the C debug model, declared in plugin.xml.
 */
public class CDebugModelPresentation extends LabelProvider implements IDebugModelPresentation {

	/**
	 * @return an address breakpoint's marker message, "Address breakpoint [0x...]"; null (the
	 *         platform's default) for other elements
	 */
	@Override
	public String getText(Object element) {
		// An address breakpoint's label is its marker message, or its address where the marker has
		// none.
		if (element instanceof CAddressBreakpoint breakpoint) {
			return breakpoint.getMarker().getAttribute(IMarker.MESSAGE, breakpoint.getAddress());
		}
		return null;
	}

	@Override
	public void setAttribute(String attribute, Object value) {
		// no attribute changes these labels
	}

	/** Values are detailed by their value string. */
	@Override
	public void computeDetail(IValue value, IValueDetailListener listener) {
		try {
			listener.detailComputed(value, value.getValueString());
		}
		catch (DebugException e) {
			listener.detailComputed(value, e.getMessage());
		}
	}

	@Override
	public IEditorInput getEditorInput(Object element) {
		// This stub never gives an editor input. CDT's presentation gives editor inputs for source
		// files and breakpoint markers.
		return null;
	}

	@Override
	public String getEditorId(IEditorInput input, Object element) {
		return null;
	}
}

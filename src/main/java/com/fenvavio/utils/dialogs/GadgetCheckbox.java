/*
 * A check-box gadget that keeps its state as the text "true" or "false" in the inherited value, so
 * the dialog reads it like any other gadget.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A check box; its value is "true" or "false".
 */
public class GadgetCheckbox extends GadgetData
{
	private final String label;
	private Button button;

	/**
	 * @param label the text of the check box
	 * @param checked the initial state
	 */
	public GadgetCheckbox(String label, boolean checked)
	{
		super(Boolean.toString(checked));
		this.label = label;
	}

	@Override
	void createControl(Composite parent)
	{
		button = new Button(parent, SWT.CHECK);
		button.setText(label);
		// parseBoolean is true only for "true" in any case, so a null or other initial value shows
		// as unchecked.
		button.setSelection(Boolean.parseBoolean(value));
		// Spans both columns of the dialog's two-column grid, because the box carries its own text
		// and has no separate label.
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	}

	@Override
	void storeValue()
	{
		// Runs from the dialog's OK handling while the button still exists; cancelling skips it
		// and keeps the initial value.
		value = Boolean.toString(button.getSelection());
	}
}

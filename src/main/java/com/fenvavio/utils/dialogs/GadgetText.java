/*
 * A gadget made of a label and a text field, side by side in the dialog's two-column grid; the
 * field's text becomes the value when OK is pressed.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A labelled text field.
 */
public class GadgetText extends GadgetData
{
	/**
	 * Passed straight to the Text constructor, so flags such as SWT.PASSWORD or SWT.MULTI apply.
	 */
	private final int style;
	private final String label;
	private final String tooltip;
	/**
	 * Null until createControl runs; storeValue relies on it having been created.
	 */
	private Text text;

	/**
	 * @param style SWT style of the text field, e.g. SWT.BORDER
	 * @param label the label shown before the field
	 * @param tooltip the tooltip of the label and the field
	 * @param initialValue the text shown first, may be null
	 */
	public GadgetText(int style, String label, String tooltip, String initialValue)
	{
		super(initialValue);
		this.style = style;
		this.label = label;
		this.tooltip = tooltip;
	}

	@Override
	void createControl(Composite parent)
	{
		// The label takes the first grid column and the field the second.
		Label labelControl = new Label(parent, SWT.NONE);
		labelControl.setText(label);
		labelControl.setToolTipText(tooltip);
		text = new Text(parent, style);
		// A null value shows as an empty field; after OK the value is then "" rather than null.
		text.setText(value == null ? "" : value); //$NON-NLS-1$
		text.setToolTipText(tooltip);
		// Grabs the spare width so the field widens with the dialog, while the label keeps its
		// natural size.
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	@Override
	void storeValue()
	{
		// Copies the text while the widget still exists; it runs only from the dialog's OK
		// handling.
		value = text.getText();
	}
}

/*
 * Base of the dialog's entries: each subclass builds its widgets when the dialog area is created
 * and copies their state into the shared value field on OK, because the widgets are disposed once
 * the dialog closes. The abstract methods are package-private, so only classes in this package can
 * implement them.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.widgets.Composite;

/**
 * One labelled entry of a {@link GadgetDialog}: it creates its controls in the dialog and keeps
 * the value entered once the dialog is closed with OK.
 */
public abstract class GadgetData
{
	/** The initial value, then the value entered when the dialog was closed with OK. */
	protected String value;

	/**
	 * @param value the initial value, may be null
	 */
	protected GadgetData(String value)
	{
		this.value = value;
	}

	/**
	 * @return the value entered (the initial value until the dialog is closed with OK)
	 */
	public String getValue()
	{
		// Valid even after the dialog has closed, since it reads the stored text and not a widget.
		return value;
	}

	/**
	 * Creates the gadget's controls in a two-column grid.
	 */
	abstract void createControl(Composite parent);

	/**
	 * Copies the control's contents to the value, before the controls are disposed.
	 */
	abstract void storeValue();
}

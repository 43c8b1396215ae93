/*
 * Collects values from the user through a list of gadgets. The caller sets them with setData
 * before open; createDialogArea has each gadget build its controls in a two-column grid; okPressed
 * has each copy its widget state into its value before the dialog closes; the caller then reads
 * getValues. Cancelling skips the copy, so every gadget keeps its initial value.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog with a title, a message and one labelled control per gadget. When it is closed with
 * OK, each gadget holds the value entered.
 */
public class GadgetDialog extends TitleAreaDialog
{
	private String title;
	private String message;
	/**
	 * Starts as an empty array, so the loops below work when setData was never called.
	 */
	private GadgetData[] data = new GadgetData[0];

	/**
	 * @param parentShell the parent shell
	 */
	public GadgetDialog(Shell parentShell)
	{
		super(parentShell);
	}

	/**
	 * @param parentShell the parent shell
	 * @param title the dialog title
	 * @param message the message under the title
	 */
	public GadgetDialog(Shell parentShell, String title, String message)
	{
		super(parentShell);
		this.title = title;
		this.message = message;
	}

	/**
	 * @param title the dialog title
	 */
	public void setDialogTitle(String title)
	{
		this.title = title;
	}

	/**
	 * @param message the message under the title
	 */
	public void setDialogMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Sets the gadgets, shown in this order.
	 *
	 * @param data one gadget or an array of them
	 */
	public void setData(GadgetData... data)
	{
		// The array is kept as given, so later changes to it change the dialog's gadgets;
		// setData() with no arguments leaves an empty list.
		this.data = data;
	}

	/**
	 * @return the gadgets
	 */
	public GadgetData[] getData()
	{
		return data;
	}

	/**
	 * @return the gadgets' values, in gadget order
	 */
	public String[] getValues()
	{
		// One entry per gadget, in setData order; an entry may be null when that gadget's initial
		// value was null and OK was not pressed.
		String[] values = new String[data.length];
		for (int i = 0; i < data.length; i++)
		{
			values[i] = data[i].getValue();
		}
		return values;
	}

	@Override
	protected Control createContents(Composite parent)
	{
		// The title area exists only after the superclass has built the contents, so the title and
		// message are applied afterwards.
		Control contents = super.createContents(parent);
		if (title != null)
		{
			// The same text serves as the window caption and the bold title in the title area.
			getShell().setText(title);
			setTitle(title);
		}
		setMessage(message);
		return contents;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		// A separate composite holds the two-column grid, so the gadgets' layout does not depend
		// on the layout of the superclass's area.
		Composite gadgets = new Composite(area, SWT.NONE);
		gadgets.setLayout(new GridLayout(2, false));
		gadgets.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Gadgets fill the grid in array order; a labelled gadget takes two cells, a check box
		// spans both.
		for (GadgetData gadget : data)
		{
			gadget.createControl(gadgets);
		}
		return area;
	}

	@Override
	protected void okPressed()
	{
		// Must run before super.okPressed, which closes the dialog and disposes the controls the
		// gadgets read.
		for (GadgetData gadget : data)
		{
			gadget.storeValue();
		}
		super.okPressed();
	}
}

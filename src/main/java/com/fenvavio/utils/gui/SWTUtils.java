/*
 * Static grid layout shortcuts for building dialog content: a filling composite, a titled group
 * spanning a full row, and column-spanning layout data for single controls. Each assumes the
 * parent is laid out by a GridLayout.
 */
package com.fenvavio.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * Grid layout helpers for dialogs.
 */
public class SWTUtils
{
	/**
	 * Creates a composite with a grid layout that fills its parent's grid cell.
	 *
	 * @param parent the parent, laid out by a GridLayout
	 * @param columns the number of grid columns
	 * @return the composite
	 */
	public static Composite createStandardComposite(Composite parent, int columns)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(columns, false));
		// Fills and grabs space both ways, so the composite grows with its parent.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return composite;
	}

	/**
	 * Creates a titled group with a grid layout, filling one whole row of its parent's grid.
	 *
	 * @param parent the parent, laid out by a GridLayout
	 * @param text the group title
	 * @param columns the number of grid columns inside the group, and the span in the parent
	 * @return the group
	 */
	public static Group createStandardGroup(Composite parent, String text, int columns)
	{
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout(columns, false));
		// The group spans as many parent columns as it has inside, so a 3-column group in a
		// 3-column parent takes the whole row; it grows only horizontally.
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, columns, 1));
		return group;
	}

	/**
	 * Lets the control span hspan grid columns, filling them horizontally.
	 *
	 * @param control the control, in a GridLayout parent
	 * @param hspan the number of columns
	 */
	public static void setLayoutData(Control control, int hspan)
	{
		// The default is SWT.FILL, so the control also takes the spare width.
		setLayoutData(control, hspan, SWT.FILL);
	}

	/**
	 * Lets the control span hspan grid columns with the given horizontal alignment; SWT.FILL also
	 * grabs the spare width.
	 *
	 * @param control the control, in a GridLayout parent
	 * @param hspan the number of columns
	 * @param style the horizontal alignment (SWT.FILL, SWT.BEGINNING, SWT.END, SWT.CENTER), or
	 *            SWT.NONE for the default (beginning)
	 */
	public static void setLayoutData(Control control, int hspan, int style)
	{
		// SWT.NONE is mapped to SWT.BEGINNING, so leaving out the alignment places the control at
		// the left.
		int align = style == SWT.NONE ? SWT.BEGINNING : style;
		// Only SWT.FILL grabs the extra width: SWT.END, for example, sits at the right of its span
		// without widening the column. Vertically the control is always centred.
		control.setLayoutData(new GridData(align, SWT.CENTER, align == SWT.FILL, false, hspan, 1));
	}
}

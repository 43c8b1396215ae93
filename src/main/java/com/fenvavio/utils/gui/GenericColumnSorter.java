/*
 * Orders a table or tree viewer by one column and keeps the header's sort arrow in step. Each
 * instance listens to its own column header; a click makes it the viewer's comparator or toggles
 * its direction, and setSorter then updates the header indicator and sorts. compare scales the
 * subclass's doCompare by the direction, so subclasses compare only in ascending order.
 */
package com.fenvavio.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Sorts a table or tree viewer by one column. It attaches itself to the column's header: a click
 * sorts by the column, a second click reverses the order. Subclasses compare in
 * {@link #doCompare(Viewer, Object, Object, int)}.
 */
public abstract class GenericColumnSorter extends ViewerComparator
{
	/**
	 * The viewer whose comparator and header indicator this sorter changes.
	 */
	private final ColumnViewer viewer;
	/**
	 * The underlying SWT TableColumn or TreeColumn, used as the header's sort column.
	 */
	private final Item column;
	/**
	 * Passed unchanged to doCompare, so one subclass can serve several columns.
	 */
	private final int columnIndex;
	/** 1 ascending, -1 descending. */
	private int direction = 1;

	/**
	 * @param viewer the viewer
	 * @param column a TableViewerColumn or TreeViewerColumn of the viewer
	 * @param columnIndex the value handed to doCompare as the column
	 */
	public GenericColumnSorter(ColumnViewer viewer, ViewerColumn column, int columnIndex)
	{
		this.viewer = viewer;
		this.columnIndex = columnIndex;
		// Anything other than a TableViewerColumn is cast to TreeViewerColumn, so other column
		// types fail here with a ClassCastException.
		if (column instanceof TableViewerColumn)
		{
			this.column = ((TableViewerColumn) column).getColumn();
		}
		else
		{
			this.column = ((TreeViewerColumn) column).getColumn();
		}
		// Descending only when this sorter is already active and ascending, otherwise ascending:
		// clicks on one column give up, down, up; switching to another column and back starts
		// ascending again.
		this.column.addListener(SWT.Selection, e -> setSorter(this, (viewer.getComparator() == this && direction > 0) ? -1 : 1));
	}

	/**
	 * Makes sorter the viewer's active sort, shows it in the header and sorts.
	 *
	 * @param sorter the sorter of one of the viewer's columns
	 * @param direction 1 ascending, -1 descending
	 */
	public void setSorter(GenericColumnSorter sorter, int direction)
	{
		// Normalizes the argument: any negative number means -1, zero or positive means 1.
		sorter.direction = direction < 0 ? -1 : 1;
		// SWT.UP shows the ascending arrow in the header, SWT.DOWN the descending one.
		int swtDirection = direction < 0 ? SWT.DOWN : SWT.UP;
		// Viewers whose control is neither Table nor Tree get no header indicator but are still
		// sorted.
		Control control = viewer.getControl();
		if (control instanceof Table)
		{
			((Table) control).setSortColumn((TableColumn) sorter.column);
			((Table) control).setSortDirection(swtDirection);
		}
		else if (control instanceof Tree)
		{
			((Tree) control).setSortColumn((TreeColumn) sorter.column);
			((Tree) control).setSortDirection(swtDirection);
		}
		// setComparator refreshes only when the comparator changes, so re-sorting the same sorter
		// after a direction change needs an explicit refresh.
		if (viewer.getComparator() == sorter)
		{
			viewer.refresh();
		}
		else
		{
			viewer.setComparator(sorter);
		}
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2)
	{
		// A direction of -1 flips the sign, reversing the order without the subclass knowing about
		// it.
		return direction * doCompare(viewer, e1, e2, columnIndex);
	}

	/**
	 * Compares two elements by the column.
	 *
	 * @param viewer the viewer
	 * @param e1 the first element
	 * @param e2 the second element
	 * @param column the column index given to the constructor
	 * @return negative, zero or positive as e1 sorts before, with or after e2
	 */
	protected abstract int doCompare(Viewer viewer, Object e1, Object e2, int column);
}

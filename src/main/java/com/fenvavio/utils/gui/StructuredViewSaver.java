/*
 * Exports a tree viewer as CSV. dump expands every branch, reads the on-screen order of the
 * columns and optionally writes their titles. writeItems then walks the items depth first, writing
 * each row before its children and indenting the first cell by level. writeLine quotes and joins
 * the cells of each row.
 */
package com.fenvavio.utils.gui;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Writes the contents of a tree viewer to a CSV file: the column headers, then every row of the
 * fully expanded tree, columns in their displayed order.
 */
public class StructuredViewSaver
{
	private final TreeViewer viewer;

	/**
	 * @param viewer the viewer to save
	 */
	public StructuredViewSaver(TreeViewer viewer)
	{
		this.viewer = viewer;
	}

	/**
	 * Expands the whole tree and writes it as CSV.
	 *
	 * @param fileName the file to write
	 * @param headers true to write the column headers as the first line
	 * @param indent number of spaces put before the first cell per tree level below the top
	 * @return true when the file was written
	 */
	public boolean dump(String fileName, boolean headers, int indent)
	{
		// The tree is expanded first because a tree viewer creates the items of a collapsed branch
		// only when it is expanded; without this, rows under collapsed nodes would be missing from
		// the file.
		viewer.expandAll();
		Tree tree = viewer.getTree();
		// Holds the column indices in on-screen order, so a moved column is written where the user
		// sees it; when the tree has no columns it is empty, and the header line has no cells.
		int[] order = tree.getColumnOrder();
		try (PrintWriter out = new PrintWriter(fileName, StandardCharsets.UTF_8))
		{
			if (headers)
			{
				String[] cells = new String[order.length];
				for (int i = 0; i < order.length; i++)
				{
					cells[i] = tree.getColumn(order[i]).getText();
				}
				writeLine(out, cells);
			}
			writeItems(out, tree.getItems(), order, indent, 0);
			// PrintWriter never throws on a failed write but records it; checkError flushes and
			// reports it, so a failed write gives false instead of true.
			return !out.checkError();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void writeItems(PrintWriter out, TreeItem[] items, int[] order, int indent, int level)
	{
		for (TreeItem item : items)
		{
			// There is always at least one cell, so a tree without columns still writes each
			// item's text from getText().
			String[] cells = new String[Math.max(order.length, 1)];
			for (int i = 0; i < cells.length; i++)
			{
				cells[i] = order.length == 0 ? item.getText() : item.getText(order[i]);
			}
			// With indent 2, an item at level 2 (the third level) gets four leading spaces; the
			// spaces are added before quoting, so they end up inside the quotes of a quoted cell.
			cells[0] = " ".repeat(indent * level) + cells[0]; //$NON-NLS-1$
			writeLine(out, cells);
			writeItems(out, item.getItems(), order, indent, level + 1);
		}
	}

	/**
	 * Writes one CSV line; a cell holding a comma, quote or line break is quoted.
	 */
	private void writeLine(PrintWriter out, String[] cells)
	{
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < cells.length; i++)
		{
			String cell = cells[i];
			if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0 || cell.indexOf('\r') >= 0)
			{
				// Quotes are doubled inside the quoted cell, so a"b,c becomes "a""b,c".
				cell = '"' + cell.replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
			}
			line.append(i == 0 ? "" : ",").append(cell); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Every line, the last one included, ends in CR LF, the usual CSV line break.
		out.print(line.append("\r\n")); //$NON-NLS-1$
	}
}

/*
 * Static helpers that report to the user or the log, each independent of the others. Message boxes
 * must be opened on the UI thread; status line messages can come from any thread, since they move
 * to the UI thread and then find the active view's or editor's status line.
 */
package com.fenvavio.utils.general;

import org.eclipse.core.runtime.ILog;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Static helpers to report to the user and to the log.
 */
public class Reporter
{
	/**
	 * Writes an information entry to the log of the bundle holding this class.
	 *
	 * @param message the text of the entry
	 */
	public static void log(String message)
	{
		// ILog.of looks up the log of the bundle that loaded Reporter, not that of the caller's
		// bundle.
		ILog.of(Reporter.class).info(message);
	}

	/**
	 * Opens an SWT message box on the active shell (or the workbench window's shell) and waits for
	 * the answer. Must be called on the UI thread.
	 *
	 * @param title the box title
	 * @param message the message
	 * @param style SWT icon and button style bits, e.g. SWT.ICON_INFORMATION
	 * @return the id of the button pressed, e.g. SWT.OK
	 */
	public static int showMessageBox(String title, String message, int style)
	{
		// There is no active shell when no window of this display has focus, for example while
		// another application is in front.
		Shell shell = Display.getDefault().getActiveShell();
		if (shell == null)
		{
			// Falls back to the active workbench window's shell so the box still has a parent.
			shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		}
		MessageBox box = new MessageBox(shell, style);
		box.setText(title);
		box.setMessage(message);
		// open blocks until the user closes the box and returns the id of the button pressed, such
		// as SWT.YES or SWT.NO depending on the style bits.
		return box.open();
	}

	/**
	 * Shows the message in the status line of the active part of the active workbench window.
	 * Nothing is shown when there is no active part.
	 *
	 * @param message the message
	 * @param error true to show it as an error message
	 */
	public static void statusMessage(String message, boolean error)
	{
		// syncExec runs the update on the UI thread and waits for it, so callers on any thread can
		// use this; the workbench lookups inside need the UI thread.
		Display.getDefault().syncExec(() -> {
			IStatusLineManager status = getStatusLine();
			if (status != null)
			{
				if (error)
				{
					status.setErrorMessage(message);
				}
				else
				{
					status.setMessage(message);
				}
			}
		});
	}

	private static IStatusLineManager getStatusLine()
	{
		// Each step may be null, for example with no window open; the chain carries null forward
		// instead of failing.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		IWorkbenchPart part = page == null ? null : page.getActivePart();
		IWorkbenchPartSite site = part == null ? null : part.getSite();
		// View and editor sites expose their action bars through different interfaces, so each is
		// checked; instanceof is false for a null site.
		if (site instanceof IViewSite)
		{
			return ((IViewSite) site).getActionBars().getStatusLineManager();
		}
		if (site instanceof IEditorSite)
		{
			return ((IEditorSite) site).getActionBars().getStatusLineManager();
		}
		// Other kinds of site, or no active part, give null and the message is dropped.
		return null;
	}
}

/*
 * Workbench action that asks for a breakpoint address or expression and sets it on the current
 * debug launch. The two init methods and selectionChanged keep the launch field pointing at the
 * launch of the selected debug element or of the current process. selectionChanged enables the
 * action only when a launch is found. setActivePart and both init methods set the shell that run
 * uses as the dialog's parent.
 */
package com.fenvavio.trueview.views.disass;

import com.fenvavio.trueview.Activator;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.cdt.debug.core.model.ICDebugElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class AddressBreakAction implements IWorkbenchWindowActionDelegate, IObjectActionDelegate, IViewActionDelegate
{
	private Shell shell;
	IViewPart part;
	IWorkbenchWindow window;
	IWorkbenchPart targetPart;
	ILaunch launch;
	
	@Override
	public void dispose()
	{
	}

	@Override
	public void init(IWorkbenchWindow window)
	{
		// Ensure always pick up the correct shell (e.g. for opening dialogs parented by this app)
		this.window = window;
		shell = window.getShell();
		IProcess proc = DebugUITools.getCurrentProcess();
		if (proc != null)
		{
			launch = proc.getLaunch();
		}
	}
	
	@Override
	public void run(IAction action)
	{
		// With no launch there is no session to break in. The action only traces itself and shows
		// an information box.
		if (launch == null)
		{
			Activator.getDefault().trace(toString());
			Reporter.showMessageBox(action.getText(), "Not debugging", SWT.ICON_INFORMATION);
			return;
		}
		
		AddressBreakDialog dialog = new AddressBreakDialog(shell);
		try
		{
			// Allow user to enter the address to breakpoint, will be a raw
			// address or an expression
			if (dialog.open() == AddressBreakDialog.OK)
			{
				// The breakpoint goes to whichever launch the last init or selectionChanged call
				// stored.
				MiscDebugUtils miscUtils = new MiscDebugUtils(launch);
				miscUtils.setAddressBreakpoint(dialog.getStart());
			}
		}
		catch (CoreException e)
		{
			Activator.getDefault().reportException(e);
		}
		catch (Exception e)
		{
			Activator.getDefault().reportException(e);
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
		// A selection that is not structured is tested as it is. For a structured one, only the
		// first element decides the launch.
		Object object = selection;
		if (selection instanceof IStructuredSelection)
		{
			object = ((IStructuredSelection) selection).getFirstElement();
		}
		
		if (object instanceof ICDebugElement)
		{
			ICDebugElement icde = (ICDebugElement) object;
			launch = icde.getLaunch();
		}
		else if (object instanceof IDebugTarget)
		{
			IDebugTarget idt = (IDebugTarget) object;
			launch = idt.getLaunch();
		}
		else if (object == null)
		{
			// null for 'selection' in the context menu - launch may still be valid
			IProcess proc = DebugUITools.getCurrentProcess();
			if (proc != null)
			{
				launch = proc.getLaunch();
			}
		}
		else
		{
			// Any other kind of selected object clears the launch and disables the action, even
			// while a process is running.
			launch = null;
		}
		
		action.setEnabled(launch != null);
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		Activator.getDefault().trace(new StringBuilder("setActivePart ").append(toString()).toString());
		this.targetPart = targetPart;
		shell = targetPart.getSite().getShell();
	}

	@Override
	public void init(IViewPart view)
	{
		part = view;
		shell = view.getSite().getShell();
		
		IProcess proc = DebugUITools.getCurrentProcess();
		if (proc != null)
		{
			launch = proc.getLaunch();
		}
	}
}

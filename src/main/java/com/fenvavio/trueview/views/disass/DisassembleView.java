/*
 * Shows disassembly of a GDB-debugged program's memory in a read-only text viewer inside an
 * Eclipse debug view. The view listens for debug-context activation; when the active element is a
 * debug target or C debug element, it records that element's launch and enables its Disassemble
 * and address-breakpoint actions. Disassemble opens a dialog, runs MiscDebugUtils.disassemble for
 * the recorded launch in a workbench progress runnable, and replaces the viewer's document with
 * the returned lines. A successful run also saves the start, length and mode for the next dialog
 * and shows the start in a toolbar label. The listener is added in the constructor and removed in
 * dispose.
 */
package com.fenvavio.trueview.views.disass;

import com.fenvavio.trueview.Activator;

import java.util.ArrayList;

import org.eclipse.cdt.debug.internal.core.model.CDebugElement;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * This class implements the disassemble view.
 */
public class DisassembleView extends AbstractDebugView implements
		IDebugContextListener {

	Action showAction;
	Action breakAction;
	/**
	 * Launch recorded by setupLaunch; both actions build their MiscDebugUtils from it.
	 */
	ILaunch launch;

	/**
	 * Toolbar item that shows the start address of the last successful disassembly in bold text
	 * font.
	 */
	class LabelContribution extends ControlContribution {
		Label label;

		LabelContribution(String id) {
			super(id);
		}

		@Override
		public int computeWidth(Control control) {
			return super.computeWidth(control);
		}

		@Override
		protected Control createControl(Composite parent) {
			Composite comp = new Composite(parent, SWT.NONE);
			comp.setLayout(new GridLayout());
			// Width hint of 32 pixels with the cell grabbing and filling extra space.
			GridData gd = new GridData(32, SWT.FILL, true, true);
			comp.setLayoutData(gd);
			label = new Label(comp, SWT.RIGHT);
			FontRegistry fontRegistry = JFaceResources.getFontRegistry();
			Font font = fontRegistry
					.getBold(JFaceResources.TEXT_FONT);
			label.setFont(font);
			// Thirty-two spaces reserve room for an address before any text is set.
			label.setText("                                ");
			return comp;
		}

		/**
		 * Only valid after createControl has run, since label is created there.
		 */
		public void setText(String text) {
			label.setText(text);
		}
	}
	TextViewer textView;
	LabelContribution startContribution;
	/**
	 * Start and length of the last successful run, null until then; they prefill the dialog when
	 * no text is selected.
	 */
	String startString;
	String lenString;
	/**
	 * Mixed source/assembly is the dialog's default until a run saves another choice.
	 */
	boolean mixedMode = true;
	/**
	 * Carries the background runnable's outcome back to the UI thread: an ArrayList of lines on
	 * success or the caught Exception.
	 */
	Object runnableResult;

	/**
	 * This creates a new disassemble view.
	 */
	public DisassembleView() {
		super();
		// Registered for the view's whole life; dispose removes it.
		DebugUITools.getDebugContextManager().addDebugContextListener(this);
	}

	private void addressBreakpoint() {
		AddressBreakDialog dialog = new AddressBreakDialog(getShell());
		try {
			if (dialog.open() == Dialog.OK) {
				MiscDebugUtils miscUtils = new MiscDebugUtils(launch);
				miscUtils.setAddressBreakpoint(dialog.getStart());
			}
		} catch (CoreException e) {
			Activator.getDefault().reportException(e);
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
	}

	/**
	 * Context events are ignored while the view is hidden, so the current active context is
	 * fetched and applied again whenever the view becomes visible.
	 */
	@Override
	protected void becomesVisible() {
		super.becomesVisible();
		ISelection selection = DebugUITools.getDebugContextManager().getContextService(getSite().getWorkbenchWindow()).getActiveContext();
		contextActivated( selection );
	
	}

	@Override
	protected void configureToolBar(IToolBarManager tbm) {
		tbm.add(startContribution);
		tbm.add(new Separator());
		tbm.add(showAction);
		tbm.add(breakAction);
	}

	protected void contextActivated(ISelection selection) {
		// Non-structured selections skip the input update but still bring the viewer page forward.
		if (isAvailable() && isVisible()) {
			if (selection instanceof IStructuredSelection) {
				setViewerInput(((IStructuredSelection) selection)
						.getFirstElement());
			}
			showViewer();
		}
	}

	@Override
	protected void createActions() {
		showAction = new Action() {
			@Override
			public void run() {
				// Guards against running before createViewer has built the viewer.
				if (textView != null)
					disassemble();
			}
		};
		showAction.setText("Disassemble");
		showAction.setToolTipText("Show the disassemble dialog");
		showAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor("disasm"));
		// Both actions start disabled; setViewerInput and setupLaunch enable them once a usable
		// context arrives.
		showAction.setEnabled(false);
		breakAction = new Action() {
			@Override
			public void run() {
				if (textView != null)
					addressBreakpoint();
			}
		};
		breakAction.setText("Set address breakpoint");
		breakAction.setToolTipText("Set a breakpiont on a memory address");
		breakAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor("brk_add"));
		breakAction.setEnabled(false);

		startContribution = new LabelContribution("start");
	}

	@Override
	protected Viewer createViewer(Composite parent) {
		parent.setLayoutData(new FillLayout());
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
		Font font = fontRegistry.get(JFaceResources.TEXT_FONT);
		textView = new TextViewer(parent,
				SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL);
		textView.getControl().setFont(font);

		return textView;
	}

	/**
	 * @see IDebugContextListener#debugContextChanged(DebugContextEvent)
	 */
	public void debugContextChanged(DebugContextEvent event) {
		// Only activation events matter; other flags on the event are ignored.
		if ((event.getFlags() & DebugContextEvent.ACTIVATED) > 0) {
			contextActivated(event.getContext());
		}
	}

	private void disassemble() {
		String selection = getTextSelection();
		DisassembleDialog dialog;

		// Selected text, if any, prefills the start field; otherwise the last successful start,
		// length and mode are reused.
		if (selection == null) {
			dialog = new DisassembleDialog(getShell(), startString, lenString,
					mixedMode);
		} else {
			dialog = new DisassembleDialog(getShell(), selection);
		}

		if (dialog.open() == Dialog.OK) {
			final String start = dialog.getStart();
			final String len = dialog.getLength();
			final boolean mixed = dialog.getMixed();

			// The runnable cannot throw checked exceptions out, so both the result and any failure
			// go through runnableResult.
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				public void run(IProgressMonitor progress) {
					try {
						MiscDebugUtils miscUtils = new MiscDebugUtils(launch);
						runnableResult = miscUtils.disassemble(
								start, len, mixed);
					} catch (Exception e) {
						runnableResult = e;
					}
				}
			};

			try {
				// Cleared first so a stale list or exception from an earlier run is never mistaken
				// for this one.
				runnableResult = null;
				// Forked to a non-UI thread and not cancelable; run returns after the runnable
				// finishes, so runnableResult is set when read below.
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.run(true, false, runnable);
				if (runnableResult instanceof Exception) {
					throw (Exception) runnableResult;
				} else if (runnableResult instanceof ArrayList<?>) {
					@SuppressWarnings("unchecked")
					ArrayList<String> textlist = (ArrayList<String>) runnableResult;
					// Each entry becomes one line; three entries give text ending in three newline
					// characters.
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < textlist.size(); i++) {
						sb.append(textlist.get(i));
						sb.append('\n');
					}
					textView.setDocument(new Document(sb.toString()));
					// Saved only after success, so a failed run leaves the previous defaults and
					// label untouched.
					startString = start;
					lenString = len;
					mixedMode = mixed;
					startContribution.setText(startString);
				}
			} catch (Exception e) {
				// Failures from the dialog values, the debug session or the runnable are all shown
				// as an error message.
				Activator.getDefault().reportError(e.getMessage());
			}
		}

	}
	@Override
	public void dispose() {
		DebugUITools.getDebugContextManager().removeDebugContextListener(this);
		super.dispose();
	}

	@Override
	protected void fillContextMenu(IMenuManager menu) {
		menu.add(new Separator());
		menu.add(showAction);
		menu.add(breakAction);
	}

	/**
	 * Returns the first GDBProcess among the launch's children, or null if there is none.
	 */
	public GDBProcess getGdbProcess(ILaunch launch) {
		GDBProcess gdbProcess = null;
		Object[] launchKids = launch.getChildren();
		for (int i = 0; i < launchKids.length; i++) {
			if (launchKids[i] instanceof GDBProcess) {
				gdbProcess = (GDBProcess) launchKids[i];
				break;
			}
		}
		return gdbProcess;
	}

	@Override
	protected String getHelpContextId() {
		return null;
	}

	private Shell getShell() {
		return getViewer().getControl().getShell();
	}

	/**
	 * Prefers text selected in this view; falls back to the selection in the first page whose
	 * active editor yields one, and returns null when that is not a text selection.
	 */
	private String getTextSelection() {
		ISelection selection = null;
		if (textView != null) {
			selection = textView.getSelection();
			String sel = ((ITextSelection) selection).getText();
			if (sel != null && sel.length() > 0)
				return sel;
		}

		IWorkbenchPage[] pages = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getPages();
		for (int i = 0; i < pages.length; i++) {
			IEditorPart editor = pages[i].getActiveEditor();
			if (editor != null) {
				try {
					selection = editor.getEditorSite().getSelectionProvider()
							.getSelection();
					break;
				} catch (Exception e) {
				}
			}
		}

		if (selection instanceof ITextSelection) {
			return ((ITextSelection) selection).getText();
		}
		return null;
	}

	private void setupLaunch(ILaunch launch) {

		this.launch = launch;

		GDBProcess gdb = getGdbProcess(launch);
		// With a GDB process the actions follow the target's suspended state; without one they
		// keep what setViewerInput set.
		if (gdb != null) {
			boolean enab = gdb.getTarget().isSuspended();
			showAction.setEnabled(enab);
			breakAction.setEnabled(enab);
		}
	}

	protected void setViewerInput(Object context) {
		// Any non-null context enables the actions first; setupLaunch may then turn them off for a
		// running target.
		showAction.setEnabled(context != null);
		breakAction.setEnabled(context != null);

		if (context instanceof IDebugTarget) {
			IDebugTarget idt = (IDebugTarget) context;
			setupLaunch(idt.getLaunch());
		} else if (context instanceof CDebugElement) {
			CDebugElement cde = (CDebugElement) context;
			setupLaunch(cde.getLaunch());
		}
		else if (context == null) {
			Activator.getDefault().trace("****null");
		}
		else {
			Activator.getDefault().trace("****"+context.getClass().getSimpleName());
		}
	}

	@Override
	public void showViewer() {
		// The page book may already be disposed when a context event arrives after the view
		// closes.
		if (getPageBook().isDisposed()) {return;}
		getPageBook().showPage(getDefaultPage().getControl());
	}

}

/*
 * Drives the Disassemble view with the Debug view providing the context. A toolbar action opens a
 * GadgetDialog, which a timer-driven helper fills and confirms, and the view's text viewer is
 * checked for mixed or plain gdb disassembly of a function or an address. A second test calls
 * MiscDebugUtils directly to check symbol and hex address lookup, length parsing and the error for
 * an unknown function.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.trueview.views.disass.MiscDebugUtils;
import com.fenvavio.utils.dialogs.GadgetDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** J8: the Disassemble view, its dialog and gdb's disassembly; MiscDebugUtils' address parsing. */
class J8DisassembleTest {

	/**
	 * Runs the action and answers the GadgetDialog it opens: its text fields and check boxes get
	 * the values in order, then its OK button is pressed. The dialog is closed in any case.
	 */
	static void answer(Runnable action, String... values) {
		// The poller is armed before the action runs, because the answered flag is checked as soon
		// as the action returns; it checks every 100 ms and reschedules itself until it finds a
		// GadgetDialog shell.
		Display display = Display.getCurrent();
		boolean[] answered = { false };
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.getData() instanceof GadgetDialog dialog) {
						try {
							List<Control> fields = new ArrayList<Control>();
							Button ok = collect(shell, fields);
							// Values map to fields by position. A check box value is read with
							// Boolean.parseBoolean, so anything other than true in any letter case
							// unticks the box, and passing more values than fields throws.
							for (int i = 0; i < values.length; i++) {
								if (fields.get(i) instanceof Text text) {
									text.setText(values[i]);
								}
								else {
									((Button) fields.get(i)).setSelection(Boolean.parseBoolean(values[i]));
								}
							}
							// The flag is set once the fields are filled, before OK is pressed.
							answered[0] = true;
							ok.notifyListeners(SWT.Selection, new Event());
						}
						finally {
							// Closing in finally keeps a failed step from leaving the modal dialog
							// open and the action blocked.
							dialog.close();
						}
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		action.run();
		// Fails when no dialog was answered by the time the action returned.
		assertTrue(answered[0], "no dialog");
	}

	/** Collects the editable texts and check boxes; returns the OK button. */
	private static Button collect(Composite parent, List<Control> fields) {
		Button ok = null;
		for (Control control : parent.getChildren()) {
			if (control instanceof Text && (control.getStyle() & SWT.READ_ONLY) == 0
					|| control instanceof Button && (control.getStyle() & SWT.CHECK) != 0) {
				fields.add(control);
			}
			else if (control instanceof Button button && IDialogConstants.OK_LABEL.equals(button.getText())) {
				ok = button;
			}
			else if (control instanceof Composite composite) {
				Button found = collect(composite, fields);
				ok = (found == null) ? ok : found;
			}
		}
		return ok;
	}

	/** The view's toolbar action with that text. */
	static IAction toolbarAction(IViewPart view, String text) {
		// Only action contribution items are checked; null is returned when no toolbar action has
		// that text.
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem a && text.equals(a.getAction().getText())) {
				return a.getAction();
			}
		}
		return null;
	}

	/** Shows the Debug view, starts a session (its frame becomes the debug context), shows Disassemble. */
	static IViewPart startWithView(Session[] session) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.showView(IDebugUIConstants.ID_DEBUG_VIEW);
		session[0] = Session.start();
		return page.showView("com.fenvavio.trueview.views.disassemble");
	}

	@Test
	void disassemblesFunctionOrAddressMixedOrNot() throws Exception {
		Session[] session = { null };
		try {
			IViewPart view = startWithView(session);
			IAction show = toolbarAction(view, "Disassemble");
			// The action's enablement changes asynchronously, so it is polled.
			assertTrue(Session.waitFor(show::isEnabled));
			TextViewer text = (TextViewer) ((AbstractDebugView) view).getViewer();

			// The values fill, in order, the function or address, the length and the mixed-source
			// flag.
			answer(show::run, "main", "64", "true");
			String mixed = text.getDocument().get();
			// Mixed output puts each source line, indented by two tabs, before the address lines
			// that follow it.
			assertTrue(mixed.contains("<main+0>:\tpush") && mixed.contains("\n\t\ttick();\n0x"), mixed);

			answer(show::run, "main", "64", "false");
			String plain = text.getDocument().get();
			assertTrue(plain.contains("<main+0>:\tpush") && !plain.contains("tick();"), plain);

			// Each line starts with an address followed by a space, so the first token of the
			// plain listing is main's first address.
			String address = plain.substring(0, plain.indexOf(' '));
			// With an address and a blank length, the listing must begin at that address, at
			// main+0.
			answer(show::run, address, "", "false");
			assertTrue(text.getDocument().get().startsWith(address + " <main+0>:"), text.getDocument().get());
			view.getSite().getPage().hideView(view);
			assertNull(((AbstractDebugView) view).getViewer()); // closed: the base view has let go of its viewer
		}
		finally {
			session[0].terminate();
		}
	}

	@Test
	void parsesHexSymbolAndBlankLength() throws Exception {
		Session session = Session.start();
		try {
			MiscDebugUtils utils = new MiscDebugUtils(session.launch);
			// A symbol resolves to its address, source line and file.
			MiscDebugUtils.AddressInfo main = utils.addressToInfo("main");
			assertTrue(main.address > 0 && main.lineNumber > 0 && main.fileName.endsWith("firmware.c"), main.fileName);
			String hex = "0x" + Long.toHexString(main.address);
			assertEquals(main.address, utils.addressToInfo(hex).address);

			// a blank length is 16 bytes; a length is parsed like an address
			List<String> lines = utils.disassemble(hex, " ", false);
			assertEquals(lines, utils.disassemble("main", "0x10", false));
			for (String line : lines) {
				// Long.decode reads the 0x-prefixed address that begins each line; every line must
				// lie within the 16 bytes from main.
				long at = Long.decode(line.substring(0, line.indexOf(' ')));
				assertTrue(at >= main.address && at < main.address + 16, line);
			}
			// An unknown function name raises an exception that names it.
			Exception e = assertThrows(Exception.class, () -> utils.disassemble("nosuch", "", false));
			assertEquals("Function 'nosuch' not found", e.getMessage());
		}
		finally {
			session.terminate();
		}
	}
}

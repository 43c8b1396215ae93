/*
 * Opens the TrueView preference page in the workbench while a debug session runs and toggles two
 * options by clicking their check boxes. It checks both the stored preference values and how the
 * TrueView Registers view and the standard Registers view react. A second pass presses Restore
 * Defaults and checks that every key is back at its default and that the views revert. The helpers
 * find widgets by their caption text with mnemonic ampersands stripped, so they depend on the
 * page's exact labels.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.trueview.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

/** J10: Window > Preferences > TrueView; its options as the register view reads them. */
class J10PrefPageTest {
	private static final String REGISTERS = "com.fenvavio.trueview.views.registers";
	private static final String STANDARD_REGISTERS = "org.eclipse.debug.ui.RegisterView";

	@Test
	void pageChangesOptionsTheViewsReadAndRestoresDefaults() throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The session is started before the dialog opens and is terminated last in finally, so the
		// views read a live target the whole time.
		Session session = Session.start();
		PreferenceDialog dialog = null;
		try {
			dialog = open();
			List<String> texts = texts(dialog.getShell(), new ArrayList<String>());
			assertTrue(texts.containsAll(List.of("Register view", "Hide the standard Registers view", "Show grid lines",
					"Register banks", "Show banks as a tree", "Registers per column", "Register names", "Register mappings",
					"Status register", "Bank location", "Peripheral registers", "Show registers of disabled peripherals")),
					texts::toString);
			// untick "hide" and "banks as tree"
			press(dialog.getShell(), "Hide the standard Registers view");
			press(dialog.getShell(), "Show banks as a tree");
			press(dialog.getShell(), "Apply and Close");
			// Pressing each check box once toggles it, and both are then expected to be false, so
			// both options must start out true.
			assertFalse(store.getBoolean("register.hide"));
			assertFalse(store.getBoolean("register.banksastree"));
			// the views: the standard Registers view stays, each bank is a column
			assertEquals(List.of("Register", "Core", "System"), columns(page));
			assertNotNull(page.findView(STANDARD_REGISTERS));

			// Restore Defaults: PrefInitializer's defaults, and the views follow
			dialog = open();
			press(dialog.getShell(), "Restore Defaults");
			press(dialog.getShell(), "Apply and Close");
			for (String key : new String[] { "register.hide", "register.lines", "register.banksastree", "register.columns",
					"register.mappings", "register.status", "register.bankloc", "register.showdisabled" }) {
				assertTrue(store.isDefault(key), key);
			}
			// The defaults bring back a single Value column, and opening the TrueView view hides
			// the standard view again.
			assertEquals(List.of("Register", "Value"), columns(page));
			assertNull(page.findView(STANDARD_REGISTERS));
		}
		finally {
			// The shell is null once the dialog has closed itself, so close runs only for a dialog
			// left open by a failed step.
			if (dialog != null && dialog.getShell() != null) {
				dialog.close();
			}
			// Closes the TrueView Registers view that columns opened, leaving the page without it.
			page.hideView(page.findView(REGISTERS));
			session.terminate();
		}
	}

	/** Opens the standard Registers view, then (again) the TrueView Registers view; its column headers. */
	private static List<String> columns(IWorkbenchPage page) throws Exception {
		// Closing and reopening the view means the headers come from a newly created tree. The
		// standard view is shown first, so findView afterwards tells whether opening the TrueView
		// view hid it.
		page.hideView(page.findView(REGISTERS));
		page.showView(STANDARD_REGISTERS);
		Tree tree = (Tree) ((AbstractDebugView) page.showView(REGISTERS)).getViewer().getControl();
		// The result of waitFor is not checked here; if the wait ends without columns, the
		// caller's header assertion fails instead.
		Session.waitFor(() -> tree.getColumnCount() > 0);
		Session.flush();
		List<String> headers = new ArrayList<String>();
		for (TreeColumn column : tree.getColumns()) {
			headers.add(column.getText());
		}
		return headers;
	}

	private static PreferenceDialog open() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "com.fenvavio.trueview.preferences", null, null);
		// Without this, open would block until the dialog closed, and the test thread could not
		// drive its widgets.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Walks depth first from the control and collects group titles, button captions with &
	 * removed, and label texts into the given list, which is also returned.
	 */
	private static List<String> texts(Control control, List<String> texts) {
		if (control instanceof Group group) {
			texts.add(group.getText());
		}
		if (control instanceof Button button) {
			texts.add(button.getText().replace("&", ""));
		}
		if (control instanceof Label label) {
			texts.add(label.getText());
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				texts(child, texts);
			}
		}
		return texts;
	}

	/** Clicks the button (or check box) with that text, as the user does. */
	private static void press(Control control, String text) {
		if (control instanceof Button button && button.getText().replace("&", "").equals(text)) {
			// A synthetic Selection event does not change a check box's state, so the selection is
			// flipped first, as a real click would do.
			if ((button.getStyle() & SWT.CHECK) != 0) {
				button.setSelection(!button.getSelection());
			}
			// The search does not stop after a match, so every button in the subtree with this
			// caption is pressed.
			button.notifyListeners(SWT.Selection, null);
		}
		else if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				press(child, text);
			}
		}
	}
}

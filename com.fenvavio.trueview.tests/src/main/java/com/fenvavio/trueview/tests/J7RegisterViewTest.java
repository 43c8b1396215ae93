/*
 * Runs the custom register view against a simulated target in one test. It checks the bank tree,
 * the format menus, text, dialog and toggle edits, the pc tooltip, change colouring after a resume
 * and suspend, and that terminating and restarting a session empties and refills the tree. Widgets
 * are driven by sending SWT events directly and found by walking the control tree. Values are read
 * back both from the tree's second column and from the SimulatedTarget's core registers. The steps
 * share one session and the tree field, so their order matters: later steps rely on values that
 * earlier steps wrote.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.views.register.helpers.RegFormatDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import trueview.stubs.target.SimulatedTarget;

/** J7: the register view on the simulated target, driven through its menus, cell editors and tooltips. */
class J7RegisterViewTest {

	/**
	 * Set once the view is open; every helper searches under it.
	 */
	private Tree tree;

	@Test
	void registerViewFormatsEditsTooltipsAndFollowsTheSession() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		Session session = Session.start();
		IViewPart view = null;
		List<String> log = new ArrayList<>();
		// Collects the messages the plug-in logs, so that refused text can be seen to be reported;
		// it is attached at the refused edit and removed in finally.
		ILogListener logListener = (status, plugin) -> log.add(status.getMessage());
		try {
			page.showView("org.eclipse.debug.ui.DebugView"); // selects the suspended frame: the debug context
			Session.flush();
			// The platform's Register view is opened first; step 1 checks that it is gone once the
			// custom view is shown.
			page.showView("org.eclipse.debug.ui.RegisterView");
			IViewPart registers = page.showView("com.fenvavio.trueview.views.registers");
			view = registers;
			TreeViewer viewer = (TreeViewer) ((AbstractDebugView) registers).getViewer();
			tree = viewer.getTree();
			SimulatedTarget chip = ((Target) session.target.getCDITarget()).getMISession().getSimulatedTarget();
			// The tree fills asynchronously, so the test waits for the XPSR row.
			assertTrue(Session.waitFor(() -> item("XPSR") != null), "the view fills");
			page.activate(registers); // the launch's suspension has brought up the Debug view of the same stack

			// 1. banks from the stub as a tree, merged with the debug model's registers, in hex; the platform's view hidden
			assertEquals("Core", tree.getItem(0).getText());
			assertEquals("System", tree.getItem(1).getText());
			assertEquals("0x00000000", value("r0"));
			assertEquals("0x1000000", value("XPSR"));
			assertEquals("MSP", value("CONTROL"));
			assertNull(page.findView("org.eclipse.debug.ui.RegisterView"));

			// 2. Format on the selected register, then Format all
			tree.setSelection(item("XPSR"));
			// setSelection raises no event, so the Selection listeners are notified by hand.
			tree.notifyListeners(SWT.Selection, new Event());
			menu("Format", "Binary");
			// 0x01000000 sets only bit 24, so the binary form is a 1 followed by 24 zeros.
			assertEquals("0b1000000000000000000000000", value("XPSR"));
			menu("Format", "Float");
			// Read as an IEEE 754 float, 0x01000000 is about 2.35e-38; r0 keeps hex because Format
			// applies only to the selected row.
			assertEquals("2.3509887e-38", value("XPSR"));
			assertEquals("0x00000000", value("r0"));
			menu("Format all", "Decimal");
			// Format all reaches every row, pc included, first in decimal and then back in hex,
			// where pc shows eight padded digits.
			assertEquals(Long.toString(chip.getCoreRegister("pc")), value("pc"));
			assertEquals("16777216", value("XPSR"));
			menu("Format all", "Hexadecimal");
			assertEquals("0x1000000", value("XPSR"));
			assertEquals(String.format("0x%08x", chip.getCoreRegister("pc")), value("pc"));

			// 3. edit: text, refused text, the bit-field dialog, the toggle
			viewer.editElement(item("r0").getData(), 1);
			apply(find(Text.class), "0x1234");
			assertEquals(0x1234, chip.getCoreRegister("r0"));
			// After the write, r0 reads back padded to eight digits.
			assertEquals("0x00001234", value("r0"));
			Activator.getDefault().getLog().addLogListener(logListener);
			viewer.editElement(item("r0").getData(), 1);
			// xyz is not a number, so r0 keeps 0x1234 and the refusal appears in the log.
			apply(find(Text.class), "xyz");
			assertEquals(0x1234, chip.getCoreRegister("r0"));
			assertTrue(log.contains("Not a number: xyz"), log.toString());

			List<String> fields = new ArrayList<>();
			viewer.editElement(item("XPSR").getData(), 1);
			// The Selection notification does not return until the dialog has been answered, as
			// the assertions after it rely on, so driveDialog is queued to run from the event loop
			// while the dialog is open.
			Display.getCurrent().asyncExec(() -> driveDialog(fields));
			find(Button.class).notifyListeners(SWT.Selection, new Event()); // "..." opens RegFormatDialog
			// Before typing, the dialog lists six check boxes and ISR's text 0x0; typing
			// 0x01000005 moves ISR to 0x5, and ticking N sets bit 31, giving 0x81000005.
			assertEquals(List.of("N", "Z", "C", "V", "Q", "Thumb", "0x0", "0x5"), fields);
			assertEquals(0x81000005L, chip.getCoreRegister("xpsr"));
			assertEquals("0x81000005", value("XPSR"));

			viewer.editElement(item("CONTROL").getData(), 1);
			CCombo combo = find(CCombo.class);
			assertArrayEquals(new String[] { "MSP", "PSP" }, combo.getItems());
			combo.select(1);
			// DefaultSelection commits the combo's choice, as pressing Enter would.
			combo.notifyListeners(SWT.DefaultSelection, new Event());
			assertEquals(2, chip.getCoreRegister("control")); // SPSEL, bit 1
			assertEquals("PSP", value("CONTROL"));

			// 4. hover over pc: gdb's info symbol and info line
			TreeItem pc = item("pc");
			// The hover point sits five pixels inside the value cell of pc.
			Rectangle cell = pc.getBounds(1);
			Event hover = new Event();
			hover.x = cell.x + 5;
			hover.y = cell.y + 5;
			tree.notifyListeners(SWT.MouseHover, hover);
			// The tooltip must name the function and the source file followed by an opening
			// parenthesis.
			String tip = tooltip();
			assertTrue(tip.contains("main") && tip.contains("firmware.c("), tip);

			// 5. a register that changes while running is coloured on the next suspend
			session.target.resume();
			chip.setCoreRegister("r1", 7);
			session.target.suspend();
			assertTrue(Session.waitFor(() -> {
				page.activate(registers); // back on top of the Debug view that the suspension brought up
				return "0x00000007".equals(value("r1"));
			}));
			// The changed row takes the theme's changed colour in its value cell, while the
			// unchanged r2 does not.
			assertEquals(PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry()
					.get("com.fenvavio.trueview.colors.changed"), item("r1").getBackground(1));
			assertNotEquals(item("r1").getBackground(1), item("r2").getBackground(1));

			// 6. terminate empties the view; a new session fills it again
			session.terminate();
			// The view empties asynchronously after termination, so the tree is polled.
			assertTrue(Session.waitFor(() -> tree.getItemCount() == 0));
			page.showView("org.eclipse.debug.ui.DebugView");
			page.activate(registers); // shown again while the ended session is still the debug context
			Session.flush();
			// The new session replaces the local one, so finally terminates whichever session is
			// current.
			session = Session.start();
			assertTrue(Session.waitFor(() -> "0x00000000".equals(value("r0"))));
			Session.flush();
		}
		finally {
			// Clean-up runs even on failure: the listener is detached, the view is hidden if it
			// was shown, and the current session is terminated.
			Activator.getDefault().getLog().removeLogListener(logListener);
			if (view != null) {
				page.hideView(view);
			}
			session.terminate();
		}
	}

	/** In the open RegFormatDialog: notes its fields, types 0x01000005 as the value and notes ISR, ticks N and presses OK. */
	private void driveDialog(List<String> fields) {
		// Looks through every shell for the RegFormatDialog; the finally closes it if it is still
		// open, so a failed step cannot leave a modal dialog behind.
		for (Shell shell : Display.getCurrent().getShells()) {
			if (!shell.isDisposed() && shell.getData() instanceof RegFormatDialog) {
				try {
					// The first pass records, in widget order, check-box labels, combo texts and
					// the texts that have data set, which are the field editors; the value text is
					// the editable text with no data.
					for (Control c : all(shell)) {
						if (c instanceof Button b && (b.getStyle() & SWT.CHECK) != 0)
							fields.add(b.getText());
						else if (c instanceof CCombo combo)
							fields.add(combo.getText());
						else if (c instanceof Text text && text.getData() != null)
							fields.add(text.getText());
					}
					((Text) all(shell).stream().filter(c -> c instanceof Text t && t.getData() == null && t.getEditable()).findFirst().get()).setText("0x01000005");
					// After the value is set, the first field text, ISR, holds bits 8 to 0 of
					// 0x01000005, which gives 0x5.
					fields.add(((Text) all(shell).stream().filter(c -> c instanceof Text t && t.getData() != null).findFirst().get()).getText());
					Button n = (Button) all(shell).stream().filter(c -> c instanceof Button b && "N".equals(b.getText())).findFirst().get();
					n.setSelection(true);
					// setSelection on a check box sends no event, so Selection is sent by hand for
					// the dialog to take the tick.
					n.notifyListeners(SWT.Selection, new Event());
					Button ok = (Button) all(shell).stream().filter(c -> c instanceof Button b && IDialogConstants.OK_LABEL.equals(b.getText())).findFirst().get();
					ok.notifyListeners(SWT.Selection, new Event());
				}
				finally {
					if (!shell.isDisposed())
						shell.close();
				}
			}
		}
	}

	/**
	 * Lists every descendant, each parent before its children and in child order.
	 */
	private static List<Control> all(Composite parent) {
		List<Control> list = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			list.add(c);
			if (c instanceof Composite composite)
				list.addAll(all(composite));
		}
		return list;
	}

	/** The visible control of the active cell editor. */
	private <T extends Control> T find(Class<T> type) {
		for (Control c : all(tree))
			if (type.isInstance(c) && c.getVisible())
				return type.cast(c);
		throw new AssertionError("no cell editor " + type.getSimpleName());
	}

	private static void apply(Text text, String value) {
		text.setText(value);
		text.notifyListeners(SWT.DefaultSelection, new Event());
	}

	/**
	 * Walks a menu path from the tree's context menu. Each level first gets a Show event so that
	 * menus filled on showing have their items; a leaf item is selected and a cascade is descended
	 * into. If labels repeat, the last match is used. Pending UI work is flushed at the end so the
	 * view reflects the choice.
	 */
	private void menu(String... path) {
		Menu menu = tree.getMenu();
		for (String label : path) {
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem found = null;
			for (MenuItem item : menu.getItems())
				if (label.equals(item.getText()))
					found = item;
			assertNotNull(found, label);
			if (found.getMenu() == null)
				found.notifyListeners(SWT.Selection, new Event());
			menu = found.getMenu();
		}
		Session.flush();
	}

	/**
	 * The tooltip is the first CLabel in a visible shell whose parent is the tree's shell; an
	 * empty string means none is showing.
	 */
	private String tooltip() {
		for (Shell shell : Display.getCurrent().getShells())
			for (Control c : all(shell))
				if (c instanceof CLabel label && shell.getParent() == tree.getShell() && shell.isVisible())
					return label.getText();
		return "";
	}

	/**
	 * Searches only two levels, banks and then their rows, by the name in column 0; it returns
	 * null when no row has that name, which the waits rely on.
	 */
	private TreeItem item(String name) {
		for (TreeItem bank : tree.getItems())
			for (TreeItem row : bank.getItems())
				if (name.equals(row.getText(0)))
					return row;
		return null;
	}

	/**
	 * Null when no row has that name, otherwise the text of the value column.
	 */
	private String value(String name) {
		TreeItem row = item(name);
		return row == null ? null : row.getText(1);
	}
}

/*
 * Opens peripheral renderings for TIMER0, SYSCON and UART0 and drives the UART0 one as a user
 * would. It checks addresses, values, colours and tooltips, writes a register through the Value
 * cell and changes a field through its enumeration combo, confirming each write on the simulated
 * target with preg. It then powers TIMER0 by writing PCONP and checks that the Peripherals view
 * and the TIMER0 rendering follow. It also uses the context menu's filter and volatile-read items,
 * and last changes a register on the target directly and checks that Reset reads it again.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.trueview.views.peripherals.PeripheralsViewer;

import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import trueview.stubs.target.SimulatedTarget;

/** J4: the peripheral rendering shows, edits, filters and re-reads a peripheral's registers. */
class J4PeripheralRenderingTest {
	private static final String ID = "com.fenvavio.trueview.view";

	@Test
	void editsFiltersAndRereadsRegisters() throws Exception {
		Session session = Session.start();
		SimulatedTarget target = J3Ui.target(session);
		try {
			PeripheralsViewer view = J3Ui.show();
			// TIMER0 is ticked while still unpowered, so its rendering is already open when PCONP
			// powers it later.
			J3Ui.tick(view, "TIMER0", true);
			J3Ui.tick(view, "SYSCON", true);
			J3Ui.tick(view, "UART0", true);
			IMemoryRendering uart = J3Ui.rendering("UART0", ID, 1);
			TreeViewer viewer = J3Ui.viewer(uart);
			Tree tree = viewer.getTree();
			// LCR sits 0xc past UART0's base 0x4000c000 and reads 0, which its WLS field shows as
			// 5bit.
			assertEquals("0x4000c00c", J3Ui.item(tree.getItems(), "LCR").getText(1));
			assertEquals("0x0", J3Ui.item(tree.getItems(), "LCR").getText(2));
			assertEquals("5bit", J3Ui.item(tree.getItems(), "WLS").getText(2));
			assertEquals("0x4000c028", J3Ui.item(tree.getItems(), "FDR").getText(1));
			ColorRegistry colors = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry();
			assertEquals(colors.get("com.fenvavio.trueview.colors.readonly"), J3Ui.item(tree.getItems(), "LSR").getBackground(0));
			assertEquals(colors.get("com.fenvavio.trueview.colors.writeonly"), J3Ui.item(tree.getItems(), "THR").getBackground(0));
			assertEquals(colors.get("com.fenvavio.trueview.colors.volatileFore"), J3Ui.item(tree.getItems(), "RBR").getForeground(0));
			ColumnLabelProvider names = (ColumnLabelProvider) viewer.getLabelProvider(0);
			// BAUD is a group, and its tooltip joins the description with a read-only note.
			assertEquals("Baud rate generation, [read-only]", names.getToolTipText(J3Ui.item(tree.getItems(), "BAUD").getData()));

			// a register: written, read back, its fields follow
			assertTrue(J3Ui.edit(uart, "LCR", "0x83"));
			// preg returns one pipe-separated line per register. Checking the value in that line
			// confirms the write reached the target, apart from what the view displays.
			assertTrue(target.command("preg UART0.LCR").startsWith("R|LCR||0x00000083|"));
			assertEquals("0x83", J3Ui.item(tree.getItems(), "LCR").getText(2));
			assertEquals("8bit", J3Ui.item(tree.getItems(), "WLS").getText(2));
			// The Value cell of the edited register takes the theme's changed colour.
			assertEquals(colors.get("com.fenvavio.trueview.colors.changed"), J3Ui.item(tree.getItems(), "LCR").getBackground(2));
			// a field through its enumeration combo
			viewer.editElement(J3Ui.item(tree.getItems(), "WLS").getData(), 2);
			for (Control c : tree.getChildren())
				if (c instanceof CCombo combo && combo.getVisible()) {
					// Index 3 is 8bit, matching LCR 0x83. Choosing index 1 (6bit) rewrites only
					// that field, so the other bits are kept and LCR becomes 0x81.
					assertEquals(3, combo.getSelectionIndex());
					combo.select(1);
					combo.notifyListeners(SWT.Selection, new Event());
				}
			Session.flush();
			assertTrue(target.command("preg UART0.LCR").startsWith("R|LCR||0x00000081|"));
			assertEquals("6bit", J3Ui.item(tree.getItems(), "WLS").getText(2));
			// read-only, and not a number
			assertFalse(J3Ui.edit(uart, "LSR", "0"));
			// The editor does open here, so the result is not checked; the text is not a number,
			// and LCR must still hold 0x81 on the target.
			J3Ui.edit(uart, "LCR", "hello");
			assertTrue(target.command("preg UART0.LCR").startsWith("R|LCR||0x00000081|"));

			// PCONP affects the peripherals: TIMER0 is powered and shown enabled
			Table table = J3Ui.table(view);
			// TIMER0 is still unpowered here, so it is shaded differently from UART0.
			assertNotEquals(J3Ui.row(table, "UART0").getBackground(0), J3Ui.row(table, "TIMER0").getBackground(0));
			// Writing PCONP through the SYSCON rendering powers TIMER0, and the Peripherals view's
			// shading follows without any manual refresh.
			assertTrue(J3Ui.edit(J3Ui.rendering("SYSCON", ID, 1), "PCONP", "0x0A"));
			assertEquals(J3Ui.row(table, "UART0").getBackground(0), J3Ui.row(table, "TIMER0").getBackground(0));
			TreeViewer timer = J3Ui.viewer(J3Ui.rendering("TIMER0", ID, 1));
			// expandAll makes the nested items exist, so item can find TCR.
			timer.expandAll();
			assertEquals("0x40004004", J3Ui.item(timer.getTree().getItems(), "TCR").getText(1));

			// the context menu
			tree.getDisplay().asyncExec(() -> filterDialog(tree.getDisplay().getActiveShell(), "LCR"));
			J3Ui.menu(tree, "Add filter");
			// With the filter LCR only LCR's subtree remains: LSR disappears, and WLS stays as one
			// of LCR's fields.
			assertNull(J3Ui.item(tree.getItems(), "LSR"));
			assertNotNull(J3Ui.item(tree.getItems(), "WLS"));
			J3Ui.menu(tree, "Remove filter");
			// Removing the filter rebuilds the tree, so it is expanded again before searching.
			viewer.expandAll();
			assertNotNull(J3Ui.item(tree.getItems(), "LSR"));
			viewer.setSelection(new StructuredSelection(J3Ui.item(tree.getItems(), "RBR").getData()));
			// RBR, a volatile register, shows no value until it is read explicitly through the
			// menu.
			assertEquals("", J3Ui.item(tree.getItems(), "RBR").getText(2));
			J3Ui.menu(tree, "Read volatile registers");
			assertEquals("0x0", J3Ui.item(tree.getItems(), "RBR").getText(2));
			// the Peripherals view's Reset reads the registers again
			target.command("pset UART0.LCR 0x3");
			J3Ui.reset(view);
			assertEquals("0x3", J3Ui.item(tree.getItems(), "LCR").getText(2));
		}
		finally {
			session.terminate();
		}
	}

	/** Types the filter text into the Filter dialog and presses OK. */
	private static void filterDialog(Composite parent, String filter) {
		// Walks the dialog's widgets depth first, filling every Text with the filter and pressing
		// OK.
		for (Control c : parent.getChildren()) {
			if (c instanceof Text text)
				text.setText(filter);
			else if (c instanceof Button b && b.getText().equals("OK"))
				b.notifyListeners(SWT.Selection, new Event());
			else if (c instanceof Composite composite)
				filterDialog(composite, filter);
			// Pressing OK disposes the dialog, so the walk stops as soon as the parent is disposed
			// and touches no more of its widgets.
			if (parent.isDisposed())
				return;
		}
	}
}

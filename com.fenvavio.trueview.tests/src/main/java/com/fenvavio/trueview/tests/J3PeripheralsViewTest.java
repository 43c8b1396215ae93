/*
 * Drives the Peripherals view against the simulated chip. It checks the column header and rows,
 * the shading and tooltip of an unpowered peripheral, sorting by a click on a column header, and
 * ticking rows to open and close renderings in the Memory view. After the session ends the table
 * must be empty and Reset must bring nothing back; a new session must fill the table again.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.trueview.views.peripherals.PeripheralsViewer;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

/** J3: the Peripherals view lists, shades, sorts and ticks the chip's instances. */
class J3PeripheralsViewTest {

	@Test
	void listsInstancesAndTicksThemIntoTheMemoryView() throws Exception {
		Session session = Session.start();
		PeripheralsViewer view = J3Ui.show();
		Table table = J3Ui.table(view);
		try {
			assertEquals("LPC1768", table.getColumn(0).getText());
			// The simulated chip lists eight instances, and the same count is awaited after the
			// restart below.
			assertEquals(8, table.getItemCount());
			assertEquals("0x4000c000", J3Ui.row(table, "UART0").getText(1));
			assertEquals("0x10000000", J3Ui.row(table, "RamLoc32").getText(1));
			// TIMER0 is not powered: shaded, and its tooltip says so
			assertNotEquals(J3Ui.row(table, "UART0").getBackground(0), J3Ui.row(table, "TIMER0").getBackground(0));
			ColumnLabelProvider names = (ColumnLabelProvider) ((CheckboxTableViewer) view.getViewer()).getLabelProvider(0);
			assertEquals("Timer/counter (disabled)", names.getToolTipText(J3Ui.row(table, "TIMER0").getData()));

			// A Selection event on a header sorts by that column: by address MFlash512 comes
			// first, and by name CP15 does.
			table.getColumn(1).notifyListeners(SWT.Selection, new Event());
			assertEquals("MFlash512", table.getItem(0).getText(0));
			assertEquals("SYSCON", table.getItem(6).getText(0));
			table.getColumn(0).notifyListeners(SWT.Selection, new Event());
			assertEquals("CP15", table.getItem(0).getText(0));

			J3Ui.tick(view, "UART0", true);
			// A peripheral opens the TrueView rendering, while a memory region such as RamLoc32
			// opens the standard raw memory rendering; both land in pane 1.
			assertNotNull(J3Ui.rendering("UART0", "com.fenvavio.trueview.view", 1));
			assertTrue(J3Ui.row(table, "UART0").getChecked());
			J3Ui.tick(view, "UART0", false);
			assertNull(J3Ui.rendering("UART0", "com.fenvavio.trueview.view", 1));
			assertFalse(J3Ui.row(table, "UART0").getChecked());
			J3Ui.tick(view, "RamLoc32", true);
			assertNotNull(J3Ui.rendering("RamLoc32", "org.eclipse.debug.ui.rendering.raw_memory", 1));
		}
		finally {
			session.terminate();
		}
		// Terminating the session empties the table even though the view stays open.
		assertEquals(0, table.getItemCount());
		J3Ui.reset(view); // with no session: nothing to do
		assertNull(J3Ui.rendering("RamLoc32", "org.eclipse.debug.ui.rendering.raw_memory", 1));
		Session next = Session.start();
		try {
			// The same view fills again by itself once a new session starts, with no reopening.
			assertTrue(Session.waitFor(() -> table.getItemCount() == 8));
		}
		finally {
			next.terminate();
		}
	}
}

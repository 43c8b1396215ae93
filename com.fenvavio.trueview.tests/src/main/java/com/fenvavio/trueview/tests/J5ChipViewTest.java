/*
 * Drives the peripherals viewer on a live session to open ChipView renderings of the PCB
 * peripheral and checks pin labels before and after a PINSEL0 edit. A second test reads a pin
 * package file straight through PinDatabase, without a session. The rendering's pin database is
 * reached by reflection through J3Ui.field, and its labels are checked again after the viewer is
 * reset.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.trueview.render.chipview.Pin;
import com.fenvavio.trueview.render.chipview.PinDatabase;
import com.fenvavio.trueview.views.peripherals.PeripheralsViewer;

import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

/** J5: the ChipView rendering draws the package's pins with the functions the PINSEL fields select. */
class J5ChipViewTest {
	private static final String CHIP = "com.fenvavio.trueview.chipview";

	@Test
	void showsPinFunctionsFromThePcb() throws Exception {
		Session session = Session.start();
		try {
			PeripheralsViewer view = J3Ui.show();
			J3Ui.tick(view, "PCB", true);
			IMemoryRendering pcb = J3Ui.rendering("PCB", "com.fenvavio.trueview.view", 1);
			Tree tree = J3Ui.viewer(pcb).getTree();
			J3Ui.menu(tree, "Show ChipView", "Here");
			assertNotNull(J3Ui.rendering("PCB", CHIP, 1));
			J3Ui.menu(tree, "Show ChipView", "In split pane");
			// The split pane adds a second ChipView, so it is looked up with 2.
			IMemoryRendering chip = J3Ui.rendering("PCB", CHIP, 2);
			PinDatabase pins = (PinDatabase) J3Ui.field(chip, "pinsDatabase");
			assertEquals("LPC1768", pins.getChipName());
			assertEquals("P0.2/P0.2", pins.getPin(4).getLabel());
			// Pin 2 has no register, as the file test shows, so its label stays the plain name.
			assertEquals("VDD", pins.getPin(2).getLabel());

			J3Ui.activate(pcb);
			// The edit goes through the PCB rendering, which is activated first; the new labels
			// are checked only after the viewer is reset.
			assertTrue(J3Ui.edit(pcb, "PINSEL0", "0x50"));
			J3Ui.reset(view);
			assertEquals("P0.2/TXD0", pins.getPin(4).getLabel());
			assertEquals("P0.3/RXD0", pins.getPin(5).getLabel());
		}
		finally {
			session.terminate();
		}
	}

	@Test
	void pinDatabaseReadsThePinsFile() throws Exception {
		PinDatabase pins = new PinDatabase("LPC17xx_pkg.xml", "LPC1768");
		assertEquals("LQFP100", pins.getPackageName());
		assertNull(pins.getPackageLogo());
		// Pin indexes are zero-based, so pin 4 carries the package pin label "5".
		assertEquals(8, pins.getPinCount());
		Pin pin = pins.getPin(4);
		assertEquals("P0.2", pin.getName());
		assertEquals("5", pin.getPinLabel());
		assertEquals("PINSEL0.P0_2", pin.getRegister());
		assertEquals("P0.2", pin.getLabel());
		// two pins an edge, numbered around the package
		assertEquals(Pin.EDGE_LEFT, pins.getPin(0).getEdge());
		assertEquals(Pin.EDGE_RIGHT, pin.getEdge());
		assertEquals(2, pin.getEdgeIndex());
		assertEquals(Pin.EDGE_TOP, pins.getPin(7).getEdge());
		assertNull(pins.getPin(2).getRegister());
	}
}

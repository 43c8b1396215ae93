/*
 * Opens the Memory view on a session, adds a memory block at 0x10000000, selects its monitor and
 * adds a Binary rendering to the first rendering pane. It then edits a cell through the table's
 * cell modifier and checks both the cell text and the simulated target's memory. A timer-driven
 * poller answers the error dialog that a refused edit raises. A second test calls BinRendering's
 * getBytes and getString directly to pin down padding, sign and rejection rules without a session.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.trueview.render.BinRendering;

import java.math.BigInteger;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.memory.AbstractTableRendering;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingManager;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.junit.jupiter.api.Test;

import trueview.stubs.target.SimulatedTarget;

/** J6: Memory view > a RAM monitor > New Renderings > Binary. */
class J6BinaryRenderingTest {
	private static final String BINARY = "com.fenvavio.trueview.binary";

	@Test
	void bytesShowAsBitsAndTypedBitsAreWritten() throws Exception {
		Session session = Session.start();
		try {
			Session.flush(); // the Debug view comes up with the session
			IMemoryRenderingSite view = (IMemoryRenderingSite) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().showView("org.eclipse.debug.ui.MemoryView");
			// The block is created by the session's target and then registered with the platform's
			// memory block manager, so the Memory view lists a monitor for it.
			IMemoryBlockExtension block = session.target.getExtendedMemoryBlock("0x10000000", session.target);
			DebugPlugin.getDefault().getMemoryBlockManager().addMemoryBlocks(new IMemoryBlock[] { block });
			// select the monitor, as a click does
			TreeItem[] monitor = new TreeItem[1];
			assertTrue(Session.waitFor(() -> (monitor[0] = find(((ViewPart) view).getSite().getShell(), block)) != null));
			monitor[0].getParent().setSelection(monitor[0]);
			// SWT's setSelection raises no event, so the Selection listeners that switch the
			// rendering panes to this monitor are notified by hand.
			monitor[0].getParent().notifyListeners(SWT.Selection, null);
			IMemoryRenderingContainer container = view.getContainer("org.eclipse.debug.ui.MemoryView.RenderingViewPane.1");
			// New Renderings lists Binary for the monitor
			IMemoryRenderingManager renderings = DebugUITools.getMemoryRenderingManager();
			assertTrue(List.of(renderings.getRenderingTypes(block)).contains(renderings.getRenderingType(BINARY)));
			IMemoryRendering rendering = renderings.getRenderingType(BINARY).createRendering();
			rendering.init(container, block);
			container.addMemoryRendering(rendering);

			AbstractTableRendering table = (AbstractTableRendering) rendering;
			// The table viewer and its rows are built asynchronously after the rendering is added,
			// so the test waits for a first row.
			assertTrue(Session.waitFor(() -> table.getTableViewer() != null && table.getTableViewer().getTable().getItemCount() > 0));
			TableViewer viewer = table.getTableViewer();
			TableItem row = viewer.getTable().getItem(0);
			String property = (String) viewer.getColumnProperties()[1];
			// A zeroed cell shows eight bits per byte, so a four-byte column reads as 32 zeros.
			assertEquals("0".repeat(8 * table.getBytesPerColumn()), row.getText(1));
			// The memory is read straight from the simulated target, so the write is checked
			// without going through the rendering.
			SimulatedTarget target = ((Target) session.target.getCDITarget()).getMISession().getSimulatedTarget();

			// typing a bit pattern into the first cell writes it, and the cell shows it
			viewer.getCellModifier().modify(row, property, "1010010111");
			// Binary 1010010111 is 663, or 0x0297; the target holds it as 00 00 02 97, with the
			// high-order byte at the lower address.
			assertArrayEquals(new byte[] { 0, 0, 0x02, (byte) 0x97 }, target.readMemory(0x10000000L, 4));
			// The cell repaints later, so its text is polled until it shows 22 zeros followed by
			// the ten typed bits.
			assertTrue(Session.waitFor(() -> row.getText(1).equals("0".repeat(22) + "1010010111")), row::getText);

			// a 2 is refused: the Memory view reports it, memory stays
			String[] error = new String[1];
			Display display = Display.getCurrent();
			display.timerExec(100, new Runnable() {
				public void run() {
					for (Shell shell : display.getShells()) {
						if (shell.getData() instanceof MessageDialog dialog) {
							error[0] = shell.getText();
							dialog.close();
							return;
						}
					}
					display.timerExec(100, this);
				}
			});
			viewer.getCellModifier().modify(row, property, "1012");
			assertTrue(Session.waitFor(() -> error[0] != null));
			// Memory still holds the bytes of the earlier accepted write.
			assertArrayEquals(new byte[] { 0, 0, 0x02, (byte) 0x97 }, target.readMemory(0x10000000L, 4));
		}
		finally {
			session.terminate();
		}
	}

	/**
	 * Depth-first search under a control for a tree item whose data is the block itself, compared
	 * by identity. Only the top-level items of each tree are examined, and the first match found
	 * wins. Returns null while no monitor shows the block.
	 */
	private static TreeItem find(Control control, Object block) {
		if (control instanceof Tree tree) {
			for (TreeItem item : tree.getItems()) {
				if (item.getData() == block) {
					return item;
				}
			}
		}
		TreeItem found = null;
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				// Once a match is found, the remaining children are no longer searched.
				found = (found == null) ? find(child, block) : found;
			}
		}
		return found;
	}

	@Test
	void conversionRules() throws Exception {
		// The rendering is created straight from its type and never initialised, so only its
		// conversion methods are used.
		BinRendering rendering = (BinRendering) DebugUITools.getMemoryRenderingManager().getRenderingType(BINARY).createRendering();
		// Two fresh bytes set the output length to two; the address argument is zero throughout.
		MemoryByte[] two = { new MemoryByte(), new MemoryByte() };
		// padding: fewer bits than the bytes hold are zeros on the left
		assertArrayEquals(new byte[] { 0, 5 }, rendering.getBytes(BINARY, BigInteger.ZERO, two, "101"));
		// values above 127 are the negative bytes of the same bits, and show as those bits again
		byte[] high = rendering.getBytes(BINARY, BigInteger.ZERO, two, "1111111110000000");
		assertArrayEquals(new byte[] { -1, -128 }, high);
		assertEquals("1111111110000000", rendering.getString(BINARY, BigInteger.ZERO,
				new MemoryByte[] { new MemoryByte(high[0]), new MemoryByte(high[1]) }));
		// a character other than 0 or 1
		assertThrows(NumberFormatException.class, () -> rendering.getBytes(BINARY, BigInteger.ZERO, two, "0000000000000012"));
	}
}

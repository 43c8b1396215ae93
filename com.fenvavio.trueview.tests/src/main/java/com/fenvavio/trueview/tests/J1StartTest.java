/*
 * Checks what the plug-in registers at start-up. Every CLR_ colour key of ITrueViewColors must be
 * in the theme under the plug-in's colour category, the three views must have loadable icons, and
 * Activator must return an image for each element kind the labels use. It then starts a session,
 * adds a memory block, ticks UART0 in the Peripherals view and waits until the Memory view's tree
 * shows both blocks with the expected labels. Last, it reads only the part of the platform log
 * written during the test and fails on any error entry from the plug-in.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.render.helpers.ITrueViewColors;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.themes.IThemeRegistry;
import org.junit.jupiter.api.Test;

/** J1: the plug-in's start: theme colours, images, and its labels of the Memory view's blocks. */
class J1StartTest {

	@Test
	void coloursImagesAndMemoryViewLabels() throws Exception {
		Path log = Platform.getLogFileLocation().toFile().toPath();
		// The log's size before the test starts; only text past this offset is searched at the
		// end, so entries left by earlier tests are ignored.
		long logged = Files.exists(log) ? Files.size(log) : 0;
		// Colors and Fonts lists every colour key under the plug-in's category
		IThemeRegistry themes = WorkbenchPlugin.getDefault().getThemeRegistry();
		ColorRegistry colours = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry();
		assertNotNull(themes.findCategory("com.fenvavio.trueview.colors"));
		// The keys are found by reflection over public fields, so a new CLR_ constant is covered
		// without changing this test. Each such field must be a static String holding a colour id.
		for (Field key : ITrueViewColors.class.getFields()) {
			if (key.getName().startsWith("CLR_")) {
				String id = (String) key.get(null);
				assertEquals("com.fenvavio.trueview.colors", themes.findColor(id).getCategoryId(), id);
				assertNotNull(colours.get(id), id);
			}
		}
		// the views' icons and the images the labels ask for
		for (String view : new String[] { "com.fenvavio.trueview.views.peripherals", "com.fenvavio.trueview.views.registers",
				"com.fenvavio.trueview.views.disassemble" }) {
			// getImageData(100) asks for the icon at 100% zoom, which forces the image file to be
			// loaded.
			assertNotNull(PlatformUI.getWorkbench().getViewRegistry().find(view).getImageDescriptor().getImageData(100), view);
		}
		for (String key : new String[] { XMLPeripheral.sTYPE_FIELD, XMLPeripheral.sTYPE_REGISTER, XMLPeripheral.sTYPE_GROUP,
				XMLPeripheral.sTYPE_PERIPHERAL, XMLPeripheral.sGENTYPE_PERIPHERALS, XMLPeripheral.sGENTYPE_MEMORY,
				XMLPeripheral.sTYPE_PERIPHERAL_INSTANCE, XMLPeripheral.sTYPE_MEMORY_INSTANCE, XMLPeripheral.sTYPE_SYSTEM,
				"readOnly", "regbank", "corereg", "refresh", "volatile", "filter", "filter_rem" }) {
			assertNotNull(Activator.getDefault().getImage(key), key);
		}

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		Session session = Session.start();
		try {
			// Add Memory Monitor: 0x10000000 (RAM)
			page.showView("org.eclipse.debug.ui.MemoryView");
			// The address is given as an expression string, and adding the block to the manager is
			// what makes the Memory view show it.
			DebugPlugin.getDefault().getMemoryBlockManager().addMemoryBlocks(
					new IMemoryBlock[] { session.target.getExtendedMemoryBlock("0x10000000", session.target) });
			// Peripherals view: tick UART0
			Table table = (Table) ((AbstractDebugView) page.showView("com.fenvavio.trueview.views.peripherals")).getViewer().getControl();
			assertTrue(Session.waitFor(() -> table.getItemCount() > 0));
			for (TableItem item : table.getItems()) {
				if (item.getText(0).equals("UART0")) {
					// setChecked alone fires no event, so a Selection event carrying the item and
					// the CHECK detail follows, as a real check-box click sends.
					item.setChecked(true);
					Event click = new Event();
					click.item = item;
					click.detail = SWT.CHECK;
					table.notifyListeners(SWT.Selection, click);
				}
			}
			// A plain memory block is labelled by its bare hex address, and a peripheral by its
			// name and base address. The list must match exactly and in tree order.
			List<String> expected = List.of("10000000", "UART0[0x4000c000]");
			assertTrue(Session.waitFor(() -> labels(page.getWorkbenchWindow().getShell(), new ArrayList<String>()).equals(expected)),
					() -> labels(page.getWorkbenchWindow().getShell(), new ArrayList<String>()).toString());
			page.hideView(page.findView("com.fenvavio.trueview.views.peripherals"));
		}
		finally {
			session.terminate();
		}
		// the Error Log: no error from the plug-in's parts while this job ran
		String entries = Files.exists(log) ? Files.readString(log).substring((int) logged) : "";
		// Severity 4 in an ENTRY line marks an error. The pattern matches such entries whose
		// plug-in id starts with com.fenvavio or trueview, and (?s) lets .* run across lines.
		assertFalse(entries.matches("(?s).*!ENTRY (com\\.fenvavio|trueview)\\S* 4 .*"), entries);
	}

	/** The labels of the memory blocks in the Memory view's monitors tree. */
	private static List<String> labels(Control control, List<String> labels) {
		// Only top-level items whose data is a memory block are read, so child rows and unrelated
		// trees add nothing.
		if (control instanceof Tree tree) {
			for (TreeItem item : tree.getItems()) {
				if (item.getData() instanceof IMemoryBlock) {
					labels.add(item.getText());
				}
			}
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				labels(child, labels);
			}
		}
		return labels;
	}
}

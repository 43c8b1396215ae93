/*
 * Static helpers that the J tests share to act on the workbench as a user would. They show the
 * Peripherals view and find its rows, tick rows, locate renderings in the Memory view's panes,
 * switch tabs, run the view's Reset (taken to be its first toolbar item), edit cells and walk
 * context menus. Each helper that fires events calls Session.flush before returning. Others read a
 * rendering's private peripheralViewer field and reach the simulated target behind a session.
 */
package com.fenvavio.trueview.tests;

import com.fenvavio.trueview.views.peripherals.PeripheralsViewer;

import java.lang.reflect.Field;

import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import trueview.stubs.target.SimulatedTarget;

/** Test helper: drives the Peripherals view, the Memory view's renderings and their menus as a user does. */
final class J3Ui {
	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Window > Show View > Peripherals; waits until the table lists the instances. */
	static PeripheralsViewer show() throws Exception {
		PeripheralsViewer view = (PeripheralsViewer) page().showView("com.fenvavio.trueview.views.peripherals");
		// The wait is for rows and not just for the view, since the table can still be empty when
		// showView returns; the wait's result is not checked.
		Session.waitFor(() -> table(view).getItemCount() > 0);
		Session.flush();
		return view;
	}

	static Table table(PeripheralsViewer view) {
		return (Table) view.getViewer().getControl();
	}

	static TableItem row(Table table, String id) {
		// Matches the first column's text exactly and returns null when no row has that id.
		for (TableItem item : table.getItems())
			if (item.getText(0).equals(id))
				return item;
		return null;
	}

	/** A click on the row's check box. */
	static void tick(PeripheralsViewer view, String id, boolean on) {
		TableItem item = row(table(view), id);
		// setChecked fires no event, so a Selection event with the item and the CHECK detail
		// follows, which is what a real click sends.
		item.setChecked(on);
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		table(view).notifyListeners(SWT.Selection, e);
		Session.flush();
	}

	/** The rendering of the given type whose tab label starts with the block's expression. */
	static IMemoryRendering rendering(String expression, String renderingId, int pane) {
		IMemoryRenderingSite site = (IMemoryRenderingSite) page().findView("org.eclipse.debug.ui.MemoryView");
		// The pane number is appended to the Memory view's pane id, and the tests use pane 1. The
		// space added after the expression stops UART0 from also matching a label that starts with
		// UART01.
		for (IMemoryRendering r : site.getContainer("org.eclipse.debug.ui.MemoryView.RenderingViewPane." + pane).getRenderings())
			if (r.getLabel().startsWith(expression + " ") && r.getRenderingId().equals(renderingId))
				return r;
		return null;
	}

	static TreeViewer viewer(IMemoryRendering rendering) throws Exception {
		// The rendering's tree is a private field read by reflection, so renaming that field
		// breaks these helpers.
		return (TreeViewer) field(rendering, "peripheralViewer");
	}

	static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own class and not its superclasses, so the
		// field must be declared there.
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	/** A click on the rendering's tab in its pane. */
	static void activate(IMemoryRendering rendering) {
		Control control = rendering.getControl();
		// Climbs from the rendering's control up to the direct child of a CTabFolder, so the
		// rendering must sit inside one.
		while (!(control.getParent() instanceof CTabFolder))
			control = control.getParent();
		CTabFolder folder = (CTabFolder) control.getParent();
		for (CTabItem item : folder.getItems())
			if (item.getControl() == control) {
				// setSelection alone does not notify listeners, so a Selection event is sent to
				// let the Memory view react to the tab change.
				folder.setSelection(item);
				Event e = new Event();
				e.item = item;
				folder.notifyListeners(SWT.Selection, e);
			}
		Session.flush();
	}

	/** The Peripherals view's Reset button. */
	static void reset(PeripheralsViewer view) {
		((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager().getItems()[0]).getAction().run();
		Session.flush();
	}

	static TreeItem item(TreeItem[] items, String name) {
		for (TreeItem i : items) {
			// Searches depth first, checking an item's own text before its children, and the first
			// match in tree order wins. Only items the SWT tree has already created are searched.
			TreeItem found = i.getText(0).equals(name) ? i : item(i.getItems(), name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Edits a row's Value cell with the text editor; false if the row cannot be edited. */
	static boolean edit(IMemoryRendering rendering, String name, String text) throws Exception {
		TreeViewer viewer = viewer(rendering);
		// Column 2 is the Value column. The cell editor does not open on a row that cannot be
		// edited, which is how a read-only register yields false.
		viewer.editElement(item(viewer.getTree().getItems(), name).getData(), 2);
		if (!viewer.isCellEditorActive())
			return false;
		for (Control c : viewer.getTree().getChildren())
			if (c instanceof Text t && t.getVisible()) {
				t.setText(text);
				t.notifyListeners(SWT.DefaultSelection, new Event());
			}
		Session.flush();
		return true;
	}

	/** Opens the control's context menu and selects the item at the path of labels. */
	static void menu(Control control, String... path) {
		Menu menu = control.getMenu();
		for (String label : path) {
			// Show is sent before the items are searched, since a menu's items may be built when
			// it opens.
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem mi : menu.getItems())
				if (mi.getText().equals(label)) {
					// Only a leaf item is selected; an item with a submenu makes that submenu the
					// next level. A label that is not found leaves the current menu in place for
					// the next path element.
					if (mi.getMenu() == null)
						mi.notifyListeners(SWT.Selection, new Event());
					menu = mi.getMenu();
					break;
				}
		}
		// Hide is sent to the top-level menu only after the chosen action has run.
		control.getMenu().notifyListeners(SWT.Hide, new Event());
		Session.flush();
	}

	static SimulatedTarget target(Session session) {
		// Reaches the simulated target through the CDI target's MI session, so tests can send it
		// commands such as preg directly.
		return ((Target) session.target.getCDITarget()).getMISession().getSimulatedTarget();
	}
}

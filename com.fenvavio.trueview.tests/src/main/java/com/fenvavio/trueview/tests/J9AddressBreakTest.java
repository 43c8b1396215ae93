/*
 * Checks that address breakpoints can be set both from the view's toolbar action and from the Run
 * menu, and that both appear in the Breakpoints view with the same label format. The test first
 * finds the Run menu's address-breakpoint action through the window's menu manager. It then starts
 * a session with J8DisassembleTest.startWithView and sets one breakpoint on main from the view and
 * one on tick from the menu. The finally block ends the session and deletes every breakpoint.
 * Last, a fresh AddressBreakAction with no launch must report itself disabled.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.debugmgr.mihelpers.MIExpression;
import com.fenvavio.trueview.views.disass.AddressBreakAction;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

/** J9: address breakpoints from the Disassemble view and from Run > Address Breakpoint... */
class J9AddressBreakTest {

	@Test
	void setsAddressBreakpointsFromViewAndRunMenu() throws Exception {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		IAction runMenu = null;
		for (IContributionItem top : ((WorkbenchWindow) window).getMenuManager().getItems()) {
			if (top instanceof IMenuManager run && "org.eclipse.ui.run".equals(run.getId())) {
				// The Run menu entry is wrapped in a SubContributionItem, so its inner
				// ActionContributionItem is unwrapped to reach the IAction the window action
				// drives.
				IContributionItem item = ((SubContributionItem) run.find("com.fenvavio.trueview.actions.addressBreak")).getInnerItem();
				runMenu = ((ActionContributionItem) item).getAction();
			}
		}
		// A one-element array lets startWithView hand back the session it starts, so the finally
		// block can terminate it.
		Session[] session = { null };
		try {
			IViewPart view = J8DisassembleTest.startWithView(session);
			MIExpression gdb = new MIExpression(((Target) session[0].target.getCDITarget()).getMISession());
			// Addresses are normalised to 0x plus eight zero-padded hex digits to match the
			// breakpoint labels: a reply whose first token is 0x1149 decodes to 4425 and formats
			// as 0x00001149.
			String main = String.format("0x%08x", Long.decode(gdb.evaluateExpression("&main").split(" ")[0]));
			String tick = String.format("0x%08x", Long.decode(gdb.evaluateExpression("&tick").split(" ")[0]));

			IAction brk = J8DisassembleTest.toolbarAction(view, "Set address breakpoint");
			assertTrue(Session.waitFor(brk::isEnabled));
			J8DisassembleTest.answer(brk::run, "main");
			// the window action follows the Debug view's selection (the frame)
			page.activate(page.findView(IDebugUIConstants.ID_DEBUG_VIEW));
			assertTrue(runMenu.isEnabled());
			J8DisassembleTest.answer(runMenu::run, tick);

			Session.flush();
			Tree tree = (Tree) ((AbstractDebugView) page.showView(IDebugUIConstants.ID_BREAKPOINT_VIEW)).getViewer().getControl();
			// The wait needs both items and a filled-in label on the second; labels are then
			// compared as a set, so the tree's item order does not matter.
			assertTrue(Session.waitFor(() -> tree.getItemCount() == 2 && !tree.getItem(1).getText().isEmpty()));
			Set<String> labels = new HashSet<String>();
			for (TreeItem item : tree.getItems()) {
				labels.add(item.getText());
			}
			assertEquals(Set.of("Address breakpoint [" + main + "]", "Address breakpoint [" + tick + "]"), labels);
		}
		finally {
			session[0].terminate();
			// Deleting every breakpoint, not only the two set here, leaves the breakpoint manager
			// empty for the next test.
			manager.removeBreakpoints(manager.getBreakpoints(), true);
		}

		// no session: the action has no launch, so it is disabled (run would say "Not debugging")
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(session[0].launch);
		AddressBreakAction delegate = new AddressBreakAction();
		IAction proxy = new Action("Address Breakpoint...") { };
		delegate.init(window);
		delegate.selectionChanged(proxy, StructuredSelection.EMPTY);
		assertFalse(proxy.isEnabled());
	}
}

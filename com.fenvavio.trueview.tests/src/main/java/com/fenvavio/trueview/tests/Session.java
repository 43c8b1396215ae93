/*
 * Starts a debug session through a launch configuration of the plug-in's launch type and lets
 * tests pump the SWT event loop until a condition holds. start() turns off the perspective-switch
 * prompts, launches in debug mode and waits for the launch's peripheral database to appear.
 * waitFor and flush drive the current Display, so they must run on the UI thread, where
 * Display.getCurrent() is non-null. terminate() ends the launch and waits until the debug manager
 * no longer holds this target.
 */
package com.fenvavio.trueview.tests;

import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;
import com.fenvavio.trueview.memory.peripheral.PeripheralDatabase;

import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;

/**
 * Test helper: a debug session on the simulated target, started from a launch configuration of
 * the plug-in's launch type, as Debug Configurations > Debug starts it.
 */
public final class Session {
	public final ILaunch launch;
	public final CRTCDebugTarget target;

	private Session(ILaunch launch) {
		this.launch = launch;
		this.target = (CRTCDebugTarget) launch.getDebugTarget();
	}

	/** Starts a session on the firmware that the build made, and waits until it is set up. */
	public static Session start() throws CoreException {
		// no "switch to the Debug perspective?" question
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_to_perspective", MessageDialogWithToggle.NEVER);
		// Both prompts are set to NEVER so that no modal dialog stops the event loop while the
		// launch runs.
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", MessageDialogWithToggle.NEVER);
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType("com.fenvavio.debugmgr.launchType");
		ILaunchConfigurationWorkingCopy config = type.newInstance(null, "test");
		config.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "demo");
		config.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", System.getProperty("trueview.firmware"));
		Session session = new Session(config.launch(ILaunchManager.DEBUG_MODE, null));
		// The peripheral database appearing marks the session as set up; the waitFor result is
		// ignored, so start returns after 10 s even if it never appears.
		waitFor(() -> PeripheralDatabase.getPeripheralDatabase(session.launch) != null);
		return session;
	}

	/** Runs the UI event loop until the condition holds, 10 s at most. */
	public static boolean waitFor(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				// With no event pending, a 20 ms no-op timer wakes display.sleep(), so the
				// condition is checked again at least that often even when nothing else happens.
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		return true;
	}

	/** Runs the pending UI events. */
	public static void flush() {
		long end = System.currentTimeMillis() + 300;
		// The condition turns true once 300 ms have passed, well inside waitFor's 10 s limit, so
		// this returns after about 300 ms of event processing.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	public PeripheralDatabase database() {
		return PeripheralDatabase.getPeripheralDatabase(launch);
	}

	/** Ends the session and waits for the manager to let it go. */
	public void terminate() throws Exception {
		launch.terminate();
		// Both must hold: the launch is terminated, and CRTDebugManager's current target is no
		// longer this session's target.
		waitFor(() -> launch.isTerminated() && CRTDebugManager.getDefault().getDebugTarget() != target);
		flush();
	}
}

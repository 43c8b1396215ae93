/*
 * Runs as an Eclipse application that wraps the real workbench application. Through the
 * workbench's test-harness hook it runs this bundle's JUnit Jupiter tests on the UI thread, then
 * closes the workbench. start() looks up the wrapped application by id, registers itself as the
 * harness and blocks in the wrapped start() until the workbench closes. The workbench calls
 * runTests() on another thread, which runs runJUnit through the TestableObject. runJUnit stores
 * the summary in a volatile field, which start() reads after the workbench is gone to print totals
 * and choose the exit code.
 */
package com.fenvavio.trueview.tests;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.discovery.ClassSelector;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Eclipse application "com.fenvavio.trueview.uitest": starts the real workbench application
 * (-testApplication, default org.eclipse.ui.ide.workbench) and, once the workbench is up,
 * runs every *Test class of this fragment with the JUnit Platform in the UI thread
 * (the workbench's own TestableObject hook), then closes the workbench.
 * Prints "Tests: N passed, N failed, N skipped"; exit code 0 only if tests ran and none failed.
 */
public class UITestApplication implements IApplication, ITestHarness {
	private TestableObject testable;
	/**
	 * Written on the UI thread by runJUnit and read afterwards by start() on the application
	 * thread; null means the tests never ran or runJUnit failed before finishing.
	 */
	private volatile TestExecutionSummary summary;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String appId = arg("-testApplication", "org.eclipse.ui.ide.workbench");
		IExtension ext = Platform.getExtensionRegistry().getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, appId);
		if (ext == null)
			throw new IllegalStateException("no such application: " + appId);
		// The first configuration element's first run child names the wrapped application's class.
		IConfigurationElement run = ext.getConfigurationElements()[0].getChildren("run")[0];
		IApplication app = (IApplication) run.createExecutableExtension("class");
		testable = PlatformUI.getTestableObject();
		// The harness must be registered before the wrapped application starts, since the
		// workbench calls runTests() on it once it is up.
		testable.setTestHarness(this);
		app.start(context); // returns when the workbench has been closed (by testingFinished)
		TestExecutionSummary s = summary;
		if (s == null) {
			System.out.println("Tests: 0 passed, 1 failed (the test harness never ran)");
			return Integer.valueOf(1);
		}
		long failed = s.getTotalFailureCount();
		System.out.println("Tests: " + s.getTestsSucceededCount() + " passed, " + failed + " failed, "
				+ (s.getTestsSkippedCount() + s.getTestsAbortedCount()) + " skipped");
		// For example 4 found, 3 passed, 0 failed and 1 skipped gives EXIT_OK; zero tests found
		// gives 1 even with no failures.
		return failed == 0 && s.getTestsFoundCount() > 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}

	/** Called by the workbench (in a non-UI thread) once it has started. */
	@Override
	public void runTests() {
		testable.testingStarting();
		testable.runTest(this::runJUnit); // = Display.syncExec: tests run in the UI thread
		testable.testingFinished(); // closes the workbench
	}

	private void runJUnit() {
		try {
			Bundle host = FrameworkUtil.getBundle(getClass()); // the host (com.fenvavio.trueview) incl. this fragment
			List<ClassSelector> selectors = new ArrayList<>();
			Enumeration<URL> entries = host.findEntries("/", "*Test.class", true);
			while (entries != null && entries.hasMoreElements()) {
				String path = entries.nextElement().getPath();
				// An entry path such as /com/x/FooTest.class loses its leading slash and .class
				// suffix and has slashes turned into dots, giving com.x.FooTest; names with $ are
				// nested classes and are skipped.
				String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
				if (!name.contains("$"))
					selectors.add(selectClass(host.loadClass(name)));
			}
			Launcher launcher = LauncherFactory.create(LauncherConfig.builder()
					.enableTestEngineAutoRegistration(false) // no ServiceLoader inside OSGi
					.addTestEngines(new JupiterTestEngine()).build());
			SummaryGeneratingListener listener = new SummaryGeneratingListener();
			launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), listener,
					new TestExecutionListener() {
						@Override
						public void executionFinished(TestIdentifier id, TestExecutionResult result) {
							if (id.isTest())
								System.out.println("  " + result.getStatus() + "  " + id.getUniqueId());
						}
					});
			PrintWriter out = new PrintWriter(System.out, true);
			listener.getSummary().printFailuresTo(out, 25);
			summary = listener.getSummary();
		} catch (Throwable t) {
			// Any throwable, a failed class load included, is only printed; summary stays null, so
			// start() reports one failure and returns 1.
			t.printStackTrace();
		}
	}

	private static String arg(String name, String def) {
		String[] args = Platform.getApplicationArgs();
		// The loop stops one short of the end so args[i + 1] always exists; the first occurrence
		// wins, and a name given last with no value falls back to def.
		for (int i = 0; i < args.length - 1; i++)
			if (name.equals(args[i]))
				return args[i + 1];
		return def;
	}
}

/*
 * Turns a launch configuration into a running debug session on the simulated target. launch
 * resolves the program path against the project and starts gdb in MI mode with a SimulatedTarget
 * behind it. It then sets the simulated pc to main's address and builds the CDI Target, the
 * CRTCDebugTarget and gdb's process in the launch. targetStarted runs before the target is added
 * to the launch and suspended, so the manager already knows the target and its stub handler when
 * the suspend is announced. If gdb reports an error or the address cannot be read, the session is
 * terminated and the failure is rethrown as a CoreException.
 */
package com.fenvavio.debugmgr.launch;

import com.fenvavio.ctrlcenter.misc.CRTEmbeddedCommandFactory;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.debugmgr.mihelpers.MIExpression;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;

import java.io.File;

import org.eclipse.cdt.debug.core.sourcelookup.ICSourceLocator;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

import trueview.stubs.target.SimulatedTarget;

/**
 * Starts a debug session on the simulated target: gdb on the program, the debug target
 * (suspended at main) and gdb's process in the launch, and hands the target to the
 * CRTDebugManager.
 */
public class CRTLaunchDelegate extends LaunchConfigurationDelegate
{
	/** Launch attribute: the project name. */
	public static final String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$
	/** Launch attribute: the program path, absolute or relative to the project. */
	public static final String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$

	/**
	 * Starts the session.
	 */
	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException
	{
		String projectName = configuration.getAttribute(ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		// Without a project, a relative program path stays relative, and java.io.File resolves it
		// against the process's working directory.
		IProject project = projectName.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		IPath program = new Path(configuration.getAttribute(ATTR_PROGRAM_NAME, "")); //$NON-NLS-1$
		// Example: a project at /ws/demo and a program of build/app.elf give
		// /ws/demo/build/app.elf. An absolute program path is used unchanged.
		if (!program.isAbsolute() && project != null && project.getLocation() != null)
		{
			program = project.getLocation().append(program);
		}
		// Checked before gdb starts, so a missing path or a directory fails at once, with the
		// resolved path in the message.
		if (!program.toFile().isFile())
		{
			throw new CoreException(Status.error("Program not found: " + program.toOSString())); //$NON-NLS-1$
		}

		// Declared outside the try so the catch can terminate a session that started before a
		// later step failed.
		MISession session = null;
		try
		{
			// -nx skips gdb's init files and -q skips its banner. The program path is gdb's last
			// argument.
			session = new MISession(new String[] { "gdb", "--interpreter=mi2", "-nx", "-q", program.toOSString() }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					new CRTEmbeddedCommandFactory(), new SimulatedTarget());
			// As a loader would: the program starts at main
			String main = new MIExpression(session).evaluateExpression("&main"); //$NON-NLS-1$
			// evaluateExpression returns text such as "0x1149 <main>". The first space-separated
			// token is decoded as hex because of its 0x prefix, giving 4425. A token Long.decode
			// cannot read throws NumberFormatException, which the catch below handles.
			session.getSimulatedTarget().setCoreRegister("pc", Long.decode(main.split(" ")[0])); //$NON-NLS-1$ //$NON-NLS-2$

			Target target = new Target(session);
			CRTCDebugTarget debugTarget = new CRTCDebugTarget(launch, project, program, target);
			// The object is not kept: constructing it is what puts gdb's process into the launch,
			// labelled by the file name, e.g. "gdb (app.elf)".
			new GDBProcess(launch, target, "gdb (" + program.lastSegment() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			// Source lookup as CDT's launch sets it up: gdb names each source file by its path,
			// a relative one is also looked up in the program's folder
			File programFolder = program.toFile().getParentFile();
			launch.setSourceLocator(new ICSourceLocator()
			{
				@Override
				public Object findSourceElement(String fileName)
				{
					File file = new File(fileName);
					// A name that is neither an existing file nor absolute is retried under the
					// program's folder, so main.c becomes <folder>/main.c. An absolute path that
					// does not exist is not retried.
					if (!file.isFile() && !file.isAbsolute())
					{
						file = new File(programFolder, fileName);
					}
					// No match gives null, which leaves the element unresolved.
					return file.isFile() ? new LocalFileStorage(file) : null;
				}

				/*
				 * The simulated target's frames hold no source position. A frame answers for itself, for
				 * which the C model's presentation gives no editor; on null the platform would open
				 * its "source not found" editor at every suspend.
				 */
				@Override
				public Object getSourceElement(IStackFrame stackFrame)
				{
					return stackFrame;
				}
			});
			CRTDebugManager.getDefault().targetStarted(debugTarget);
			launch.addDebugTarget(debugTarget);
			// announces the suspended state, so the views that listen read the target
			debugTarget.suspend();
		}
		catch (MIException | NumberFormatException e)
		{
			// The session is null when the MISession constructor itself failed. Otherwise gdb is
			// stopped so that no gdb process outlives the failed launch.
			if (session != null)
			{
				session.terminate();
			}
			// Both gdb errors and an unreadable main address reach the caller as an error status
			// that keeps the original cause.
			throw new CoreException(new Status(IStatus.ERROR, getClass().getName(), e.getMessage(), e));
		}
	}
}

/*
 * Stand-in for CDT's org.eclipse.cdt.debug.internal.core.model.CDebugTarget: the debug target of a
 * session on the simulated target, with one thread, its register groups, memory blocks and
 * address breakpoints (installed in gdb).
 */
package org.eclipse.cdt.debug.internal.core.model;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.IAddressFactory;
import org.eclipse.cdt.core.IBinaryParser.IBinaryObject;
import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.cdi.event.ICDIResumedEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDISuspendedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.internal.core.CRegisterManager;
import org.eclipse.cdt.debug.internal.core.breakpoints.CAddressBreakpoint;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.cdt.debug.mi.core.command.CLICommand;
import org.eclipse.cdt.debug.mi.core.command.Command;
import org.eclipse.cdt.utils.Addr32Factory;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * The debug target of a session on the simulated target.
 */
public class CDebugTarget extends CDebugElement implements IDebugTarget, IMemoryBlockRetrievalExtension {

	// a hex number anywhere (as in "(int *) 0x4014 <ticks>"), or a decimal number on its own
	private static final Pattern ADDRESS = Pattern.compile("0[xX][0-9a-fA-F]+|^\\d+$");
	private static final Pattern BREAKPOINT_NUMBER = Pattern.compile("Breakpoint (\\d+)");

	private final ILaunch launch;
	private final IProject project;
	private final IPath program;
	private final Target cdiTarget;
	private final CThread thread;
	private final CRegisterManager registerManager;
	private final IAddressFactory addressFactory = new Addr32Factory();
	// gdb's breakpoint number of each installed breakpoint
	private final Map<IBreakpoint, String> installed = new ConcurrentHashMap<IBreakpoint, String>();
	private volatile boolean terminated = false;
	private volatile boolean disconnected = false;

	/**
	 * Creates the target, suspended, with its thread and the thread's stack frame; fires CREATE
	 * for the target and the thread and installs the address breakpoints in gdb. The caller adds
	 * the target to the launch.
	 *
	 * @param launch the launch
	 * @param project the project, may be null
	 * @param program the program gdb runs on
	 * @param cdiTarget the CDI target over gdb's MI session
	 */
	public CDebugTarget(ILaunch launch, IProject project, IPath program, Target cdiTarget) {
		super(null);
		this.launch = launch;
		this.project = project;
		this.program = program;
		this.cdiTarget = cdiTarget;
		thread = new CThread(this);
		registerManager = new CRegisterManager(this);
		getSimulatedTarget().setSuspended(true);
		thread.setFrame(new CStackFrame(thread));
		fireCreationEvent();
		thread.fireCreationEvent();
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		manager.addBreakpointListener(this);
		for (IBreakpoint breakpoint : manager.getBreakpoints(getModelIdentifier())) {
			breakpointAdded(breakpoint);
		}
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public ICDITarget getCDITarget() {
		return cdiTarget;
	}

	private MISession getMISession() {
		return cdiTarget.getMISession();
	}

	/**
	 * @return the manager of the target's register groups
	 */
	public CRegisterManager getRegisterManager() {
		return registerManager;
	}

	/**
	 * @return the launch's project, may be null
	 */
	public IProject getProject() {
		return project;
	}

	/**
	 * @return the program file
	 */
	public IBinaryObject getExecFile() {
		return () -> program;
	}

	/**
	 * @return the factory of the target's 32-bit addresses
	 */
	public IAddressFactory getAddressFactory() {
		return addressFactory;
	}

	/**
	 * @return gdb's process in the launch, or null before it is added
	 */
	@Override
	public IProcess getProcess() {
		for (IProcess process : launch.getProcesses()) {
			if (process instanceof GDBProcess gdb && gdb.getTarget() == cdiTarget) {
				return process;
			}
		}
		return null;
	}

	/**
	 * @return the thread, none once the session has ended
	 */
	@Override
	public IThread[] getThreads() {
		// At most one thread here, unlike CDT's CDebugTarget, which lists every thread the
		// debugger reports.
		return terminated ? new IThread[0] : new IThread[] { thread };
	}

	@Override
	public boolean hasThreads() {
		return !terminated;
	}

	@Override
	public String getName() {
		return "Simulated target (" + program.lastSegment() + ")";
	}

	/**
	 * @return true for address breakpoints
	 */
	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		// Only address breakpoints are accepted here, while CDT's CDebugTarget also accepts its
		// other C breakpoints, such as line and function breakpoints.
		return breakpoint instanceof CAddressBreakpoint;
	}

	@Override
	public boolean canTerminate() {
		return !terminated;
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	/**
	 * Ends the session: gdb exits, and TERMINATE is fired for the thread and the target.
	 */
	@Override
	public void terminate() throws DebugException {
		end(false);
	}

	@Override
	public boolean canDisconnect() {
		return !terminated;
	}

	/**
	 * Ends the session and leaves the target running.
	 */
	@Override
	public void disconnect() throws DebugException {
		end(true);
	}

	@Override
	public boolean isDisconnected() {
		return disconnected;
	}

	private void end(boolean detach) {
		if (terminated) {
			return;
		}
		terminated = true;
		disconnected = detach;
		if (detach) {
			getSimulatedTarget().setSuspended(false);
		}
		thread.setFrame(null);
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
		getMISession().terminate();
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(thread, DebugEvent.TERMINATE),
				new DebugEvent(this, DebugEvent.TERMINATE) });
	}

	@Override
	public boolean canResume() {
		return isSuspended();
	}

	@Override
	public boolean canSuspend() {
		return !terminated && !isSuspended();
	}

	@Override
	public boolean isSuspended() {
		return !terminated && getSimulatedTarget().isSuspended();
	}

	/**
	 * Lets the target run: RESUME for the target and the thread, and an ICDIResumedEvent.
	 */
	@Override
	public void resume() throws DebugException {
		setRunState(false);
	}

	/**
	 * Halts the target: a new stack frame, SUSPEND for the target and the thread, and an
	 * ICDISuspendedEvent. A target that is already suspended reports its suspension again.
	 */
	@Override
	public void suspend() throws DebugException {
		setRunState(true);
	}

	private void setRunState(boolean suspend) throws DebugException {
		if (terminated) {
			requestFailed("The debug session has ended", null);
		}
		getSimulatedTarget().setSuspended(suspend);
		thread.setFrame(suspend ? new CStackFrame(thread) : null);
		int kind = suspend ? DebugEvent.SUSPEND : DebugEvent.RESUME;
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] {
				new DebugEvent(this, kind, DebugEvent.CLIENT_REQUEST), new DebugEvent(thread, kind, DebugEvent.CLIENT_REQUEST) });
		if (suspend) {
			fireCDIEvent((ICDISuspendedEvent) () -> cdiTarget);
		}
		else {
			fireCDIEvent((ICDIResumedEvent) () -> cdiTarget);
		}
	}

	/**
	 * Installs an enabled address breakpoint in gdb.
	 */
	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
		breakpointChanged(breakpoint, null);
	}

	/**
	 * Deletes the breakpoint from gdb.
	 */
	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		String number = installed.remove(breakpoint);
		if (number != null) {
			gdbCommand("delete " + number);
		}
	}

	/**
	 * Installs the breakpoint in gdb while it is enabled, and deletes it from gdb while not.
	 */
	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		try {
			if (!breakpoint.isEnabled()) {
				breakpointRemoved(breakpoint, delta);
			}
			else if (supportsBreakpoint(breakpoint) && !installed.containsKey(breakpoint)) {
				Matcher number = BREAKPOINT_NUMBER
						.matcher(gdbCommand("break *" + ((CAddressBreakpoint) breakpoint).getAddress()));
				if (number.find()) {
					installed.put(breakpoint, number.group(1));
				}
			}
		}
		catch (CoreException e) {
			CDebugCorePlugin.log(e);
		}
	}

	/** Runs a gdb console command; returns its output, empty (and logged) on an error. */
	private String gdbCommand(String consoleCommand) {
		CLICommand command = new CLICommand(consoleCommand);
		try {
			getMISession().postCommand(command);
			return command.getMIInfo().getMIOutput().getConsoleOutput();
		}
		catch (MIException e) {
			CDebugCorePlugin.log(e);
			return "";
		}
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return true;
	}

	/**
	 * @return a block of the given length
	 */
	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		BigInteger start = BigInteger.valueOf(startAddress);
		return new CMemoryBlockExtension(this, "0x" + Long.toHexString(startAddress), start,
				start.add(BigInteger.valueOf(length - 1)));
	}

	/**
	 * @param expression a hex ("0x...") or decimal address, else a gdb expression whose value
	 *            holds the address (such as "&amp;main" or "main")
	 * @param context the selected element, not used
	 * @return a block from the address upwards
	 */
	@Override
	public IMemoryBlockExtension getExtendedMemoryBlock(String expression, Object context) throws DebugException {
		return new CMemoryBlockExtension(this, expression, evaluateAddress(expression.trim()));
	}

	private BigInteger evaluateAddress(String expression) throws DebugException {
		String value = expression;
		if (!ADDRESS.matcher(expression).matches()) {
			String quoted = '"' + expression.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
			Command command = new Command("-data-evaluate-expression " + quoted) {
			};
			try {
				getMISession().postCommand(command);
				value = String.valueOf(command.getMIInfo().getMIOutput().getResultValue("value"));
			}
			catch (MIException e) {
				requestFailed(e.getMessage(), e);
			}
		}
		Matcher address = ADDRESS.matcher(value);
		if (!address.find()) {
			requestFailed("Not an address: " + expression + " = " + value, null);
		}
		return parseNumber(address.group());
	}

	private static BigInteger parseNumber(String text) {
		boolean hex = text.toLowerCase().startsWith("0x");
		return new BigInteger(hex ? text.substring(2) : text, hex ? 16 : 10);
	}
}

/*
 * Stand-in for CDT's org.eclipse.cdt.debug.internal.core.model.CThread: the one thread of the
 * simulated target, with one stack frame while suspended.
 */
package org.eclipse.cdt.debug.internal.core.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

/**
 * The thread of the simulated target. Its run state is the target's; the simulated target executes
 * no code, so it neither steps nor stops at breakpoints.
 */
public class CThread extends CDebugElement implements IThread {

	private volatile CStackFrame frame = null;

	CThread(CDebugTarget target) {
		super(target);
	}

	void setFrame(CStackFrame frame) {
		this.frame = frame;
	}

	private CDebugTarget getCDebugTarget() {
		return (CDebugTarget) getDebugTarget();
	}

	@Override
	public IStackFrame[] getStackFrames() {
		CStackFrame top = frame;
		return (top == null) ? new IStackFrame[0] : new IStackFrame[] { top };
	}

	@Override
	public boolean hasStackFrames() {
		return frame != null;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	/**
	 * @return the stack frame while suspended, else null
	 */
	@Override
	public CStackFrame getTopStackFrame() {
		return frame;
	}

	@Override
	public String getName() {
		if (isTerminated()) {
			return "Thread 1";
		}
		return isSuspended() ? "Thread 1 (Suspended)" : "Thread 1 (Running)";
	}

	/**
	 * @return none: the simulated target stops at no breakpoint
	 */
	@Override
	public IBreakpoint[] getBreakpoints() {
		// This stub always returns an empty array. CDT's CThread returns the breakpoints the
		// thread is suspended at.
		return new IBreakpoint[0];
	}

	@Override
	public boolean canResume() {
		return getCDebugTarget().canResume();
	}

	@Override
	public boolean canSuspend() {
		return getCDebugTarget().canSuspend();
	}

	@Override
	public boolean isSuspended() {
		return getCDebugTarget().isSuspended();
	}

	@Override
	public void resume() throws DebugException {
		getCDebugTarget().resume();
	}

	@Override
	public void suspend() throws DebugException {
		getCDebugTarget().suspend();
	}

	@Override
	public boolean canStepInto() {
		// This stub never offers or performs stepping. CDT's CThread steps a suspended thread
		// through its CDI thread.
		return false;
	}

	@Override
	public boolean canStepOver() {
		return false;
	}

	@Override
	public boolean canStepReturn() {
		return false;
	}

	@Override
	public boolean isStepping() {
		return false;
	}

	@Override
	public void stepInto() throws DebugException {
		notSupported("The simulated target does not execute code", null);
	}

	@Override
	public void stepOver() throws DebugException {
		notSupported("The simulated target does not execute code", null);
	}

	@Override
	public void stepReturn() throws DebugException {
		notSupported("The simulated target does not execute code", null);
	}

	@Override
	public boolean canTerminate() {
		return getCDebugTarget().canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return getCDebugTarget().isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		getCDebugTarget().terminate();
	}
}

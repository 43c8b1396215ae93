/*
 * Stand-in for CDT's org.eclipse.cdt.debug.internal.core.model.CStackFrame: the stack frame of the
 * suspended thread, named by the pc, with the target's register groups.
 */
package org.eclipse.cdt.debug.internal.core.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

/**
 * The stack frame of the suspended thread. It has the core registers and no variables or source
 * position; stepping, run state and termination are the thread's.
 */
public class CStackFrame extends CDebugElement implements IStackFrame {

	private final CThread thread;

	CStackFrame(CThread thread) {
		super((CDebugTarget) thread.getDebugTarget());
		this.thread = thread;
	}

	@Override
	public IThread getThread() {
		return thread;
	}

	@Override
	public IVariable[] getVariables() {
		// There are never any variables here, unlike CDT's CStackFrame, which lists the frame's
		// arguments and local variables.
		return new IVariable[0];
	}

	@Override
	public boolean hasVariables() {
		return false;
	}

	@Override
	public int getLineNumber() {
		// This is always -1 here, while CDT's CStackFrame reports the source line of the frame's
		// location.
		return -1;
	}

	@Override
	public int getCharStart() {
		return -1;
	}

	@Override
	public int getCharEnd() {
		return -1;
	}

	/**
	 * @return "pc 0x" and the pc in eight hex digits
	 */
	@Override
	public String getName() {
		return String.format("pc 0x%08x", getSimulatedTarget().getCoreRegister("pc"));
	}

	@Override
	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return ((CDebugTarget) getDebugTarget()).getRegisterManager().getRegisterGroups(this);
	}

	@Override
	public boolean hasRegisterGroups() {
		return true;
	}

	@Override
	public boolean canStepInto() {
		return thread.canStepInto();
	}

	@Override
	public boolean canStepOver() {
		return thread.canStepOver();
	}

	@Override
	public boolean canStepReturn() {
		return thread.canStepReturn();
	}

	@Override
	public boolean isStepping() {
		return thread.isStepping();
	}

	@Override
	public void stepInto() throws DebugException {
		thread.stepInto();
	}

	@Override
	public void stepOver() throws DebugException {
		thread.stepOver();
	}

	@Override
	public void stepReturn() throws DebugException {
		thread.stepReturn();
	}

	@Override
	public boolean canResume() {
		return thread.canResume();
	}

	@Override
	public boolean canSuspend() {
		return thread.canSuspend();
	}

	@Override
	public boolean isSuspended() {
		return thread.isSuspended();
	}

	@Override
	public void resume() throws DebugException {
		thread.resume();
	}

	@Override
	public void suspend() throws DebugException {
		thread.suspend();
	}

	@Override
	public boolean canTerminate() {
		return thread.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return thread.isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		thread.terminate();
	}
}

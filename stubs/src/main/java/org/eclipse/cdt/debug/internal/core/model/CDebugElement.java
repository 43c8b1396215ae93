/*
 * Stand-in for CDT's org.eclipse.cdt.debug.internal.core.model.CDebugElement: the base of the C
 * debug model's elements, over the simulated target reached through gdb's MI session.
 */
package org.eclipse.cdt.debug.internal.core.model;

import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.cdt.debug.core.cdi.ICDISession;
import org.eclipse.cdt.debug.core.cdi.event.ICDIEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.core.model.ICDebugElement;
import org.eclipse.cdt.debug.mi.core.cdi.EventManager;
import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;

import trueview.stubs.target.SimulatedTarget;

/**
 * An element of the C debug model (a PlatformObject through the platform's DebugElement).
 */
public abstract class CDebugElement extends DebugElement implements ICDebugElement {

	/**
	 * @param target the debug target the element belongs to
	 */
	public CDebugElement(CDebugTarget target) {
		super(target);
	}

	@Override
	public String getModelIdentifier() {
		return CDIDebugModel.getPluginIdentifier();
	}

	/**
	 * @return the CDI target of the element's debug target, a Target
	 */
	public ICDITarget getCDITarget() {
		return ((CDebugTarget) getDebugTarget()).getCDITarget();
	}

	/**
	 * @return the debugger session, which holds the CDI event listeners
	 */
	protected ICDISession getCDISession() {
		return ((Target) getCDITarget()).getSession();
	}

	/**
	 * @return the simulated target that gdb's MI session passes stub commands to
	 */
	protected SimulatedTarget getSimulatedTarget() {
		return ((Target) getCDITarget()).getMISession().getSimulatedTarget();
	}

	/**
	 * Sends an event to the session's CDI event listeners.
	 *
	 * @param event the event
	 */
	protected void fireCDIEvent(ICDIEvent event) {
		((EventManager) getCDISession().getEventManager()).fireEvents(new ICDIEvent[] { event });
	}

	/**
	 * The debug target is the element's memory block retrieval.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IMemoryBlockRetrieval.class || adapter == IMemoryBlockRetrievalExtension.class) {
			return adapter.cast(getDebugTarget());
		}
		return super.getAdapter(adapter);
	}
}

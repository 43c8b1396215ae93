/*
 * Process-wide singleton that tracks the CRTCDebugTargets started by the launch delegate and
 * decides which one is current. targetStarted attaches a StubCommandHandler, makes the target
 * current and runs the startup participants. Context activations move the current target to a
 * started one, and TERMINATE events drop targets and dispose their launch's peripheral database.
 * Every platform debug event and every context activation is relayed to the ICRTDebugListeners.
 * The target list and the current target are shared between these paths and are touched only under
 * the instance lock.
 */
package com.fenvavio.debugmgr.mi;

import com.fenvavio.debugmgr.debug.ICRTDebugListener;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;
import com.fenvavio.trueview.memory.peripheral.PeripheralDatabase;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;

/**
 * Keeps track of the live CRT debug targets, runs the debug startup participants when one starts,
 * and passes debug events (type 1) and debug context changes (type 2) on to its listeners.
 */
public class CRTDebugManager implements IDebugEventSetListener, IDebugContextListener
{
	/**
	 * Created lazily by getDefault and never cleared here, so its platform registrations last for
	 * the rest of the session.
	 */
	private static CRTDebugManager instance = null;

	/**
	 * ListenerList ignores duplicate adds, and fire can iterate it while listeners are added or
	 * removed.
	 */
	private final ListenerList<ICRTDebugListener> listeners = new ListenerList<ICRTDebugListener>();
	// Live targets in start order
	private final List<CRTCDebugTarget> targets = new ArrayList<CRTCDebugTarget>();
	/**
	 * The target from the last start or accepted context activation. It may point to a terminated
	 * target, which getDebugTarget then skips.
	 */
	private CRTCDebugTarget contextTarget = null;

	/**
	 * @return the single instance, created on first use
	 */
	public static synchronized CRTDebugManager getDefault()
	{
		if (instance == null)
		{
			instance = new CRTDebugManager();
		}
		return instance;
	}

	private CRTDebugManager()
	{
		// Debug event registration is done directly.
		DebugPlugin.getDefault().addDebugEventListener(this);
		Runnable register = () -> DebugUITools.getDebugContextManager().addDebugContextListener(this);
		// Registration with the context manager happens on the display thread: at once when the
		// constructor runs there, otherwise queued with asyncExec. Activations that occur before
		// the queued run are not seen.
		if (Display.getCurrent() != null)
		{
			register.run();
		}
		else
		{
			Display.getDefault().asyncExec(register);
		}
	}

	/**
	 * @param listener the listener to add
	 */
	public void addListener(ICRTDebugListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * @param listener the listener to remove
	 */
	public void removeListener(ICRTDebugListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Takes a started target: it becomes the current target, gets its stub command handler and
	 * the startup participants run for its launch.
	 *
	 * @param target the target, already added to its launch
	 */
	public void targetStarted(CRTCDebugTarget target)
	{
		// The handler is stored before the target is listed, so every target that getDebugTarget
		// can return already has one for getStubCommandHandler.
		target.put(StubCommandHandler.class, new StubCommandHandler(((Target) target.getCDITarget()).getMISession()));
		synchronized (this)
		{
			targets.add(target);
			contextTarget = target;
		}
		// Participants are created fresh for each start; PeripheralDatabase is the only one. They
		// run outside the lock, after the target has become current.
		ICRTDebugStartup[] participants = { new PeripheralDatabase() };
		for (ICRTDebugStartup participant : participants)
		{
			participant.debugStartup(target.getLaunch(), target);
		}
	}

	/**
	 * @return the live target of the debug context, else the last started live target, else null
	 */
	public synchronized IDebugTarget getDebugTarget()
	{
		// Example: if the context target has terminated while a later-started target is still
		// live, the loop walks back from the newest target and returns that one.
		if (contextTarget != null && !contextTarget.isTerminated())
		{
			return contextTarget;
		}
		for (int i = targets.size() - 1; i >= 0; i--)
		{
			if (!targets.get(i).isTerminated())
			{
				return targets.get(i);
			}
		}
		return null;
	}

	/**
	 * @return the stub command handler of the current target; without a target, one whose
	 *         commands all fail
	 */
	public StubCommandHandler getStubCommandHandler()
	{
		IDebugTarget target = getDebugTarget();
		if (target != null)
		{
			return target.getAdapter(StubCommandHandler.class);
		}
		// A handler over no session answers every command with "!No debug target", so callers need
		// no null check.
		return new StubCommandHandler(null);
	}

	/**
	 * Passes each event on as type 1; when a CRT target terminates, disposes its launch's
	 * peripheral database afterwards.
	 */
	@Override
	public void handleDebugEvents(DebugEvent[] events)
	{
		for (DebugEvent event : events)
		{
			// Listeners see the event before the terminated target is removed.
			fire(1, event.getKind(), event);
			if (event.getKind() == DebugEvent.TERMINATE && event.getSource() instanceof CRTCDebugTarget)
			{
				CRTCDebugTarget target = (CRTCDebugTarget) event.getSource();
				synchronized (this)
				{
					// Removing a target that is not in the list does nothing.
					targets.remove(target);
				}
				// Disposed only after the listeners have been told about the TERMINATE.
				PeripheralDatabase database = PeripheralDatabase.getPeripheralDatabase(target.getLaunch());
				if (database != null)
				{
					database.dispose();
				}
			}
		}
	}

	/**
	 * Passes an activated context on as type 2, event 1, with the selected element.
	 */
	@Override
	public void debugContextChanged(DebugContextEvent event)
	{
		// Deactivations are ignored and not relayed.
		if ((event.getFlags() & DebugContextEvent.ACTIVATED) == 0)
		{
			return;
		}
		ISelection context = event.getContext();
		Object element = null;
		if (context instanceof IStructuredSelection)
		{
			element = ((IStructuredSelection) context).getFirstElement();
		}
		// Any debug model element, such as a thread or a stack frame, leads to its target.
		if (element instanceof IDebugElement)
		{
			IDebugTarget target = ((IDebugElement) element).getDebugTarget();
			synchronized (this)
			{
				// Only started targets, which have their stub command handler
				if (targets.contains(target))
				{
					contextTarget = (CRTCDebugTarget) target;
				}
			}
		}
		// Relayed even when the element is null or belongs to another target. The current target
		// then stays unchanged.
		fire(2, DebugContextEvent.ACTIVATED, element);
	}

	private void fire(int type, int event, Object data)
	{
		for (ICRTDebugListener listener : listeners)
		{
			// SafeRunner logs a listener's exception and goes on with the next listener.
			SafeRunner.run(() -> listener.debugEventOccured(type, event, data));
		}
	}
}

package com.fenvavio.trueview.misc;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.debug.core.DebugPlugin;

/**
 * Manages the firing of peripheral events to IPeripheralEvent listeners.
 *
 * @see IPeripheralEvent
 */

public class PeripheralEventManager
{ 
	/*
	 * Possible types of 'affects as passed to the peripheral notifier
	 */
	final public static int AFFECT_PERIPHERALS_ID = 0;
	final public static String AFFECTS_PERIPHERALS = "peripherals";
	
	// Singleton instance of this class.
	private static PeripheralEventManager instance= null;
	/**
	 * Creates the single instance on first use. Synchronized so two concurrent first calls cannot
	 * create two instances.
	 */
	public static synchronized PeripheralEventManager getDefault() 
	{
		if (instance == null) 
		{
			instance= new PeripheralEventManager();
		}
		return instance;
	}	

	/**
	 * Fires the given peripheral event, with listener notification.
	 *
	 * @param type the event type
	 * @param affects what the event affects
	 * @param service source of the event
	 */
	public void firePeripheralEvent(int type, String affects, String service) 
	{
		// A new notifier is made for each event, so concurrent fires never share the listener and
		// argument fields it holds during dispatch.
		getNotifier().notifyPeripheralEvent(type, affects, service);
	}	
	
	class PeripheralEventNotifier implements ISafeRunnable 
	{
		// the listener being fired to
		private IPeripheralEvent fListener;
		private String affects;
		private String source;
		private int type;

		/** (non-Javadoc)
		 * @see org.eclipse.core.runtime.ISafeRunnable#handleException(java.lang.Throwable)
		 */
		public void handleException(Throwable exception) 
		{
			DebugPlugin.log(exception);
		}

		/**
		 * Fires peripheral event notifications.
		 *
		 * @param type the event type
		 * @param affects what the event affects
		 * @param source source of the event
		 */
		public void notifyPeripheralEvent(int type, String affects, String source) 
		{
			this.type = type;
			this.affects = affects;
			this.source = source;
			
			// Dispatches over a snapshot, so listeners added or removed during dispatch do not
			// affect this round.
			Object[] copiedListeners = listenerList.getListeners();
			for (int i = 0; i < copiedListeners.length; i++) 
			{
				fListener = (IPeripheralEvent)copiedListeners[i];
				// SafeRunner calls run(). An exception from one listener goes to handleException,
				// and the remaining listeners are still notified.
				SafeRunner.run(this);
			}
			fListener = null;
			affects = null;
			type = 0;
		}
		
		/** (non-Javadoc)
		 * @see org.eclipse.core.runtime.ISafeRunnable#run()
		 */
		public void run() throws Exception 
		{
			fListener.peripheralEvent(type, affects, source);
		}
	}
		
	// List of IPeripheralEvent listeners
	private static ListenerList listenerList= null;

	/**
	 * Creates a new dispatcher.
	 */
	private PeripheralEventManager()
	{
		// The list is static but created here, so it exists only after getDefault() has run.
		listenerList = new ListenerList();
	}
	
	/**
	 * Adds the given listener
	 *
	 * @param listener the listener to add
	 */
	public synchronized void addListener(IPeripheralEvent listener) 
	{
		listenerList.add(listener);
	}	
	
	/**
	 * Removes the given peripheral event listener
	 *
	 * @param listener the listener to remove
	 */
	public synchronized void removeListener(IPeripheralEvent listener) 
	{
		listenerList.remove(listener);
	}		
	
	/**
	 * Returns an instance of the notifier
	 * 
	 * @return an instance of the notifier
	 */
	private PeripheralEventNotifier getNotifier() 
	{
		return new PeripheralEventNotifier();
	}
}

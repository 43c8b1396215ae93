package com.fenvavio.trueview.misc;

/**
 * Instances of this interface may be registered with the <code>PeripheralEventManager</code>.
 * Registering instances are notified when peripheral events
 * occur.
 *
 * @see PeripheralEventManager
 */
public interface IPeripheralEvent
{

	/**
	 * Notification one or more peripherals have been affected.
	 *
	 * @param type the event type
	 * @param affects what the event affects
	 * @param service source of the event
	 */
	void peripheralEvent(int type, String affects, String service);
}

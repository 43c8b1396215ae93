package com.fenvavio.debugmgr.debug;

/**
 * Receives the debug events and debug context changes that the CRTDebugManager passes on.
 */
public interface ICRTDebugListener
{
	/**
	 * Called for each debug event and each debug context change.
	 *
	 * @param type 1 for a debug event, 2 for a debug context change
	 * @param event the DebugEvent kind for type 1; 1 (context activated) for type 2
	 * @param data the DebugEvent for type 1; the selected element (may be null) for type 2
	 */
	void debugEventOccured(int type, int event, Object data);
}

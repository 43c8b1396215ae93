package com.fenvavio.trueview.render;

// Callback telling the peripheral view whether the target is running
public interface ICRTPeripheralViewCallback
{
	/**
	 * Implementors answer for the target's state at the moment of the call.
	 */
	boolean isRunning();
}

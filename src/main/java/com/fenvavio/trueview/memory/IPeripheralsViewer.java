/*
 * Supplies peripheral instances and receives change notices from the handler.
 */
package com.fenvavio.trueview.memory;

import com.fenvavio.trueview.memory.peripheral.PeripheralInstance;

public interface IPeripheralsViewer
{
	PeripheralInstance[] getPeripheralInstances();

	void changed();
}

package com.fenvavio.trueview.views.peripherals;

import com.fenvavio.trueview.memory.peripheral.PeripheralDatabase;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

//---------------------------------------------------------------------------------------------------------------------
//	P E R I P H E R A L S   C O N T E N T   P R O V I D E R
//---------------------------------------------------------------------------------------------------------------------

/**
 * Registers class and methods required to provide content for the peripherals viewer
 */

public class PeripheralsContentProvider implements ITreeContentProvider
{
	private PeripheralDatabase peripheralDatabase = null;

	@Override
	public void dispose()
	{
	}

	@Override
	public Object[] getChildren( Object parentElement )
	{
		return new Object[] {};
	}

	@Override
	public Object[] getElements( Object inputElement )
	{
		if ( peripheralDatabase != null )
		{
			return peripheralDatabase.getInstances();
		}

		return new Object[] {};
	}

	@Override
	public Object getParent( Object element )
	{
		return null;
	}

	@Override
	public boolean hasChildren( Object element )
	{
		return false;
	}

	@Override
	public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
	{
		// A database input replaces the held one, and only a null input clears it. Any other
		// input, such as the view site set by the viewer, keeps the previous database, so
		// getElements still returns its instances.
		if ( newInput instanceof PeripheralDatabase )
		{
			peripheralDatabase = (PeripheralDatabase) newInput;
		}
		else
		if ( !( newInput instanceof String[] ) )
		if (newInput == null)
		{
			peripheralDatabase = null;
		}
	}
}

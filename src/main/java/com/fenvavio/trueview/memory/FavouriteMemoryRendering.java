package com.fenvavio.trueview.memory;

import com.fenvavio.trueview.misc.ITrueviewConstants;

import org.eclipse.debug.internal.ui.memory.MemoryRenderingManager;
import org.eclipse.debug.ui.memory.IMemoryRenderingType;

public class FavouriteMemoryRendering
{
	// Try CDT traditional first, otherwise try my new one (best rendering type), otherwise try Raw (worst).
	private static final String[] favouriteRenderings = new String[] { ITrueviewConstants.sID_TRADITIONAL_RENDERER, ITrueviewConstants.sID_HEX_INTEGER_RENDERER, ITrueviewConstants.sID_HEX_RENDERER };

	/**
	 * Returns the first type with the given id, or null.
	 */
	private static IMemoryRenderingType findRenderingType(IMemoryRenderingType[] types, String id)
	{
		for(IMemoryRenderingType type : types)
		{
			if (type.getId().equals(id))
				return type;
		}

		return null;
	}

	/**
	 * The array order sets priority. Returns the first installed id, or null when none are
	 * installed. Nothing is cached, so each call scans the current types.
	 */
	private static String getDefaultRenderingId()
	{
		IMemoryRenderingType[] types = getRenderingTypes();

		for(String id : favouriteRenderings)
			if (findRenderingType(types, id) != null)
				return id;

		// Couldn't find anything.
		return null;
	}

	public static String getFavouriteRenderingId()
	{
		return getDefaultRenderingId();
	}

	private static IMemoryRenderingType[] getRenderingTypes()
	{
		return MemoryRenderingManager.getDefault().getRenderingTypes();
	}
}

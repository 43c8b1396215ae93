package com.fenvavio.trueview.memory;

import org.eclipse.debug.internal.ui.memory.MemoryRenderingManager;
import org.eclipse.debug.ui.memory.IMemoryRenderingType;

public class FavouriteMemoryRendering
{
	// Try CDT traditional first, otherwise try my new one (best rendering type), otherwise try Raw (worst).
	private static final String[] favouriteRenderings = new String[] { "org.eclipse.cdt.debug.ui.memory.traditional.TraditionalRendering", "com.fenvavio.trueview.hexinteger", "org.eclipse.debug.ui.rendering.raw_memory" };

	/**
	 * Returns the first type whose id equals find, or null.
	 */
	private static IMemoryRenderingType findRenderingId(IMemoryRenderingType[] types, String find)
	{
		for(IMemoryRenderingType type : types)
		{
			String id = type.getId();

			if (id.equals(find))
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
			if (findRenderingId(types, id) != null)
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

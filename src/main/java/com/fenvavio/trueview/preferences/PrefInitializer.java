/*
 * Sets the default value of each register-viewer preference in the plug-in's store from the
 * activator's configuration resource. Each lookup passes a built-in value of the matching type (1,
 * true or the empty string), and the result becomes only the store default, so a value the user
 * has set still overrides it.
 */
package com.fenvavio.trueview.preferences;

import com.fenvavio.trueview.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PrefInitializer extends AbstractPreferenceInitializer
{
	/**
	 * Built-in value passed to the four string lookups below.
	 */
	private static final String EMPTY_STRING = "";

	public PrefInitializer()
	{
	}

	/**
	 * Only defaults are written here. User-set values in the store are left alone.
	 */
	@Override
	public void initializeDefaultPreferences()
	{
		// Get our store and try to initialize all of our
		// preferences from the configuration file
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Same singleton as the one the store came from, held locally to keep each lookup short.
		Activator activator = Activator.getDefault();

		// The overloaded getConfigResource is picked by its second argument's type: int here,
		// boolean and String in the lookups below.
		int iColumns = activator.getConfigResource(IViewerConstants.P_CFG_REGISTER_COLUMNS, 1);
		store.setDefault(IViewerConstants.P_REGISTER_COLUMNS, iColumns);

		boolean lines = activator.getConfigResource(IViewerConstants.P_CFG_REGISTER_LINES, true);
		store.setDefault(IViewerConstants.P_REGISTER_LINES, lines);

		boolean banks = activator.getConfigResource(IViewerConstants.P_CFG_BANKS_AS_TREE, true);
		store.setDefault(IViewerConstants.P_BANKS_AS_TREE, banks);

		boolean hideRegisterView = activator.getConfigResource(IViewerConstants.P_CFG_HIDE_REGISTER_VIEW, true);
		store.setDefault(IViewerConstants.P_HIDE_REGISTER_VIEW, hideRegisterView);

		boolean showDisabled = activator.getConfigResource(IViewerConstants.P_CFG_SHOW_DISABLED_REGISTERS, true);
		store.setDefault(IViewerConstants.P_SHOW_DISABLED_REGISTERS, showDisabled);

		// The four string preferences default to the empty string.
		String mappings = activator.getConfigResource(IViewerConstants.P_CFG_REGISTER_MAPPINGS, EMPTY_STRING);
		store.setDefault(IViewerConstants.P_REGISTER_MAPPINGS, mappings);

		String filter = activator.getConfigResource(IViewerConstants.P_CFG_REGISTER_FILTER, EMPTY_STRING);
		store.setDefault(IViewerConstants.P_REGISTER_FILTER, filter);

		String status = activator.getConfigResource(IViewerConstants.P_CFG_REGISTER_STATUS, EMPTY_STRING);
		store.setDefault(IViewerConstants.P_REGISTER_STATUS, status);

		String bankloc = activator.getConfigResource(IViewerConstants.P_CFG_REGISTER_BANK_LOC, EMPTY_STRING);
		store.setDefault(IViewerConstants.P_REGISTER_BANK_LOC, bankloc);
	}
}

/*
 * Defines the preference-store keys for the register viewer and a parallel set of keys for reading
 * default values from the configuration resource.
 */
package com.fenvavio.trueview.preferences;

public interface IViewerConstants
{
	// Preference keys
	String P_REGISTER_COLUMNS = "register.columns";
	String P_REGISTER_LINES = "register.lines";
	String P_REGISTER_BANK_LOC = "register.bankloc";
	String P_REGISTER_STATUS = "register.status";
	String P_REGISTER_MAPPINGS = "register.mappings";
	String P_BANKS_AS_TREE = "register.banksastree";

	String P_HIDE_REGISTER_VIEW = "register.hide";
	String P_REGISTER_FILTER = "register.filter";
	String P_SHOW_DISABLED_REGISTERS = "register.showdisabled";

	// Config preference keys, keep P_ and P_CFG_ values in sync!
	String P_CFG_REGISTER_COLUMNS = "register.columns";
	String P_CFG_REGISTER_LINES = "register.lines";
	String P_CFG_REGISTER_BANK_LOC = "register.bankloc";
	String P_CFG_REGISTER_STATUS = "register.status";
	String P_CFG_REGISTER_MAPPINGS = "register.mappings";
	String P_CFG_BANKS_AS_TREE = "register.banksastree";

	String P_CFG_HIDE_REGISTER_VIEW = "register.hide";
	String P_CFG_REGISTER_FILTER = "register.filter";
	String P_CFG_SHOW_DISABLED_REGISTERS = "register.showdisabled";
}

package com.fenvavio.trueview.render.helpers;

public interface ITrueViewColors
{
	/**
	 * Every key is this base plus a suffix, e.g. "com.fenvavio.trueview.colors.back". Changing the base
	 * renames every key below.
	 */
	String COLOR_THEME_BASE = "com.fenvavio.trueview.colors.";
	String CLR_BACKGROUND = COLOR_THEME_BASE + "back";
	String CLR_FOREGROUND = COLOR_THEME_BASE + "fore";
	String CLR_DISABLED = COLOR_THEME_BASE + "disabled";
	String CLR_DISABLED_VISTA = COLOR_THEME_BASE + "disabledVista";
	String CLR_READONLY = COLOR_THEME_BASE + "readonly";
	String CLR_CHANGED = COLOR_THEME_BASE + "changed";
	String CLR_WRITEONLY = COLOR_THEME_BASE + "writeonly";
	String CLR_VOLATILE_FOREGROUND = COLOR_THEME_BASE + "volatileFore";
	String CLR_NEW = COLOR_THEME_BASE + "new";
	String CLR_ACTIVE = COLOR_THEME_BASE + "active";

}

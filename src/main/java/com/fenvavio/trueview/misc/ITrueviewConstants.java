/*
 * Holds string ids for memory renderings and debug views, plus two short keys, so other classes
 * can share them as constants.
 */
package com.fenvavio.trueview.misc;

/**
 * The literals are ids and keys, not user text, so the string externalization check is told to
 * skip them.
 */
@SuppressWarnings("nls")
public interface ITrueviewConstants
{
	// Rendering/view constants
	String sID_HEX_RENDERER = "org.eclipse.debug.ui.rendering.raw_memory";
	String sID_ASCII_RENDERER = "org.eclipse.debug.ui.rendering.ascii";
	String sID_TRADITIONAL_RENDERER = "org.eclipse.cdt.debug.ui.memory.traditional.TraditionalRendering";
	String sID_SIGNEDINT_RENDERER = "org.eclipse.debug.ui.rendering.signedint";
	String sID_UNSIGNEDINT_RENDERER = "org.eclipse.debug.ui.rendering.unsignedint";
	/**
	 * These two ids use this plug-in's own prefix, while the others use org.eclipse ones.
	 */
	String sID_HEX_INTEGER_RENDERER = "com.fenvavio.trueview.hexinteger";
	String sID_PERIPHERAL_RENDERER = "com.fenvavio.trueview.view";
	String sID_MEMORY_VIEW = "org.eclipse.debug.ui.MemoryView";
	String sID_REGISTER_VIEW = "org.eclipse.debug.ui.RegisterView";

	// Keys
	String sKEY_MEM = "mem";
	String sKEY_ELEMENT = "element";
}

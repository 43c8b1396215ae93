package com.fenvavio.trueview.misc;

import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.internal.ui.DebugUIMessages;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.views.memory.MemoryViewUtil;

/**
 * This class was introduced to minimize the need to import the
 * internal Eclipse classes.
 * <br><br>
 * Each static method or string delegates to the Eclipse
 * internal classes.
 * <br><br>
 * NOTE: DO NOT PROPAGATE REFERENCES TO THESE INTERNAL EXTERNAL
 *       CLASSES OUTSIDE OF THIS PACKAGE!
 */
public class AbstractExternal
{
	// Localized strings exported for use by these classes only
	public final static String AddMemoryBlockAction_failed                = DebugUIMessages.AddMemoryBlockAction_failed;
	/**
	 * These are copied from the internal message bundle when this class is first initialised, so
	 * other classes in this package can use them without importing it.
	 */
	public final static String AddMemoryBlockAction_input_invalid         = DebugUIMessages.AddMemoryBlockAction_input_invalid;
	public final static String AddMemoryBlockAction_noMemoryBlock         = DebugUIMessages.AddMemoryBlockAction_noMemoryBlock;
	public final static String AddMemoryBlockAction_title                 = DebugUIMessages.AddMemoryBlockAction_title;
	public final static String MemoryViewCellModifier_data_is_invalid     = DebugUIMessages.MemoryViewCellModifier_data_is_invalid;
	public final static String MemoryViewCellModifier_failed              = DebugUIMessages.MemoryViewCellModifier_failed;
	public final static String MemoryViewCellModifier_failure_title       = DebugUIMessages.MemoryViewCellModifier_failure_title;
	
	/**
	 * Returns the associated IMemoryBlockRetrieval instance.
	 * This method should be used to find the associated IMemoryBlockRetrieval
	 * instance from a selection in the debug view.
	 * 
	 * @param element
	 *        context to find the memory retrieval
	 * @return returns the memory block retrieval
	 */
	public static IMemoryBlockRetrieval getMemoryBlockRetrieval(Object element)
	{
		// Delegates to the internal memory view utility. Code outside this package must call this
		// method instead of importing that utility.
		return MemoryViewUtil.getMemoryBlockRetrieval(element);
	}
	
	/**
	 * Get a String from the debug UI preference store.
	 * 
	 * @param s the preference store identifier
	 * @return s the preference store value
	 */
	public static String getPreferenceStoreString(String s)
	{
		// Reads the Debug UI plugin's preference store, not this plugin's. A key that is not set
		// returns that store's default.
		return DebugUIPlugin.getDefault().getPreferenceStore().getString(s);
	}
	
	/**
	 * Log an exception
	 * 
	 * @param e Exception to log
	 */    
	public static void logException(Exception e)
	{
    	// Goes to the Debug UI plugin log and also to standard error, so it appears in both the
    	// error log and the console.
    	DebugUIPlugin.log(e);
		e.printStackTrace();
	}

	/**
	 * Opens a error dialog.
	 * 
	 * @param title dialog title
	 * @param message dialog message
	 * @param e exception, or <code>null</code>
	 */
	public static void openError(String title, String message, Exception e)
	{
		// Just wrap the original call
		MemoryViewUtil.openError(title, message, e);
	}	
}

/*
 * Turns Eclipse debug registers into display strings and editor settings for the register views.
 * Only CRTRegister2 registers carry a CRTRegisterFormat; every other helper checks for that format
 * and falls back to a plain default when it is absent. getValue picks which text to produce from
 * the valueType constants below and turns failures into null or "<error>".
 */
package com.fenvavio.trueview.views.register.registers2;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.trueview.Activator;

import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IValue;

public class CRTRegisterUtils {
	
	// ValueType
	public static final int FORMATTED_VALUE = 0; // Value grid view 
	public static final int FULL_VALUE = 1; // Detail view
	public static final int NAME_VALUE = 2; // Register view
	public static final int DESCRIPTION_VALUE = 3; // Register view
	public static final int NUMERIC_VALUE = 4; // Register view
	
	
	/**
	 * Registers without a format (not CRTRegister2) show their name as the description.
	 */
	private static String getDescription(IRegister register) throws DebugException {
		CRTRegisterFormat regFormat = getRegisterFormat(register);
		if (regFormat!=null)
			return regFormat.getDescription();
		
		return register.getName();
	}
	
	
	
	public static int getFieldEditorType(IRegister register) {
		CRTRegisterFormat registerFormat = getRegisterFormat(register);
		if (registerFormat != null) {
			return registerFormat.getFieldEditorType();
		}
		// Non-CRTRegister2 registers get a plain text editor.
		return CRTRegisterFormat.TYPE_TEXT;
	}



	public static XMLPeripheral[] getFieldFormats(IRegister register) {
		CRTRegisterFormat registerFormat = getRegisterFormat(register);
		if (registerFormat != null) {
			return registerFormat.getFieldFormats();
		}
		// Returns an empty array rather than null, so callers can loop over the result without a
		// null check.
		return new XMLPeripheral[0]; 
	}
	
	public static CRTRegisterFormat getRegisterFormat(IRegister register) {
		// Any other IRegister implementation yields null, which the helpers above treat as "no
		// format".
		if (register instanceof CRTRegister2) { 
			return ((CRTRegister2) register).getRegisterFormat();
		}
		return null;
	}
	
	/**
	 * Get Value as a String
	 * @param valueType one of the types above, namely
	 *   FORMATTED_VALUE = 0;	// Value grid view
	 *   FULL_VALUE = 1;	// Detail view
	 *   NAME_VALUE = 2;	// Register view
	 *   DESCRIPTION_VALUE = 3;	// Register view
	 *   NUMERIC_VALUE = 4;	// Register view
	 * 
	 * @param register 
	 * @return the value string, or "<error>" on failure
	 */
	public static String getValue(int valueType, IRegister register) {
		String sValue = null;
		
		// A DebugException is swallowed silently and the method returns null.
		try {
			switch (valueType) {
			case FORMATTED_VALUE:
			case FULL_VALUE:
				IValue value = register.getValue();
				// FULL_VALUE on a CRTRegisterValue2 uses ALT_VALUE, which appends "[alt]" after
				// the main value; other IValues fall back to their plain string, and a null value
				// leaves sValue null.
				if ((valueType==FULL_VALUE) && (value instanceof CRTRegisterValue2)) {
					sValue = ((CRTRegisterValue2)value).getValueString(CRTRegisterValue2.ALT_VALUE);
				} else if (value!=null) { 
					sValue = value.getValueString();
				}
				break;
				
			case NAME_VALUE:
				sValue =  register.getName();
				break;
				
			case DESCRIPTION_VALUE:
				sValue = getDescription(register);
				break;
				
			case NUMERIC_VALUE:
				// Reuses the variable declared in the earlier case, since all switch cases share
				// one scope; non-CRTRegisterValue2 values return null.
				value = register.getValue();
				if (value instanceof CRTRegisterValue2)
					sValue = ((CRTRegisterValue2)value).getValueString(CRTRegisterValue2.NUMERIC_VALUE);
				break;

				
			// An unknown valueType returns null, not "<error>".
			default:
				break; // all invalid
			}
		} catch (DebugException e) {
			
		} catch (Exception e) {
			Activator.getDefault().trace(e);
			// Logs only when the target has no current frame; any failure here, including a failed
			// cast, is ignored.
			try {CDebugTarget target = (CDebugTarget) register.getDebugTarget();
				Object frame= target.getRegisterManager().getCurrentFrame();
				if (frame==null)
					Activator.getDefault().log("Null frame", e);
			} catch (Exception ee) {
				
			}
			sValue = "<error>"; //$NON-NLS-1$
		}

		return sValue;
	}



}

/*
 * Wraps one register for the register view in one of two modes. It either forwards to a matched
 * debug-model IRegister, or keeps its own name, value and read-only flag taken from a
 * StubRegister. Nearly every IRegister method uses the wrapped register when present and falls
 * back to local state otherwise. A CRTRegisterFormat, built lazily from the manager and this
 * register's name, decides the editor type, the toggle labels, fault status and any special
 * register that takes writes instead. Stub-backed state is refreshed through update(StubRegister),
 * and writes through setValue ask the owning CRTRegisterGroup2 to re-read from the stub.
 */
package com.fenvavio.trueview.views.register.registers2;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.views.register.CRTRegisterManager;

import org.eclipse.cdt.debug.core.model.CVariableFormat;
import org.eclipse.cdt.debug.internal.core.model.CRegister;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IValue;

public class CRTRegister2 implements IRegister {

	/**
	 * Display format codes. The private setDisplayFormat maps them onto CDT formats for wrapped
	 * registers, and FORMAT_FLOAT maps to NATURAL. A code not listed here leaves the CDT format at
	 * NATURAL.
	 */
	public static final int FORMAT_BINARY = 1;
	public static final int FORMAT_DECIMAL = 2;
	public static final int FORMAT_HEXADECIMAL = 4;
	public static final int FORMAT_FLOAT = 5;
	public static final int FORMAT_NATURAL = 7;

	public static final String  sREGISTER = "corereg"; //$NON-NLS-1$
	public static final String  sREGISTER_GROUP = "regbank"; //$NON-NLS-1$
	
	private boolean changed = false;
	/**
	 * Hexadecimal is the default for every CRTRegisterValue2 built in parseRegister and setValue
	 * until setDisplayFormat changes it.
	 */
	private int displayFormat = FORMAT_HEXADECIMAL;
	private String gdbName = null;
	private IRegisterGroup group = null;
	private boolean isNew = false;
	private CRTRegisterManager manager = null;
	private String name = null;
	private boolean readOnly = false;
	private CRTRegisterFormat regFormat = null;
	/**
	 * When non-null, this wrapped register supplies the name, value, change state and writes, so
	 * the stub-derived fields are left unused by those getters.
	 */
	private IRegister register = null;
	private CRTRegisterValue2 value;

	
	/**
	 * Yields a read-only register that shares manager and group but has no value and no wrapped
	 * register. The name comes from original.getName(), which is the wrapped register's name if
	 * the original has one.
	 */
	public CRTRegister2(CRTRegister2 original) {
		manager = original.manager;
		group = original.group;
		value = null;
		readOnly = true;
		try {
			name = original.getName();
			
			// Strip off the suffix after the last underscore
			int pos = name.lastIndexOf('_');
			if(pos > 0)
				name = name.substring(0, pos);
		} catch (Exception e) {
		}
	}
	
	public CRTRegister2(CRTRegisterManager manager, IRegisterGroup group, IRegister register) {
		this.group = group;
		this.register = register;
		this.manager = manager;
	}
	
	/**
	 * parseRegister with create=true copies the read-only flag, gdb name and name, and builds the
	 * value in the current display format.
	 */
	public CRTRegister2(CRTRegisterManager manager, IRegisterGroup group, StubRegister stubRegister) throws Exception {
		this.group = group;
		this.manager = manager;
		parseRegister(stubRegister, true);
	}
	
	public Object getAdapter(Class adapter) {
		if(register != null)
			return register.getAdapter(adapter);
		return null;
	}

	public IDebugTarget getDebugTarget() {
		if(register != null)
			return register.getDebugTarget();
		return null;
	}

	public int getFieldEditorType() {
		CRTRegisterFormat registerFormat = getRegisterFormat();
		if(registerFormat != null)
			return registerFormat.getFieldEditorType();
		return CRTRegisterFormat.TYPE_TEXT;
	}
	
	public String getGdbName() {
		return gdbName;
	}

	/**
	 * Prefers the ID from the register's XML format and falls back to the local name when that ID
	 * is null or empty; setValue uses it as the key for stub writes.
	 */
	private String getID(CRTRegisterFormat registerFormat) {
		String id = null;
		if(registerFormat != null)
			id = registerFormat.getID();
		if(id == null || id.length() == 0) {
			id = name;
		}
		return id;
	}

	public ILaunch getLaunch() {
		if(register != null)
			return register.getLaunch();
		return null;
	}

	public String getModelIdentifier() {
		if(register != null)
			return register.getModelIdentifier();
		return null;
	}

	public String getName() throws DebugException {
		if(register != null)
			return register.getName();
		return name;
	}
	
	public String getReferenceTypeName() throws DebugException {
		if(register != null)
			return register.getReferenceTypeName();
		return null;
	}

	/**
	 * Built on first use and cached. parseRegister rebuilds it when an update renames the
	 * register, because the format lookup is keyed by name.
	 */
	public CRTRegisterFormat getRegisterFormat() {
		if(regFormat == null)
			initRegisterFormat();
		return regFormat;
	}

	public IRegisterGroup getRegisterGroup() {
		return group;
	}

	public String[] getToggleValues() {
		CRTRegisterFormat registerFormat = getRegisterFormat();
		if(registerFormat != null)
			return registerFormat.getToggleValues();
		return new String[0];
	}

	/**
	 * A failure in the wrapped register is traced and the local value is returned instead; for a
	 * wrapped register that value is null, since only the stub paths assign it.
	 */
	public IValue getValue() throws DebugException {
		if(register != null) {
			try {
				return register.getValue();
			} catch (Exception e) {
				Activator.getDefault().trace(String.format("Exception while getting value for %s", register.getName())); //$NON-NLS-1$
				Activator.getDefault().trace(e);
			}
		}
		return value;
	}

	public boolean hasGdbRegister() {
		if(register != null)
			return true;
		return false;
	}

	public boolean hasValueChanged() throws DebugException {
		if(register != null)
			return register.hasValueChanged();
		return changed;
	}

	private void initRegisterFormat() {
		regFormat = new CRTRegisterFormat(manager, this);
	}

	/**
	 * Reads the current flag of the owning group; false when the group is not a CRTRegisterGroup2.
	 */
	public boolean isCurrent() {
		IRegisterGroup group = getRegisterGroup();
		if(group instanceof CRTRegisterGroup2)
			return ((CRTRegisterGroup2)group).isCurrentGroup();
		return false;
	}

	private boolean isFaultRegister() {
		CRTRegisterFormat regFormat = getRegisterFormat();
		if(regFormat != null && regFormat.isFaultRegister()) {
			return true;
		}
		return false;
	}

	public boolean isNew() {
		return isNew;
	}

	public void markNew() {
		this.isNew = true;
	}
	
	/**
	 * create=true initialises every stub-derived field. create=false, the update path, only
	 * follows a rename, which needs a fresh format, and asks the existing value whether it
	 * changed. Both paths clear the new-marker, so markNew lasts only until the next update.
	 */
	private void parseRegister(StubRegister stubRegister, boolean create) {
		String newName = stubRegister.getName();
		if(create) {
			readOnly = stubRegister.isReadOnly();
			gdbName = stubRegister.getGdbName();
			value = new CRTRegisterValue2(stubRegister, displayFormat);
			name = stubRegister.getName();
		}
		else {
			if(!newName.equals(name)) {
				name = stubRegister.getName();
				initRegisterFormat();
			}
			if(value != null)
				changed = value.update(stubRegister);
		}
		isNew = false;
	}

	/**
	 * Stores the code for values created later and pushes it to the wrapped register and to the
	 * local value when they exist.
	 */
	public void setDisplayFormat(int displayFormat) {
		this.displayFormat = displayFormat;
		if(register != null)
			setDisplayFormat(register, displayFormat);
		if(value != null)
			value.setDisplayFormat(displayFormat);
	}
	
	/**
	 * Only CDT CRegister instances can change format; any other IRegister is left as it is, and a
	 * failing changeFormat is ignored.
	 */
	private void setDisplayFormat(IRegister register, int displayFormat) {
		if(register instanceof CRegister) {
			CVariableFormat cvformat = CVariableFormat.NATURAL;			
			switch(displayFormat) {
				case FORMAT_BINARY :
					cvformat = CVariableFormat.BINARY;
					break;
				case FORMAT_DECIMAL :
					cvformat = CVariableFormat.DECIMAL;
					break;
				case FORMAT_HEXADECIMAL :
					cvformat = CVariableFormat.HEXADECIMAL;
					break;
				case FORMAT_FLOAT :
				case FORMAT_NATURAL :
					cvformat = CVariableFormat.NATURAL;
					break;
			}
			
			try {
				((CRegister)register).changeFormat(cvformat);
			} catch (DebugException e) {
				// Well it didn't work. Oh well.
			}
		}
	}

	/**
	 * Without a wrapped register the string form is used, so the special-register routing and
	 * numeric check of setValue(String) apply.
	 */
	public void setValue(IValue value) throws DebugException {
		if(register != null) {
			register.setValue(value);
		}
		else
			setValue(value.getValueString());
	}

	/**
	 * Tries three write paths in order: the special register named by the format, then the wrapped
	 * register, then a stub write through the group's manager. The first two refresh the group
	 * afterwards. changed is set to true on every path, whatever the outcome.
	 */
	public void setValue(String expression) throws DebugException {
		CRTRegisterFormat registerFormat = getRegisterFormat();
		if(registerFormat.specialRegister != null) {
			try {
				registerFormat.specialRegister.setValue(expression);
			} catch (DebugException e) {
				Activator.getDefault().trace(e);
			}
			if(group instanceof CRTRegisterGroup2)
				// Update the group
				((CRTRegisterGroup2)group).update();
		}
		else if(register != null) {
			register.setValue(expression);
			if(group instanceof CRTRegisterGroup2)
				// Update the group
				((CRTRegisterGroup2)group).update();
		}
		else {
			if(group instanceof CRTRegisterGroup2) {
				StubRegister stubRegister;
				CRTRegisterGroup2 crtGroup = (CRTRegisterGroup2) group;
				try {
					// Stub writes accept only expressions that CRTRegisterValue2.isNumeric
					// approves, and other input does nothing. The returned stub register replaces
					// the value outright, in the current display format.
					if(verifyValue(expression)) {
						stubRegister = crtGroup.getRegisterManager().setValue(
								getID(registerFormat),								
								name,
								expression);
						value = new CRTRegisterValue2(stubRegister, displayFormat);
					}
				} catch (DebugException e) {
					Activator.getDefault().trace(e);
				}
			}
			else
				Activator.getDefault().reportError(String.format(Messages.getString("CRTRegister2.0"), name)); //$NON-NLS-1$
		}
		changed = true;
	}
	
	/**
	 * Returns whether the caller should refresh the group: true for text and dialog editors, false
	 * for toggle and for a null value. A value of the wrong type raises an exception that is
	 * reported here, not thrown to the caller.
	 */
	public boolean setValueComplex(Object value) {
		boolean groupUpdate = false;
		if(value == null)
			return groupUpdate;
		try {
			switch(getFieldEditorType())
			{
			// A toggle write needs an Integer, whose decimal text is written; a toggle with no
			// labels writes nothing.
			case CRTRegisterFormat.TYPE_TOGGLE:
				String[] toggleValues = getToggleValues();
				if(toggleValues.length > 0) {
					if(value instanceof Integer) {
						setValue(value.toString());
					}
					else
						throw new Exception(String.format(Messages.getString("CRTRegister2.2"), value.getClass().getName())); //$NON-NLS-1$
				}
				break;
			// TYPE_DIALOG falls through into TYPE_TEXT, so dialog values are also written as
			// strings.
			case CRTRegisterFormat.TYPE_DIALOG:
				groupUpdate = true;
			case CRTRegisterFormat.TYPE_TEXT:
				groupUpdate = true;
				if(value instanceof String) {
					setValue((String) value);
				}
				else
					throw new Exception(String.format(Messages.getString("CRTRegister2.1"), value.getClass().getName())); //$NON-NLS-1$
				break;
			}		
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
		return groupUpdate;
	}
	
	/**
	 * Order matters: the wrapped register decides first, then fault registers are never editable,
	 * then the format's read-only answer. The local readOnly flag is consulted only when no format
	 * exists.
	 */
	public boolean supportsValueModification() {
		if(register != null)
			return register.supportsValueModification();
		else if(isFaultRegister()) {
			return false;
		}
		else {
			CRTRegisterFormat regFormat = getRegisterFormat();		
			if(regFormat != null) {
				return !regFormat.isReadOnly();
			}
			else
				return !readOnly;
		}
	}
	
	/**
	 * If the wrapped register's getName throws, its own toString is used instead.
	 */
	public String toString() {
		if(register == null)
			return name;
		else 
			try {
				return register.getName();
			} catch (Exception e) {
			}
		return register.toString();
	}
	
	/**
	 * CRTRegisterGroup2.update calls this only for registers that have no wrapped register.
	 */
	public void update(StubRegister stubRegister) {
		parseRegister(stubRegister, false);
	}

	public boolean verifyValue(IValue value) throws DebugException {
		if(register != null)
			return register.verifyValue(value);
		else
			return verifyValue(value.getValueString());
	}

	/**
	 * Registers without a wrapped register accept only numeric text.
	 */
	public boolean verifyValue(String expression) throws DebugException {
		if(register != null)
			return register.verifyValue(expression);
		else
			return CRTRegisterValue2.isNumeric(expression);
	}

}

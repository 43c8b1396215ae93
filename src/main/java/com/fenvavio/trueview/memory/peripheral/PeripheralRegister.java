/*
 * Builds the register-and-field tree for one register group from parsed stub entries, matched by
 * name against the PeripheralDetails description, and adapts each node to the Eclipse IRegister
 * model. createRegisters turns a flat child list into top-level registers and hangs each field
 * entry under the register that precedes it. Each node holds a PeripheralRegisterValue built from
 * its stub entry in the format its details name. Reads and writes go through the owning
 * PeripheralRegisterGroup, which talks to the stub by path. After a change the group refreshes the
 * affected registers, and checkAffects raises a peripheral event for whatever the details list as
 * affected.
 */
package com.fenvavio.trueview.memory.peripheral;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.debugcommon.stub.StubRegisterException;
import com.fenvavio.debugmgr.mi.PeripheralPath;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.misc.PeripheralEventManager;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterValue2;

import java.util.ArrayList;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IValue;

public class PeripheralRegister implements IRegister {

	public static final String EMPTY_STRING = ""; //$NON-NLS-1$

	/**
	 * Only non-field registers are returned; fields reach the tree only through the parent
	 * constructor, which adds each field to its register. An entry's details are looked up first
	 * under the most recent register's details and then under the group's; entries whose name
	 * neither knows are dropped. For entries R, F, where R is a register and F a field named in
	 * R's details, the result is [R] and R.getFields() is [F].
	 */
	public static PeripheralRegister[] createRegisters(PeripheralRegisterGroup group, PeripheralDetails groupDetails, StubRegister[] children) {

		ArrayList<PeripheralRegister> regList = new ArrayList<PeripheralRegister>();
		PeripheralRegister previous = null;
		for (int i = 0; i < children.length; i++) {
			PeripheralDetails details = null;
			// A group entry becomes a subgroup, not a register.
			if (children[i].isGroup()) {
				continue;
			}
			// A real register entry ends the previous register's run of fields, so it is looked up
			// only in the group's details.
			if (!children[i].isNotRegister()) {
				previous = null;
			}
			if (previous != null) {
				details = PeripheralDetails.getPeripheralDetails(previous.getDetails(), children[i].getName());
			}
			if (details == null) {
				details = PeripheralDetails.getPeripheralDetails(groupDetails, children[i].getName());
			}
			if ((details != null) && (details.isField() == false)) {
				PeripheralRegister register = new PeripheralRegister(group, details, children[i]);
				regList.add(register);
				previous = register;
			} else if (details != null) {
				// previous is the register the field belongs to; the constructor adds the field to
				// it, so the new object need not be kept here.
				new PeripheralRegister(previous, details, children[i]);
			}
		}
		PeripheralRegister[] registers = new PeripheralRegister[regList.size()];
		regList.toArray(registers);
		return registers;
	}

	/**
	 * Set when the value is re-read or written and reported by hasValueChanged;
	 * update(StubRegister) sets it from the value's own comparison instead.
	 */
	private boolean changed = false;
	private PeripheralDetails details;
	/**
	 * Stays null until the first field is added, which is how hasFields tells registers with
	 * fields apart.
	 */
	private ArrayList<PeripheralRegister> fields;
	private String name;
	/**
	 * Set by the field constructor; the group constructor sets parentGroup instead.
	 */
	private PeripheralRegister parent;
	private PeripheralRegisterGroup parentGroup;
	/**
	 * Built lazily by getPath and cached.
	 */
	private PeripheralPath path = null;
	private PeripheralRegisterValue value;

	public PeripheralRegister(PeripheralRegister parent, PeripheralDetails details, StubRegister stubRegister) {
		this(null, parent, details, stubRegister);
	}

	public PeripheralRegister(PeripheralRegisterGroup group, PeripheralDetails details, StubRegister stubRegister) {
		this(group, null, details, stubRegister);
	}

	/**
	 * A field is attached to its parent before its details are stored; the value's display format
	 * comes from details.getFormatName().
	 */
	private PeripheralRegister(PeripheralRegisterGroup group, PeripheralRegister parent, PeripheralDetails details, StubRegister stubRegister) {
		this.parentGroup = group;
		this.parent = parent;
		if (parent != null) {
			parent.addField(this);
		}
		this.details = details;
		this.value = new PeripheralRegisterValue(stubRegister, details.getFormatName());
		this.name = stubRegister.getName();
	}

	public void addField(PeripheralRegister field) {
		if (fields == null) {
			fields = new ArrayList<PeripheralRegister>();
		}
		fields.add(field);
	}

	/**
	 * For a field, the parent register's affects list replaces the field's own, even when the
	 * parent's is null. A non-null list is fired through PeripheralEventManager together with the
	 * peripheral name.
	 */
	private void checkAffects() {

		String affects = getDetails().getAffects();

		if (isField()) {
			try {
				PeripheralRegister reg = (PeripheralRegister)getParent();
				affects = reg.getDetails().getAffects();
			}
			catch (DebugException e) {
				// If an exception is thrown by getParent() - just don't worry about checking for affects
			}
		}

		if (affects != null) {
			PeripheralEventManager.getDefault().firePeripheralEvent(0, affects, getPeripheralName());
		}
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		return null;
	}

	/**
	 * A field returns its offset text unchanged. A register adds its offset to the group's base
	 * address, both parsed as hex: base 4000 and offset 10 give 0x4000 + 0x10 = 0x4010, formatted
	 * in HEX0X_FORMAT.
	 */
	public String getAddress() {
		String offsetText = getOffset();
		if (isField()) {
			return offsetText;
		}
		String baseText = getPeripheralRegisterGroup().getAddress();
		int base = CRTRegisterValue2.toInt(baseText, 16);
		int offset = CRTRegisterValue2.toInt(offsetText, 16);
		return CRTRegisterValue2.toString(base + offset, CRTRegisterValue2.HEX0X_FORMAT);
	}

	public IDebugTarget getDebugTarget() {
		return null;
	}

	public String getDescription() {
		return details.getDescription();
	}

	private PeripheralDetails getDetails() {
		return details;
	}

	public PeripheralEnumeration getEnumeration() {
		return details.getEnumeration();
	}

	private String getEnumerationValue(int index) throws Exception {
		return details.getEnumeration().getEnumerationValue(index);
	}

	public PeripheralRegister[] getFields() {
		if (fields == null) {
			return new PeripheralRegister[0];
		}
		PeripheralRegister[] kids = new PeripheralRegister[fields.size()];
		fields.toArray(kids);
		return kids;
	}

	public String getImageName() {
		return details.getType();
	}

	public ILaunch getLaunch() {
		return null;
	}

	public String getModelIdentifier() {
		return null;
	}

	public String getName() throws DebugException {
		return name;
	}

	public String getOffset() {
		return details.getOffsetText();
	}

	/**
	 * Top-level registers answer their group; fields answer their register.
	 */
	public Object getParent() throws DebugException {
		if (parentGroup == null) {
			return parent;
		}
		return getRegisterGroup();
	}

	/**
	 * A field's path is its register's name followed by its own; a register's path is its name
	 * alone. Both are relative, since the group prepends its own path. If the parent lookup fails
	 * the path stays null and is tried again on the next call.
	 */
	private PeripheralPath getPath() {
		if (path == null) {
			if (isField() == true) {
				try {
					PeripheralRegister reg = (PeripheralRegister)getParent();
					String regname = reg.getName();
					path = new PeripheralPath(regname, name);
				}
				catch (DebugException e) {
				}
			}
			else {
				path = new PeripheralPath(name);
			}
		}
		return path;
	}

	/**
	 * Falls back to the parent register when no group is reachable through getRegisterGroup.
	 */
	public PeripheralInstance getPeripheralInstance() {
		if (getPeripheralRegisterGroup() == null) {
			return parent.getPeripheralInstance();
		}

		return getPeripheralRegisterGroup().getInstance();
	}

	public String getPeripheralName() {
		return getPeripheralRegisterGroup().getPeripheralName();
	}

	private PeripheralRegisterGroup getPeripheralRegisterGroup() {
		try {
			return (PeripheralRegisterGroup)getRegisterGroup();
		}
		catch (DebugException e) {
			return null;
		}
	}

	public String getQualifiedName() {
		return getPath().toString();
	}

	public String getReferenceTypeName() throws DebugException {
		return null;
	}

	/**
	 * Fields resolve their group through the parent register, so a register and its fields report
	 * the same group.
	 */
	public IRegisterGroup getRegisterGroup() throws DebugException {
		if (isField()) {
			return parent.getRegisterGroup();
		}
		return parentGroup;
	}

	public String getSize() {
		return details.getSizeText();
	}

	public String getType() {
		return details.getType();
	}

	public IValue getValue() throws DebugException {
		return value;
	}

	/**
	 * Disabled registers and unreadable values both show as an empty string.
	 */
	public String getValueString() {
		if (isDisabled()) {
			return EMPTY_STRING;
		}
		try {
			return value.getValueString();
		}
		catch (DebugException e) {
			return EMPTY_STRING;
		}
	}

	public boolean hasFields() {
		if (fields != null) {
			return true;
		}
		return false;
	}

	public boolean hasValueChanged() throws DebugException {
		return changed;
	}

	/**
	 * Registers keep no disabled flag of their own; the state is inherited by walking up to the
	 * owning group.
	 */
	public boolean isDisabled() {
		Object parent = null;
		try {
			parent = getParent();
		}
		catch (DebugException e) {
		}
		if (parent instanceof PeripheralRegister) {
			return ((PeripheralRegister)parent).isDisabled();
		}
		if (parent instanceof PeripheralRegisterGroup) {
			return ((PeripheralRegisterGroup)parent).isDisabled();
		}
		return false;
	}

	public boolean isEnumeration() {
		return details.isEnum();
	}

	public boolean isField() {
		return details.isField();
	}

	public boolean isVolatile() {
		return details.isVolatile();
	}

	/**
	 * A field counts as write-only when either it or its parent register is.
	 */
	public boolean isWriteOnly() {
		boolean parentIsWriteonly = false;
		if (isField()) {
			Object parent = null;
			try {
				parent = getParent();
			}
			catch (DebugException e) {
			}
			if (parent instanceof PeripheralRegister) {
				parentIsWriteonly = ((PeripheralRegister)parent).isWriteOnly();
			}
		}
		return details.isWriteOnly() | parentIsWriteonly;
	}

	/**
	 * Only registers are re-read, with force passed as true. After the new value is stored, a
	 * register with fields asks its group to re-read it by name so the field objects get updated
	 * too.
	 */
	public void readVolatileRegister() {
		if (isField()) {
			return;
		}

		StubRegister[] registers = null;
		try {
			PeripheralRegisterGroup group = (PeripheralRegisterGroup)getRegisterGroup();
			registers = group.getPeripheralRegistersFromStub(getPath(), true);
			StubRegister stubRegister = StubRegister.findRegister(registers, name);
			value = new PeripheralRegisterValue(stubRegister, details.getFormatName());
			if (hasFields()) {
				getPeripheralRegisterGroup().update(getName());
			}
			// changed is set unconditionally, so checkAffects always runs after a re-read that
			// threw no DebugException.
			changed = true;
			if (changed) {
				checkAffects();
			}
		}
		catch (DebugException e) {
		}

	}

	/**
	 * Writes value at this node's path, then reads back the whole containing register (the
	 * parent's path for a field) without forcing, and returns the entry matching this node's name.
	 */
	private StubRegister setPeripheralValue(String value) throws StubRegisterException {
		StubRegister[] registers = null;
		try {
			PeripheralRegisterGroup group = (PeripheralRegisterGroup)getRegisterGroup();
			group.setRegisterInStub(getPath(), value);
			PeripheralPath path = getPath();
			if (isField()) {
				path = ((PeripheralRegister)getParent()).getPath();
			}

			registers = group.getPeripheralRegistersFromStub(path, false);
		}
		catch (DebugException e) {
		}
		return StubRegister.findRegister(registers, name);
	}

	/**
	 * A PeripheralRegisterValue is adopted as it is, without being written to the target; any
	 * other value is written through its string form.
	 */
	public void setValue(IValue value) throws DebugException {
		if (value instanceof PeripheralRegisterValue) {
			this.value = (PeripheralRegisterValue)value;
			changed = true;
		}
		else {
			setValue(value.getValueString());
		}
	}

	/**
	 * Only expressions passing verifyValue are written. The returned stub entry replaces the
	 * value; then a register with fields is re-read by name, and for a field the whole peripheral
	 * is refreshed from the root. Stub failures are reported through the Activator rather than
	 * thrown.
	 */
	public void setValue(String expression) throws DebugException {
		try {
			if (value != null) {
				if (verifyValue(expression)) {
					StubRegister stubRegister = setPeripheralValue(expression);
					value = new PeripheralRegisterValue(stubRegister, details.getFormatName());
					if (hasFields()) {
						getPeripheralRegisterGroup().update(getName());
					}
					if (isField()) {
						// Need to update fields in parent
						getPeripheralRegisterGroup().update();
					}
				}
				// changed and checkAffects apply whenever a value exists, whether or not the
				// expression passed verification.
				changed = true;
				if (changed) {
					checkAffects();
				}
			}
		}
		catch (StubRegisterException e) {
			Activator.getDefault().reportException(e);
		}
	}
	
	/* (non-Javadoc)
	 * Sets the value from an enumeration index (Integer) for enumerated registers,
	 * or from an expression (String) otherwise. Errors are reported, not thrown.
	 * @param expression
	 * @return always true
	 */
	public boolean setValueComplex(Object expression) {
		try {
			if (isEnumeration()) {
				if (expression instanceof Integer) {
					// The Integer is an index into the register's enumeration; the value string
					// found there is then written like any other expression.
					int index = (Integer)expression;
					String enumValue = getEnumerationValue(index);
					setValue(enumValue);
				}
				else {
					throw new Exception(String.format(Messages.getString("PeripheralRegister.0"), expression.getClass().getName())); //$NON-NLS-1$				
				}
			}
			else {
				if (expression instanceof String) {
					setValue((String)expression);
				}
				else {
					throw new Exception(String.format(Messages.getString("PeripheralRegister.1"), expression.getClass().getName())); //$NON-NLS-1$
				}
			}
		}
		catch(Exception e) {
			Activator.getDefault().reportException(e);
		}
		
		return true;
	}

	public boolean supportsValueModification() {
		return !details.isReadOnly();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name="); //$NON-NLS-1$
		sb.append(details.getID());
		sb.append(',');
		if (parent != null) {
			sb.append("parent:"); //$NON-NLS-1$
			sb.append(parent.toString());
			sb.append(';');
		}
		return sb.toString();
	}

	/**
	 * changed takes whatever the value's own update reports for the new stub entry.
	 */
	public void update(StubRegister stubRegister) {
		changed = value.update(stubRegister);
	}

	public boolean verifyValue(IValue value) throws DebugException {
		return verifyValue(value.getValueString());
	}

	/**
	 * An enumerated register accepts a valid enumeration value and, failing that, any numeric
	 * expression; other registers accept numeric expressions only.
	 */
	public boolean verifyValue(String expression) throws DebugException {
		boolean valid = false;
		if (details.isEnum()) {
			valid = details.isValidEnumValue(expression);
		}
		if (valid == false) {
			valid = CRTRegisterValue2.isNumeric(expression);
		}
		return valid;
	}

}

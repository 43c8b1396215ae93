/*
 * Stand-in for CDT's org.eclipse.cdt.debug.internal.core.model.CRegister: a core register of the
 * simulated target, named as gdb names it, shown in a chosen format and written through to the
 * target.
 */
package org.eclipse.cdt.debug.internal.core.model;

import org.eclipse.cdt.debug.core.model.CVariableFormat;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * A 32-bit core register. It is its own value: getValue() returns the register, whose value string
 * is the target's current value in the register's format.
 */
public class CRegister extends CDebugElement implements IRegister, IValue {

	private final CRegisterGroup group;
	private final String name;
	// registers show in hex until their format is changed
	private volatile CVariableFormat format = CVariableFormat.HEXADECIMAL;
	// the value at the previous and at the current suspension, for hasValueChanged
	private long previous;
	private long current;

	/**
	 * @param group the register's group
	 * @param gdbName the register's gdb name, such as "r0" or "pc"
	 */
	public CRegister(CRegisterGroup group, String gdbName) {
		super((CDebugTarget) group.getDebugTarget());
		this.group = group;
		this.name = gdbName;
		previous = current = read();
	}

	private long read() {
		return getSimulatedTarget().getCoreRegister(name);
	}

	/**
	 * Takes the value at a new suspension: hasValueChanged then compares with the value at the
	 * suspension before.
	 */
	public void update() {
		previous = current;
		current = read();
	}

	/**
	 * @param format the format of the value string
	 * @throws DebugException never here: every format is supported
	 */
	public void changeFormat(CVariableFormat format) throws DebugException {
		this.format = format;
		fireChangeEvent(DebugEvent.CONTENT);
	}

	@Override
	public IRegisterGroup getRegisterGroup() {
		return group;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getReferenceTypeName() {
		// This is a fixed type name here, while CDT's CRegister takes the type name from the
		// register's type as the debugger reports it.
		return "uint32_t";
	}

	@Override
	public IValue getValue() {
		return this;
	}

	/**
	 * @return the target's value: binary digits, decimal digits, or "0x" and eight hex digits;
	 *         natural is hex for sp, lr and pc and decimal for the others
	 */
	@Override
	public String getValueString() {
		long value = read();
		boolean address = name.equals("sp") || name.equals("lr") || name.equals("pc");
		if (format == CVariableFormat.BINARY) {
			return Long.toBinaryString(value);
		}
		if (format == CVariableFormat.HEXADECIMAL || (format == CVariableFormat.NATURAL && address)) {
			return String.format("0x%08x", value);
		}
		return Long.toString(value);
	}

	/**
	 * @return true if the value differs from the value at the previous suspension
	 */
	@Override
	public boolean hasValueChanged() {
		return read() != previous;
	}

	@Override
	public boolean isAllocated() {
		return true;
	}

	@Override
	public IVariable[] getVariables() {
		return new IVariable[0];
	}

	@Override
	public boolean hasVariables() {
		return false;
	}

	@Override
	public boolean supportsValueModification() {
		return true;
	}

	/**
	 * @return true for a number: decimal, "0x" hex or "0" octal
	 */
	@Override
	public boolean verifyValue(String expression) {
		try {
			Long.decode(expression.trim());
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public boolean verifyValue(IValue value) throws DebugException {
		return verifyValue(value.getValueString());
	}

	/**
	 * Writes a number (decimal, "0x" hex or "0" octal; 32 bits are kept) to the target's register.
	 */
	@Override
	public void setValue(String expression) throws DebugException {
		if (!verifyValue(expression)) {
			requestFailed("Not a number: " + expression, null);
		}
		getSimulatedTarget().setCoreRegister(name, Long.decode(expression.trim()));
		fireChangeEvent(DebugEvent.CONTENT);
	}

	@Override
	public void setValue(IValue value) throws DebugException {
		setValue(value.getValueString());
	}
}

/*
 * Stand-in for CDT's register group of the C debug model
 * (org.eclipse.cdt.debug.internal.core.model): a named group of the target's core registers.
 */
package org.eclipse.cdt.debug.internal.core.model;

import org.eclipse.debug.core.model.IRegisterGroup;

/**
 * A named group of core registers.
 */
public class CRegisterGroup extends CDebugElement implements IRegisterGroup {

	private final String name;
	private final CRegister[] registers;

	/**
	 * @param target the debug target
	 * @param name the group's name
	 * @param gdbNames the gdb names of the group's registers
	 */
	public CRegisterGroup(CDebugTarget target, String name, String[] gdbNames) {
		super(target);
		this.name = name;
		registers = new CRegister[gdbNames.length];
		for (int i = 0; i < gdbNames.length; i++) {
			registers[i] = new CRegister(this, gdbNames[i]);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public CRegister[] getRegisters() {
		return registers;
	}

	@Override
	public boolean hasRegisters() {
		return registers.length > 0;
	}
}

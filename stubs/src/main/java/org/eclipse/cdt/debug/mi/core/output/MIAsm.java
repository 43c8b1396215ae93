/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.output.MIAsm: one instruction from
 * -data-disassemble.
 */
package org.eclipse.cdt.debug.mi.core.output;

import java.util.Map;

/**
 * One instruction: its address, function and offset, and its text split into opcode and
 * arguments at the first white space.
 */
public class MIAsm {

	private final String address;
	private final String function;
	private final long offset;
	private final String opcode;
	private final String args;

	MIAsm(Map<?, ?> tuple) {
		address = (String) tuple.get("address");
		function = (tuple.get("func-name") instanceof String name) ? name : "";
		offset = (tuple.get("offset") instanceof String number) ? Long.parseLong(number) : 0;
		String[] inst = ((String) tuple.get("inst")).trim().split("\\s+", 2);
		opcode = inst[0];
		args = (inst.length > 1) ? inst[1] : "";
	}

	/**
	 * @return the address as gdb writes it, such as "0x0000000000001158"
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @return the function's name, empty if gdb knows none
	 */
	public String getFunction() {
		return function;
	}

	/**
	 * @return the offset from the function's start
	 */
	public long getOffset() {
		return offset;
	}

	/**
	 * @return the instruction's mnemonic, such as "mov"
	 */
	public String getOpcode() {
		return opcode;
	}

	/**
	 * @return the instruction's operands, empty if it has none
	 */
	public String getArgs() {
		return args;
	}
}

/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.command.CommandFactory: makes the MI commands
 * of a session.
 */
package org.eclipse.cdt.debug.mi.core.command;

/**
 * Makes MI commands.
 */
public class CommandFactory {

	/**
	 * @param start the first address, such as "0x1158"
	 * @param end the address to stop before
	 * @param mixed true to group the instructions by source line
	 * @return the disassemble command
	 */
	public MIDataDisassemble createMIDataDisassemble(String start, String end, boolean mixed) {
		return new MIDataDisassemble(start, end, mixed);
	}
}

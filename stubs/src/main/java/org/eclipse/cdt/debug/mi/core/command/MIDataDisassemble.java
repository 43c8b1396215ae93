/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.command.MIDataDisassemble: gdb's
 * -data-disassemble over an address range.
 */
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.output.MIDataDisassembleInfo;
import org.eclipse.cdt.debug.mi.core.output.MIOutput;

/**
 * -data-disassemble -s start -e end -- mode, mode 1 (with source lines) or 0.
 */
public class MIDataDisassemble extends Command {

	/**
	 * @param start the first address
	 * @param end the address to stop before
	 * @param mixed true to group the instructions by source line
	 */
	public MIDataDisassemble(String start, String end, boolean mixed) {
		super("-data-disassemble -s " + start + " -e " + end + " -- " + (mixed ? 1 : 0));
	}

	/**
	 * @return the instructions
	 * @throws MIException if gdb answered ^error or has not answered
	 */
	public MIDataDisassembleInfo getMIDataDisassembleInfo() throws MIException {
		return (MIDataDisassembleInfo) getMIInfo();
	}

	@Override
	protected MIDataDisassembleInfo createMIInfo(MIOutput output) {
		return new MIDataDisassembleInfo(output);
	}
}

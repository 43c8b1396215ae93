/*
 * Builds gdb's info line command for an address, putting * before the hex address so gdb reads it
 * as an address rather than a line spec; the output is parsed as CLIInfoLineInfo2.
 */
package com.fenvavio.ctrlcenter.misc;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.debug.mi.core.command.CLICommand;
import org.eclipse.cdt.debug.mi.core.output.MIOutput;

/**
 * gdb's "info line *&lt;address&gt;": the source line of an address.
 */
public class CLIInfoLine2 extends CLICommand
{
	/**
	 * @param address the address
	 */
	public CLIInfoLine2(IAddress address)
	{
		super("info line *" + address.toHexAddressString()); //$NON-NLS-1$
	}

	@Override
	protected CLIInfoLineInfo2 createMIInfo(MIOutput output)
	{
		return new CLIInfoLineInfo2(output);
	}
}

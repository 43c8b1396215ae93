/*
 * Builds gdb's info symbol command with the address text appended exactly as given; the output is
 * read as CLIInfoSymbolInfo.
 */
package com.fenvavio.ctrlcenter.misc;

import org.eclipse.cdt.debug.mi.core.command.CLICommand;
import org.eclipse.cdt.debug.mi.core.output.MIOutput;

/**
 * gdb's "info symbol &lt;address&gt;": the symbol an address lies in.
 */
public class CLIInfoSymbol extends CLICommand
{
	/**
	 * @param address the address
	 */
	public CLIInfoSymbol(String address)
	{
		super("info symbol " + address); //$NON-NLS-1$
	}

	@Override
	protected CLIInfoSymbolInfo createMIInfo(MIOutput output)
	{
		return new CLIInfoSymbolInfo(output);
	}
}

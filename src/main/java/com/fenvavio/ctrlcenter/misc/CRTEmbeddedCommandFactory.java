/*
 * Adds two CLI commands to the MI command factory, info symbol taking the address as text and info
 * line taking an IAddress, so callers create them through the factory like its other commands.
 */
package com.fenvavio.ctrlcenter.misc;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;

/**
 * The MI session's command factory, with the commands for symbol and source line lookups.
 */
public class CRTEmbeddedCommandFactory extends CommandFactory
{
	/**
	 * @param address the address, for example "0x1149"
	 * @return an "info symbol" command for the address
	 */
	public CLIInfoSymbol createCLIInfoSymbol(String address)
	{
		return new CLIInfoSymbol(address);
	}

	/**
	 * @param address the address
	 * @return an "info line" command for the address
	 */
	public CLIInfoLine2 createCLIInfoLine2(IAddress address)
	{
		return new CLIInfoLine2(address);
	}
}

/*
 * Wraps gdb's info symbol output and reads the symbol text from the console output again on each
 * call.
 */
package com.fenvavio.ctrlcenter.misc;

import org.eclipse.cdt.debug.mi.core.output.MIInfo;
import org.eclipse.cdt.debug.mi.core.output.MIOutput;

/**
 * The result of "info symbol".
 */
public class CLIInfoSymbolInfo extends MIInfo
{
	/**
	 * @param output the command's output
	 */
	public CLIInfoSymbolInfo(MIOutput output)
	{
		super(output);
	}

	/**
	 * @return the symbol text, for example "main + 4 in section .text", or null if no symbol
	 *         matches the address
	 */
	public String getInfoSymbol()
	{
		String text = getMIOutput().getConsoleOutput().trim();
		// Blank output, or output that begins with gdb's No symbol matches message, counts as no
		// symbol, so callers get null rather than that text.
		if (text.isEmpty() || text.startsWith("No symbol matches")) //$NON-NLS-1$
		{
			return null;
		}
		return text;
	}
}

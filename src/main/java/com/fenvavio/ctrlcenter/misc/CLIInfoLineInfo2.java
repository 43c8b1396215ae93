/*
 * Extracts the line number and quoted file name from gdb's info line console text with one regular
 * expression, applied once in the constructor.
 */
package com.fenvavio.ctrlcenter.misc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.debug.mi.core.output.MIInfo;
import org.eclipse.cdt.debug.mi.core.output.MIOutput;

/**
 * The result of "info line", parsed from
 * <code>Line 12 of "firmware.c" starts at address ...</code>.
 */
public class CLIInfoLineInfo2 extends MIInfo
{
	private static final Pattern LINE = Pattern.compile("Line (\\d+) of \"([^\"]*)\""); //$NON-NLS-1$

	private String fileName = null;
	private int lineNumber = 0;

	/**
	 * @param output the command's output
	 */
	public CLIInfoLineInfo2(MIOutput output)
	{
		super(output);
		Matcher m = LINE.matcher(output.getConsoleOutput());
		if (m.find())
		{
			lineNumber = Integer.parseInt(m.group(1));
			fileName = m.group(2);
		}
	}

	/**
	 * @return the source file name, or null if gdb knows no line for the address
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * @return the line number, 0 if gdb knows no line for the address
	 */
	public int getLineNumber()
	{
		return lineNumber;
	}
}

/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.command.CLICommand: a gdb console command, sent
 * through -interpreter-exec console; its output is the console stream text.
 */
package org.eclipse.cdt.debug.mi.core.command;

/**
 * A gdb console command. A command "monitor ..." goes to the target's stub.
 */
public class CLICommand extends Command {

	private final String consoleCommand;

	/**
	 * @param consoleCommand the console command, such as "info symbol 0x1158"
	 */
	public CLICommand(String consoleCommand) {
		// The command is sent through -interpreter-exec console here. CDT's CLICommand sends the
		// bare console text.
		super("-interpreter-exec console \"" + consoleCommand.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
		this.consoleCommand = consoleCommand;
	}

	/**
	 * @return the console command
	 */
	public String getConsoleCommand() {
		return consoleCommand;
	}
}

/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.command.Command: a gdb/MI command and, once
 * posted, its result.
 */
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.output.MIInfo;
import org.eclipse.cdt.debug.mi.core.output.MIOutput;

/**
 * A gdb/MI command. MISession.postCommand sends it and sets its output.
 */
public class Command {

	private final String operation;
	private volatile MIOutput output = null;

	/**
	 * @param operation the MI command line without its token, such as
	 *            "-data-evaluate-expression main"
	 */
	protected Command(String operation) {
		this.operation = operation;
	}

	/**
	 * @return the MI command line without its token
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * Called by the MI session with the command's result.
	 *
	 * @param output the result record and the command's console text
	 */
	public void setMIOutput(MIOutput output) {
		this.output = output;
	}

	/**
	 * @return the parsed result
	 * @throws MIException with gdb's message if gdb answered ^error, or if the command has no
	 *             result yet
	 */
	public MIInfo getMIInfo() throws MIException {
		MIOutput result = output;
		if (result == null) {
			// With no result yet, this stub throws. CDT's command returns null instead.
			throw new MIException("No result for " + operation);
		}
		if ("error".equals(result.getResultClass())) {
			throw new MIException(result.getResultValue("msg"));
		}
		return createMIInfo(result);
	}

	/**
	 * @param output the command's output
	 * @return the parsed result; subclasses return their own MIInfo
	 */
	protected MIInfo createMIInfo(MIOutput output) {
		return new MIInfo(output);
	}
}

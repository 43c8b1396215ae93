/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.output.MIInfo: the parsed result of a gdb/MI
 * command; subclasses read their command's results.
 */
package org.eclipse.cdt.debug.mi.core.output;

/**
 * The result of an MI command.
 */
public class MIInfo {

	private final MIOutput output;

	/**
	 * @param output the command's output
	 */
	public MIInfo(MIOutput output) {
		this.output = output;
	}

	/**
	 * @return the command's output
	 */
	public MIOutput getMIOutput() {
		return output;
	}
}

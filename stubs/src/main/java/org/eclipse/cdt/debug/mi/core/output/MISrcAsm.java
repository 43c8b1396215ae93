/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.output.MISrcAsm: a source line with its
 * instructions, from -data-disassemble in mixed mode.
 */
package org.eclipse.cdt.debug.mi.core.output;

import java.util.List;
import java.util.Map;

/**
 * A source line (src_and_asm_line) with its instructions.
 */
public class MISrcAsm {

	private final int line;
	private final String file;
	private final MIAsm[] asms;

	MISrcAsm(Map<?, ?> tuple) {
		line = Integer.parseInt((String) tuple.get("line"));
		file = (String) tuple.get("file");
		List<?> insns = (List<?>) tuple.get("line_asm_insn");
		asms = new MIAsm[insns.size()];
		for (int i = 0; i < asms.length; i++) {
			asms[i] = new MIAsm((Map<?, ?>) insns.get(i));
		}
	}

	/**
	 * @return the line number
	 */
	public int getLine() {
		return line;
	}

	/**
	 * @return the source file name as gdb reports it (as it was given to the compiler)
	 */
	public String getFile() {
		return file;
	}

	/**
	 * @return the line's instructions, may be none
	 */
	public MIAsm[] getMIAsms() {
		return asms;
	}
}

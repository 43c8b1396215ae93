/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.output.MIDataDisassembleInfo: the instructions
 * of -data-disassemble, plain or grouped by source line.
 */
package org.eclipse.cdt.debug.mi.core.output;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The result of -data-disassemble: its asm_insns, plain instructions (mode 0) or source lines
 * with their instructions (mode 1).
 */
public class MIDataDisassembleInfo extends MIInfo {

	private final List<MIAsm> asms = new ArrayList<MIAsm>();
	private final List<MISrcAsm> srcAsms = new ArrayList<MISrcAsm>();

	/**
	 * @param output the command's output
	 */
	public MIDataDisassembleInfo(MIOutput output) {
		super(output);
		if (output.getResult("asm_insns") instanceof List<?> insns) {
			for (Object insn : insns) {
				Map<?, ?> tuple = (Map<?, ?>) insn;
				if (tuple.containsKey("line_asm_insn")) {
					srcAsms.add(new MISrcAsm(tuple));
				}
				else {
					asms.add(new MIAsm(tuple));
				}
			}
		}
	}

	/**
	 * @return the plain instructions (none with source lines)
	 */
	public MIAsm[] getMIAsms() {
		return asms.toArray(new MIAsm[0]);
	}

	/**
	 * @return the source lines with their instructions (none without source lines)
	 */
	public MISrcAsm[] getMISrcAsms() {
		return srcAsms.toArray(new MISrcAsm[0]);
	}
}

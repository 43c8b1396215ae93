/*
 * Checks, without a target, the static formatting and parsing helpers of CRTRegisterValue2 and the
 * value object's update rule. It also checks how reg formats from a chip description choose each
 * register's editor, and when CRTRegisterGroup2.updateGroups reports that the banks must be
 * rebuilt. Registers come from the stub's pipe-separated reply text, parsed by StubRegister. They
 * are grouped into banks against a manager whose reg formats are replaced with the ones given.
 */
package com.fenvavio.trueview.tests;

import static com.fenvavio.trueview.views.register.registers2.CRTRegisterValue2.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.trueview.views.register.CRTRegisterManager;
import com.fenvavio.trueview.views.register.registers2.CRTRegister2;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterFormat;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterGroup2;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterValue2;

import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.junit.jupiter.api.Test;

/** J7: the rules the register view rests on: value formats, editor types, change detection. */
class J7RegisterRulesTest {

	/** A register manager of no target, with the reg formats of a chip description. */
	private static CRTRegisterManager manager(String regFormats) throws Exception {
		// The fragments are wrapped in an infoList root so that InfolistDB parses them as one
		// description.
		XMLPeripheral[] formats = new InfolistDB("<infoList>" + regFormats + "</infoList>").getRegFormats();
		// The null and true arguments are passed as they stand; only getRegFormats is overridden,
		// to return the parsed list.
		return new CRTRegisterManager(null, true) {
			@Override
			public XMLPeripheral[] getRegFormats() {
				return formats;
			}
		};
	}

	/** The banks of a core register reply, with no registers of the debug model to merge. */
	private static CRTRegisterGroup2[] banks(CRTRegisterManager manager, String reply) {
		// No debug-model register groups are passed, so the banks hold only the reply's registers.
		return CRTRegisterGroup2.createGroups(null, manager, new IRegisterGroup[0], StubRegister.parse(reply));
	}

	@Test
	void valueFormatsAndNumberParsing() throws Exception {
		// Output drops leading zeros and uses lower case: 0x0000001F gives 0x1f, 1f, 31 and
		// 0b11111.
		assertEquals("0x1f", formatValue("0x0000001F", HEX0X_FORMAT));
		assertEquals("1f", formatValue("0x0000001F", HEX_FORMAT));
		assertEquals("31", formatValue("0x0000001F", DECIMAL_FORMAT));
		assertEquals("0b11111", formatValue("0x0000001F", BINARY_FORMAT));
		// 0x3F800000 is the IEEE 754 single-precision bit pattern of 1.0.
		assertEquals("1.0", formatValue("0x3F800000", FLOAT_FORMAT));
		assertEquals("-1", formatValue("0xFFFFFFFF", DECIMAL_FORMAT)); // 32 bits, signed
		// 4294967295 is 2^32 - 1, so it has the same bits as 0xFFFFFFFF and prints as 0xffffffff.
		assertEquals("0xffffffff", formatValue("4294967295", HEX0X_FORMAT)); // a decimal alternative value
		assertEquals("PSP", formatValue("PSP", BINARY_FORMAT)); // text is shown as it is
		assertNull(formatValue(null, HEX0X_FORMAT));
		// The second argument is a radix, and a 0b or 0x prefix is accepted with it; 0xFFFFFFFF
		// wraps to -1 as a 32-bit int.
		assertEquals(5, toInt("0b101", 2));
		assertEquals(-1, toInt("0xFFFFFFFF", 16));
		// ABC passes as hex digits, while a bare 0x, a decimal point or letters beyond F fail.
		assertTrue(isNumeric("0x1234") && isNumeric("-5") && isNumeric("ABC"));
		assertFalse(isNumeric("xyz") || isNumeric("0x") || isNumeric("1.5"));

		// The stub line carries the value 0x01000000 and its decimal alternative 16777216; in hex
		// the leading zeros are dropped.
		CRTRegisterValue2 value = new CRTRegisterValue2(new StubRegister("R|XPSR||0x01000000|16777216||"), HEX0X_FORMAT);
		assertEquals("0x1000000", value.getValueString());
		// ALT_VALUE appends the alternative value in brackets, here also formatted in hex.
		assertEquals("0x1000000[0x1000000]", value.getValueString(ALT_VALUE));
		value.setDisplayFormat(DECIMAL_FORMAT);
		assertEquals("16777216", value.getValueString());
		// NUMERIC_VALUE stays hex even while the display format is decimal.
		assertEquals("0x1000000", value.getValueString(NUMERIC_VALUE)); // what the bit-field dialog edits
		// update reports whether the value differs: the same reply gives false, while 0x81000000
		// differs in bit 31 and gives true.
		assertFalse(value.update(new StubRegister("R|XPSR||0x01000000|16777216||")));
		assertTrue(value.update(new StubRegister("R|XPSR||0x81000000|2164260864||")));
	}

	@Test
	void regFormatsGiveTheEditorTypes() throws Exception {
		// CONTROL and PRIMASK have a single toggle field each, XPSR has a toggle and a value
		// field, BASEPRI has one value field, and PSR, APSR and CFSR carry special attributes.
		CRTRegisterManager manager = manager(
				"<regFormat id='control' name='CONTROL'><fieldFormat id='SPSEL' offset='[1]' type='toggle' off='MSP' on='PSP'/></regFormat>"
				+ "<regFormat id='primask' name='PRIMASK'><fieldFormat id='PM' offset='[0]' type='toggle'/></regFormat>"
				+ "<regFormat id='xpsr' name='XPSR'><fieldFormat id='N' offset='[31]' type='toggle'/>"
				+ "<fieldFormat id='ISR' offset='[8:0]' type='value'/></regFormat>"
				+ "<regFormat id='basepri' name='BASEPRI'><fieldFormat id='LEVEL' offset='[7:5]' type='value'/></regFormat>"
				+ "<regFormat id='psr' name='PSR' special='psr' gdb_name='xpsr'/>"
				+ "<regFormat id='apsr' name='APSR' special='psr_1'/>"
				+ "<regFormat id='cfsr' name='CFSR' special='fault'/>");
		IRegister[] regs = banks(manager, "G|Core||||c\n  R|R0|r0|0x00000000|0||\n  R|CONTROL||MSP|0||\n"
				+ "  R|PRIMASK||0x00000000|0||\n  R|XPSR||0x01000000|16777216||\n  R|BASEPRI||0x00000000|0||\n"
				+ "  R|APSR||0x00000000|0||\n  R|CFSR||0x00000000|0||\n")[0].getRegisters();
		// Registers keep the reply order: R0, CONTROL, PRIMASK, XPSR, BASEPRI, APSR, CFSR.
		int[] types = new int[regs.length];
		for (int i = 0; i < regs.length; i++)
			types[i] = ((CRTRegister2) regs[i]).getFieldEditorType();
		// R0 has no format and edits as text; a format made only of toggle fields gives a toggle;
		// a value field or a special attribute gives the dialog.
		assertArrayEquals(new int[] { CRTRegisterFormat.TYPE_TEXT, CRTRegisterFormat.TYPE_TOGGLE, CRTRegisterFormat.TYPE_TOGGLE,
				CRTRegisterFormat.TYPE_DIALOG, CRTRegisterFormat.TYPE_DIALOG, CRTRegisterFormat.TYPE_DIALOG,
				CRTRegisterFormat.TYPE_DIALOG }, types);
		assertArrayEquals(new String[] { "MSP", "PSP" }, ((CRTRegister2) regs[1]).getToggleValues());
		// PRIMASK's toggle names no off or on text, so off and on are used; XPSR, edited by
		// dialog, has no toggle values.
		assertArrayEquals(new String[] { "off", "on" }, ((CRTRegister2) regs[2]).getToggleValues());
		assertArrayEquals(new String[0], ((CRTRegister2) regs[3]).getToggleValues());
		// APSR's special psr_1 leads to the PSR format rather than its own.
		assertEquals("PSR", ((CRTRegister2) regs[5]).getRegisterFormat().getSpecialRegFormat().getName());
		assertTrue(regs[0].supportsValueModification());
		assertFalse(regs[6].supportsValueModification()); // a fault register
	}

	@Test
	void updateGroupsRebuildsOnlyWhenTheBanksChangeShape() throws Exception {
		// The c in the group line's last field is part of a bank's shape; dropping it counts as a
		// change.
		String core = "G|Core||||c\n  R|R0|r0|0x00000000|0||\n  R|R1|r1|0x00000000|0||\n";
		String system = "G|System||||\n  R|CONTROL||MSP|0||\n";
		CRTRegisterGroup2[] banks = banks(manager(""), core + system);

		String r1Changed = core.replace("R1|r1|0x00000000|0", "R1|r1|0x00000007|7");
		// Only R1's value changes, so the banks keep their shape: updateGroups returns false,
		// updates the values in place and flags only R1 as changed.
		assertFalse(CRTRegisterGroup2.updateGroups(banks, StubRegister.parse(r1Changed + system)));
		assertEquals("0x7", banks[0].getRegisters()[1].getValue().getValueString());
		assertTrue(banks[0].getRegisters()[1].hasValueChanged());
		assertFalse(banks[0].getRegisters()[0].hasValueChanged());

		// Removing the System bank, adding R2 or changing the Core group line each makes
		// updateGroups return true.
		assertTrue(CRTRegisterGroup2.updateGroups(banks, StubRegister.parse(core)));
		assertTrue(CRTRegisterGroup2.updateGroups(banks, StubRegister.parse(core + "  R|R2|r2|0x00000000|0||\n" + system)));
		assertTrue(CRTRegisterGroup2.updateGroups(banks, StubRegister.parse(core.replace("|c\n", "|\n") + system)));
	}
}

/*
 * Checks StubRegister.parse against sample stub replies. It covers nesting by two-space
 * indentation, the flag letters, optional gdb names and alternative values, lookup by name, and
 * equality. It also checks how error lines and malformed lines become unnamed entries whose
 * checkError throws, and that the single-register constructor rejects anything but one
 * well-formed, childless, error-free entry.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.debugcommon.stub.StubRegisterException;

import org.junit.jupiter.api.Test;

/** The stub's register reply format, as StubRegister reads it. */
class StubRegisterParseTest {
	/**
	 * The field line WLS sits at the same level as LCR, so both become children of UART0; BAUD
	 * goes back to level 0 and starts a second top-level entry, with FDR as its child.
	 */
	private static final String REPLY = "G|UART0||||c|\n"
			+ "  R|LCR|lcr|0x00000003|3||\n"
			+ "  F|WLS||0x3|3|r|\n"
			+ "G|BAUD|||||\n"
			+ "  R|FDR||0x00000010|16|rd|\n";

	@Test
	void parseRules() throws Exception {
		StubRegister[] entries = StubRegister.parse(REPLY);
		assertEquals(2, entries.length);
		StubRegister uart = entries[0];
		assertTrue(uart.isGroup() && uart.isCurrentGroup() && !uart.isReadOnly() && !uart.isDisabled());
		// a field follows its register at the same level
		StubRegister[] children = uart.getChildren();
		assertEquals(2, children.length);
		StubRegister lcr = children[0];
		assertFalse(lcr.isGroup() || lcr.isNotRegister() || lcr.isReadOnly() || lcr.hasChildren());
		assertEquals("LCR", lcr.getName());
		assertEquals("lcr", lcr.getGdbName());
		assertEquals("0x00000003", lcr.getValue());
		assertEquals("3", lcr.getAltValue());
		assertTrue(children[1].isNotRegister() && children[1].isReadOnly());
		assertNull(children[1].getGdbName());
		StubRegister fdr = entries[1].getChildren()[0];
		assertTrue(fdr.isReadOnly() && fdr.isDisabled() && !entries[1].isCurrentGroup());
		assertSame(fdr, StubRegister.findRegister(entries, "FDR"));
		assertNull(StubRegister.findRegister(entries, "RBR"));
		// equals: same reply, same entries; another value differs
		assertArrayEquals(entries, StubRegister.parse(REPLY));
		assertNotEquals(lcr, new StubRegister("R|LCR|lcr|0x00000004|4||"));
		assertEquals(lcr, new StubRegister("R|LCR|lcr|0x00000003|3||"));
		assertEquals(0, StubRegister.parse("").length);
	}

	@Test
	void errors() throws Exception {
		// Five entries result: TIMER0 with flag d and an error text, the ! line, the X line with
		// an unknown kind, and the three-space line, where a space is left after the two-space
		// step. The fifth is the four-space line, whose level 2 has no open level-1 parent. All
		// but the first are placed at the top level.
		StubRegister[] entries = StubRegister.parse("G|TIMER0||||d|TIMER0 is not powered\n!no such path\n"
				+ "X|bad|||||\n   R|odd|||||\n    R|deep|||||\n");
		assertEquals(5, entries.length);
		assertTrue(entries[0].isDisabled() && !entries[0].hasChildren());
		assertEquals("TIMER0 is not powered", assertThrows(StubRegisterException.class, entries[0]::checkError).getMessage());
		assertEquals("no such path", assertThrows(StubRegisterException.class, entries[1]::checkError).getMessage());
		for (int i = 1; i < entries.length; i++) {
			assertNull(entries[i].getName());
			assertThrows(StubRegisterException.class, entries[i]::checkError);
		}
		// one register: an error line, a malformed line, more than one entry
		assertEquals("stub down", assertThrows(StubRegisterException.class, () -> new StubRegister("!stub down")).getMessage());
		assertThrows(StubRegisterException.class, () -> new StubRegister("R|R0"));
		assertThrows(StubRegisterException.class, () -> new StubRegister("R|R0|r0|0x0|0||\nR|R1|r1|0x0|0||"));
		// With seven fields the last one, oops, is the error text, so the line parses but the
		// constructor's checkError throws with it.
		assertThrows(StubRegisterException.class, () -> new StubRegister("R|R0|r0|0x0|0||oops"));
	}
}

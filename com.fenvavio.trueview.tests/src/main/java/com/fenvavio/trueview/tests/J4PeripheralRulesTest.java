/*
 * Checks, without the views, the model rules they rest on, using the peripheral database of one
 * session shared by the class. It covers bitfield arithmetic in CRTFieldHandler, size texts,
 * address lookups, the parsing of peripheral state lines, rebuilding a register group from stub
 * replies when it or a sub-group was unpowered, and field enumerations. The session starts once
 * before all tests and ends after them. updatePeripheralStates changes that shared state, so its
 * test puts back the target's own states before it finishes.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.trueview.memory.peripheral.PeripheralDatabase;
import com.fenvavio.trueview.memory.peripheral.PeripheralDetails;
import com.fenvavio.trueview.memory.peripheral.PeripheralEnumeration;
import com.fenvavio.trueview.memory.peripheral.PeripheralInstance;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegisterGroup;
import com.fenvavio.trueview.stubhelpers.CRTFieldHandler;

import java.math.BigInteger;

import org.eclipse.debug.core.model.IRegister;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the Peripherals view and the peripheral rendering rest on, over the simulated chip's description. */
class J4PeripheralRulesTest {
	/**
	 * Shared by all tests, which run in no order this class fixes, so each test must leave the
	 * database as the target reports it.
	 */
	private static Session session;
	private static PeripheralDatabase database;

	@BeforeAll
	static void start() throws Exception {
		session = Session.start();
		database = session.database();
	}

	@AfterAll
	static void stop() throws Exception {
		session.terminate();
	}

	private static PeripheralDetails child(PeripheralDetails parent, String id) {
		return PeripheralDetails.getPeripheralDetails(parent, id);
	}

	@Test
	void fieldHandlerReadsAndRewritesAField() {
		// The field [7:4] covers bits 7 down to 4: from 0x1234 it reads 0x3, and writing 5 gives
		// 0x1254 with the other bits kept.
		CRTFieldHandler nibble = new CRTFieldHandler("[7:4]");
		assertEquals(4, nibble.getNumBits());
		assertEquals(3, nibble.getIntValue("0x1234"));
		// Text without 0x is read as decimal: 4660 is 0x1234, so the field again reads 0x3.
		assertEquals("0x3", nibble.toHexString("4660"));
		assertEquals("0x1254", nibble.modifyValue("5", "0x1234"));
		// A value wider than the field is cut to its 4 bits, so 0x1F writes 0xF and gives 0x12f4.
		assertEquals("0x12f4", nibble.modifyValue(0x1F, "0x1234"));
		// The bounds may come in either order, so [4:7] is the same field as [7:4].
		assertEquals("0x1254", new CRTFieldHandler("[4:7]").modifyValue("5", "0x1234"));
		// A single bit at position 3: writing 0 into 0xff clears it to give 0xf7, and writing 1
		// into 0 sets it to give 0x8.
		CRTFieldHandler bit = new CRTFieldHandler("[3]");
		assertEquals(1, bit.getNumBits());
		assertEquals("0xf7", bit.modifyValue(0, "0xff"));
		assertEquals("0x8", bit.modifyValue(1, "0"));
	}

	@Test
	void detailsSizes() {
		PeripheralDetails uart = database.findInstance("UART0").getDerivedPeripheral();
		assertEquals("0x40", uart.getSizeText());
		// calculateSize turns the 0x40 size text into the same number.
		assertEquals(BigInteger.valueOf(0x40), uart.calculateSize());
		PeripheralDetails lcr = child(uart, "LCR");
		// A register without its own size shows the default 0x04 as text, yet getSizeInBytes
		// reports 0 for it.
		assertEquals("0x04", lcr.getSizeText()); // the default register size
		assertEquals(0, lcr.getSizeInBytes());
		assertEquals("[2]", child(lcr, "WLS").getSizeText());
		assertEquals(1, child(lcr, "WLS").getSizeInBytes());
		// BAUD is a group with no size of its own, so its size text is empty.
		assertEquals("", child(uart, "BAUD").getSizeText());
		PeripheralInstance ram = database.findInstance("RamLoc32");
		assertEquals(0x8000, ram.getSize());
		// A memory instance's description gives its size in hex and in k: 0x8000 is 32768 bytes,
		// shown as 32k.
		assertEquals("RAM: size=0x8000 (32k)", ram.getDescription());
		assertEquals(BigInteger.valueOf(0x8000), ram.getDerivedPeripheral().calculateSize());
	}

	@Test
	void databaseAddressLookupsAndStateLines() {
		// Any address inside RamLoc32 (base 0x10000000, size 0x8000) maps to the block's last
		// byte, 0x10007FFF. An address in UART0 belongs to no memory block, so the result is null.
		assertEquals(BigInteger.valueOf(0x10007FFF), database.findEndOfMemoryBlock(BigInteger.valueOf(0x10000010)));
		assertNull(database.findEndOfMemoryBlock(BigInteger.valueOf(0x4000C000)));
		// UART0 spans 0x4000C000 to 0x4000C03F because its size is 0x40, so the next byte is
		// outside it. A RAM address does not count as a peripheral address.
		assertTrue(database.isPeripheralAddress(BigInteger.valueOf(0x4000C03F)));
		assertFalse(database.isPeripheralAddress(BigInteger.valueOf(0x4000C040)));
		assertFalse(database.isPeripheralAddress(BigInteger.valueOf(0x10000000)));
		// Instance names are matched case-sensitively.
		assertNull(database.findInstance("uart0"));
		assertEquals(PeripheralDatabase.COPROC_INSTANCE, database.findInstance("CP15").getInstanceType());
		// The L suffix is needed because 0xE0000000 as an int literal is negative, and valueOf
		// would then build a negative BigInteger.
		assertFalse(database.isPeripheralAddress(BigInteger.valueOf(0xE0000000L)));

		// Each line is + or - followed by an instance name: -UART0 disables UART0 and +TIMER0
		// enables TIMER0. An unknown name, a bare + and the trailing newline must not make the
		// call fail.
		database.updatePeripheralStates("-UART0\n+TIMER0\n-NONE\n+\n");
		assertFalse(database.findInstance("UART0").isEnabled());
		assertTrue(database.findInstance("TIMER0").isEnabled());
		// Feeding in the target's own pstates reply restores the shared database: UART0 powered
		// and TIMER0 not, as the other tests expect.
		database.updatePeripheralStates(J3Ui.target(session).command("pstates"));
		assertTrue(database.findInstance("UART0").isEnabled());
		assertFalse(database.findInstance("TIMER0").isEnabled());
	}

	@Test
	void groupIsRebuiltWhenItComesBackEnabled() throws Exception {
		PeripheralInstance uart = database.findInstance("UART0");
		// preg with just a peripheral name returns the whole UART0 reply in its powered state,
		// which serves as the enabled reply below.
		String on = J3Ui.target(session).command("preg UART0");
		// the whole peripheral was off
		PeripheralRegisterGroup top = PeripheralRegisterGroup.createGroups(null, uart, uart.getDerivedPeripheral(),
				StubRegister.parse("G|UART0|||||d|UART0 is not powered\nG|BAUD|||||d|UART0 is not powered\n"));
		assertTrue(top.isDisabled());
		assertEquals(0, top.getRegisters().length);
		// updateRegisters receives the group's old disabled flag. From the enabled reply it builds
		// what the disabled reply never had: four registers and the BAUD sub-group holding FDR.
		top.updateRegisters(top.isDisabled(), StubRegister.parse(on));
		assertFalse(top.isDisabled());
		assertEquals(4, top.getRegisters().length);
		assertEquals(1, top.getGroups().length);
		assertEquals("FDR", top.getGroups()[0].getRegisters()[0].getName());
		// only its sub-group was off
		top = PeripheralRegisterGroup.createGroups(null, uart, uart.getDerivedPeripheral(),
				StubRegister.parse(on.substring(0, on.indexOf("G|BAUD")) + "G|BAUD|||||d|off\n"));
		assertTrue(top.getGroups()[0].isDisabled());
		top.updateRegisters(top.isDisabled(), StubRegister.parse(on));
		assertEquals(1, top.getGroups().length);
		IRegister[] baud = top.getGroups()[0].getRegisters();
		assertEquals(1, baud.length);
		// FDR's value 0x10 comes from the enabled reply, which shows that the rebuilt sub-group is
		// filled in.
		assertEquals("0x10", baud[0].getValue().getValueString());
		// a sub-group that comes back enabled, whose reply nests a group of its own first
		top = PeripheralRegisterGroup.createGroups(null, uart, uart.getDerivedPeripheral(), StubRegister.parse("G|UART0|||||\n"));
		// Leading spaces nest the register under BAUD. With true as the old flag, BAUD is built
		// from a reply whose first line is its own group, FDR lands in it, and the top keeps no
		// registers.
		top.updateRegisters(true, StubRegister.parse("G|BAUD|||||\n  R|FDR||0x00000010|16||\n"));
		assertEquals(0, top.getRegisters().length);
		assertEquals("FDR", top.getGroups()[0].getRegisters()[0].getName());
		// a register or group that the chip description does not know is left out
		top = PeripheralRegisterGroup.createGroups(null, uart, uart.getDerivedPeripheral(),
				StubRegister.parse("G|UART0|||||\n  R|XYZ||0x00000001|1||\n  R|LCR||0x00000003|3||\nG|NOPE|||||\n"));
		assertEquals(1, top.getRegisters().length);
		assertEquals(0, top.getGroups().length);
	}

	@Test
	void enumeration() throws Exception {
		PeripheralDetails wls = child(child(database.findInstance("UART0").getDerivedPeripheral(), "LCR"), "WLS");
		PeripheralEnumeration e = wls.getEnumeration();
		assertArrayEquals(new String[] { "5bit", "6bit", "7bit", "8bit" }, e.getEnumerationNames());
		// Names and values are parallel arrays in the same order. getEnumerationValue takes an
		// index, so index 4, past the four entries, throws.
		assertArrayEquals(new String[] { "0", "1", "2", "3" }, e.getEnumerationValues());
		assertEquals("2", e.getEnumerationValue(2));
		assertThrows(Exception.class, () -> e.getEnumerationValue(4));
		// Descriptions are looked up by the entry's name.
		assertEquals("8-bit characters", e.getEnumerationDescription("8bit"));
		// Matching a name ignores case.
		assertTrue(e.isValidEnum("8BIT"));
		assertFalse(e.isValidEnum("9bit"));
		PeripheralDetails p02 = child(child(database.findInstance("PCB").getDerivedPeripheral(), "PINSEL0"), "P0_2");
		assertEquals("Reserved", p02.getEnumeration().getEnumerationDescription("Reserved"));
		// A field without enumerations returns null rather than an empty enumeration.
		assertNull(child(child(database.findInstance("UART0").getDerivedPeripheral(), "LCR"), "SBS").getEnumeration());

		// Built from null, an enumeration falls back to the two names false and true.
		PeripheralEnumeration falseTrue = new PeripheralEnumeration(null);
		assertArrayEquals(new String[] { "false", "true" }, falseTrue.getEnumerationNames());
		// An enumeration element with no entries reports that it has none.
		assertFalse(new PeripheralEnumeration(new XMLPeripheral("enumeration")).hasEnumerations());
	}
}

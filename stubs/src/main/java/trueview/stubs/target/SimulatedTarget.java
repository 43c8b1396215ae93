/*
 * Stand-in for the debug probe, its stub and the chip: a simulated LPC17xx-family microcontroller
 * behind a debug stub that answers the stub commands the debug views send.
 */
package trueview.stubs.target;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the debug probe, its stub and an LPC17xx-family chip. Its state comes from the chip
 * description LPC1768.xml in this package: memory for the memory instances, peripheral registers at
 * their addresses starting from their reset values, core registers and the run state. It answers the
 * stub commands (the text after "monitor ") from that state, in the reply format of
 * com.fenvavio.debugcommon.stub.StubRegister:
 * <ul>
 * <li><code>version</code>, <code>infolist [project]</code> (the description document);</li>
 * <li><code>preg path [force]</code>, <code>pset path value</code>: a peripheral instance, group,
 * register or field by its dot-joined ids; a readVolatile register's value only with force;</li>
 * <li><code>pstates</code>: <code>+ID</code> or <code>-ID</code> per peripheral instance, from the
 * field that its "power" attribute names;</li>
 * <li><code>creg</code>, <code>creg name</code>, <code>cset name value</code>: core registers.</li>
 * </ul>
 * Errors are replied as one line <code>!message</code>.
 */
public class SimulatedTarget {

	private static final String DESCRIPTION = "LPC1768.xml";
	private static final List<String> CORE_NAMES = Arrays.asList("r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7",
			"r8", "r9", "r10", "r11", "r12", "sp", "lr", "pc", "xpsr");
	private static final String SUB_INDENT = "  ";

	/** A memory instance (with its bytes) or a peripheral instance (data null). */
	private record Block(long base, long size, byte[] data) {
		boolean contains(long address) {
			return address >= base && address < base + size;
		}
	}

	/** A peripheral register: its definition, address and current value. */
	private static final class Register {
		final Element element;
		final long address;
		final int size;
		long value;

		Register(Element element, long address) {
			this.element = element;
			this.address = address;
			size = (int) number(element, "size", 4);
			value = number(element, "resetValue", 0);
		}

		boolean is(String flag) {
			return Boolean.parseBoolean(element.getAttribute(flag));
		}

		long mask() {
			return (size >= 8) ? -1L : (1L << (8 * size)) - 1;
		}
	}

	private final String description;
	private final List<Block> blocks = new ArrayList<>();
	/** Peripheral instance elements and their definitions, by instance id. */
	private final Map<String, Element> instances = new LinkedHashMap<>();
	private final Map<String, Element> definitions = new LinkedHashMap<>();
	/** Peripheral registers by path, e.g. UART0.LCR or UART0.BAUD.FDR. */
	private final Map<String, Register> registers = new LinkedHashMap<>();
	/** Core registers by gdb name, in gdb's order. */
	private final Map<String, Long> coreRegisters = new LinkedHashMap<>();
	/** The reg formats of core registers, by register id. */
	private final Map<String, Element> regFormats = new LinkedHashMap<>();
	private volatile boolean suspended = true;

	/**
	 * Loads the chip description shipped with this bundle and puts the chip in its reset state,
	 * suspended.
	 */
	public SimulatedTarget() {
		try (InputStream in = SimulatedTarget.class.getResourceAsStream(DESCRIPTION)) {
			description = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(description))).getDocumentElement();
			Map<String, Element> byId = new LinkedHashMap<>();
			for (Element definition : elements(root, "memory", "peripheral")) {
				byId.put(id(definition), definition);
			}
			for (Element instance : elements(root, "memoryInstance")) {
				long size = number(byId.get(instance.getAttribute("derived_from")), "size", 0);
				blocks.add(new Block(number(instance, "location", 0), size, new byte[(int) size]));
			}
			for (Element instance : elements(root, "peripheralInstance")) {
				Element definition = byId.get(instance.getAttribute("derived_from"));
				long base = number(instance, "location", 0);
				instances.put(id(instance), instance);
				definitions.put(id(instance), definition);
				blocks.add(new Block(base, number(definition, "size", 0), null));
				addRegisters(id(instance), definition, base);
			}
			for (String name : CORE_NAMES) {
				coreRegisters.put(name, 0L);
			}
			for (Element format : elements(root, "regFormat")) {
				coreRegisters.putIfAbsent(id(format), 0L);
				regFormats.put(id(format), format);
			}
			// Cortex-M reset: main stack at the top of RAM, Thumb state
			coreRegisters.put("sp", 0x10008000L);
			// Only sp, lr and xpsr get reset values, and pc stays 0. A real Cortex-M core instead
			// loads its initial sp and pc from the vector table when it resets.
			coreRegisters.put("lr", 0xFFFFFFFFL);
			coreRegisters.put("xpsr", 0x01000000L);
		}
		catch (IOException | ParserConfigurationException | SAXException | RuntimeException e) {
			throw new IllegalStateException("Cannot load the chip description " + DESCRIPTION, e);
		}
	}

	private void addRegisters(String path, Element parent, long address) {
		for (Element child : children(parent, "register")) {
			registers.put(path + "." + id(child), new Register(child, address + number(child, "offset", 0)));
		}
		for (Element group : children(parent, "group")) {
			addRegisters(path + "." + id(group), group, address + number(group, "offset", 0));
		}
	}

	/**
	 * Answers one stub command.
	 *
	 * @param line the command, the text after "monitor "
	 * @return the reply text; <code>!message</code> for an unknown command or a bad argument
	 */
	public synchronized String command(String line) {
		String[] args = line.trim().split("\\s+");
		switch (args[0]) {
			case "version":
				return "trueview-stub 1";
			case "infolist":
				return description;
			case "preg":
				if (args.length == 2 || (args.length == 3 && "force".equals(args[2]))) {
					return preg(args[1], args.length == 3);
				}
				break;
			case "pset":
				if (args.length == 3) {
					return pset(args[1], args[2]);
				}
				break;
			case "pstates":
				StringBuilder states = new StringBuilder();
				for (String id : instances.keySet()) {
					states.append(powerError(id) == null ? '+' : '-').append(id).append('\n');
				}
				return states.toString();
			case "creg":
				if (args.length == 1) {
					return creg();
				}
				if (args.length == 2) {
					String name = coreName(args[1]);
					return (name == null) ? "!Unknown register: " + args[1] : coreLine(new StringBuilder(), "", name).toString();
				}
				break;
			case "cset":
				if (args.length == 3) {
					return cset(args[1], args[2]);
				}
				break;
			default:
				return "!Unknown command: " + args[0];
		}
		return "!Bad arguments: " + line.trim();
	}

	private String preg(String path, boolean force) {
		String[] parts = path.split("\\.");
		Element element = resolve(parts);
		if (element == null) {
			return "!Unknown peripheral path: " + path;
		}
		String power = powerError(parts[0]);
		StringBuilder reply = new StringBuilder();
		switch (element.getTagName()) {
			case "peripheral":
				group(reply, parts[0], element, parts[0], power, force);
				for (Element group : children(element, "group")) {
					group(reply, id(group), group, parts[0] + "." + id(group), power, force);
				}
				break;
			case "group":
				group(reply, id(element), element, path, power, force);
				break;
			case "register":
				if (power != null) {
					return "!" + power;
				}
				register(reply, "", element, registers.get(path), force);
				break;
			default:
				if (power != null) {
					return "!" + power;
				}
				Register register = registers.get(path.substring(0, path.lastIndexOf('.')));
				field(reply, "", element, register, readable(register, force));
		}
		return reply.toString();
	}

	private void group(StringBuilder reply, String name, Element group, String path, String power, boolean force) {
		if (power != null) {
			line(reply, "", 'G', name, "", "", "", "d", power);
			return;
		}
		line(reply, "", 'G', name, "", "", "", "", null);
		for (Element child : children(group, "register")) {
			register(reply, SUB_INDENT, child, registers.get(path + "." + id(child)), force);
		}
	}

	private void register(StringBuilder reply, String indent, Element element, Register register, boolean force) {
		boolean read = readable(register, force);
		line(reply, indent, 'R', id(element), "", read ? String.format("0x%0" + (2 * register.size) + "X", register.value) : "",
				read ? Long.toString(register.value) : "", register.is("readOnly") ? "r" : "", null);
		for (Element field : children(element, "field")) {
			field(reply, indent, field, register, read);
		}
	}

	private void field(StringBuilder reply, String indent, Element field, Register register, boolean read) {
		long value = fieldValue(field, register.value);
		boolean readOnly = register.is("readOnly") || Boolean.parseBoolean(field.getAttribute("readOnly"));
		line(reply, indent, 'F', id(field), "", read ? fieldText(field, value) : "", read ? Long.toString(value) : "",
				readOnly ? "r" : "", null);
	}

	/** A field's value as the name its enumeration gives it, else as hex. */
	private static String fieldText(Element field, long value) {
		for (Element enumeration : elements(field.getOwnerDocument().getDocumentElement(), "enumeration")) {
			if (id(enumeration).equals(field.getAttribute("enum"))) {
				for (Element item : children(enumeration, "enum")) {
					if (number(item, "value", -1) == value) {
						return item.getAttribute("name");
					}
				}
			}
		}
		return String.format("0x%X", value);
	}

	/** A write-only register is never read; a readVolatile one only when forced. */
	private static boolean readable(Register register, boolean force) {
		return !register.is("writeOnly") && (force || !register.is("readVolatile"));
	}

	private static void line(StringBuilder reply, String indent, char kind, String name, String gdbName, String value,
			String altValue, String flags, String error) {
		reply.append(indent).append(kind).append('|').append(name).append('|').append(gdbName).append('|').append(value)
				.append('|').append(altValue).append('|').append(flags);
		if (error != null) {
			reply.append('|').append(error);
		}
		reply.append('\n');
	}

	private String pset(String path, String text) {
		long value;
		try {
			value = Long.decode(text);
		}
		catch (NumberFormatException e) {
			return "!Not a number: " + text;
		}
		String[] parts = path.split("\\.");
		Element element = resolve(parts);
		if (element == null) {
			return "!Unknown peripheral path: " + path;
		}
		String power = powerError(parts[0]);
		if (power != null) {
			return "!" + power;
		}
		boolean isField = "field".equals(element.getTagName());
		Register register = registers.get(isField ? path.substring(0, path.lastIndexOf('.')) : path);
		if (register == null) {
			return "!Not a register or field: " + path;
		}
		if (register.is("readOnly") || Boolean.parseBoolean(element.getAttribute("readOnly"))) {
			return "!" + path + " is read-only";
		}
		if (isField) {
			int[] bits = bits(element);
			long mask = ((1L << bits[1]) - 1) << bits[0];
			register.value = (register.value & ~mask) | ((value << bits[0]) & mask);
		}
		else {
			register.value = value & register.mask();
		}
		return "";
	}

	/** Null when the instance is powered, else the reason it is not. */
	private String powerError(String instanceId) {
		String power = instances.get(instanceId).getAttribute("power");
		if (power.isEmpty()) {
			return null;
		}
		Register register = registers.get(power.substring(0, power.lastIndexOf('.')));
		return (fieldValue(resolve(power.split("\\.")), register.value) != 0) ? null : instanceId + " is not powered";
	}

	/** The element a path names: the instance's definition, then child elements by id. */
	private Element resolve(String[] parts) {
		Element element = definitions.get(parts[0]);
		for (int i = 1; i < parts.length && element != null; i++) {
			String id = parts[i];
			element = children(element, null).stream().filter(child -> id.equals(id(child))).findFirst().orElse(null);
		}
		return element;
	}

	private String creg() {
		StringBuilder reply = new StringBuilder();
		line(reply, "", 'G', "Core", "", "", "", "c", null);
		int index = 0;
		for (String name : coreRegisters.keySet()) {
			// the registers the reg formats add form the second bank
			if (index++ == CORE_NAMES.size()) {
				line(reply, "", 'G', "System", "", "", "", "", null);
			}
			coreLine(reply, SUB_INDENT, name);
		}
		return reply.toString();
	}

	/**
	 * A register that a reg format describes is the stub's own: no gdb name, and with a single
	 * toggle field its value is the toggle's off or on text.
	 */
	private StringBuilder coreLine(StringBuilder reply, String indent, String name) {
		long value = coreRegisters.get(name);
		Element toggle = toggle(name);
		String text = (toggle == null) ? String.format("0x%08X", value) : toggle.getAttribute((fieldValue(toggle, value) == 0) ? "off" : "on");
		line(reply, indent, 'R', name.toUpperCase(), regFormats.containsKey(name) ? "" : name, text, Long.toString(value), "", null);
		return reply;
	}

	/** The only field of a register's reg format when it is a toggle, else null. */
	private Element toggle(String name) {
		List<Element> fields = regFormats.containsKey(name) ? children(regFormats.get(name), "fieldFormat") : List.of();
		return (fields.size() == 1 && "toggle".equals(fields.get(0).getAttribute("type"))) ? fields.get(0) : null;
	}

	/** The gdb name of a core register given by gdb or display name, null if unknown. */
	private String coreName(String name) {
		for (String gdbName : coreRegisters.keySet()) {
			if (gdbName.equalsIgnoreCase(name)) {
				return gdbName;
			}
		}
		return null;
	}

	/** A toggle register is set by the toggle's index, 0 (off) or 1 (on). */
	private String cset(String name, String text) {
		String gdbName = coreName(name);
		if (gdbName == null) {
			return "!Unknown register: " + name;
		}
		try {
			long value = Long.decode(text) & 0xFFFFFFFFL;
			Element toggle = toggle(gdbName);
			if (toggle != null) {
				long bit = 1L << bits(toggle)[0];
				value = (value == 0) ? coreRegisters.get(gdbName) & ~bit : coreRegisters.get(gdbName) | bit;
			}
			coreRegisters.put(gdbName, value);
		}
		catch (NumberFormatException e) {
			return "!Not a number: " + text;
		}
		return "";
	}

	/**
	 * @param address a target address
	 * @return true if the address is inside a memory instance or a peripheral instance
	 */
	public synchronized boolean isMapped(long address) {
		return block(address) != null;
	}

	/**
	 * Reads target memory; peripheral addresses read the registers, unmapped bytes read 0.
	 *
	 * @param address the first address
	 * @param length the number of bytes
	 * @return the bytes, in target (little-endian) order
	 */
	public synchronized byte[] readMemory(long address, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			Block block = block(address + i);
			// Bytes outside every block read as 0 with no error. Peripheral bytes come straight
			// from the stored register value, so a read never has side effects here. On real
			// hardware, reading a register can change it, for example by clearing a status flag.
			if (block != null && block.data() != null) {
				bytes[i] = block.data()[(int) (address + i - block.base())];
			}
			else if (block != null) {
				Register register = registerAt(address + i, "writeOnly");
				bytes[i] = (register == null) ? 0 : (byte) (register.value >>> (8 * (address + i - register.address)));
			}
		}
		return bytes;
	}

	/**
	 * Writes target memory; peripheral addresses write the registers, other unmapped bytes are
	 * dropped.
	 *
	 * @param address the first address
	 * @param data the bytes, in target (little-endian) order
	 */
	public synchronized void writeMemory(long address, byte[] data) {
		for (int i = 0; i < data.length; i++) {
			Block block = block(address + i);
			if (block != null && block.data() != null) {
				block.data()[(int) (address + i - block.base())] = data[i];
			}
			else if (block != null) {
				Register register = registerAt(address + i, "readOnly");
				if (register != null) {
					int shift = (int) (8 * (address + i - register.address));
					// A peripheral write only stores the byte into the register's value. None of
					// the side effects that writing a real peripheral register can trigger happen
					// in this stub.
					register.value = (register.value & ~(0xFFL << shift)) | ((data[i] & 0xFFL) << shift);
				}
			}
		}
	}

	private Block block(long address) {
		for (Block block : blocks) {
			if (block.contains(address)) {
				return block;
			}
		}
		return null;
	}

	/** The register at an address, skipping those with the given flag (write-only ones for reads). */
	private Register registerAt(long address, String skipFlag) {
		for (Register register : registers.values()) {
			if (address >= register.address && address < register.address + register.size && !register.is(skipFlag)) {
				return register;
			}
		}
		return null;
	}

	/**
	 * @return the core register gdb names in order: r0..r12, sp, lr, pc, xpsr, then those the reg
	 *         formats name
	 */
	public synchronized String[] getCoreRegisterNames() {
		return coreRegisters.keySet().toArray(new String[0]);
	}

	/**
	 * @param gdbName a core register's gdb name
	 * @return its value
	 * @throws IllegalArgumentException for an unknown name
	 */
	public synchronized long getCoreRegister(String gdbName) {
		Long value = coreRegisters.get(gdbName);
		if (value == null) {
			throw new IllegalArgumentException("Unknown core register: " + gdbName);
		}
		return value;
	}

	/**
	 * @param gdbName a core register's gdb name
	 * @param value the new value (32 bits are kept)
	 * @throws IllegalArgumentException for an unknown name
	 */
	public synchronized void setCoreRegister(String gdbName, long value) {
		getCoreRegister(gdbName);
		coreRegisters.put(gdbName, value & 0xFFFFFFFFL);
	}

	/**
	 * @return true while the chip is halted
	 */
	public boolean isSuspended() {
		return suspended;
	}

	/**
	 * @param suspended true to halt the chip, false to let it run
	 */
	public void setSuspended(boolean suspended) {
		// Only the flag changes, because no instructions run. While not suspended, pc, the other
		// core registers, memory and peripheral registers all keep their values, unlike on a real
		// running chip.
		this.suspended = suspended;
	}

	private static List<Element> elements(Element root, String... tags) {
		List<Element> list = new ArrayList<>();
		for (String tag : tags) {
			NodeList nodes = root.getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	/** Child elements with the given tag, or all child elements for a null tag. */
	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element child && (tag == null || tag.equals(child.getTagName()))) {
				list.add(child);
			}
		}
		return list;
	}

	private static String id(Element element) {
		return element.getAttribute("id");
	}

	private static long number(Element element, String attribute, long defaultValue) {
		String text = element.getAttribute(attribute);
		return text.isEmpty() ? defaultValue : Long.decode(text);
	}

	/** A field's {lowest bit, width} from its offset "[hi:lo]" or "[n]". */
	private static int[] bits(Element field) {
		String[] ends = field.getAttribute("offset").replaceAll("[\\[\\]\\s]", "").split(":");
		int high = Integer.parseInt(ends[0]);
		int low = Integer.parseInt(ends[ends.length - 1]);
		return new int[] { Math.min(high, low), Math.abs(high - low) + 1 };
	}

	private static long fieldValue(Element field, long registerValue) {
		int[] bits = bits(field);
		return (registerValue >>> bits[0]) & ((1L << bits[1]) - 1);
	}
}

/*
 * Turns the debug stub's line-based register replies into a tree of entries and answers questions
 * about each entry's kind and flags. parse walks the lines once: it measures each line's two-space
 * indentation, builds the entry with parseLine, and attaches it to the last entry seen one level
 * up. Lines that break the format become unnamed error entries instead of exceptions, so one bad
 * line does not lose the rest of the reply. The single-reply constructor reuses parse and then
 * requires exactly one childless, error-free entry.
 */
package com.fenvavio.debugcommon.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One entry of a register reply from the debug stub: a group, a register or a bit field.
 * <p>
 * Reply format: lines separated by <code>\n</code>, one entry per line. Each line starts with two
 * spaces per nesting level; an entry is a child of the nearest line above it that has one level
 * less. The fields of a line are separated by <code>|</code>:
 *
 * <pre>
 * KIND|NAME|GDBNAME|VALUE|ALTVALUE|FLAGS|ERROR
 * </pre>
 * <ul>
 * <li>KIND: <code>G</code> group, <code>R</code> register, <code>F</code> bit field. A field
 * follows its register at the same level.</li>
 * <li>NAME: the register's name (peripheral elements: their id). GDBNAME: the name gdb uses, may
 * be empty.</li>
 * <li>VALUE: a register as <code>0x</code> and hex digits padded to its size, a field as
 * <code>0x</code> and hex digits, or as the name its enumeration gives the value; empty when the
 * value was not read. ALTVALUE: the same value in another form (decimal), may be empty.</li>
 * <li>FLAGS: letters in any order: <code>c</code> current group, <code>r</code> read-only,
 * <code>d</code> disabled.</li>
 * <li>ERROR: optional; a non-empty error makes {@link #checkError()} throw with it.</li>
 * </ul>
 * A line <code>!message</code> is an entry with no name whose {@link #checkError()} throws with
 * the message. A line that does not fit the format becomes such an entry too (at the top level
 * when its indentation is wrong).
 * <p>
 * Shapes: a peripheral reply is the peripheral's group with its registers and fields as children,
 * followed by one group per sub-group; a register reply is the register followed by its fields,
 * all at the top level; the core register reply is a list of banks (groups) of registers, one
 * bank flagged current. For example:
 *
 * <pre>
 * G|UART0|||||
 *   R|LCR||0x00000003|3||
 *   F|WLS||0x3|3||
 * G|BAUD|||||
 *   R|FDR||0x00000010|16||
 * G|TIMER0||||d|TIMER0 is not powered
 * </pre>
 */
public class StubRegister {

	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String INDENT = "  "; //$NON-NLS-1$
	private static final char ERROR_PREFIX = '!';

	/**
	 * Finds an entry by name, searching each entry before its children.
	 *
	 * @param registers the parsed reply, may be null
	 * @param name the entry name
	 * @return the first entry with that name, or null
	 */
	public static StubRegister findRegister(StubRegister[] registers, String name) {
		// The search is depth first, each entry before its children, so a top-level name wins over
		// the same name deeper down; a null name matches the first error entry, since those have
		// no name.
		if (registers != null) {
			for (StubRegister register : registers) {
				if (Objects.equals(name, register.name)) {
					return register;
				}
				StubRegister found = findRegister(register.getChildren(), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Parses a whole reply into its top-level entries, children attached.
	 *
	 * @param reply the stub's reply text, may be null
	 * @return the top-level entries; empty for a null or empty reply
	 */
	public static StubRegister[] parse(String reply) {
		List<StubRegister> top = new ArrayList<StubRegister>();
		if (reply != null) {
			// parents.get(n) is the last entry seen at level n
			List<StubRegister> parents = new ArrayList<StubRegister>();
			// Lines may end with \n or \r\n; blank and whitespace-only lines are skipped, so an
			// empty reply yields no entries.
			for (String line : reply.split("\r?\n")) { //$NON-NLS-1$
				if (line.trim().isEmpty()) {
					continue;
				}
				int indent = 0;
				// Indentation counts whole two-space steps only: three leading spaces give indent
				// 2 and leave a space, which the check below treats as malformed.
				while (line.startsWith(INDENT, indent)) {
					indent += INDENT.length();
				}
				int level = indent / INDENT.length();
				StubRegister entry = parseLine(line.substring(indent));
				// A level deeper than any open parent has nothing to attach to: a four-space line
				// right after a top-level line has level 2 while only level 0 is open, so it
				// becomes a malformed-line entry at the top level.
				if (level > parents.size() || line.charAt(indent) == ' ') {
					entry = errorEntry(String.format("Malformed reply line: %s", line)); //$NON-NLS-1$
					level = 0;
				}
				if (level == 0) {
					top.add(entry);
				}
				else {
					parents.get(level - 1).children.add(entry);
				}
				// Dropping deeper levels before adding the entry makes it the parent for level +
				// 1: a field line at level 1 after its register replaces the register, so both end
				// up as children of the group above.
				parents.subList(level, parents.size()).clear();
				parents.add(entry);
			}
		}
		return top.toArray(new StubRegister[top.size()]);
	}

	/**
	 * Parses one unindented line; a line that does not fit the format gives an error entry.
	 */
	private static StubRegister parseLine(String line) {
		// The error check comes first, so a line starting with ! is never split, and everything
		// after the ! becomes the message.
		if (line.charAt(0) == ERROR_PREFIX) {
			return errorEntry(line.substring(1));
		}
		// The limit of 7 keeps trailing empty fields and leaves any further | inside the error
		// text: R|LCR|lcr|0x00000003|3|| splits into seven fields, the last two empty.
		String[] fields = line.split("\\|", 7); //$NON-NLS-1$
		// A line needs at least the six fields up to FLAGS, a one-letter kind from G, R or F, a
		// non-empty name, and flags made only of c, r and d.
		if (fields.length < 6 || fields[0].length() != 1 || "GRF".indexOf(fields[0].charAt(0)) < 0 //$NON-NLS-1$
				|| fields[1].isEmpty() || !fields[5].matches("[crd]*")) { //$NON-NLS-1$
			return errorEntry(String.format("Malformed reply line: %s", line)); //$NON-NLS-1$
		}
		return new StubRegister(fields);
	}

	private char kind;
	private String name;
	private String gdbName;
	/**
	 * value and flags start empty rather than null, so equals and the flag tests can call methods
	 * on them even for error entries.
	 */
	private String value = EMPTY_STRING;
	private String altValue;
	private String flags = EMPTY_STRING;
	private String error;
	/**
	 * Only parse adds children; the single-reply constructor leaves this list empty, which is why
	 * it rejects an entry that has children.
	 */
	private final List<StubRegister> children = new ArrayList<StubRegister>();

	/**
	 * Parses a reply that holds a single register line, such as the reply for one core register.
	 *
	 * @param reply the stub's reply text
	 * @throws StubRegisterException if the reply is missing, is not exactly one well-formed entry,
	 *             or is an error line (then with the stub's message)
	 */
	public StubRegister(String reply) throws StubRegisterException {
		StubRegister[] entries = parse(reply);
		if (entries.length != 1 || entries[0].hasChildren()) {
			throw new StubRegisterException(String.format("Expected one register in reply: %s", reply)); //$NON-NLS-1$
		}
		// checkError runs before copying, so an error line makes the constructor throw with the
		// stub's own message, as with !stub down; error is not copied because it is null once
		// checkError returns.
		entries[0].checkError();
		StubRegister entry = entries[0];
		kind = entry.kind;
		name = entry.name;
		gdbName = entry.gdbName;
		value = entry.value;
		altValue = entry.altValue;
		flags = entry.flags;
	}

	private StubRegister() {
	}

	/**
	 * An entry with no name that carries an error.
	 */
	private static StubRegister errorEntry(String message) {
		StubRegister entry = new StubRegister();
		entry.error = message;
		return entry;
	}

	/**
	 * An entry from the fields of a well-formed line.
	 */
	private StubRegister(String[] fields) {
		kind = fields[0].charAt(0);
		name = fields[1];
		// Empty gdb names and alternative values become null, while an empty value stays empty,
		// matching what the getters return.
		gdbName = fields[2].isEmpty() ? null : fields[2];
		value = fields[3];
		altValue = fields[4].isEmpty() ? null : fields[4];
		flags = fields[5];
		// Six fields mean there is no error column; an empty seventh field also counts as no
		// error.
		error = (fields.length > 6 && !fields[6].isEmpty()) ? fields[6] : null;
	}

	/**
	 * Throws when this entry carries an error.
	 *
	 * @throws StubRegisterException with the stub's error text
	 */
	public void checkError() throws StubRegisterException {
		if (error != null) {
			throw new StubRegisterException(error);
		}
	}

	/**
	 * Entries are equal when name, gdb name, values, kind, flags, error and children are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StubRegister)) {
			return false;
		}
		StubRegister other = (StubRegister) obj;
		// value and flags are compared with equals directly because they are never null.
		return kind == other.kind && Objects.equals(name, other.name) && Objects.equals(gdbName, other.gdbName)
				&& value.equals(other.value) && Objects.equals(altValue, other.altValue) && flags.equals(other.flags)
				&& Objects.equals(error, other.error) && children.equals(other.children);
	}

	/**
	 * @return the alternative value (decimal), or null when the reply gave none
	 */
	public String getAltValue() {
		return altValue;
	}

	/**
	 * @return the children in reply order; empty when there are none
	 */
	public StubRegister[] getChildren() {
		// A new array on each call, so changing it leaves the entry's children unchanged.
		return children.toArray(new StubRegister[children.size()]);
	}

	/**
	 * @return the gdb name, or null when the reply gave none
	 */
	public String getGdbName() {
		return gdbName;
	}

	/**
	 * @return the name, or null for an error entry
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value text; empty when the value was not read
	 */
	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		// Only fields that equals also compares are hashed, so equal entries always hash alike.
		return Objects.hash(name, value, altValue, error);
	}

	/**
	 * @return true if this entry has children
	 */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/**
	 * @return true if this is the stub's current register group
	 */
	public boolean isCurrentGroup() {
		return flags.indexOf('c') >= 0;
	}

	/**
	 * @return true if the entry is disabled, e.g. a peripheral that is not powered
	 */
	public boolean isDisabled() {
		return flags.indexOf('d') >= 0;
	}

	/**
	 * @return true if this entry is a group
	 */
	public boolean isGroup() {
		return kind == 'G';
	}

	/**
	 * @return true if this entry is a bit field rather than a register or group
	 */
	public boolean isNotRegister() {
		return kind == 'F';
	}

	/**
	 * @return true if the entry cannot be written
	 */
	public boolean isReadOnly() {
		return flags.indexOf('r') >= 0;
	}
}

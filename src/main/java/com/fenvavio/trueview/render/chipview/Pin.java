package com.fenvavio.trueview.render.chipview;

import com.fenvavio.trueview.memory.peripheral.PeripheralRegister;

import org.eclipse.debug.core.DebugException;

/**
 * Holds a pin's register location, description and a reference to the register
 * holding the pin level.
 */
public class Pin {
	/**
	 * Edges are numbered left, bottom, right, top; calcIndex turns index / perEdge into one of
	 * these, so the order must match.
	 */
	private static final int NUM_EDGES = 4;
	public static final int EDGE_LEFT = 0;
	public static final int EDGE_BOTTOM = 1;
	public static final int EDGE_RIGHT = 2;
	public static final int EDGE_TOP = 3;

	private String name;
	private String value;
	private String register;
	private boolean changed;
	private int pin;
	private int whichEdge;
	private int edgeIndex;

	/**
	 * Construct a pin
	 * 
	 * @param name
	 *            The pin name, e.g. "TXD0"
	 * @param pin
	 *            The location of the pin on the chip e.g. pin 4
	 * @param register
	 *            The name of the register that controls it e.g. PINSEL0
	 * @param count
	 *            The total number of pins in the package
	 * @throws Exception
	 *             if the pin number is beyond the package pin count
	 */
	public Pin(String name, int pin, String register, int count) throws Exception {
		this.name = name;
		this.register = register;
		// Stored zero-based; getPinLabel adds 1 back. Numbers above count are rejected.
		this.pin = pin - 1;
		if (this.pin >= count) {
			throw new Exception(String.format("Bad pin number %1$d for %2$s", pin, name));
		}

		calcIndex(this.pin, count);
	}

	/**
	 * Define where this pin lies on the chip
	 * 
	 * @param myIndex
	 *            The index of the pin around the pins
	 * @param total
	 *            The total number of pins
	 */
	private void calcIndex(int myIndex, int total) {
		// Needs at least 4 pins or the division throws; with a total not divisible by 4 the last
		// pins get edge 4. Right and top count backwards so numbering runs around the package:
		// with 100 pins, perEdge is 25 and index 60 is on the right edge at 25 - 10 = 15.
		int perEdge = (total / NUM_EDGES);
		whichEdge = myIndex / perEdge;
		int idx = myIndex % perEdge;
		edgeIndex = ((whichEdge & 2) == 0) ? idx : perEdge - idx;
	}

	/**
	 * @return the edge the pin lies on
	 */
	public int getEdge() {
		return whichEdge;
	}

	/**
	 * @return the position of the pin along its edge
	 */
	public int getEdgeIndex() {
		return edgeIndex;
	}

	/**
	 * @return The name displayed for the pin
	 */
	public String getLabel() {
		// Gives "name/value", or just the name when no value is set.
		StringBuilder sb = new StringBuilder();
		sb.append(getName());
		if (getValue() != null) {
			sb.append('/');
			sb.append(getValue());
		}
		return sb.toString();
	}

	/**
	 * @return The pin name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The pin number
	 */
	public int getPin() {
		return pin;
	}

	/**
	 * @return The pin number, as a string, used as a physical pin label
	 */
	public String getPinLabel() {
		StringBuilder sb = new StringBuilder();
		sb.append(getPin() + 1);
		return sb.toString();
	}

	/**
	 * @return the register
	 */
	public String getRegister() {
		return register;
	}

	/**
	 * @return The value of the controlling register
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return The flag indicating that the controlling register's value has changed
	 */
	public boolean hasChanged() {
		return changed;
	}

	/**
	 * Update the pin's data from the controlling register
	 * 
	 * @param register
	 *            The register we obtain the new value from
	 */
	public void setValue(PeripheralRegister register) {
		// Without a register the register name is shown and the pin is unmarked. If
		// hasValueChanged fails, the previous changed flag stays.
		if (register == null) {
			this.value = this.register;
			changed = false;
		} else {
			this.value = register.getValueString();
			try {
				changed = register.hasValueChanged();
			} catch (DebugException e) {
			}
		}
	}
}

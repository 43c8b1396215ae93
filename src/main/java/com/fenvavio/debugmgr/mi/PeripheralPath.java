/*
 * Immutable dot-joined name built from up to two parts or two paths. A null or empty part drops
 * out together with its dot. StubCommandHandler puts it into preg and pset commands through
 * toString.
 */
package com.fenvavio.debugmgr.mi;

/**
 * The qualified name of a peripheral, group, register or field as the stub knows it: the
 * non-empty parts joined with dots, for example UART0.LCR.WLS.
 */
public class PeripheralPath
{
	private final String path;

	/**
	 * Creates an empty path.
	 */
	public PeripheralPath()
	{
		path = ""; //$NON-NLS-1$
	}

	/**
	 * Creates a path of one part.
	 *
	 * @param name the part, may be null or empty
	 */
	public PeripheralPath(String name)
	{
		this(name, null);
	}

	/**
	 * Creates a path of two parts.
	 *
	 * @param first the first part, may be null or empty
	 * @param second the second part, may be null or empty
	 */
	public PeripheralPath(String first, String second)
	{
		path = join(first, second);
	}

	/**
	 * Creates a path of a base path followed by a sub path.
	 *
	 * @param base the base path
	 * @param sub the path below the base
	 */
	public PeripheralPath(PeripheralPath base, PeripheralPath sub)
	{
		// base and sub must not be null; an empty path on either side adds nothing.
		this(base.toString(), sub.toString());
	}

	private static String join(String first, String second)
	{
		if (first == null || first.isEmpty())
		{
			// Example: (null, "LCR") gives "LCR", and (null, null) gives "".
			return (second == null) ? "" : second; //$NON-NLS-1$
		}
		if (second == null || second.isEmpty())
		{
			return first;
		}
		// Example: ("UART0", "LCR") gives "UART0.LCR". Joining that path with the path "WLS" gives
		// "UART0.LCR.WLS".
		return first + '.' + second;
	}

	/**
	 * @return the dot-joined qualified name
	 */
	@Override
	public String toString()
	{
		return path;
	}
}

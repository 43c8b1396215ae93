/*
 * Turns each query or write into a stub command text, such as "preg UART0.LCR force", and posts it
 * through one gdb MI session as "monitor <command>". gdb's console output comes back as the reply.
 * Every method goes through send, which never throws: a missing session or an MIException becomes
 * a reply starting with '!', so callers detect failure by the first character. isStubTarget probes
 * once with "version" and keeps the answer for the life of the handler.
 */
package com.fenvavio.debugmgr.mi;

import com.fenvavio.config.info.InfolistDB;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.CLICommand;

/**
 * Sends stub commands to the debug probe's stub as gdb "monitor" commands through the MI session
 * of one debug target, and returns the stub's replies. A failed command gives a reply of one
 * error line, "!message", as the stub itself gives.
 */
public class StubCommandHandler
{
	/**
	 * Null only for the handler that CRTDebugManager gives when no target exists.
	 */
	private final MISession session;
	/**
	 * Null until isStubTarget first runs, then kept for the handler's lifetime.
	 */
	private Boolean stubTarget;

	/**
	 * @param session the MI session of the target, or null when there is no target
	 */
	StubCommandHandler(MISession session)
	{
		this.session = session;
	}

	/**
	 * Sends one stub command.
	 *
	 * @param command the stub command (the text after "monitor ")
	 * @param quiet true to send it with the session's verbose mode off
	 * @return the stub's reply, or "!message" on failure
	 */
	private String send(String command, boolean quiet)
	{
		if (session == null)
		{
			return "!No debug target"; //$NON-NLS-1$
		}
		// Surrounding whitespace is trimmed. getInfolist("") sends "infolist " and this turns it
		// into "monitor infolist".
		CLICommand cli = new CLICommand("monitor " + command.trim()); //$NON-NLS-1$
		// The previous verbose mode is saved so that finally restores it whether the post succeeds
		// or throws.
		boolean verbose = session.isVerboseModeEnabled();
		try
		{
			// Quiet can only turn verbose mode off; it never turns it on when it was off.
			session.enableVerboseMode(verbose && !quiet);
			session.postCommand(cli);
			return cli.getMIInfo().getMIOutput().getConsoleOutput();
		}
		catch (MIException e)
		{
			return "!" + e.getMessage(); //$NON-NLS-1$
		}
		finally
		{
			session.enableVerboseMode(verbose);
		}
	}

	/**
	 * @return true if the target's stub answers stub commands
	 */
	public synchronized boolean isStubTarget()
	{
		// Synchronized so that concurrent first calls send only one probe.
		if (stubTarget == null)
		{
			String reply = send("version", true); //$NON-NLS-1$
			// An empty reply or one starting with '!' counts as no stub, e.g. "!No debug target"
			// when there is no session.
			stubTarget = Boolean.valueOf(!reply.isEmpty() && reply.charAt(0) != '!');
		}
		return stubTarget.booleanValue();
	}

	/**
	 * @return true if peripheral registers can be read through the stub
	 */
	public boolean canReadPeripherals()
	{
		return isStubTarget();
	}

	/**
	 * Reads the chip description of a project from the stub.
	 *
	 * @param projectName the project name, may be empty
	 * @return the infolist database built from the reply
	 */
	public InfolistDB getInfolist(String projectName)
	{
		// An error reply is passed to InfolistDB as it is.
		return new InfolistDB(send("infolist " + projectName, true)); //$NON-NLS-1$
	}

	/**
	 * Reads the registers of a peripheral, group or register.
	 *
	 * @param path the path
	 * @return the reply in StubRegister format
	 */
	public String getPeripheralRegisters(PeripheralPath path)
	{
		return getPeripheralRegisters(path, false, false);
	}

	/**
	 * Reads the registers of a peripheral, group or register.
	 *
	 * @param path the path
	 * @param quiet true to keep the command out of the verbose gdb log
	 * @param force true to read read-volatile registers too
	 * @return the reply in StubRegister format
	 */
	public String getPeripheralRegisters(PeripheralPath path, boolean quiet, boolean force)
	{
		// Example: path UART0.LCR with force gives "preg UART0.LCR force". The one-argument
		// overload is not quiet and not forced.
		return send("preg " + path + (force ? " force" : ""), quiet); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Writes a register or field of a peripheral.
	 *
	 * @param path the register or field path
	 * @param value the new value
	 * @return empty on success, else an error line "!message"
	 */
	public String setPeripheralValue(PeripheralPath path, String value)
	{
		// Writes are never quiet, so they appear in the gdb log whenever verbose mode is on. The
		// value is sent as given.
		return send("pset " + path + ' ' + value, false); //$NON-NLS-1$
	}

	/**
	 * @return one line per peripheral instance, "+ID" enabled or "-ID" disabled
	 */
	public String getPeripheralStates()
	{
		return send("pstates", true); //$NON-NLS-1$
	}

	/**
	 * @return the core registers as banks, in StubRegister format
	 */
	public String getCoreRegisters()
	{
		return send("creg", true); //$NON-NLS-1$
	}

	/**
	 * @param name the register name
	 * @return one register line in StubRegister format
	 */
	public String getCoreRegister(String name)
	{
		// An empty name gives "creg ", which trims to "creg", the same command getCoreRegisters
		// sends.
		return send("creg " + name, true); //$NON-NLS-1$
	}

	/**
	 * Writes a core register.
	 *
	 * @param id the register name
	 * @param value the new value
	 * @return empty on success, else an error line "!message"
	 */
	public String setCoreRegister(String id, String value)
	{
		return send("cset " + id + ' ' + value, false); //$NON-NLS-1$
	}
}

package com.fenvavio.trueview.views.register;

import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.debugcommon.stub.StubRegisterException;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.debugmgr.mi.StubCommandHandler;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterGroup2;
import com.fenvavio.utils.general.Reporter;

import java.util.Random;

import org.eclipse.cdt.debug.internal.core.CRegisterManager;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.internal.core.model.CStackFrame;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

@SuppressWarnings("restriction")
public class CRTRegisterManager
{
    Random random = new Random(System.currentTimeMillis());

    private static final String EMPTY_STRING = "";                              //$NON-NLS-1$

    boolean banksAsTree;

    InfolistDB infolistDB = null;

    IRegisterGroup[] registerGroups;

    boolean registersChanged = true;


    StubCommandHandler stubCommandHandler;
	/*
	 * Constructs the register manager for a given project providing a series of register groups
	 */
	public CRTRegisterManager(CDebugTarget target, boolean banksAsTree) throws StubRegisterException
	{
		this.banksAsTree = banksAsTree;

		IRegisterGroup[] defaultGroups = getDefaultRegisterGroups(target);
		// Without CDT groups construction stops here, leaving registerGroups and
		// stubCommandHandler null. getBankNames and updateRegisters allow for this.
		if (defaultGroups == null)
			return;

		// get the stub command handler
		stubCommandHandler = CRTDebugManager.getDefault().getStubCommandHandler();

		// create CRT specific register group(s)
		IRegisterGroup[] groups = null;
		if (stubCommandHandler.isStubTarget())
		{
			// get infolist
			infolistDB = stubCommandHandler.getInfolist(target.getProject().getName());

			StubRegister[] stubRegisters = getCoreRegistersFromStub();
			groups = CRTRegisterGroup2.createGroups(target, this, defaultGroups, stubRegisters);
		}

		// something went wrong use default (CDT) model
		if ((groups == null) || (groups.length == 0))
		{
			// backup
			groups = defaultGroups;
		}

		// copy array
		this.registerGroups = new IRegisterGroup[groups.length];
		// The manager keeps its own array, so later changes to the array createGroups returned do
		// not reach it. The group objects themselves are shared.
		System.arraycopy(groups, 0, this.registerGroups, 0, groups.length);

	}

	public void dispose()
	{
		this.stubCommandHandler=null;
	}

	/**
	 *
	 * @return string array of bank names
	 */
	public String[] getBankNames()
	{
		if (registerGroups == null)
		{
			return (new String[0]);
		}

		String[] strings = new String[registerGroups.length];
		for (int i = 0; i < registerGroups.length; ++i)
		{
			try
			{
				strings[i] = registerGroups[i].getName();
			}
			catch (DebugException e)
			{
				// A group whose name cannot be read gets an empty name, so the result stays
				// index-aligned with the groups.
				strings[i] = EMPTY_STRING;
			}
		}
		return strings;
	}

	public StubRegister[] getCoreRegistersFromStub()
	{
		return StubRegister.parse(stubCommandHandler.getCoreRegisters());
	}

	/*
	 * Gets the CDT register groups for the top stack frame, waiting for it to become available
	 */
	private IRegisterGroup[] getDefaultRegisterGroups(CDebugTarget target)
	{
       IRegisterGroup[] cdtGroups = null;

		try
		{
			if (target != null)
			{
				CRegisterManager manager = target.getRegisterManager();
				IStackFrame stackframe = null;

				// remember how many times it got executed
				int count = 0;
				while (stackframe == null)
				{
                    IThread[] threads = target.getThreads();
                    // Only a target with exactly one thread is handled. With none or several, the
                    // loop keeps retrying until the timeout.
                    if (threads.length != 1)
                    {
                        Activator.getDefault().trace("Unable to determine current thread");
                    }
                    else
                    {
                        stackframe = threads[0].getTopStackFrame();
                    }

					if (stackframe != null)
					{
						break;
					}

					// give up eventually
					if (count++ > 500) // 5 sec timeout
					{
						break;
					}

					// can try frequently though
					Thread.sleep(10);
				}

				if (stackframe != null)
				{
	                cdtGroups = manager.getRegisterGroups((CStackFrame) stackframe);
				}
				else
				{
					Reporter.log(String.format("Stackframe=null, timeout=%d", count));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure here, an interrupted sleep included, leaves the result null.
			Activator.getDefault().reportException(e);
		}

		return cdtGroups;
	}

	/**
	 * @return groups
	 */
	public XMLPeripheral[] getRegFormats()
	{
		// infolistDB is set only for stub targets and stays null otherwise.
		return infolistDB.getRegFormats();
	}

	/**
	 *
	 * @return IRegisterGroups
	 */
	public IRegisterGroup[] getRegisterGroups()
	{
		// mark as synced
		registersChanged = false;

		// Fetching clears the flag. It starts true and becomes true again only when an update
		// reports a change.
		return registerGroups;
	}

	/**
	 *
	 * @param regName register name
	 * @return register value as reported by the stub
	 */
	public String getValue(String regName)
	{
		return stubCommandHandler.getCoreRegister(regName);
	}

	/**
	 *
	 * @return true if registers changed since the groups were last fetched
	 */
	public boolean haveRegistersChanged()
	{
		return registersChanged;
	}


	/**
	 *
	 * @param regId register id used for writing
	 * @param regName register name used for reading back
	 * @param packedValue
	 */
	public StubRegister setValue(String regId, String regName, String packedValue)
	{
		// send new value
		stubCommandHandler.setCoreRegister(regId, packedValue);

		// now get value back
		String answer = getValue(regName);

		StubRegister stubRegister = null;
		try
		{
			// Writes go by id but the read-back goes by name. The result is null, after a report,
			// if the answer cannot be parsed.
			stubRegister = new StubRegister(answer);
		}
		catch (StubRegisterException e)
		{
			Activator.getDefault().reportException(e);
		}

		return stubRegister;
	}

	/**
	 *
	 * @param newTarget
	 */
	public void update(IDebugTarget newTarget)
	{
		if (newTarget instanceof CDebugTarget)
		{
			CDebugTarget target = (CDebugTarget) newTarget;

			// Update our register list
			try
			{
				// On an exception the changed flag keeps its previous value.
				registersChanged = updateRegisters(target);
			}
			catch (StubRegisterException e)
			{
				Activator.getDefault().reportException(e);
			}
		}
	}

	/**
	 *
	 * @return true if registers have been changed
	 */
	private boolean updateRegisters(CDebugTarget target) throws StubRegisterException
	{
		boolean changed = false;

		IRegisterGroup[] cdtGroups = getDefaultRegisterGroups(target);
		if (cdtGroups == null)
		{
			// When CDT groups are unavailable, a change is reported although the current groups
			// are kept as they are.
			return true;
		}

		// create/update CRT specific register group(s)
		IRegisterGroup[] groups = null;
		// After dispose, or an early return in the constructor, the handler is null and the stub
		// path is skipped, so the groups stay unchanged.
		if ((stubCommandHandler != null) && stubCommandHandler.isStubTarget())
		{
				StubRegister[] stubRegisters = getCoreRegistersFromStub();

				// Groups are rebuilt only when updateGroups returns true.
				changed = CRTRegisterGroup2.updateGroups(registerGroups, stubRegisters);
				if (changed)
				{
					groups = CRTRegisterGroup2.createGroups(target, this, cdtGroups, stubRegisters);

					// something went wrong use default model
					if ((groups == null) || (groups.length == 0))
					{
						// backup
						groups = cdtGroups;
					}
					else
					{
						// This needs the previous groups, so it must run before registerGroups is
						// replaced below.
						CRTRegisterGroup2.markNewRegisters(registerGroups, groups);
					}

					// copy array
					registerGroups = new IRegisterGroup[groups.length];
					System.arraycopy(groups, 0, registerGroups, 0, groups.length);
				}
		}

		return changed;
	}
}

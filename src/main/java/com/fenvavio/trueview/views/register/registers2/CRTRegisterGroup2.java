/*
 * Builds the register view's groups from the stub's register tree. Each top-level stub entry
 * flagged as a group becomes a CRTRegisterGroup2, and its children become CRTRegister2 objects. A
 * child wraps the base-group register whose name equals its gdb name, or is stub-backed when there
 * is none. Static helpers compare a rebuilt group list with the previous one to flag new
 * registers, and decide whether a refresh can update in place or needs a rebuild. Pairing is by
 * array index throughout, so the stub's ordering must match the order in which groups and
 * registers were created.
 */
package com.fenvavio.trueview.views.register.registers2;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.views.register.CRTRegisterManager;
import com.fenvavio.trueview.views.register.CRTRegisterViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;

public class CRTRegisterGroup2 implements IRegisterGroup {

	/**
	 * Top-level entries that are not groups are skipped, and the result keeps stub order.
	 */
	static public CRTRegisterGroup2[] createGroups(IDebugTarget debugTarget,
			CRTRegisterManager manager,
			IRegisterGroup[] cdtGroups,
			StubRegister[] stubRegisters)
	{
		ArrayList<CRTRegisterGroup2> groupList = new ArrayList<CRTRegisterGroup2>();
		for(int i = 0; i < stubRegisters.length; i++)
		{
			if(stubRegisters[i].isGroup())
			{
				groupList.add(new CRTRegisterGroup2(debugTarget, manager, stubRegisters[i], cdtGroups));
			}
		}
		CRTRegisterGroup2[] groups = new CRTRegisterGroup2[groupList.size()];
		groupList.toArray(groups);
		return groups;
	}
	
	/**
	 * Returns the children of the first top-level entry with exactly this name, or an empty array
	 * when none matches.
	 */
	static public StubRegister[] getGroupRegisters(String name, StubRegister[] stubRegisters) {
		for(int i = 0; i < stubRegisters.length; i++)
		{
			if(stubRegisters[i].getName().equals(name)) {
				return stubRegisters[i].getChildren();
			}
		}
		return new StubRegister[0];
	}
	
	/**
	 * Groups are paired by index and only when their names agree; both arrays are cast to
	 * CRTRegisterGroup2. A DebugException from a name lookup abandons the remaining groups and
	 * skips showing the view.
	 */
	static public void markNewRegisters(IRegisterGroup[] originalGroups, IRegisterGroup[] newGroups) {
		try {
			for(int i = 0; i < newGroups.length; i++) {
				if(i < originalGroups.length) {
					if(newGroups[i].getName().equals(originalGroups[i].getName())) {
						((CRTRegisterGroup2)newGroups[i]).markNewRegisters((CRTRegisterGroup2) originalGroups[i]);
					}
				}
			}
			CRTRegisterViewer.showView();
		} catch (DebugException e) {
		}
	}
	
	/**
	 * Returns true when the caller should rebuild: the counts differ, a current-group flag
	 * flipped, or a child count changed. It stops at the first change. A name mismatch at an index
	 * is not counted as a change. Only stub entries flagged as groups are paired, as in
	 * createGroups.
	 */
	static public boolean updateGroups(IRegisterGroup[] groups, StubRegister[] stubRegisters) {
		boolean changes = false;
		List<StubRegister> stubGroups = new ArrayList<StubRegister>();
		for(int i = 0; i < stubRegisters.length; i++) {
			if(stubRegisters[i].isGroup())
				stubGroups.add(stubRegisters[i]);
		}
		stubRegisters = stubGroups.toArray(new StubRegister[stubGroups.size()]);
		
		if(groups.length == stubRegisters.length) {
			for(int i = 0; i < stubRegisters.length; i++) {
				if(stubRegisters[i].isGroup()) {
					String groupName = null;
					try {
						groupName = groups[i].getName();
					} catch (DebugException e) {
					}
					if(groupName != null && groupName.equals(stubRegisters[i].getName())) {
						// A flipped current-group flag counts as a change on its own, without
						// refreshing that group's children.
						if(stubRegisters[i].isCurrentGroup() != ((CRTRegisterGroup2)groups[i]).isCurrentGroup()) {
							changes = true;
						}
						else
							changes |= ((CRTRegisterGroup2)groups[i]).update(stubRegisters[i].getChildren());							
					}
				}
				if(changes)
					break;
			}
		}
		else
			changes = true;
		return changes;
	}

	private IDebugTarget debugTarget;
	private CRTRegisterManager crtRegisterManager = null;
	private boolean currentGroup = false;
	private String name = null;
	private IRegister[] registers = null;
	/**
	 * Matches one- or two-digit s/d registers such as "s0" or "D15" but not "s100"; checkFloat
	 * switches these to FORMAT_FLOAT.
	 */
	public static final String floatingPointRegisterPattern = "[sdSD][0-9]{1,2}"; //$NON-NLS-1$
	
	public CRTRegisterGroup2(IDebugTarget debugTarget, CRTRegisterManager manager, StubRegister stubRegister, IRegisterGroup[] baseGroups) {
		setDebugTarget(debugTarget);
		crtRegisterManager = manager;
		name = stubRegister.getName();
		currentGroup = stubRegister.isCurrentGroup();
		List<IRegister> regList = new ArrayList<IRegister>();
		// A child whose lookup or stub-backed constructor throws is reported and left out, so
		// registers can be shorter than the stub children. A later index-paired update then sees a
		// count mismatch.
		if(stubRegister.hasChildren()) {
			StubRegister[] children = stubRegister.getChildren();
			for(int i = 0; i < children.length; i++)
			{
				IRegister register = null;
				try {
					String gdbName = children[i].getGdbName();
					register = findMatchingDefaultRegister(gdbName, baseGroups);
					if(register == null) {
						register = new CRTRegister2(manager, this, children[i]);
					}
					else {
						register = new CRTRegister2(manager, this, register);
					}
					checkFloat((CRTRegister2)register);
				}
				catch (Exception e) {
					Activator.getDefault().reportException(e);
				}
				if(register != null)
					regList.add(register);
			}
		}
		registers = new IRegister[regList.size()];
		regList.toArray(registers);
	}
	
	private void checkFloat(CRTRegister2 register) {
		try {
			String regName = register.getName();
			if(regName != null) {
				if(regName.matches(floatingPointRegisterPattern))
					register.setDisplayFormat(CRTRegister2.FORMAT_FLOAT);
			}
		} catch (Exception e) {
			// Ignore...
		}
	}

	/**
	 * One budget of 1000 is shared across all groups and entries, giving 999 sleeps of 10 ms,
	 * about ten seconds, in all. Once the budget is spent, each later null entry is traced and
	 * skipped at once. The name match is exact and case-sensitive, and a DebugException skips the
	 * rest of that group silently.
	 */
	private IRegister findMatchingDefaultRegister(String gdbName, IRegisterGroup[] baseGroups) {
		int timeout = 1000;
		for(int i = 0; i < baseGroups.length; i++) {
			try {
				IRegister[] registers = baseGroups[i].getRegisters();
				for(int j = 0; j < registers.length; j++) {
					while(registers[j] == null) {
						// Wait for the entry to be populated, up to a shared timeout
						timeout--;
						if(timeout <= 0) {
							Activator.getDefault().trace(String.format("Null register #%d from %s", j, baseGroups[i].getName())); //$NON-NLS-1$							
							break;
						}
						else {
							Activator.getDefault().trace(String.format("FindMatchingDefaultRegister waiting for registers to be populated (%d)", timeout)); //$NON-NLS-1$
							Thread.sleep(10);
						}
					}
					if(registers[j] != null) {						
						String regName = registers[j].getName();
						if(regName != null) {
							if(regName.equals(gdbName))
								return registers[j];
						}
					}
				}
			} catch (DebugException e) {
			} catch (Exception e) {
				Activator.getDefault().reportException(e);
			}
		}
		return null;
	}


	//-------------------------------------------------------------------------
	// IRegisterGroup imp
	//-------------------------------------------------------------------------
	
	public Object getAdapter(Class adapter) {
		return null;
	}

	public IDebugTarget getDebugTarget() {
		return debugTarget;
	}

	public ILaunch getLaunch() {
		return getDebugTarget().getLaunch();
	}

	public String getModelIdentifier() {
		return CDIDebugModel.getPluginIdentifier();
	}

	public String getName() throws DebugException {
		return name;
	}

	public CRTRegisterManager getRegisterManager() {
		return crtRegisterManager;
	}

	public IRegister[] getRegisters() throws DebugException {
		return registers;
	}

	/**
	 * The constructor always assigns an array, so this is true even for a group with no registers.
	 */
	public boolean hasRegisters() throws DebugException {
		if(registers != null)
			return true;
		return false;
	}
	
	public boolean isCurrentGroup() {
		return currentGroup;
	}
	
	/**
	 * A register is marked new when the register at the same index in the original has a different
	 * name, or when its index is past the original's length. The marker lasts until that
	 * register's next parseRegister.
	 */
	public void markNewRegisters(CRTRegisterGroup2 original) throws DebugException
	{
		IRegister[] currentRegisters = getRegisters();
		IRegister[] originalRegisters = original.getRegisters();
		for(int i = 0; i < currentRegisters.length; i++)
		{
			if(i < originalRegisters.length) {
				if(!currentRegisters[i].getName().equals(originalRegisters[i].getName())) {
					((CRTRegister2)currentRegisters[i]).markNew();
				}
			}
			else
				((CRTRegister2)currentRegisters[i]).markNew();
		}
	}

	protected void setDebugTarget(IDebugTarget target) {
		debugTarget = target;
	}
	
	/**
	 * Fetches the whole stub tree again and takes this group's children by name;
	 * CRTRegister2.setValue calls this after a write.
	 */
	public boolean update() {
		StubRegister[] stubRegisters = crtRegisterManager.getCoreRegistersFromStub();
		return update(getGroupRegisters(name, stubRegisters));
	}

	/**
	 * Only a count mismatch is reported as a change; per-register value changes are kept in each
	 * register's changed flag. Wrapped registers are skipped, and the rest are paired with stub
	 * entries by index.
	 */
	public boolean update(StubRegister[] stubRegisters) {
		boolean changes = false;
		IRegister[] registers = new IRegister[0];
		try {
			registers = getRegisters();
		} catch (DebugException e) {
		}
		if(registers.length == stubRegisters.length) {
			for(int i = 0; i < stubRegisters.length; i++) {
				CRTRegister2 register = (CRTRegister2) registers[i];
				if(!register.hasGdbRegister())
					register.update(stubRegisters[i]);
			}
		}
		else
			changes = true;
		return changes;
	}
	
}

/*
 * Mirrors one peripheral instance as a tree of register groups, each holding the
 * PeripheralRegister objects built from its stub entry's children. createGroups takes a flat list
 * fetched from the stub: entry 0 is the peripheral itself, and later group entries that the
 * description knows become its subgroups. Each group builds paths by prefixing its own
 * PeripheralPath, sends reads and writes through the shared StubCommandHandler, and tracks a
 * disabled state inherited from its parent. update and updateRegisters refresh the tree in place
 * from fresh stub data, or rebuild a group's children when it turns from disabled to enabled.
 */
package com.fenvavio.trueview.memory.peripheral;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.debugcommon.stub.StubRegisterException;
import com.fenvavio.debugmgr.mi.PeripheralPath;
import com.fenvavio.debugmgr.mi.StubCommandHandler;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterValue2;

import java.util.ArrayList;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Objects of this class are register groups; there can be instances of
 * registers and register groups within.
 *
 */
public class PeripheralRegisterGroup implements IRegisterGroup, IRegister {

	/**
	 * Returns null for an empty stub list.
	 */
	public static PeripheralRegisterGroup createGroups(StubCommandHandler stubCommandHandler, PeripheralInstance instance, PeripheralDetails rootDetails, StubRegister[] stubRegisters) {
		PeripheralRegisterGroup top = null;
		if (stubRegisters.length > 0) {
			top = new PeripheralRegisterGroup(stubCommandHandler, instance, null, rootDetails, stubRegisters[0]);
			top.createSubgroups(stubRegisters, 1);
		}
		return top;
	}

	PeripheralDetails details;
	/**
	 * True when the stub marks the group disabled, reports an error, or the parent group is
	 * disabled; see setState.
	 */
	boolean disabled = false;
	String disabledMessage = null;
	/**
	 * Stays null until the first subgroup is added.
	 */
	ArrayList<PeripheralRegisterGroup> groups;
	PeripheralInstance instance;
	PeripheralRegisterGroup parent;
	private PeripheralPath path = null;
	PeripheralRegister[] registers;

	/**
	 * Read from the preference store at construction; when set, disabled groups still expose their
	 * children.
	 */
	private boolean showDisabled;
	StubCommandHandler stubCommandHandler;

	/**
	 * parent is stored before setState so that a disabled parent disables this group too; details
	 * are set before createRegisters, which looks entries up in them.
	 */
	private PeripheralRegisterGroup(StubCommandHandler stubCommandHandler, PeripheralInstance instance, PeripheralRegisterGroup parent, PeripheralDetails details, StubRegister stubRegister) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		showDisabled = store.getBoolean("register.showdisabled"); //$NON-NLS-1$
		this.stubCommandHandler = stubCommandHandler;
		this.instance = instance;
		this.parent = parent;
		if (parent != null) {
			parent.addSubgroup(this);
		}
		setState(stubRegister);
		this.details = details;
		registers = PeripheralRegister.createRegisters(this, details, stubRegister.getChildren());
	}

	public void addSubgroup(PeripheralRegisterGroup child) {
		if (groups == null) {
			groups = new ArrayList<PeripheralRegisterGroup>();
		}
		groups.add(child);
	}

	/**
	 * Starts at first, which is 1 when entry 0 is this group itself. Non-group entries, and groups
	 * that the description does not know, are skipped here. Each subgroup adds itself to this group
	 * in its constructor.
	 */
	private void createSubgroups(StubRegister[] stubRegisters, int first) {
		for (int i = first; i < stubRegisters.length; i++) {
			StubRegister stubRegister = stubRegisters[i];
			if (stubRegister.isGroup()) {
				PeripheralDetails details = PeripheralDetails.getPeripheralDetails(this.details, stubRegister.getName());
				if (details != null) {
					new PeripheralRegisterGroup(stubCommandHandler, instance, this, details, stubRegister);
				}
			}
		}
	}

	/**
	 * Rebuilds after a disabled group turns on: entry 0 carries this group's state and children,
	 * and later entries supply subgroups. The old subgroup list is dropped first so the rebuilt
	 * subgroups are not added twice.
	 */
	private void createRegistersFromStub(StubRegister[] stubRegisters) {
		setState(stubRegisters[0]);
		registers = PeripheralRegister.createRegisters(this, details, stubRegisters[0].getChildren());
		groups = null;
		createSubgroups(stubRegisters, 1);
	}

	/**
	 * Here the whole list is this group's children, so registers and subgroups are both taken from
	 * index 0, and the existing subgroup list is kept.
	 */
	private void createRegistersFromStub2(StubRegister[] stubRegisters) {
		registers = PeripheralRegister.createRegisters(this, details, stubRegisters);
		createSubgroups(stubRegisters, 0);
	}

	/**
	 * Matches this group by instance ID or by name, then searches subgroups depth-first, checking
	 * each child's name before descending into it; returns null when nothing matches.
	 */
	public PeripheralRegisterGroup findGroup(String groupName) {
		PeripheralRegisterGroup group = null;
		try {
			if (getInstance().getID().equals(groupName)) {
				return this;
			}
			if (getName().equals(groupName)) {
				return this;
			}
		} 
		catch (DebugException e) {
		}

		PeripheralRegisterGroup[] groupList = getGroups();
		for (int i = 0; i < groupList.length; i++) {
			try {
				if (groupList[i].getName().equals(groupName)) {
					return groupList[i];
				}
				group = groupList[i].findGroup(groupName);
				if (group != null) {
					return group;
				}
			}
			catch (DebugException e) {
			}
		}
		return group;
	}

	/**
	 * A register entry is matched by name among the group's registers. A field entry is matched
	 * only among the fields of the register named parentRegister, so the register before it must
	 * already have been found.
	 */
	public PeripheralRegister findRegister(PeripheralRegisterGroup group, String parentRegister, StubRegister stubRegister) {
		try {
			IRegister[] registers = group.getRegisters();
			if (registers != null) {
				String regName = stubRegister.getName();
				boolean regIsField = stubRegister.isNotRegister();
				for (int i = 0; i < registers.length; i++) {
					if (regIsField == false) {
						if (registers[i].getName().equals(regName)) {
							return (PeripheralRegister) registers[i];
						}
					}
					if (parentRegister != null) {
						if (parentRegister.equals(registers[i].getName())) {
							PeripheralRegister[] fields = ((PeripheralRegister)registers[i]).getFields();
							for (int j = 0; j < fields.length; j++) {
								if (fields[j].getName().equals(regName)) {
									return fields[j];
								}
							}
						}
					}
				}
			}
		}
		catch (DebugException e) {
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		return null;
	}

	/**
	 * A missing or empty offset counts as 0, so a group without one sits at the instance's base
	 * address.
	 */
	public String getAddress() {
		String offsetText = getOffset();
		if (offsetText == null || offsetText.length() == 0) {
			offsetText = "0"; //$NON-NLS-1$
		}
		String baseText = getInstance().getAddressText();
		int base = CRTRegisterValue2.toInt(baseText, 16);
		int offset = CRTRegisterValue2.toInt(offsetText, 16);
		return CRTRegisterValue2.toString(base + offset, CRTRegisterValue2.HEX0X_FORMAT);
	}

	/**
	 * Subgroups come first, then registers. A disabled group yields an empty array unless
	 * showDisabled is set.
	 */
	public Object[] getChildren() {
		int groupsLen = 0;
		int registersLen = 0;
		if (showDisabled || disabled == false) {
			if (groups != null) {
				groupsLen = groups.size();
			}
			if (registers != null) {
				registersLen = registers.length;
			}
		}
		Object[] children = new Object[groupsLen + registersLen];
		if (groupsLen > 0) {
			groups.toArray(children);
		}
		if (registersLen > 0) {
			System.arraycopy(registers, 0, children, groupsLen, registersLen);
		}
		return children;
	}

	public IDebugTarget getDebugTarget() {
		return null;
	}

	public String getDescription() {
		return details.getDescription();
	}

	public PeripheralDetails getDetails() {
		return details;
	}

	/**
	 * Null for the peripheral-level group, so its path carries only the peripheral name.
	 */
	public String getGroupName() {
		if (details.isPeripheral()) {
			return null;
		}
		String name = null;
		try {
			name = getName();
		}
		catch (DebugException e) {
		}
		return name;
	}

	public PeripheralRegisterGroup[] getGroups() {
		int len = 0;
		if (groups != null) {
			len = groups.size();
		}
		PeripheralRegisterGroup[] groupList = new PeripheralRegisterGroup[len];
		if (len > 0) {
			groups.toArray(groupList);
		}
		return groupList;
	}

	public String getImageName() {
		return details.getType();
	}

	public PeripheralInstance getInstance() {
		return instance;
	}

	public ILaunch getLaunch() {
		return null;
	}

	public String getModelIdentifier() {
		return null;
	}

	/**
	 * A peripheral-level group is named by its instance ID, any other by its details ID.
	 */
	public String getName() throws DebugException {
		if (details.isPeripheral()) {
			return getInstance().getID();
		}
		return details.getID();
	}

	public String getOffset() {
		return details.getOffsetText();
	}

	public PeripheralRegisterGroup getParent() {
		return parent;
	}

	/**
	 * Built once from the peripheral name and the group name, then cached; registers and stub
	 * calls append their own sub-paths to it.
	 */
	private PeripheralPath getPath() {
		if (path == null) {
			path = new PeripheralPath(getPeripheralName(), getGroupName());
		}
		return path;
	}

	/**
	 * Walks up to the root, so every group in one tree reports the root's name.
	 */
	public String getPeripheralName() {
		if (parent != null) {
			return parent.getPeripheralName();
		}
		String name = null;
		try {
			name = getName();
		}
		catch (DebugException e) {
		}
		return name;
	}

	/**
	 * The sub-path is appended to this group's path before the request, and the reply is parsed
	 * into a flat StubRegister list; force is passed through unchanged.
	 */
	public StubRegister[] getPeripheralRegistersFromStub(PeripheralPath subPath, boolean force) {
		return StubRegister.parse(getStubCommandHandler().getPeripheralRegisters(new PeripheralPath(getPath(), subPath), true, force));
	}

	public String getQualifiedName() {
		return getPath().toString();
	}

	public String getReferenceTypeName() throws DebugException {
		return null;
	}

	public IRegisterGroup getRegisterGroup() {
		return this;
	}

	public IRegister[] getRegisters() throws DebugException {
		return registers;
	}

	public String getSize() {
		return details.getSizeText();
	}

	public StubCommandHandler getStubCommandHandler() {
		return stubCommandHandler;
	}

	public String getType() {
		return details.getType();
	}

	public IValue getValue() {
		return null;
	}

	/**
	 * Uses the same counting rule as getChildren, so the two agree.
	 */
	public boolean hasChildren() {
		if (showDisabled == false && disabled) {
			return false;
		}
		int groupsLen = 0;
		int registersLen = 0;
		if (groups != null) {
			groupsLen = groups.size();
		}
		if (registers != null) {
			registersLen = registers.length;
		}
		if ((groupsLen + registersLen) > 0) {
			return true;
		}
		return false;
	}

	public boolean hasRegisters() throws DebugException {
		if (registers != null) {
			return true;
		}
		return false;
	}

	public boolean hasValueChanged() {
		return false;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setRegisterInStub(PeripheralPath subPath, String value) {
		getStubCommandHandler().setPeripheralValue(new PeripheralPath(getPath(), subPath), value);
	}

	/**
	 * Any one of the stub's disabled flag, an error from checkError, or a disabled parent leaves
	 * the group disabled; only an error sets disabledMessage.
	 */
	public void setState(StubRegister stubRegister) {
		disabled = stubRegister.isDisabled();
		try {
			stubRegister.checkError();
		}
		catch (StubRegisterException e) {
			disabled = true;
			disabledMessage = e.getMessage();
		}
		if (parent != null) {
			disabled |= parent.isDisabled();
		}
	}

	public String getDisabledMessage() {
		return disabledMessage;
	}

	public void setValue(IValue value) throws DebugException {
	}

	public void setValue(String expression) throws DebugException {
	}

	public boolean supportsValueModification() {
		return false;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name="); //$NON-NLS-1$
		sb.append(details.getID());
		sb.append(',');
		if (parent != null) {
			sb.append("parent:"); //$NON-NLS-1$
			sb.append(parent.toString());
			sb.append(';');
		}
		return sb.toString();
	}

	/**
	 * Only the root fetches: with an empty sub-path the whole peripheral is re-read and pushed
	 * down through updateRegisters.
	 */
	public void update() {
		if (parent == null) {
			StubRegister[] stubRegisters = getPeripheralRegistersFromStub(new PeripheralPath(), false);
			updateRegisters(isDisabled(), stubRegisters);
		}
		else {
			parent.update();
		}
	}

	/**
	 * Re-reads one register by name under this group's path and applies the result to this group.
	 */
	public void update(String register) {
		StubRegister[] stubRegisters = getPeripheralRegistersFromStub(new PeripheralPath(register), false);
		updateRegisters(isDisabled(), stubRegisters);
	}

	/**
	 * Two cases rebuild children instead of updating them. If the group was disabled, is now
	 * enabled and has no children, the list is taken as its children. If the group is still
	 * disabled but the first entry says enabled, that entry becomes the group's new state. Calls
	 * from update pass the current state as wasDisabled, so only the second case can apply there.
	 */
	public void updateRegisters(boolean wasDisabled, StubRegister[] stubRegisters) {
		if (wasDisabled && isDisabled() == false) {
			if (hasChildren() == false) {
				createRegistersFromStub2(stubRegisters);
				return;
			}
		}
		else if ((isDisabled()) && (stubRegisters.length > 0)) {
			//turned on, check if it needs elements created
			if (stubRegisters[0].isDisabled() == false) {
				createRegistersFromStub(stubRegisters);
				return;
			}
		}
		updateRegistersFromStub(stubRegisters);
	}

	/**
	 * parentRegister remembers the last register found, so the field entries that follow it are
	 * matched among that register's fields. For entries R, F1, F2 where R is a register, R sets
	 * parentRegister to R's name, and F1 and F2 are then looked up in R.getFields(). Group entries
	 * are found by name anywhere below this group and refreshed recursively with their own
	 * children; entries without a name are skipped.
	 */
	private void updateRegistersFromStub(StubRegister[] stubRegisters) {
		String parentRegister = null;
		for (int i = 0; i < stubRegisters.length; i++) {
			StubRegister stubRegister = stubRegisters[i];
			if (stubRegister.getName() != null) {
				if (stubRegister.isGroup()) {
					PeripheralRegisterGroup group = findGroup(stubRegister.getName());
					if (group != null) {
						boolean wasDisabled = group.isDisabled();
						group.setState(stubRegister);
						group.updateRegisters(wasDisabled, stubRegister.getChildren());
					}
				}
				else {
					PeripheralRegister register = findRegister(this, parentRegister, stubRegister);
					if (register != null) {
						if (register.isField() == false) {
							try {
								parentRegister = register.getName();
							}
							catch (DebugException e) {
								parentRegister = null;
							}
						}
					}
					if (register != null) {
						register.update(stubRegister);
					}
				}
			}
		}
	}

	public boolean verifyValue(IValue value) throws DebugException {
		return false;
	}

	public boolean verifyValue(String expression) throws DebugException {
		return false;
	}

}

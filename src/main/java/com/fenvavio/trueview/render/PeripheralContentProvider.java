/*
 * Feeds the register tree as a three-level hierarchy: the single group given to the constructor is
 * the root, its registers are children, and each register's fields are below it. The root appears
 * only when the viewer input is an IMemoryBlockExtension and a group was supplied; otherwise the
 * tree is empty. Disabled groups show no children, and parent lookups that fail return null.
 */
package com.fenvavio.trueview.render;

import com.fenvavio.trueview.memory.peripheral.PeripheralRegister;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegisterGroup;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provide acceptable tree data to the view. The tree data is
 * a PeripheralRegisterGroup that has PeripheralRegister children.
 */
public class PeripheralContentProvider implements ITreeContentProvider {
	private PeripheralRegisterGroup group;
	
	public PeripheralContentProvider(PeripheralRegisterGroup group) {
		super();
		this.group = group;
	}

	public void dispose() {
	}

	public Object[] getChildren(Object obj) {
		Object[] children;
		if (obj instanceof PeripheralRegisterGroup) {
			PeripheralRegisterGroup group = (PeripheralRegisterGroup)obj;
			// A disabled group is shown collapsed with no registers, so its values are never
			// fetched for display.
			if (group.isDisabled()) {
				children = new Object[0];
			}
			else {
				children = group.getChildren();
			}
		}
		else {
			if (obj instanceof PeripheralRegister) {
				children = ((PeripheralRegister)obj).getFields();
			}
			else {
				children = new Object[0];
			}
		}
		return children;
	}

	public Object[] getElements(Object parent) {
		Object[] children;
		// The provider ignores the input object apart from its type; the root is always the stored
		// group.
		if ((parent instanceof IMemoryBlockExtension) && (group != null)) {
			children = new Object[1];
			children[0] = group;
		}
		else {
			children = new Object[0];
		}
		return children;
	}

	public Object getParent(Object obj) {
		Object parent;
		if (obj instanceof PeripheralRegisterGroup) {
			parent = ((PeripheralRegisterGroup)obj).getParent();
		}
		else {
			if (obj instanceof PeripheralRegister) {
				try {
					parent = ((PeripheralRegister)obj).getParent();
				}
				catch (DebugException e) {
					parent = null;
				}
			}
			else {
				parent = null;
			}
		}
		return parent;
	}

	public boolean hasChildren(Object obj) {
		boolean children;
		if (obj instanceof PeripheralRegisterGroup) {
			children = ((PeripheralRegisterGroup)obj).hasChildren();
		}
		else {
			if (obj instanceof PeripheralRegister) {
				children = ((PeripheralRegister)obj).hasFields();
			}
			else {
				children = false;
			}
		}
		return children;
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}
}

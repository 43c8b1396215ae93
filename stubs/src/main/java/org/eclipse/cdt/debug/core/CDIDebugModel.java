/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.CDIDebugModel: the C debug model's identifier and
 * the creation of address breakpoints.
 */
package org.eclipse.cdt.debug.core;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.debug.internal.core.breakpoints.CAddressBreakpoint;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * The C debug model.
 */
public class CDIDebugModel {

	/**
	 * @return the model identifier of the C debug model's elements and breakpoints
	 */
	public static String getPluginIdentifier() {
		return CDebugCorePlugin.getUniqueIdentifier();
	}

	/**
	 * Creates a breakpoint at an address. The simulated target stops at no breakpoint, so the
	 * module, source handle, line number, ignore count and condition are not kept; the breakpoint
	 * is installed in gdb by the debug target.
	 *
	 * @param module the program
	 * @param sourceHandle the source file of the address, may be empty
	 * @param resource the resource for the breakpoint's marker; null for the workspace root
	 * @param lineNumber the source line
	 * @param address the address
	 * @param enabled whether the breakpoint is enabled
	 * @param ignoreCount the ignore count
	 * @param condition the condition
	 * @param register whether to add the breakpoint to the breakpoint manager
	 * @return the breakpoint
	 * @throws CoreException if the marker cannot be created
	 */
	public static CAddressBreakpoint createAddressBreakpoint(String module, String sourceHandle, IResource resource,
			int lineNumber, IAddress address, boolean enabled, int ignoreCount, String condition, boolean register)
			throws CoreException {
		IResource markerResource = (resource != null) ? resource : ResourcesPlugin.getWorkspace().getRoot();
		// CDT's version keeps the module, source handle, line number, ignore count and condition
		// as attributes of the breakpoint's marker; this stub passes only the resource, address,
		// enabled flag and register flag on.
		return new CAddressBreakpoint(markerResource, address, enabled, register);
	}
}

/*
 * Stand-in for CDT's address breakpoint (org.eclipse.cdt.debug.internal.core.breakpoints):
 * a platform breakpoint at a target address, on a marker of the type that the stubs bundle's
 * plugin.xml declares, so it shows in the Breakpoints view.
 */
package org.eclipse.cdt.debug.internal.core.breakpoints;

import java.util.Map;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * A breakpoint at a target address.
 */
public class CAddressBreakpoint extends Breakpoint {

	/** The marker type, declared in plugin.xml. */
	public static final String MARKER_TYPE = "trueview.stubs.addressBreakpointMarker";
	/** The marker attribute with the address, "0x" and eight hex digits. */
	public static final String ADDRESS = "address";

	/**
	 * Creates the breakpoint of a persisted marker; the breakpoint manager then sets the marker.
	 */
	public CAddressBreakpoint() {
		super();
	}

	/**
	 * Creates the breakpoint and its marker.
	 *
	 * @param resource the resource for the marker
	 * @param address the address
	 * @param enabled whether the breakpoint is enabled
	 * @param register whether to add the breakpoint to the breakpoint manager
	 * @throws CoreException if the marker cannot be created
	 */
	public CAddressBreakpoint(IResource resource, IAddress address, boolean enabled, boolean register)
			throws CoreException {
		String hex = address.toHexAddressString();
		Map<String, Object> attributes = Map.of(ADDRESS, hex, IMarker.MESSAGE, "Address breakpoint [" + hex + "]",
				IBreakpoint.ENABLED, enabled, IBreakpoint.ID, getModelIdentifier());
		run(getMarkerRule(resource), monitor -> setMarker(resource.createMarker(MARKER_TYPE, attributes)));
		if (register) {
			DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
		}
	}

	@Override
	public String getModelIdentifier() {
		return CDIDebugModel.getPluginIdentifier();
	}

	/**
	 * @return the address, "0x" and eight hex digits
	 */
	public String getAddress() {
		return getMarker().getAttribute(ADDRESS, "");
	}
}

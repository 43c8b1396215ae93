/*
 * Gives the launch configuration dialog two tabs for this launch type: CRTMainTab for the project
 * and program, and the platform's CommonTab. The mode does not change the set.
 */
package com.fenvavio.debugmgr.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * The tabs of the simulated target's launch configuration.
 */
public class CRTLaunchTabGroup extends AbstractLaunchConfigurationTabGroup
{
	/**
	 * Creates the main tab and the common tab.
	 */
	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode)
	{
		setTabs(new ILaunchConfigurationTab[] { new CRTMainTab(), new CommonTab() });
	}
}

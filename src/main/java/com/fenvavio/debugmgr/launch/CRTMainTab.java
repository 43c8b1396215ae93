/*
 * Edits the two launch attributes that CRTLaunchDelegate reads, the project name and the program
 * path, through two labelled text fields. The dialog calls createControl first, then
 * initializeFrom to fill the fields, then isValid as they change and performApply to store them
 * trimmed. Every edit calls updateLaunchConfigurationDialog, which makes the dialog check and
 * apply the values again.
 */
package com.fenvavio.debugmgr.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The main tab: the project name and the program.
 */
public class CRTMainTab extends AbstractLaunchConfigurationTab
{
	/**
	 * Created in createControl; the other methods assume it has already run.
	 */
	private Text projectText;
	private Text programText;

	/**
	 * Creates the two text fields.
	 */
	@Override
	public void createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		// Two columns, so each label sits to the left of its field.
		composite.setLayout(new GridLayout(2, false));
		projectText = createText(composite, "Project:"); //$NON-NLS-1$
		programText = createText(composite, "Program:"); //$NON-NLS-1$
		setControl(composite);
	}

	private Text createText(Composite parent, String label)
	{
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		// Each field takes the spare width horizontally but not vertically.
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.addModifyListener(e -> updateLaunchConfigurationDialog());
		return text;
	}

	/**
	 * Sets no defaults: both fields start empty.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
	{
		// The attributes are removed rather than set to empty strings. Both the delegate and
		// initializeFrom then fall back to "".
		configuration.removeAttribute(CRTLaunchDelegate.ATTR_PROJECT_NAME);
		configuration.removeAttribute(CRTLaunchDelegate.ATTR_PROGRAM_NAME);
	}

	/**
	 * Fills the fields from the configuration.
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration)
	{
		try
		{
			projectText.setText(configuration.getAttribute(CRTLaunchDelegate.ATTR_PROJECT_NAME, "")); //$NON-NLS-1$
			programText.setText(configuration.getAttribute(CRTLaunchDelegate.ATTR_PROGRAM_NAME, "")); //$NON-NLS-1$
		}
		catch (CoreException e)
		{
			// The fields keep their previous text, and the error is shown in the dialog.
			setErrorMessage(e.getMessage());
		}
	}

	/**
	 * Writes the fields to the configuration.
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration)
	{
		// Trimmed so that the stored values match what isValid checks.
		configuration.setAttribute(CRTLaunchDelegate.ATTR_PROJECT_NAME, projectText.getText().trim());
		configuration.setAttribute(CRTLaunchDelegate.ATTR_PROGRAM_NAME, programText.getText().trim());
	}

	/**
	 * Valid when a program is given.
	 */
	@Override
	public boolean isValid(ILaunchConfiguration configuration)
	{
		String error = null;
		// Both fields are required. The project is checked first, so when both are empty only the
		// project message shows.
		if (projectText.getText().trim().isEmpty())
		{
			error = "Project not specified"; //$NON-NLS-1$
		}
		else if (programText.getText().trim().isEmpty())
		{
			error = "Program not specified"; //$NON-NLS-1$
		}
		// Null clears an earlier message once both fields are filled.
		setErrorMessage(error);
		return error == null;
	}

	/**
	 * @return the tab's name
	 */
	@Override
	public String getName()
	{
		return "Main"; //$NON-NLS-1$
	}
}

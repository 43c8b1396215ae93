/*
 * Builds the plug-in's preference page from field editors bound to the activator's preference
 * store, laid out in four titled groups. The constructor binds the store and sets the page
 * description from the plug-in id and bundle version. createFieldEditors then adds boolean,
 * integer and string editors keyed by IViewerConstants, each placed in a group made by
 * createGroup. The editors load and save their values through the bound store, so defaults seeded
 * into that store are what they show on a reset.
 */
package com.fenvavio.trueview.preferences;

import com.fenvavio.trueview.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.framework.Constants;

public class PrefPage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage
{
	public PrefPage()
	{
		// GRID style lays out each editor's label and control in the columns of one grid.
		super(FieldEditorPreferencePage.GRID);

		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Every field editor added in createFieldEditors loads and saves its value through this
		// store.
		setPreferenceStore(store);

		// Overload the description to stuff in the Trueview version!
		String version = Activator.getDefault().getBundle().getHeaders().get(Constants.BUNDLE_VERSION);
		String plugin = Activator.getDefault().getPluginID();
		// When the manifest has no Bundle-Version header, the header lookup returns null and the
		// text ends in "vnull".
		this.setDescription(plugin + " v" + version);
	}

	@Override
	public void createFieldEditors()
	{
		// The composite returned is the inner one inside the titled group, and it must be the
		// parent of that group's editors.
		Composite group = createGroup(getFieldEditorParent(), Messages.getString("PrefPage.0"));
		addField(new BooleanFieldEditor(IViewerConstants.P_HIDE_REGISTER_VIEW, Messages.getString("PrefPage.1"), group));
		addField(new BooleanFieldEditor(IViewerConstants.P_REGISTER_LINES, Messages.getString("PrefPage.2"), group));

		group = createGroup(getFieldEditorParent(), Messages.getString("PrefPage.3"));
		addField(new BooleanFieldEditor(IViewerConstants.P_BANKS_AS_TREE, Messages.getString("PrefPage.4"), group));
		addField(new IntegerFieldEditor(IViewerConstants.P_REGISTER_COLUMNS, Messages.getString("PrefPage.5"), group));

		group = createGroup(getFieldEditorParent(), Messages.getString("PrefPage.6"));
		addField(new StringFieldEditor(IViewerConstants.P_REGISTER_MAPPINGS, Messages.getString("PrefPage.8"), group));
		addField(new StringFieldEditor(IViewerConstants.P_REGISTER_STATUS, Messages.getString("PrefPage.10"), group));
		addField(new StringFieldEditor(IViewerConstants.P_REGISTER_BANK_LOC, Messages.getString("PrefPage.11"), group));

		group = createGroup(getFieldEditorParent(), Messages.getString("PrefPage.12"));
		addField(new BooleanFieldEditor(IViewerConstants.P_SHOW_DISABLED_REGISTERS, Messages.getString("PrefPage.13"), group));
	}

	/**
	 * Create a grouping with the given parent and name
	 *
	 * @param parent the parent composite
	 * @param name the name
	 * @return Composite the group created
	 */
	private Composite createGroup(Composite parent, String name)
	{
		// The outer Group draws the titled border. It spans both columns of the page grid and
		// fills horizontally.
		Group newGroup = new Group(parent, SWT.NONE);
		newGroup.setText(name);
		newGroup.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		newGroup.setLayoutData(gd);

		// The inner composite arranges editors as label and control in two columns, with 10 pixels
		// between rows and no side margins.
		Composite newComp = new Composite(newGroup, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		newComp.setLayout(layout);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		newComp.setLayoutData(gd);

		return newComp;
	}

	/**
	 * No workbench state is needed here. All setup happens in the constructor and
	 * createFieldEditors.
	 */
	@Override
	public void init(IWorkbench workbench)
	{
	}
}

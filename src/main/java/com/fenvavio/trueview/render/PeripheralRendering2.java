/*
 * Shows a peripheral memory block in the Eclipse Memory view as a tree of register groups,
 * registers and fields, with Register, Address and Value columns. init must run before
 * createControl, because it captures the memory block and register group that the content and
 * label providers are built from. createControl then wires up the context menu actions, a debug
 * event listener that refreshes the tree, and address synchronisation in both directions.
 * Selecting a register fires a selectedAddress property event from this rendering, and the sync
 * service delivers other renderings' selectedAddress changes to propertyChange. dispose
 * unregisters both listeners.
 */
package com.fenvavio.trueview.render;

import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.memory.PeripheralMemoryBlockExtension;
import com.fenvavio.trueview.memory.peripheral.PeripheralDatabase;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegister;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegisterGroup;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetText;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.ColumnInfo;
import com.fenvavio.utils.gui.GenericColumnSorter;
import com.fenvavio.utils.gui.ILinkToolTipListener;
import com.fenvavio.utils.gui.LinkToolTip;
import com.fenvavio.utils.gui.StructuredViewSaver;

import java.math.BigInteger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.internal.ui.views.memory.MemoryView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.memory.AbstractMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.debug.ui.memory.IMemoryRenderingSynchronizationService;
import org.eclipse.debug.ui.memory.IMemoryRenderingType;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Memory rendering that is its own sync-service property listener and link tooltip listener; it
 * also passes itself as the callback to the Value column's editing support.
 */
@SuppressWarnings("restriction")	// Because of MemoryView
public class PeripheralRendering2 extends AbstractMemoryRendering implements
		IPropertyChangeListener, ILinkToolTipListener,
		ICRTPeripheralViewCallback {

	/**
	 * Viewer filter that keeps a register only when its qualified name contains the filter text.
	 * Elements that are not registers, and registers whose qualified name is null, always pass, so
	 * groups stay in the tree. The match is case-sensitive: with text "CTRL", a name such as
	 * "UART0_CTRL1" passes but "UART0_ctrl1" is hidden.
	 */
	public class NameFilter extends ViewerFilter {

		/**
		 * Held exactly as typed, untrimmed, so leading or trailing spaces from the dialog are part
		 * of the match; addFilter only creates a filter when this text is not blank.
		 */
		private String filterText = null;

		public NameFilter(String filterText) {
			this.filterText = filterText;
		}

		public String getFilterText() {
			return filterText;
		}

		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			String name = null;
			if (element instanceof PeripheralRegister) {
				name = ((PeripheralRegister) element).getQualifiedName();
			}
			if (name == null) {
				return true;
			}
			if (name.contains(filterText)) {
				return true;
			}
			return false;
		}
	}

	// Specify which columns to display
	private static final ColumnInfo[] columnInfo = { new ColumnInfo("Register",
			4, PeripheralColumnLabelProvider.iREGISTER, true), new ColumnInfo("Address", 2, PeripheralColumnLabelProvider.iADDRESS, true),
			new ColumnInfo("Value", 2, PeripheralColumnLabelProvider.iVALUE,
					false) };

	/**
	 * Keys passed to Activator's image lookup to get the action icons.
	 */
	public static final String sVOLATILE_IMAGE = "volatile"; //$NON-NLS-1$
	public static final String sFILTER_IMAGE = "filter"; //$NON-NLS-1$
	public static final String sREMOVE_FILTER_IMAGE = "filter_rem"; //$NON-NLS-1$
	public static final String sSAVE_IMAGE = "save"; //$NON-NLS-1$
	public static final String sCHIPVIEW = "chipview"; //$NON-NLS-1$

	private Action addFilterAction = null;
	/**
	 * Kept in a field so dispose can remove this same listener from DebugPlugin.
	 */
	private IDebugEventSetListener debugEventListener;
	private Action delFilterAction = null;
	/**
	 * Root of the register tree, taken from the block in init. It stays null when the block is not
	 * a PeripheralMemoryBlockExtension, and createControl hands it to the content provider.
	 */
	private PeripheralRegisterGroup group;
	/**
	 * Set in init only when the block implements IMemoryBlockExtension; the label providers and
	 * showChipView use it.
	 */
	private IMemoryBlockExtension memoryBlock; // This is going to be a
												// PeripheralMemoryBlock
	private Action refreshMenuAction = null;
	private Action readVolatileAction = null;
	private Action saveMenuAction;
	private Action chipViewAction;
	/**
	 * Opens ChipView in the Memory view's second pane instead of the current one.
	 */
	private Action chipViewAction2;
	/**
	 * Created in createControl. Almost every method dereferences it, so none of them may run
	 * before the control exists.
	 */
	private TreeViewer peripheralViewer;

	/**
	 * Standard rendering constructor
	 * @param renderingId Rendering identifier
	 */
	public PeripheralRendering2(String renderingId) {
		super(renderingId);
	}

	/**
	 * Pop up a dialog to add a filter to the view
	 */
	private void addFilter() {
		// Reads the text of an existing name filter so the dialog opens pre-filled with it; only
		// the first installed filter is checked.
		String filterText = null;
		ViewerFilter[] filters = peripheralViewer.getFilters();
		if (filters.length > 0 && (filters[0] instanceof NameFilter)) {
			filterText = ((NameFilter) filters[0]).getFilterText();
		}

		// Filters are removed before the dialog opens. Cancelling, or entering blank text,
		// therefore leaves the view unfiltered rather than restoring the previous filter.
		removeFilters(); // Remove any existing filters

		GadgetData data = new GadgetText(SWT.BORDER,
				Messages.getString("PeripheralRendering.1"),
				Messages.getString("PeripheralRendering.2"), filterText);

		GadgetDialog dialog = new GadgetDialog(getShell(),
				Messages.getString("PeripheralRendering.3"),
				Messages.getString("PeripheralRendering.4"));
		dialog.setData(data);
		if (dialog.open() == Window.CANCEL)
			return;
		// The dialog holds a single text gadget, so index 0 is its entry.
		String value = dialog.getValues()[0];
		if ((value == null) || (value.trim().length() == 0)) {
			return;
		}
		NameFilter filter = new NameFilter(value);
		peripheralViewer.addFilter(filter);
	}

	/**
	 * Add a pop-up menu to the viewer
	 * 
	 * @param menuListener
	 *            The listener to add
	 */
	private void addPopupMenu(IMenuListener menuListener) {
		// The listener fills the menu each time it is about to show, so the items always match the
		// current selection.
		MenuManager menuMgr = getPopupMenuManager();
		menuMgr.addMenuListener(menuListener);
	}

	/**
	 * Register the rendering with the sync service
	 */
	private void addToSyncService() {
		// Subscribes only to selectedAddress, so propertyChange hears about address changes from
		// other renderings. If the site has no sync service, the rendering simply stays
		// unsynchronised.
		IMemoryRenderingSynchronizationService service = getMemoryRenderingContainer()
				.getMemoryRenderingSite().getSynchronizationService();
		if (service != null) {
			service.addPropertyChangeListener(this,
					new String[] { "selectedAddress" }); //$NON-NLS-1$
		}
	}

	@Override
	public void becomesHidden() {
		notifyVisible(false);
		super.becomesHidden();
	}

	@Override
	public void becomesVisible() {
		notifyVisible(true);
		super.becomesVisible();
	}

	/**
	 * Creates the fAction objects.
	 */
	protected void createActions() {

		// Each action delegates to a method of this class. fillContextMenu adds these fields when
		// the menu opens, so they must exist before the menu is first shown; createControl ensures
		// this by calling this method before addPopupMenu.
		refreshMenuAction = new Action() {
			public void run() {
				refresh();
			}
		};
		refreshMenuAction.setText(Messages.getString("PeripheralRendering.0"));
		refreshMenuAction.setToolTipText(Messages
				.getString("PeripheralRendering.5"));
		refreshMenuAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_TOOL_REDO));

		saveMenuAction = new Action() {
			public void run() {
				doSave();
			}
		};
		saveMenuAction.setText("Save");
		saveMenuAction.setToolTipText("Save as CSV");
		saveMenuAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor(sSAVE_IMAGE));

		addFilterAction = new Action() {
			public void run() {
				addFilter();
			}
		};
		addFilterAction.setText(Messages.getString("PeripheralRendering.6"));
		addFilterAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor(sFILTER_IMAGE));

		delFilterAction = new Action() {
			public void run() {
				removeFilters();
			}
		};
		delFilterAction.setText(Messages.getString("PeripheralRendering.7"));
		delFilterAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor(sREMOVE_FILTER_IMAGE));

		readVolatileAction = new Action() {
			public void run() {
				readVolatile();
			}
		};
		readVolatileAction.setText(Messages.getString("PeripheralRendering.8"));
		readVolatileAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor(sVOLATILE_IMAGE));

		// Both ChipView actions call showChipView and differ only in the target pane.
		chipViewAction = new Action() {

			public void run() {
				showChipView(false);
			}
		};
		chipViewAction.setText("Here");
		chipViewAction.setToolTipText("Show ChipView in current pane");
		chipViewAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor(sCHIPVIEW));

		chipViewAction2 = new Action() {
			@Override
			public void run() {
				showChipView(true);
			}
		};
		chipViewAction2.setText("In split pane");
		chipViewAction2.setToolTipText("Show ChipView in 2nd pane");
		chipViewAction2.setImageDescriptor(Activator.getDefault().getImageDescriptor(sCHIPVIEW));
	}

	/**
	 * Builds the tree inside its own bordered composite, because TreeColumnLayout must be the
	 * layout of the tree's parent. It adds one column per columnInfo entry, then sets the input
	 * and installs menus, actions and listeners. It returns the wrapper composite, whereas
	 * getControl returns the tree itself.
	 */
	public Control createControl(Composite comp) {

		/*
		 * Use a nested Composite as Base so that it can have a Layout.
		 */
		Composite parent = new Composite(comp, SWT.BORDER);

		peripheralViewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		Control control = peripheralViewer.getControl();

		// Need one as TreeViewer stands on its own
		TreeColumnLayout layout = new TreeColumnLayout();
		parent.setLayout(layout);
		control.setLayoutData(new GridData(GridData.FILL_BOTH));
		peripheralViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		
		Tree tree = peripheralViewer.getTree();

		// The content provider is built from the group captured in init, while the viewer input
		// set further down is the memory block.
		peripheralViewer.setContentProvider(new PeripheralContentProvider(group));
		// With NO_RECREATE the tooltip is reused; this rendering receives its decorateLabel and
		// linkSelected callbacks.
		LinkToolTip.enableFor(peripheralViewer, ToolTip.NO_RECREATE, this);

		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		for (int col = 0; col < columnInfo.length; ++col) {
			TreeViewerColumn tvc = new TreeViewerColumn(peripheralViewer, SWT.LEFT);
			TreeColumn treeColumn = tvc.getColumn();
			treeColumn.setText(columnInfo[col].header);
			treeColumn.setResizable(true);
			treeColumn.setMoveable(true);
			// The weight also sets a minimum width of five pixels per unit. Register (weight 4)
			// gets 4/8 of the width and at least 20 pixels; Address and Value (weight 2 each) get
			// 2/8 and at least 10 pixels.
			layout.setColumnData(treeColumn, new ColumnWeightData(columnInfo[col].weight, columnInfo[col].weight * 5, true));
			// Each column gets its own label provider, which chooses what to show from the
			// column's type code.
			tvc.setLabelProvider(new PeripheralColumnLabelProvider(peripheralViewer,memoryBlock,columnInfo[col].type));
			// Only the Value column is editable.
			if (columnInfo[col].type == PeripheralColumnLabelProvider.iVALUE) {
				tvc.setEditingSupport(new PeripheralEditingSupport(peripheralViewer, this));
			}
			// Register and Address are marked sortable; Value is not.
			if(columnInfo[col].sortable) {
				// Add a sorter for this column
				new GenericColumnSorter(peripheralViewer, tvc, col) {

					@Override
					protected int doCompare(Viewer viewer, Object e1, Object e2, int colIndex) {
						// Compares by name only and ignores colIndex, so the Address column also
						// sorts by name. Any element that is not a group is cast to
						// PeripheralRegister. A null name on either side, or a DebugException from
						// getName, makes the pair compare equal.
						try {
							String first = null;
							String second = null;

							if (e1 instanceof PeripheralRegisterGroup) {
								first = ((PeripheralRegisterGroup) e1).getName();
							} else {
								first = ((PeripheralRegister) e1).getName();
							}
							if (e2 instanceof PeripheralRegisterGroup) {
								second = ((PeripheralRegisterGroup) e2).getName();
							} else {
								second = ((PeripheralRegister) e2).getName();
							}
							if ((first == null) || (second == null)) {
								return 0;
							}
							// The arguments are swapped: for first "A" and second "B",
							// "B".compareTo("A") gives 1.
							return second.compareTo(first);
						} catch (DebugException e) {
							return 0;
						}
					}		
				};
			}
		}

		// tell the viewer which model
		peripheralViewer.setInput(getMemoryBlock());
		peripheralViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		peripheralViewer.expandAll();

		// The menu is created empty here; its items are added later by fillContextMenu whenever it
		// is about to show.
		createPopupMenu(control);

		createActions();

		IMenuListener menuListener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr) {
				fillContextMenu(mgr);
			}
		};
		addPopupMenu(menuListener);

		// The debug listener and both sync directions are wired last, once the viewer exists for
		// them to update.
		createRenderingUpdater();

		addToSyncService();
		trackTreeSelectionChanges();

		return parent;
	}

	/**
	 * Create a listener to track debug events
	 */
	private void createRenderingUpdater() {
		// The refresh is posted as a UIJob because viewer access has to happen on the UI thread.
		// Each matching event in a set schedules its own job.
		debugEventListener = new IDebugEventSetListener() {

			public void handleDebugEvents(DebugEvent[] events) {
				for (int i = 0; i < events.length; i++) {
					if (events[i].getKind() == DebugEvent.SUSPEND
							|| events[i].getKind() == DebugEvent.CHANGE
							&& events[i].getSource() == getMemoryBlock()) {
						UIJob job = new UIJob(getClass().getSimpleName()
								+ "#refresh") { //$NON-NLS-1$
							@Override
							@SuppressWarnings("restriction")
							public IStatus runInUIThread(
									IProgressMonitor monitor) {
								// The rendering may be disposed before the job runs, and
								// refreshing a disposed tree would throw.
								if (!peripheralViewer.getTree().isDisposed()) {
									peripheralViewer.refresh();
								}
								return Status.OK_STATUS;
							}
						};
						// A system job does not appear in the progress UI.
						job.setSystem(true);
						job.schedule();
					}
				}
			}
		};

		DebugPlugin.getDefault().addDebugEventListener(debugEventListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fenvavio.utils.gui.ILinkToolTipListener#decorateLabel(java.lang.String)
	 */
	public String decorateLabel(String label) {
		// Labels are shown unchanged.
		return label;
	}

	@Override
	public void dispose() {

		// Both listeners are removed before super.dispose, so neither can call back into the
		// disposed viewer.
		removeFromSyncService();
		DebugPlugin.getDefault().removeDebugEventListener(debugEventListener);
		super.dispose();
	}

	/**
	 * Save the contents of the view as a .csv file
	 */
	private void doSave() {

		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setText("Save"); //$NON-NLS-1$
		dialog.setFilterExtensions(new String[] { "*.csv" });	//$NON-NLS-1$ 

		String exp = null;
		IMemoryBlock memoryBlock = getMemoryBlock();
		// The peripheral's expression is suggested as the file name only when the block is a
		// PeripheralMemoryBlockExtension.
		if (memoryBlock instanceof PeripheralMemoryBlockExtension) {
			PeripheralMemoryBlockExtension pmbe = (PeripheralMemoryBlockExtension) memoryBlock;
			exp = pmbe.getExpression();
		}
		dialog.setFileName(exp);

		String fileName = dialog.open();
		// A cancelled dialog and a failed dump both end in the "Not saved" status message.
		boolean saved = false;
		if (fileName != null) {
			StructuredViewSaver dump = new StructuredViewSaver(peripheralViewer);

			saved = dump.dump(fileName, true, 0);
		}
		if (saved) {
			Reporter.statusMessage(String.format("Saved to %s", fileName),
					false);
		} else {
			Reporter.statusMessage("Not saved", false);
		}
	}

	/**
	 * Add menu items to the pop-up menu
	 * 
	 * @param menu
	 */
	protected void fillContextMenu(IMenuManager menu) {

		// The menu is rebuilt each time it opens, so the volatile item and the ChipView submenu
		// reflect the selection and block at that moment.
		menu.add(new Separator());

		menu.add(saveMenuAction);

		menu.add(new Separator());
		menu.add(refreshMenuAction);
		menu.add(addFilterAction);
		menu.add(delFilterAction);

		// Volatile option only for register items

		boolean isVolatileRegister = false;
		// Only a single selected register that is not a field and isVolatile gets the read item;
		// fields and multi-selections never do.
		Object object = getSelection();
		if (object instanceof PeripheralRegister) {
			PeripheralRegister reg = (PeripheralRegister) object;
			if (!reg.isField()) {
				isVolatileRegister = reg.isVolatile();
			}
		}

		if (isVolatileRegister) {
			menu.add(new Separator());
			menu.add(readVolatileAction);
		}
		IMemoryBlock memoryBlock = getMemoryBlock();
		if (memoryBlock instanceof PeripheralMemoryBlockExtension) {
			PeripheralMemoryBlockExtension pmbe = (PeripheralMemoryBlockExtension) memoryBlock;
			String exp = pmbe.getExpression();
			// Matched case-insensitively, so "PCB" and "pcb" both add the submenu.
			if (exp.equalsIgnoreCase("pcb")) {
				// Only if PCB is showing - a short-circuit to the ChipView
				MenuManager subMenu = new MenuManager("Show ChipView");
				subMenu.add(chipViewAction);
				subMenu.add(chipViewAction2);
				menu.add(subMenu);
			}
		}
	}

	/**
	 * Find a reference to the selection in an object
	 * 
	 * @param address
	 * @return The object
	 */
	private Object findSelection(BigInteger address) {
		return null;
	}

	public Control getControl() {
		// Returns the tree, not the wrapper composite that createControl returned.
		return peripheralViewer.getControl();
	}

	/**
	 * Return the icon
	 * 
	 * @return The icon we use
	 */
	@Override
	public Image getImage() {
		// Uses the same icon as the peripheral instance type in the database.
		return Activator.getDefault().getImage(
				PeripheralDatabase.getInstanceTypeName(PeripheralDatabase.PERIPHERAL_INSTANCE));
	}

	/**
	 * Get the selected element
	 * 
	 * @return The selected object
	 */
	private Object getSelection() {
		// Returns null unless exactly one tree item is selected, so callers do nothing for empty
		// or multiple selections.
		Object object = null;
		ISelection selection = peripheralViewer.getSelection();
		if (selection instanceof TreeSelection) {
			TreeSelection ts = (TreeSelection) selection;
			if (ts.size() == 1) {
				object = ts.getFirstElement();
			}
		}
		return object;
	}

	/**
	 * Return the viewer shell
	 * 
	 * @return The shell
	 */
	private Shell getShell() {
		return peripheralViewer.getControl().getShell();
	}

	/**
	 * Update based on property change from sync service
	 * 
	 * @param address
	 *            The selected address
	 */
	private void handleSelectedAddressChanged(BigInteger address) {

		Object selection = findSelection(address);
		if (selection != null) {
			StructuredSelection select = new StructuredSelection(selection);

			peripheralViewer.setSelection(select);

			Object selected = select.getFirstElement();
			if (selected != null) {
				peripheralViewer.reveal(selected);
			}
		}
	}

	@Override
	public void init(IMemoryRenderingContainer container, IMemoryBlock block) {
		// The block is captured before super.init so the fields are ready when createControl runs.
		// A plain IMemoryBlock leaves both memoryBlock and group null.
		if (block instanceof IMemoryBlockExtension) {
			memoryBlock = (IMemoryBlockExtension) block;
			if (memoryBlock instanceof PeripheralMemoryBlockExtension) {
				group = ((PeripheralMemoryBlockExtension) memoryBlock)
						.getPeripheralRegisters();
			}
		}
		super.init(container, block);
	}

	/**
	 * Is the board running ?
	 * 
	 * @return True if running
	 */
	@SuppressWarnings("restriction")
	public boolean isRunning() {

		IDebugTarget debugTarget = getMemoryBlock().getDebugTarget();
		// True only while the target is connected, not suspended and not terminated; the
		// non-short-circuit | calls all three queries every time.
		return !(debugTarget.isDisconnected() | debugTarget.isSuspended() | debugTarget
				.isTerminated());
	}

	@Override
	public void linkSelected(String text) {
		// Clicked link text is only passed to the plugin's trace output.
		Activator.getDefault().trace(text);
	}

	/**
	 * Let all updaters know about the current visibility state
	 * 
	 * @param visible
	 *            True if visible
	 */
	private void notifyVisible(boolean visible) {
	}

	/**
	 * Set a change notification, e.g when selection changes
	 * 
	 * @param reg
	 */
	private void postChange(PeripheralRegister reg) {
		// A field is replaced by its parent register, so the synchronised address is always the
		// register's. Long.decode accepts decimal, 0x or # hex, and leading-zero octal:
		// "0x40048000" becomes 1074036736. That value is rewrapped as a BigInteger, which is the
		// type propertyChange checks for. Any exception, such as an unparsable address, means no
		// event is sent.
		if (reg != null) {
			try {
				// Make sure we send the "root" register
				if (reg.isField()) {
					reg = (PeripheralRegister) reg.getParent();
				}
				String address = Long.decode(reg.getAddress()).toString();
				PropertyChangeEvent pEvent = new PropertyChangeEvent(this,
						"selectedAddress", null, new BigInteger(address)); //$NON-NLS-1$

				firePropertyChangedEvent(pEvent);

			} catch (Exception e) {

			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse
	 * .jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// Ignores events this rendering fired itself, so its own selection change is not fed back
		// into its viewer.
		if (event.getSource() == this) {
			return;
		}

		// Only a selectedAddress change that carries a BigInteger is handled; other properties and
		// value types are ignored.
		if (event.getProperty().equals("selectedAddress") //$NON-NLS-1$
				&& event.getNewValue() instanceof BigInteger) {
			handleSelectedAddressChanged((BigInteger) event.getNewValue());
		}
	}

	/**
	 * Attempt to update a volatile register
	 */
	private void readVolatile() {

		// Reads the single selected register explicitly, then refreshes the whole tree to show the
		// new value; it does nothing unless exactly one register is selected.
		Object object = getSelection();

		if (object instanceof PeripheralRegister) {
			PeripheralRegister reg = (PeripheralRegister) object;
			reg.readVolatileRegister();
			refresh();
		}
	}

	/**
	 * Force a refresh of the viewer
	 */
	public void refresh() {
		peripheralViewer.refresh();
	}

	/**
	 * Remove all current filters
	 */
	private void removeFilters() {
		// Loops over the array returned by getFilters, so removing filters from the viewer does
		// not disturb the iteration.
		ViewerFilter[] filter = peripheralViewer.getFilters();
		for (int i = 0; i < filter.length; ++i) {
			peripheralViewer.removeFilter(filter[i]);
			filter[i] = null;
		}
	}

	private void removeFromSyncService() {
		IMemoryRenderingSynchronizationService service = getMemoryRenderingContainer()
				.getMemoryRenderingSite().getSynchronizationService();
		if (service != null) {
			service.removePropertyChangeListener(this);
		}
	}

	/**
	 * Show a new ChipView rendering
	 * @param pane2 to show in pane 2
	 */
	private void showChipView(boolean pane2) {
		// Creates a rendering of the ChipView type, looked up by its id, on this rendering's
		// memory block. It is placed either in this container or in the site's second-pane
		// container.
		IMemoryRenderingType chipViewType = DebugUITools
				.getMemoryRenderingManager().getRenderingType(
						"com.fenvavio.trueview.chipview");
		IMemoryRendering r;
		try {
			r = chipViewType.createRendering();
			IMemoryRenderingContainer container;
			if (pane2) {
				IMemoryRenderingSite memoryRenderingSite = getMemoryRenderingContainer()
				.getMemoryRenderingSite();
				container = memoryRenderingSite.getContainer("org.eclipse.debug.ui.MemoryView.RenderingViewPane.2");
			} else {
				container = getMemoryRenderingContainer();
			}
			// init must come before addMemoryRendering, so the new rendering has its block and
			// container when the container shows it.
			r.init(container, memoryBlock);

			container.addMemoryRendering(r);

			// Adding a rendering to pane 2 does not open that pane; the cast to MemoryView reaches
			// the internal API that shows it when hidden.
			if (pane2) {
				// Ensure pane 2 is open
				// NB: Trick used here depends on the implementation internal name of the pane - and is therefore highly unstable 
				IMemoryRenderingSite memoryRenderingSite = getMemoryRenderingContainer().getMemoryRenderingSite();
				if (memoryRenderingSite instanceof MemoryView) {
					MemoryView view = (MemoryView) memoryRenderingSite;
					String pane2ID = "org.eclipse.debug.ui.MemoryView.RenderingViewPane.2";
					if(!view.isViewPaneVisible(pane2ID)) {
						// Try to force second pane showing
						view.showViewPane(true, pane2ID);
					}
				}
			}

		} catch (CoreException e) {
			// A CoreException is reported through the plugin rather than rethrown, so the menu
			// action simply ends.
			Activator.getDefault().reportException(e);
		}
	}

	private void trackTreeSelectionChanges() {

		peripheralViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {

					// Every selection change posts the first selected element. A non-register
					// element becomes null, which postChange ignores.
					public void selectionChanged(SelectionChangedEvent event) {
						if (event.getSelection() instanceof IStructuredSelection) {
							IStructuredSelection selected = (IStructuredSelection) event
									.getSelection();
							PeripheralRegister reg = null;
							Object object = selected.getFirstElement();
							if (object instanceof PeripheralRegister) {
								reg = (PeripheralRegister) object;
							}
							postChange(reg);
						}
					}
				});
	}
}

/*
 * Debug view that lists the current debug target's peripheral instances in a checkbox table and
 * lets the user choose which of them are shown in the memory view, through a DeviceMemHandler. The
 * constructor subscribes to the debug manager and the peripheral event manager. Suspend events and
 * context activations call initializeView, and terminate events call handleTerminateEvent.
 * initializeView loads the peripheral database and restores the saved devices only once, guarded
 * by isActivated. Termination saves the set, hides each shown peripheral, disposes the database
 * and clears the flag so the next session reloads. Table updates are moved onto the UI thread with
 * UIJobs or asyncExec, and changed() re-syncs every check mark from the instance's isShown state.
 */
package com.fenvavio.trueview.views.peripherals;

import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.debugmgr.debug.ICRTDebugListener;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.memory.DeviceMemHandler;
import com.fenvavio.trueview.memory.IPeripheralsViewer;
import com.fenvavio.trueview.memory.peripheral.PeripheralDatabase;
import com.fenvavio.trueview.memory.peripheral.PeripheralInstance;
import com.fenvavio.trueview.misc.IPeripheralEvent;
import com.fenvavio.trueview.misc.ITrueviewConstants;
import com.fenvavio.trueview.misc.PeripheralEventManager;
import com.fenvavio.trueview.render.ICRTPeripheralViewCallback;
import com.fenvavio.utils.gui.ColumnInfo;
import com.fenvavio.utils.gui.GenericColumnSorter;

import org.eclipse.cdt.debug.internal.core.model.CThread;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

//---------------------------------------------------------------------------------------------------------------------
//	P E R I P H E R A L S   V I E W E R
//---------------------------------------------------------------------------------------------------------------------

/**
 * Handles display of peripheral information
 */

public class PeripheralsViewer extends AbstractDebugView implements
		ICRTPeripheralViewCallback, ICRTDebugListener, IPeripheralEvent, IPeripheralsViewer
{
	/**
	 * One column per entry: header text, weight 1 each so the two columns split the width equally,
	 * and the column type given to both the label provider and the sorter.
	 */
	private static final ColumnInfo[] 				columnInfo = 
	{ 
		new ColumnInfo( Messages.getString( "PeripheralsViewer.0" ), 1, PeripheralsLabelProvider.iNAME ), //$NON-NLS-1$ 
		new ColumnInfo( Messages.getString( "PeripheralsViewer.1" ), 1, PeripheralsLabelProvider.iADDRESS ) //$NON-NLS-1$ 
	}; 

	private static final String 					EMPTY_STRING = ""; //$NON-NLS-1$

	public static final String 						IMG_REFRESH = "refresh"; //$NON-NLS-1$

	private ICheckStateListener 					checkStateListener;						// Reference to the listener which handles when check boxes are toggled
	private CRTDebugManager 						debugManager                    = null;	// Reference to the debug manager
	private DeviceMemHandler						deviceMemHandler                = null;	// Reference to the memory handler
	/**
	 * Guards initializeView so the database fetch and device restore run once per session;
	 * handleTerminateEvent and dispose reset it.
	 */
	private boolean 								isActivated                     = false;// True if the viewer has been initialised
	private PeripheralsContentProvider 				pContentProvider                = null;	// Reference to the content provider
	private PeripheralDatabase						peripheralDatabase;						// Reference to the peripheral database
	private CheckboxTableViewer 					peripheralsTable;						// Reference to the table viewer
	private Action 									resetAction; 							// Action to reset peripheral display

	/**
	 * Last target seen through a context activation; a repeat activation for the same target
	 * returns early and does not re-initialize.
	 */
	private IDebugTarget							contextDebugTarget              = null;	// Reference to the selected debug target

	public PeripheralsViewer()
	{
		super();
		// The handler gets this viewer as its callback, and showDevices later reads its instance
		// list.
		deviceMemHandler = new DeviceMemHandler( this );

		debugManager = CRTDebugManager.getDefault();
		// Both listener registrations are undone in dispose.
		debugManager.addListener( this );

		PeripheralEventManager.getDefault().addListener( this );
	}

	@Override
	protected void becomesHidden()
	{
		super.becomesHidden();
	}

	@Override
	protected void becomesVisible()
	{
		super.becomesVisible();
		// The view is initialized for the current target before changed() re-syncs the check
		// marks, so the boxes reflect instances that have just been restored.
		initializeView( getDebugTarget() );

		changed();
	}

	@Override
	public void changed()
	{
		doChange( peripheralsTable );
	}

	@Override
	protected void configureToolBar( IToolBarManager tbm )
	{
		tbm.add( resetAction );
	}

	@Override
	protected void createActions()
	{
		resetAction = new Action()
		{
			public void run()
			{
				// Reset only works while the target is not running; it sends an event with the
				// "peripherals" scope and an empty action through the shared event manager.
				if ( !isRunning() )
				{
					PeripheralEventManager.getDefault().firePeripheralEvent( 0, "peripherals", EMPTY_STRING ); //$NON-NLS-1$
				}
			}
		};

		resetAction.setText( Messages.getString( "PeripheralsViewer.2" ) ); //$NON-NLS-1$
		resetAction.setToolTipText( Messages.getString( "PeripheralsViewer.3" ) ); //$NON-NLS-1$
		resetAction.setImageDescriptor( Activator.getDefault().getImageDescriptor( IMG_REFRESH ) );
	}

	@Override
	protected Viewer createViewer( Composite parent )
	{
		// Create the table viewer
		Composite tableComp = parent;
		// SWT.CHECK gives each row the checkbox that CheckboxTableViewer maps to an instance's
		// shown state.
		Table table = new Table( tableComp, SWT.SINGLE | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION );
		GridData gridData = new GridData( GridData.FILL_BOTH );
		// TableColumnLayout is set on the parent itself, which only lays out correctly when the
		// table is the parent's sole child.
		tableComp.setLayoutData( gridData );
		TableColumnLayout layout = new TableColumnLayout();
		tableComp.setLayout( layout );

		table.setHeaderVisible( true );
		peripheralsTable = new CheckboxTableViewer( table );

		for ( int i = 0; i < columnInfo.length; i++ )
		{
			TableViewerColumn tvc = new TableViewerColumn( peripheralsTable, SWT.NONE );
			TableColumn tableColumn = tvc.getColumn();
			tableColumn.setText( columnInfo[i].header );
			tableColumn.setResizable( true );
			tableColumn.setMoveable( true );
			// The second argument lets the user resize the column while the weight still sets its
			// initial share.
			layout.setColumnData( tableColumn, new ColumnWeightData( columnInfo[i].weight, true ) );
			tvc.setLabelProvider( new PeripheralsLabelProvider( columnInfo[i].type ) );
			// Each column gets its own sorter, which delegates to PeripheralInstance.compareTo
			// with that column's type.
			GenericColumnSorter sorter = new GenericColumnSorter( peripheralsTable, tvc, columnInfo[i].type )
			{
				@Override
				protected int doCompare( Viewer viewer, Object e1, Object e2, int column )
				{
					// Only e1 is type-checked; e2 is cast on the assumption that the table holds
					// nothing but PeripheralInstance elements.
					if ( e1 instanceof PeripheralInstance )
					{

						PeripheralInstance item1 = (PeripheralInstance) e1;
						PeripheralInstance item2 = (PeripheralInstance) e2;
						return item1.compareTo( item2, column );
					}
					return 0;
				}
			};
			if ( columnInfo[i].type == PeripheralsLabelProvider.iNAME )
			{
				// The name column is the only one set as the active sorter when the table is
				// created.
				sorter.setSorter( sorter, 1 );
			}
		}

		// Hash lookup maps elements to items through equals and hashCode, which speeds up refresh
		// on larger lists.
		peripheralsTable.setUseHashlookup( true );

		pContentProvider = new PeripheralsContentProvider();
		peripheralsTable.setContentProvider( pContentProvider );
		// NO_RECREATE turns on column tooltips, so the label providers' getToolTipText values are
		// shown.
		ColumnViewerToolTipSupport.enableFor( peripheralsTable, ToolTip.NO_RECREATE );

		checkStateListener = new ICheckStateListener()
		{
			@Override
			public void checkStateChanged( CheckStateChangedEvent event )
			{
				// A toggle made while the target runs is ignored, but changed() below still runs
				// and resets the box from isShown, so the check snaps back.
				if ( !isRunning() )
				{
					Object obj = event.getElement();

					if ( obj instanceof PeripheralInstance )
					{
						final boolean checked = event.getChecked();

						final PeripheralInstance pi = (PeripheralInstance) obj;
						final IDebugTarget debugTarget = getDebugTarget();

						if ( debugTarget != null )
						{
							// The add or remove runs synchronously on the UI thread, with a busy
							// cursor shown until it finishes.
							BusyIndicator.showWhile( getViewer().getControl().getDisplay(), new Runnable()
								{
									public void run()
									{
										showElement( debugTarget, pi, checked );
									}
								} );
						}
					}
				}
				changed();
			}
		};
		peripheralsTable.addCheckStateListener( checkStateListener );

		return peripheralsTable;
	}

	/**
	 * modelId 1 carries a DebugEvent in info, and 2 carries a context change in context and info;
	 * any other id is ignored.
	 */
	public void debugEventOccured( int modelId, int context, Object info )
	{
		switch ( modelId )
		{
			case 1 :
			{
				handleDebugEvent( (DebugEvent) info );
				break;
			}

			case 2 :
			{
				handleContextEvent( context, info );
				break;
			}
		}
	}

	@Override
	public void dispose()
	{
		// Clearing the flag means a later initializeView would reload the database from scratch.
		isActivated = false;

		if ( debugManager != null )
		{
			debugManager.removeListener( this );
		}

		debugManager = null;

		PeripheralEventManager.getDefault().removeListener( this );

		super.dispose();
	}

	/**
	 * Check marks are set on the UI thread; each item's data is cast to PeripheralInstance, so
	 * every row must hold one.
	 */
	private void doChange( final CheckboxTableViewer viewer )
	{
		UIJob job = new UIJob( getClass().getSimpleName() + "#doChange()" ) //$NON-NLS-1$
		{
			@Override
			public IStatus runInUIThread( IProgressMonitor monitor )
			{
				if ( viewer != null && viewer.getTable() != null && !viewer.getTable().isDisposed() )
				{
					TableItem items[] = viewer.getTable().getItems();

					for ( int sub = 0; sub < items.length; sub++ )
					{
						TableItem item = items[sub];
						PeripheralInstance pi = (PeripheralInstance) item.getData();
						item.setChecked( pi.isShown() );
					}
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * The input is either the view site (from initializeView) or null (from termination). The
	 * content provider keeps its current database for the view site, which is neither a database
	 * nor null, and drops it for null, which empties the table.
	 */
	private void doRefresh( final Object obj )
	{
		UIJob job = new UIJob( getClass().getSimpleName() + "#doRefresh()" ) //$NON-NLS-1$
		{
			@Override
			public IStatus runInUIThread( IProgressMonitor monitor )
			{
				if ( !peripheralsTable.getTable().isDisposed() )
				{
					peripheralsTable.setInput( obj );
					TableItem[] items = peripheralsTable.getTable().getItems();
					if ( items.length > 0 )
					{
						// Scrolls back to the first row after the input changes.
						peripheralsTable.getTable().showItem( items[0] );
					}
					peripheralsTable.refresh();
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	@Override
	protected void fillContextMenu( IMenuManager manager )
	{
		manager.add( resetAction );
	}

	public PeripheralsContentProvider getContentProvider()
	{
		return pContentProvider;
	}

	/**
	 * Returns null once dispose has cleared the debug manager.
	 */
	private IDebugTarget getDebugTarget()
	{
		if ( debugManager != null )
		{
			return debugManager.getDebugTarget();
		}
		return null;
	}

	@Override
	protected String getHelpContextId()
	{
		return "TrueView"; //$NON-NLS-1$
	}

	@Override
	public PeripheralInstance[] getPeripheralInstances()
	{
		if ( peripheralDatabase != null )
		{
			return peripheralDatabase.getInstances();
		}
		// Null when no database is loaded, so callers such as handleTerminateEvent must check for
		// it.
		return null;
	}

	private void handleContextEvent( int event, Object element )
	{
		if ( event == DebugContextEvent.ACTIVATED )
		{
			if ( element instanceof IStackFrame )
			{
				IStackFrame stack = (IStackFrame) element;
				IDebugTarget debugTarget = stack.getDebugTarget();

				// A repeat activation for the same target returns here, which also skips
				// showViewer.
				if ( debugTarget == contextDebugTarget )
				{
					return;
				}

				contextDebugTarget = debugTarget;
				initializeView( debugTarget );
			}
			// Runs for every activation that reaches this point, including elements that are not
			// stack frames.
			showViewer();
		}
	}

	private void handleDebugEvent( DebugEvent event )
	{
		Object source = event.getSource();

		switch ( event.getKind() )
		{
			// On suspend, a session that is already activated only refreshes peripheral states in
			// initializeView.
			case DebugEvent.SUSPEND :
			{
				if ( source instanceof CThread )
				{
					initializeView( ( (CThread) source ).getDebugTarget() );
				}
				break;
			}
			case DebugEvent.TERMINATE :
			{
				if ( source instanceof CThread )
				{
					handleTerminateEvent( ( (CThread) source ).getDebugTarget() );
				}
				break;
			}
		}
	}

	/**
	 * The save runs before the loop hides each shown instance, while their shown state is still in
	 * place. The database is then disposed and the table emptied with a null input.
	 */
	protected void handleTerminateEvent( IDebugTarget debugTarget )
	{
		deviceMemHandler.save( debugTarget );

		PeripheralInstance[] instances = getPeripheralInstances();
		
		if ( instances != null )
		{
			for ( int i = 0; i < instances.length; i++ )
			{
				if ( instances[i].isShown() )
				{
					showElement( debugTarget, instances[i], false );
				}
			}
		}

		if ( peripheralDatabase != null )
		{
			peripheralDatabase.dispose();
		}
		
		peripheralDatabase = null;

		doRefresh( null );
		isActivated = false;
	}

	@Override
	public void init( IViewSite site, IMemento memento ) throws PartInitException
	{
		super.init( site, memento );
	}

	private void initializeView( IDebugTarget debugTarget )
	{
		// Null or terminated targets are ignored entirely.
		if ( debugTarget != null && !debugTarget.isTerminated() )
		{
			if ( !isActivated )
			{
				peripheralDatabase = PeripheralDatabase.getPeripheralDatabase( debugTarget.getLaunch() );
				// The view site is not a database, so the table keeps its current content until
				// updatePeripheralStates below sets the loaded database as input.
				doRefresh( getViewSite() );
				isActivated = true;

				// load must return a non-null array of device IDs; showDevices matches each ID
				// against getID of the handler's instances.
				Object[] devices = deviceMemHandler.load( debugTarget );

				// The memory view is opened only when there is at least one saved device to
				// restore.
				if ( devices.length > 0 )
				{
					showMemoryView();
				}

				showDevices( debugTarget, devices, true );
			}

			updatePeripheralStates();

		}
	}

	@Override
	public boolean isRunning()
	{
		IDebugTarget debugTarget = getDebugTarget();
		// Running means there is a target, and it is not disconnected, not suspended and not terminated.
		return ( debugTarget != null ) && !( debugTarget.isDisconnected() | debugTarget.isSuspended() | debugTarget.isTerminated() );
	}

	@Override
	public void peripheralEvent( int event, String affects, String action )
	{
		updatePeripheralStates();
	}

	/**
	 * Any exception while reading the chip name is swallowed, and the header then keeps its
	 * current text.
	 */
	private void setNewHeader()
	{
		String chipName = null;

		try
		{
			if ( peripheralDatabase != null )
			{
				InfolistDB infolistDB = peripheralDatabase.getInfolistDB();

				if ( infolistDB != null )
				{
					chipName = infolistDB.getConfigInfo().getChipName();
				}
			}
		}
		catch ( Exception e )
		{
		}
		if ( chipName != null )
		{
			// getColumn(0) uses creation order, so it stays the name column even after the user
			// moves columns.
			TableColumn col = peripheralsTable.getTable().getColumn( 0 );
			col.setText( chipName );
		}
	}

	private void showDevices( final IDebugTarget debugTarget, final Object[] devices, final boolean show )
	{
		// Instances come from the handler, not from the viewer's database, and are read before the
		// runnable is queued.
		final PeripheralInstance[] instances = deviceMemHandler.getPeripheralInstances();
		Display.getDefault().asyncExec( new Runnable()
		{
			public void run()
			{
				// Each saved ID is compared with every instance, so the cost is devices times
				// instances, and every instance with a matching ID is shown.
				for ( int dev = 0; dev < devices.length; dev++ )
				{
					for ( int i = 0; i < instances.length; i++ )
					{
						PeripheralInstance element = instances[i];
						if ( element.getID().equals( devices[dev] ) )
						{
							showElement( debugTarget, element, show );
						}
					}
				}
				changed();
			}
		} );
	}

	/**
	 * Returns the handler's add or remove result. Showing opens the memory view first so the added
	 * element has a visible place to go.
	 */
	private boolean showElement( IDebugTarget debugTarget, PeripheralInstance pi, boolean show )
	{
		boolean b = false;

		if ( show )
		{
			showMemoryView();
			b = deviceMemHandler.addElement( debugTarget, pi );
		}
		else
		{
			b = deviceMemHandler.removeElement( pi );
		}
		return b;
	}

	/**
	 * Failures are swallowed, and without an active workbench window nothing happens.
	 */
	private void showMemoryView()
	{
		try
		{
			IWorkbench workbench = PlatformUI.getWorkbench();
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			if ( window != null )
			{
				window.getActivePage().showView( ITrueviewConstants.sID_MEMORY_VIEW );
			}
		}
		catch ( Exception ex )
		{
		}
	}

	@Override
	public void showViewer()
	{
		super.showViewer();
	}

	private void updatePeripheralStates()
	{
		// The state string is fetched even when no database is loaded and is then discarded.
		String stateString = CRTDebugManager.getDefault().getStubCommandHandler().getPeripheralStates();
		if ( peripheralDatabase != null )
		{
			peripheralDatabase.updatePeripheralStates( stateString );
			// The header update and setInput run on the UI thread. Passing the database as input
			// makes the content provider list its instances.
			Display.getDefault().asyncExec( new Runnable()
			{
				public void run()
				{
					setNewHeader();
					peripheralsTable.setInput( peripheralDatabase );
				}
			} );
		}
	}
}

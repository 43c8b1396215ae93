/*
 * Presents the registers of a CDT debug target in an Eclipse debug view built on a JFace tree
 * viewer, and keeps it in step with events relayed through the CRTDebugManager listener. Events of
 * type 1 carry DebugEvents: a suspend from a CDebugTarget builds a CRTRegisterManager and the tree
 * columns through initializeView, a suspend from a CThread pulls new values through update, and a
 * CThread terminate disposes the manager and clears the tree. Events of type 2 are debug-context
 * changes, which set up the view for a stack frame's target and bring the view forward. SWT work
 * is moved to the display thread with asyncExec or UIJob, and the isActivated flag with the
 * crtRegisterManager field stops later setup calls from rebuilding after a successful one. An XML
 * memento is written to the plugin preference store when the part deactivates and read back in
 * init.
 */
package com.fenvavio.trueview.views.register;

import com.fenvavio.debugmgr.debug.ICRTDebugListener;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.misc.ITrueviewConstants;
import com.fenvavio.trueview.preferences.IViewerConstants;
import com.fenvavio.trueview.views.register.action.CRTFormatAction;
import com.fenvavio.trueview.views.register.helpers.ICRTRegisterViewCallback;
import com.fenvavio.trueview.views.register.registers2.CRTRegister2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.eclipse.cdt.debug.internal.core.model.CDebugElement;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.internal.core.model.CThread;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.progress.UIJob;

/**
 * Acts both as the debug-manager listener and as the callback handed to format actions and editing
 * support, which reach the shared CRTRegisterManager through getRegisterManager.
 */
public class CRTRegisterViewer extends AbstractDebugView implements
		ICRTDebugListener, ICRTRegisterViewCallback {

	/**
	 * Localized labels for the format actions and column headers are resolved once, when the class
	 * loads.
	 */
	private static final String FLOAT   = Messages.getString("CRTRegisterViewer.8"); //$NON-NLS-1$
	private static final String BINARY  = Messages.getString("CRTRegisterViewer.2"); //$NON-NLS-1$
	private static final String DECIMAL = Messages.getString("CRTRegisterViewer.3"); //$NON-NLS-1$

	private static final String HEXADECIMAL = Messages.getString("CRTRegisterViewer.4"); //$NON-NLS-1$
	/**
	 * Upper bound on registers per row in banks-as-tree mode; each register takes a name and a
	 * value column, so at most 16 columns are built.
	 */
	private static final int    iMAX_WIDTH  = 8;
	private static final String sREGISTER   = Messages.getString("CRTRegisterViewer.0"); //$NON-NLS-1$
	private static final String sVALUE      = Messages.getString("CRTRegisterViewer.1"); //$NON-NLS-1$

	/**
	 * Static so that code with no reference to an instance can bring the view forward; it acts on
	 * the site and part last recorded by initializeView and does nothing until a target has been
	 * set up.
	 */
	public static void showView()
	{
	    Display display = Display.getDefault();
	    if (display != null)
	    {
			// Activation touches the workbench page, so it is queued to the UI thread and the
			// caller returns at once.
			display.asyncExec(new Runnable(){
				@Override
				public void run() {
				    if (viewSite != null && viewPart != null)
				    {
				        try {
				            viewSite.getPage().activate(viewPart);
				        }
				        catch (Exception e)
				        {
				            Activator.getDefault().trace(e);
				        }
				    }
				}});
		}
	}
	////////////////////////////////////////////////////////////////////////////

	private boolean                 banksAsTree      = false;
	/**
	 * Single-selection format actions; they act on the selected registers only.
	 */
	private CRTFormatAction         binAction;
	private CRTFormatAction         decAction;
	private CRTFormatAction         hexAction;
	private CRTFormatAction         floatAction;
    /**
     * Format-all actions; they differ from the ones above only by the formatAll flag passed at
     * creation.
     */
    private CRTFormatAction         binAllAction;
    private CRTFormatAction         decAllAction;
    private CRTFormatAction         hexAllAction;
	/**
	 * Rebuilt by initViewer with one entry per column, each holding the column index as a string.
	 */
	private String                  columnProperties[];
    private CRTRegisterManager      crtRegisterManager  = null;
    private CRTDebugManager		    debugManager		= null;
    private MenuManager             formatAllMenu;
    private MenuManager             formatMenu;
    /**
     * Read from the preference store in createViewer; when true, the standard register view is
     * hidden.
     */
    private boolean                 hideRegisterView    = true;
    /**
     * Set only after initViewer succeeds on the display thread, and cleared by terminate and
     * dispose so the next setup can run again.
     */
    private boolean                 isActivated         = false;
    /**
     * A prefix only until init appends the site id, giving a separate preference key for each view
     * id.
     */
    protected String                PREF_STATE_MEMENTO  = "pref_state_memento.";  //$NON-NLS-1$
    private TreeViewer              registerTree        = null;
    /**
     * Static, so every instance shares these; the last instance to run initializeView decides what
     * showView activates.
     */
    private static IViewSite        viewSite;
    private static IWorkbenchPart   viewPart;
    /**
     * Handed to each column label provider when initViewer builds the columns, so a session found
     * later only reaches columns built after it.
     */
    private MISession               miSession;

    ////////////////////////////////////////////////////////////////////////////

    public CRTRegisterViewer() {
    	super();
    	// Registers with the debug manager before anything else; dispose removes the listener
    	// again.
    	debugManager = CRTDebugManager.getDefault();
    	debugManager.addListener(this);
        // When no debug session is selected this yields null and miSession stays null until
        // initializeView finds one.
        IDebugTarget dbgTarget = getDebugTarget();
        if (dbgTarget != null)
        {
            ILaunch launch = dbgTarget.getLaunch();
            GDBProcess gdbProcess = getGdbProcess(launch);
            if (gdbProcess != null)
            {
                this.miSession = gdbProcess.getTarget().getMISession();
            }
        }
	}


    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void becomesHidden() {
        super.becomesHidden();
    }

    @Override
    protected void becomesVisible() {
        super.becomesVisible();
        // Setup runs before update so that a manager exists for update to read; with no live
        // target both calls do nothing.
        this.initializeView(this.getDebugTarget());

        doChange(registerTree);

        // update register values
        this.update(this.getDebugTarget());
    }

    public void changed() {
        doChange(registerTree);
    }

    protected void configureToolBar(IToolBarManager tbm) {
        // The separator gives this class a named group in the toolbar for contributions.
        tbm.add(new Separator(getClass().getName()));
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Creates the actions.
     */
    protected void createActions()
    {
    	// Only the per-selection set gets a float action; the format-all set covers binary,
    	// decimal and hexadecimal.
    	binAction     = newFormatAction(registerTree, BINARY,      false, CRTRegister2.FORMAT_BINARY);
    	decAction     = newFormatAction(registerTree, DECIMAL,     false, CRTRegister2.FORMAT_DECIMAL);
    	hexAction     = newFormatAction(registerTree, HEXADECIMAL, false, CRTRegister2.FORMAT_HEXADECIMAL);
        floatAction   = newFormatAction(registerTree, FLOAT,       false, CRTRegister2.FORMAT_FLOAT);

    	binAllAction = newFormatAction(registerTree, BINARY,      true, CRTRegister2.FORMAT_BINARY);
    	decAllAction = newFormatAction(registerTree, DECIMAL,     true, CRTRegister2.FORMAT_DECIMAL);
    	hexAllAction = newFormatAction(registerTree, HEXADECIMAL, true, CRTRegister2.FORMAT_HEXADECIMAL);
    }

    protected void createContextMenu(Control menuControl)
    {
    	super.createContextMenu(menuControl);
    }

    @Override
    protected Viewer createViewer(Composite parent)
    {
        IPreferenceStore store  = Activator.getDefault().getPreferenceStore();
        // The preference is read before the tree exists, so the standard register view is hidden
        // as soon as this view is created.
        this.hideRegisterView   = store.getBoolean(IViewerConstants.P_HIDE_REGISTER_VIEW);
        this.hideRegisterView();

        boolean lines = store.getBoolean(IViewerConstants.P_REGISTER_LINES);
        // Full-row selection and both scroll bars; the columns themselves are added later by
        // initViewer.
        Tree pTree = new Tree(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        // The parent composite also gets FILL_BOTH, so the view and the tree grow together.
        parent.setLayoutData(gridData);
        pTree.setLinesVisible(lines);
        pTree.setHeaderVisible(true);

        this.registerTree = new TreeViewer(pTree);
        this.registerTree.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        // Expands every level, so bank subtrees show open each time new input is set.
        this.registerTree.setAutoExpandLevel(TreeViewer.ALL_LEVELS);

        return this.registerTree;
    }

    /**
     * For type 1 the object is cast to DebugEvent without a check, so callers must pass one for
     * that type.
     */
    public void debugEventOccured(int type, int event, Object object) {
        switch (type) {
        case 1:
            DebugEvent debugEvent = (DebugEvent) object;
            // Filter out which debug target the event came from
            Object source = debugEvent.getSource();
            this.handleDebugEvent(debugEvent, source);
            break;

        case 2:
            this.handleContextEvent(event, object);
            break;

        default:
            // We only handle two type of events
            break;
        }
    }

    /**
     * Clearing the flag and the listener before super.dispose stops debug events from reaching a
     * disposed view.
     */
    public void dispose() {
        this.isActivated = false;
        if (debugManager != null)
        {
            debugManager.removeListener(this);
        }
        debugManager = null;
        super.dispose();
    }

    ////////////////////////////////////////////////////////////////////////////

    private void doChange(final TreeViewer treeViewer) {
    }

    /**
     * Schedules two UI jobs: one sets the input and, when the input is a manager, a second scrolls
     * to the first register marked new. A null input, as sent on terminate, empties the tree and
     * skips the scroll job.
     */
    private void doInputChange(final Object object) {
        // Do this in the UI thread
        String jobName = myName() + "#doInputChange()"; //$NON-NLS-1$
        Activator.getDefault().trace(jobName);
        UIJob job = new UIJob(jobName) {
            @Override
            public IStatus runInUIThread(
                IProgressMonitor monitor) {

                // The content provider is set only by initViewer; before that, setInput would fail
                // in JFace, so the input is skipped.
                if (!registerTree.getTree().isDisposed() && registerTree.getContentProvider() != null) {
                    registerTree.setInput(object);
                }
                return Status.OK_STATUS;
            }
        };
        job.schedule();

        // Conditionally, jump to the new register!
        if (object instanceof CRTRegisterManager) {
            final CRTRegisterManager mgr = (CRTRegisterManager) object;
            job = new UIJob(jobName) {
                @Override
                public IStatus runInUIThread(
                    IProgressMonitor monitor) {

                    Tree regTree = registerTree.getTree();

                    if (!regTree.isDisposed()) {
                        jumpToNewRegister(regTree, mgr);
                    }
                    return Status.OK_STATUS;
                }
            };
            job.schedule();
        }
    }

    /**
     * Keeps the current input and only re-reads labels; update uses it when the register set
     * itself has not changed.
     */
    private void doRefresh()
    {
        String jobName = myName() + "#doRefresh()"; //$NON-NLS-1$
        Activator.getDefault().trace(jobName);
        UIJob job = new UIJob(jobName) {
            @Override
            public IStatus runInUIThread(
                IProgressMonitor monitor) {

                if (!registerTree.getTree().isDisposed()) {
                    registerTree.refresh();
                }
                return Status.OK_STATUS;
            }
        };
        job.schedule();
    }

    protected void fillContextMenu(IMenuManager menu) {
    	// New submenu managers are created on every call, so these fields hold only the most
    	// recently built menus.
    	formatMenu = new MenuManager(Messages.getString("CRTRegisterViewer.5")); //$NON-NLS-1$
    	formatMenu.add(binAction);
    	formatMenu.add(decAction);
    	formatMenu.add(hexAction);
        formatMenu.add(floatAction);
    	menu.add(formatMenu);

        formatAllMenu = new MenuManager(Messages.getString("CRTRegisterViewer.6")); //$NON-NLS-1$
        formatAllMenu.add(binAllAction);
        formatAllMenu.add(decAllAction);
        formatAllMenu.add(hexAllAction);
        menu.add(formatAllMenu);
    }

    /**
	 * Returns the content provider for this viewer
	 *
	 * @return the content provider for this viewer
	 */
    public CRTRegisterContentProvider getContentProvider()
    {
    	// Returns null until initViewer has installed the provider.
    	return (CRTRegisterContentProvider) registerTree.getContentProvider();
    }

    protected String getContextID() {

        return "trueview"; //$NON-NLS-1$
    }

    /**
     * Resolves the target from the current debug context: a target is taken directly, a
     * CDebugElement gives its own target, and DSF or absent contexts give null.
     */
    private IDebugTarget getDebugTarget() {
        IDebugTarget debugTarget = null;
        // Get the debug target and initialize the view
        Object context = DebugUITools.getDebugContext();
        if (context instanceof IDebugTarget) {
            debugTarget = (IDebugTarget)context;
        }
        else if (context instanceof CDebugElement)
        {
            CDebugElement element = (CDebugElement)context;
            debugTarget = element.getDebugTarget();
        }
        // Ignore DSF & null contexts
        else if (context instanceof IDMVMContext || context == null)
        {
            // Do nothing
        }
        else
        {
            // Any other context type is reported as an error and the method still returns null.
            Activator.getDefault().reportError(
                String.format(Messages.getString("CRTRegisterViewer.7"), context.getClass().getSimpleName()));  //$NON-NLS-1$
        }
        return debugTarget;
    }

    /**
     * Returns the first GDBProcess among the launch's children, or null when there is none; the
     * launch itself must not be null.
     */
    public GDBProcess getGdbProcess(ILaunch launch)
    {
        GDBProcess      gdbProcess = null;
        Object[]        launchKids = launch.getChildren();
        for (int i = 0; i < launchKids.length; i++)
        {
            if (launchKids[i] instanceof GDBProcess)
            {
                // Get the GDB targets.
                gdbProcess = (GDBProcess)launchKids[i];
                break;
            }
        }
        return gdbProcess;
    }

    protected String getHelpContextId() {
        return "TrueView"; // $NON-NLS-1$
    }

    @Override
    public CRTRegisterManager getRegisterManager() {
        return this.crtRegisterManager;
    }

    /**
     * Only ACTIVATED contexts are handled; a stack frame also triggers setup for its target, while
     * any other object just brings the viewer forward.
     */
    private void handleContextEvent(int event, Object object) {

        // Shows viewer window if visible
        if (event == DebugContextEvent.ACTIVATED) {
            if (object instanceof IStackFrame)
            {
                IStackFrame stack = (IStackFrame)object;
                IDebugTarget debugTarget = stack.getDebugTarget();
                this.initializeView(debugTarget);
            }
            this.showViewer();
        }
    }

    /**
     * Handles a debug event
     *
     * @param event
     *                the event
     */
    public void handleDebugEvent(DebugEvent event, Object source) {

        // Handle terminates, suspends changed
        switch (event.getKind()) {
        // Both event kinds are handed on with the event's source, which decides what the handlers
        // do.
        case DebugEvent.SUSPEND:
            this.handleSuspendEvent(event, source);
            break;

        case DebugEvent.TERMINATE:
            // Terminate events whose source is not a CThread are ignored here.
            if (source instanceof CThread)
            {
               this.handleTerminateEvent(((CThread) source).getDebugTarget());
            }
            break;

        default:
            break;
        }
    }

    /**
     * Handles a suspend event
     *
     * @param event
     *            the event
     */
    protected void handleSuspendEvent(DebugEvent event, Object source) {
        // A hidden view ignores suspends; becomesVisible later performs the same setup and update.
        if (this.isVisible()) {
            // The two checks are independent: a CDebugTarget source only triggers setup, while a
            // CThread source only updates values.
            if (source instanceof CDebugTarget)
            {
                // Here we get a suspend when the application is loaded
                // get the registers at this point
                this.initializeView((CDebugTarget) source);
            }

            if (source instanceof CThread) {
                this.update(((CThread) source).getDebugTarget());
            }
        }
    }

    /**
     * Handles a terminate event
     *
     * @param debugTarget
     *            the debug target that terminated
     */
    protected void handleTerminateEvent(IDebugTarget debugTarget) {
        // Dropping the manager makes the next initRegisterManager build a new one, and clearing
        // isActivated below lets initializeView pass its guard again.
        if (this.crtRegisterManager != null) {
            this.crtRegisterManager.dispose();
            this.crtRegisterManager = null;
        }

        this.doInputChange(null);

        // Clean up.
        this.isActivated = false;
    }

    /**
     * Hides the standard register view if necessary
     */
    private void hideRegisterView() {
        // Only views already instantiated are found, since getView(false) does not restore a view;
        // the first one matching the register view id is hidden and any exception is swallowed.
        if (this.hideRegisterView == true) {
            try {
                IWorkbench      workbench    = PlatformUI.getWorkbench();
                IWorkbenchWindow    window       = workbench.getActiveWorkbenchWindow();

                if (window != null) {
                    IWorkbenchPage      page        = window.getActivePage();

                    if (page != null) {
                        IViewReference[]    views       = page.getViewReferences();

                        for (int i = 0; i < views.length; i++) {
                            IViewPart   view = views[i].getView(false);

                            if (view != null) {
                                String  id  =   view.getSite().getId();

                                if (ITrueviewConstants.sID_REGISTER_VIEW.equals(id)) {
                                    page.hideView(view);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Do nothing
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.debug.ui.AbstractDebugView#init(org.eclipse.ui.IViewSite,
     * org.eclipse.ui.IMemento)
     */
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        // The base class is initialized first so that the site id is available for the preference
        // key.
        super.init(site, memento);

        // Gets the memento for this view
        this.PREF_STATE_MEMENTO += site.getId();
        IPreferenceStore      store = Activator.getDefault().getPreferenceStore();
        String                xmlString = store.getString(this.PREF_STATE_MEMENTO);

        if (xmlString.length() > 0) {
            // The string is turned into bytes and read back with the platform default charset, the
            // same one partDeactivated uses to write it.
            ByteArrayInputStream    bin = new ByteArrayInputStream(xmlString.getBytes());
            InputStreamReader       reader = new InputStreamReader(bin);

            try {
                XMLMemento  stateMemento = XMLMemento.createReadRoot(reader);

                // A string that does not parse as a memento is ignored and leaves the base class
                // memento in place.
                setMemento(stateMemento);
            }
            catch (WorkbenchException e) {
                // Do nothing
            }
            finally {
                try {
                    reader.close();
                    bin.close();
                }
                catch (IOException e1) {
                    // Do nothing
                }
            }
        }
    }

    private void initializeView(IDebugTarget debugTarget)
    {
        // Null or terminated targets leave the view and its state untouched.
        if (debugTarget == null || debugTarget.isTerminated())
        {
            return;
        }
        // Records this view's site and part in the static fields that showView reads.
        viewSite = this.getViewSite();
        if (viewSite != null)
        {
            viewPart = viewSite.getPart();
        }
        try {

            // Find the debug target and initialize the view
            if (  this.isActivated == false  ) {
                if (debugTarget instanceof CDebugTarget)
                {
                    CDebugTarget cDebugTarget = (CDebugTarget)debugTarget;

                    // Register Manager
                    if (this.initRegisterManager(cDebugTarget) == false)
                    {
                        // Thrown so that the failure reaches the catch below and is reported
                        // there.
                        throw new Exception("Failed to initialise RegisterManager");
                    }

                    ILaunch launch = debugTarget.getLaunch();
                    GDBProcess gdbProcess = getGdbProcess(launch);
                    if (gdbProcess != null)
                    {
                        // Refreshed before the UI runnable is queued, so the label providers built
                        // by initViewer get this session.
                        this.miSession = gdbProcess.getTarget().getMISession();
                    }

                    // UI
                    // initViewer disposes and creates SWT columns, so it must run on the display
                    // thread. isActivated is set only inside this runnable, so calls arriving
                    // before it runs pass the guard again. initRegisterManager then returns the
                    // existing manager rather than creating a second one.
                    viewSite.getShell().getDisplay().asyncExec(new Runnable()
                    {
                        @Override
                        public void
                        run()
                        {
                            // A terminate that came first has dropped the manager.
                            if (CRTRegisterViewer.this.crtRegisterManager != null && CRTRegisterViewer.this.initViewer(cDebugTarget, registerTree) == true) {
                                // Hide
                                CRTRegisterViewer.this.hideRegisterView();
                                // Setup activated state
                                CRTRegisterViewer.this.isActivated = true;
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e) {
        	Activator.getDefault().reportException(e);
        }
    }

    /**
     * @param debugTarget
     * @return true if a register manager is available
     */
    private boolean initRegisterManager(CDebugTarget debugTarget)
    {
        // The manager is built only once and reused until terminate drops it. The banksAsTree
        // passed here is the field's value at this moment; initViewer reads the preference into it
        // only afterwards, so on first setup it is false.
        if (  this.crtRegisterManager == null  )
        {
            try
            {
                this.crtRegisterManager = new CRTRegisterManager(debugTarget, this.banksAsTree);
            }
            catch (Exception e)
            {
            	Activator.getDefault().reportException(e);
            	// A constructor failure is reported and leaves the field null, so the method
            	// returns false.
            	this.crtRegisterManager = null;
            }
        }
        if (  this.crtRegisterManager != null    ) {
            return true;
        }
        return false;
    }

    /**
     * @param treeViewer
     * @return true if the viewer was set up
     */
    private boolean initViewer(final IDebugTarget debugTarget, final TreeViewer treeViewer)
    {
    	// Fetch preferences
    	IPreferenceStore store = Activator.getDefault().getPreferenceStore();

    	// Clear table/layout
    	Tree tree = treeViewer.getTree();
    	// The parent composite receives the TreeColumnLayout set further down.
    	Composite treeComp = tree.getParent();

    	TreeColumn[] tc = tree.getColumns();
    	// Old columns and rows are removed so that repeated setup starts from an empty tree.
    	for (int i=0; i<tc.length; i++) tc[i].dispose();
    	tree.removeAll();

        banksAsTree           = store.getBoolean(IViewerConstants.P_BANKS_AS_TREE);
        int regsPerColumn     = 1;
        String[] columnHeader;
        int[] columnWeights;
        // Flat mode: column 0 holds register names and each bank gets its own value column. For
        // example, three banks give four columns with weights 10, 20, 20, 20 once the sign is
        // flipped below. With no banks the method returns false and isActivated stays false.
        if (banksAsTree == false)
        {
            String[] bankNames = crtRegisterManager.getBankNames();
            if  (  bankNames.length == 0  ) {
                return false;
            }
            // The bank count is passed to the content provider as the number of registers per row.
            regsPerColumn = bankNames.length;

            columnHeader = new String[regsPerColumn+1];
            columnWeights = new int[regsPerColumn+1];
            columnProperties = new String[regsPerColumn+1];

            for (int i=0; i<columnHeader.length; i++)
            {
                if (i==0) {
                	// The negative weight is made positive in the column loop, so the name column
                	// ends with half the weight of a bank column.
                	columnWeights[i] = -10;
                	columnHeader[i] = sREGISTER;
                } else {
                	columnWeights[i] = 20;
                	columnHeader[i] = bankNames[i-1];
                }
            	columnProperties[i] = Integer.toString(i);
            }
        }
        // In Banks as tree! (as many columns as requested, maxed at 8 columns)
        else
        {
            // Example: a preference of 3 gives six columns alternating register and value; 12 is
            // capped at 8, giving 16. A preference of 0 gives no columns, and a negative one makes
            // the array allocation throw.
            regsPerColumn     = store.getInt (IViewerConstants.P_REGISTER_COLUMNS);

            regsPerColumn = Math.min(regsPerColumn, iMAX_WIDTH);
            columnHeader = new String[regsPerColumn*2];
            columnWeights = new int[regsPerColumn*2];
            columnProperties = new String[regsPerColumn*2];
            for (int i=0; i<columnHeader.length; i++)
            {
                columnWeights[i] = 1;
                // Odd indices are value columns and even indices are name columns, matching
                // isEditableColumn.
                if ( (i&1) == 1)
                {
                    columnHeader[i] = sVALUE;
                } else
                {
                    columnHeader[i] = sREGISTER;
                }
                columnProperties[i] = Integer.toString(i);
            }
        }

        treeViewer.setColumnProperties(columnProperties);

        // Hook up Tree and add all tree-viewer columns
        // Set column editors where appropriate, add label-provider to display checked state
        TreeColumnLayout layout = new TreeColumnLayout();
        treeComp.setLayout(layout);
        // Tooltip support is required for the label providers' tooltips to be shown.
        ColumnViewerToolTipSupport.enableFor(treeViewer, ToolTip.NO_RECREATE);
        for (int i=0; i<columnHeader.length; i++)
        {
        	TreeViewerColumn tvc = new TreeViewerColumn(treeViewer, SWT.NONE);
    		TreeColumn column = tvc.getColumn();
    		column.setText(columnHeader[i]);
    		column.setMoveable(true);
    		// Starts at 100 pixels; the layout data below also sets 100 as the minimum and lets
    		// the column be resized.
    		column.setWidth(100);

    		// Ensure weight is >0..
    		if (columnWeights[i]<0) columnWeights[i] = -columnWeights[i];

    		layout.setColumnData(column, new ColumnWeightData(columnWeights[i], 100, true));

            // Sets column editors
    		if (this.isEditableColumn(i))
    		{
    			// Editing support gets the column index and this view as callback, so edits can
    			// reach the register manager.
    			tvc.setEditingSupport(new CRTRegisterEditingSupport2(treeViewer, banksAsTree, i, this));
    		}

    		// Label provider with dynamic tooltips
    		tvc.setLabelProvider(new CRTRegisterColumnLabelProvider(treeViewer, this.miSession, debugTarget, i, banksAsTree));
        }

        // Content provider & input
        treeViewer.setContentProvider(new CRTRegisterContentProvider(regsPerColumn, banksAsTree));
        // The manager is the tree input; the content provider splits its registers into rows of
        // regsPerColumn.
        treeViewer.setInput(crtRegisterManager);

        treeViewer.refresh();
        tree.redraw();
        if (tree.getItemCount() > 0) {
            // Scrolls back to the first row after the rebuild.
            tree.showItem(tree.getItem(0));
        }
        return true;
    }


    /**
     * @param column index
     * @return true if column is designed to be editable
     */
    private boolean isEditableColumn(int column)
    {
    	// Reads the banksAsTree field, so it must be called after initViewer has set the mode.
    	// Flat mode: column 0 is not editable and columns 1 and up are; tree mode: column 0 is not
    	// editable, column 1 is.
    	if (this.banksAsTree == false)
    	{
    		return (column>0)?true:false;
    	}
    	return (column&1)==1?true:false;
    }


    public boolean isRunning()
    {
    	IDebugTarget debugTarget = this.getDebugTarget();
    	// Running means there is a target, and it is not disconnected, not suspended and not
    	// terminated. The non-short-circuit | evaluates all three calls.
    	return (debugTarget != null) && !( debugTarget.isDisconnected() |
    			debugTarget.isSuspended()    |
    			debugTarget.isTerminated()  );
    }


    private void jumpToNewRegister(Tree regTree, CRTRegisterManager mgr)
    {
        // Only top-level rows are checked; the first row with a register flagged new becomes the
        // top item and the search stops.
        TreeItem[] items = regTree.getItems();
        for (int i = 0; i < items.length; i++) {
            Object data = items[i].getData();

            if (data instanceof CRTRegister2) {
                if (((CRTRegister2)data).isNew()) {
                    regTree.setTopItem(items[i]);
                    break;
                }
            }
            else if (data instanceof IRegister[]) {
                IRegister[] regs = (IRegister[])data;

                for (int reg = 0; reg < regs.length; reg++) {
                    if (regs[reg] instanceof CRTRegister2) {
                        if (((CRTRegister2)regs[reg]).isNew()) {
                            regTree.setTopItem(items[i]);
                            return;
                        }
                    }
                }
            }
        }
    }

    private String myName()
    {
        return getClass().getName();
    }


	private CRTFormatAction newFormatAction(TreeViewer viewer, String text, boolean formatAll, int format)
	{
		// Every action gets this view as callback, so the manager it formats is the one current
		// when it runs.
		CRTFormatAction action = new CRTFormatAction(viewer, formatAll, format, this);
		action.setText(text);
		return action;
	}

    public void partDeactivated(IWorkbenchPart part) {
        // Memento for this view
        // Must store by the view id. It is possible to have more than one register
        // view open that the same with contributed register views.
        String  id                  = part.getSite().getId();
        // Only deactivation of this view's own part is saved, under the key made in init, so views
        // with other ids keep separate state.
        if (id.equals(this.getSite().getId())) {
            ByteArrayOutputStream   bout        = new ByteArrayOutputStream();
            OutputStreamWriter      writer      = new OutputStreamWriter(bout);

            try {
                // saveViewerState adds nothing, so only the empty root element is written.
                XMLMemento  memento = XMLMemento.createWriteRoot("VariablesViewMemento"); //$NON-NLS-1$

                // Now we are saving the state of this viewer
                this.saveViewerState(memento);
                memento.save(writer);

                IPreferenceStore    store = Activator.getDefault().getPreferenceStore();
                String              xmlString = bout.toString();

                // putValue stores the string without sending a property-change event.
                store.putValue(this.PREF_STATE_MEMENTO, xmlString);
            }
            catch (IOException e) {
                // Do nothing
            }
            finally {
                try {
                    writer.close();
                    bout.close();
                }
                catch (IOException e) {
                    // Do nothing
                }
            }
        }

        // The base class is told about every deactivation, whether or not state was saved.
        super.partDeactivated(part);
    }

    // No state to save
    public void saveViewerState(IMemento memento) {
    }

	public void showViewer()
	{
	    super.showViewer();
	}

    /**
     * Nothing happens until a manager exists. The manager fetches current values; a changed
     * register set resets the input and scrolls to the new register, otherwise only the labels are
     * refreshed.
     */
    private void update(IDebugTarget debugTarget) {

        // Setup the register manager to process the registers

        if (this.crtRegisterManager != null) {
            this.crtRegisterManager.update(debugTarget);

            if (this.crtRegisterManager.haveRegistersChanged()) {
                this.doInputChange(this.crtRegisterManager);
            }
            else {
                this.doRefresh();
            }
        }
    }
}

/////~ EOF

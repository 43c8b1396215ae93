/*
 * Draws the chip package for a peripheral memory block and keeps its pin values current. During
 * init it finds a pin definition file for the launch's chip and builds a PinDatabase from it.
 * createControl then wraps a ChipView in a ScrolledComposite. Pin values are re-read from the
 * register group on an explicit refresh, when the synchronization service reports a new selected
 * address, and on debug SUSPEND events or CHANGE events for this block. init must run before
 * createControl, and dispose removes both listeners that createControl adds.
 */
package com.fenvavio.trueview.render.chipview;

import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.memory.PeripheralMemoryBlockExtension;
import com.fenvavio.trueview.memory.peripheral.PeripheralDatabase;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegisterGroup;
import com.fenvavio.trueview.render.ICRTPeripheralViewCallback;
import com.fenvavio.utils.gui.ILinkToolTipListener;
import com.fenvavio.utils.xmlparser.IXMLElement;

import java.math.BigInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.ui.memory.AbstractMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingSynchronizationService;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.progress.UIJob;

/**
 * Memory rendering that draws the chip package for the PCB peripheral node
 */
public class ChipRendering extends AbstractMemoryRendering implements IPropertyChangeListener, ILinkToolTipListener,
		ICRTPeripheralViewCallback {

	public static final String sVOLATILE_IMAGE = "volatile";
	public static final String sFILTER_IMAGE = "filter";
	public static final String sREMOVE_FILTER_IMAGE = "filter_rem";
	public static final String sSAVE_IMAGE = "save";

	/**
	 * Set only in init, and only for a PeripheralMemoryBlockExtension; otherwise it stays null and
	 * buildContent reports "No data".
	 */
	private PeripheralRegisterGroup group;
	/**
	 * Stays null when no package file name can be resolved or PinDatabase construction throws;
	 * ChipView then adds no paint listener.
	 */
	private PinDatabase pinsDatabase;

	/**
	 * Created in createControl and removed again in dispose.
	 */
	private IDebugEventSetListener debugEventListener;

	private IMemoryBlockExtension memoryBlock;

	/**
	 * Created in createControl; getControl and refresh dereference it, so neither can run before
	 * createControl.
	 */
	private ChipView chipView;

	public ChipRendering(String renderingId) {
		super(renderingId);
	}

	private void addPopupMenu(IMenuListener menuListener) {
		MenuManager menuMgr = getPopupMenuManager();
		menuMgr.addMenuListener(menuListener);
	}

	private void addToSyncService() {
		IMemoryRenderingSynchronizationService service = getMemoryRenderingContainer().getMemoryRenderingSite()
				.getSynchronizationService();
		// With no service, this rendering never receives selected-address changes.
		if (service != null) {
			service.addPropertyChangeListener(this, new String[] { "selectedAddress" });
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
	 * Build up the text buffer contents from the incoming register data
	 * 
	 * @return A String representation of the data
	 */
	protected String buildContent() {
		StringBuilder sb = new StringBuilder();
		if (group != null) {
			try {
				String name = group.getName();
				// The match ignores case, so a group named "Pcb" is accepted.
				if (name.equalsIgnoreCase("pcb")) {
					if (pinsDatabase == null) {
						sb.append("No pins definition found");
					} else {
						buildContentFromPackage(sb);
					}
				} else {
					sb.append(name);
					sb.append(" is not a PCB");
				}
			} catch (Exception e) {
				Activator.getDefault().reportException(e);
			}
		} else {
			sb.append("No data");
		}
		return sb.toString();
	}

	/**
	 * Appends one line per pin as name[index]=value, where the index is zero-based: a pin built as
	 * pin 4 named TXD0 with value 1 gives "TXD0[3]=1". The "=value" part is left out when the
	 * value is null.
	 */
	private void buildContentFromPackage(StringBuilder sb) {
		// Update the values on all the pins
		pinsDatabase.update(group);

		// Turn these into a list for the text display
		Pin[] pins = pinsDatabase.getPins();
		for (int i = 0; i < pins.length; i++) {
			Pin pin = pins[i];
			sb.append(pin.getName());
			sb.append('[');
			sb.append(pin.getPin());
			sb.append(']');
			String value = pin.getValue();
			if (value != null) {
				sb.append('=');
				sb.append(value);
			}
			sb.append('\n');
		}
	}

	/**
	 * Resolves the package file name. It prefers the "package" property of the first matching
	 * info-list entry; if that is absent and the chip name starts with "LPC17", the name becomes
	 * "<family>_pkg.xml". With no usable family entry this is "LPC17xx_pkg.xml". Any other chip
	 * leaves pinsDatabase untouched.
	 */
	private void buildPinsdatabase(IMemoryBlock block) {
		PeripheralDatabase pd = PeripheralDatabase.getPeripheralDatabase(block.getLaunch());
		if (pd != null) {
			InfolistDB idb = pd.getInfolistDB();
			if (idb != null) {
				Object[] objects = idb.getInfoList();
				// Only the first match is used, and only when it is an XMLPeripheral.
				Object[] infos = IXMLElement.findType(objects, 20);
				if (infos.length > 0 && infos[0] instanceof XMLPeripheral) {
					XMLPeripheral info = (XMLPeripheral) infos[0];
					String chip = info.getName();
					String pinsXML = info.getProperty("package");
					if (pinsXML == null) {
						if (chip.startsWith("LPC17")) {
							// Lookup the chip features
							String familyName = "LPC17xx";
							// The family is looked up in the whole info list.
							Object[] families = IXMLElement.findType(objects, 11);
							if (families.length > 0 && families[0] instanceof XMLPeripheral) {
								XMLPeripheral family = (XMLPeripheral) families[0];
								String name = family.getName();
								// A blank family name falls back to the "characters" property; if
								// that is empty too, the LPC17xx default is kept.
								if (name == null || name.trim().isEmpty()) {
									name = family.getProperty("characters");
								}
								if (name != null && name.length() > 0) {
									familyName = name;
								}
							}
							pinsXML = familyName + "_pkg.xml";
						}
					}
					try {
						if (pinsXML != null) {
							pinsDatabase = new PinDatabase(pinsXML, chip);
						}
					} catch (Exception e) {
						Activator.getDefault().reportException(e);
					}
				}
			}
		}
	}

	protected void createActions() {
	}

	/**
	 * Create SWT control.
	 * 
	 * @see org.eclipse.debug.ui.memory.IMemoryRendering#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public Control createControl(Composite comp) {
		ScrolledComposite sc = new ScrolledComposite(comp, SWT.H_SCROLL | SWT.V_SCROLL);
		sc.setLayout(new FillLayout());
		// Steps are 16 pixels per line and 64 per page; the wheel listener below reuses the
		// vertical line step.
		sc.getVerticalBar().setIncrement(16);
		sc.getVerticalBar().setPageIncrement(64);
		sc.getHorizontalBar().setIncrement(16);
		sc.getHorizontalBar().setPageIncrement(64);

		Listener activateListener = new Listener() {
			public void handleEvent(Event e) {
				sc.setFocus();
			}
		};
		sc.addListener(SWT.Activate, activateListener);

		Listener mouseWheelListener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.MouseWheel:
					// A positive wheel count scrolls up by one increment, anything else scrolls
					// down. For example, an origin y of 100 with count 3 becomes 84.
					int direction = event.count > 0 ? -1 : 1;
					if (direction > 0) {
						sc.setOrigin(sc.getOrigin().x, sc.getOrigin().y + sc.getVerticalBar().getIncrement());
					} else {
						sc.setOrigin(sc.getOrigin().x, sc.getOrigin().y - sc.getVerticalBar().getIncrement());
					}
					break;
				}
			}
		};
		sc.addListener(SWT.MouseWheel, mouseWheelListener);

		// Gets whatever pin database init left, possibly null; it must exist before getControl is
		// called on the next line.
		chipView = new ChipView(sc, pinsDatabase);
		sc.setContent(getControl());
		// The minimum size comes from ChipView's fixed 1000x1000 suggestion; past that, the
		// content expands to fill the viewport.
		sc.setMinSize(chipView.getSize().x, chipView.getSize().y);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);

		createPopupMenu(getControl());
		createActions();

		IMenuListener menuListener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr) {
				fillContextMenu(mgr);
			}
		};
		addPopupMenu(menuListener);

		// The debug listener is registered before the first refresh, so a suspend during setup
		// still triggers a redraw.
		createRenderingUpdater();

		refresh();

		addToSyncService();
		return sc;
	}

	private void createRenderingUpdater() {
		// Register a listener for debugging events
		debugEventListener = new IDebugEventSetListener() {
			/**
			 * Refresh the memory display to show modified bytes
			 * 
			 * @param events
			 *            An array of modifications
			 */
			public void handleDebugEvents(DebugEvent[] events) {
				for (int i = 0; i < events.length; i++) {
					// A SUSPEND from any source qualifies, but a CHANGE only when this rendering's
					// memory block is its source. Each qualifying event in a batch schedules its
					// own job.
					if ((events[i].getKind() == DebugEvent.SUSPEND)
							|| ((events[i].getKind() == DebugEvent.CHANGE) && (events[i].getSource() == getMemoryBlock()))) {
						// Create a job to refresh the current memory rendering
						// in the UI
						// thread
						UIJob job = new UIJob(this.getClass().getSimpleName() + "#refresh") {
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								// Refresh the memory display
								if (pinsDatabase != null) {
									// Repeats refresh() inside the job because redrawing the
									// canvas has to happen on the UI thread.
									pinsDatabase.update(group);
								}
								chipView.refresh();
								return Status.OK_STATUS;
							}
						};
						// A system job, so it is not shown in the progress UI.
						job.setSystem(true);
						job.schedule();
					}
				}
			}
		};
		// Add the listener to debug events
		DebugPlugin.getDefault().addDebugEventListener(debugEventListener);
	}

	public String decorateLabel(String label) {
		return label;
	}

	@Override
	public void dispose() {
		// Listeners are detached before super.dispose so that no callback reaches a disposed
		// rendering.
		removeFromSyncService();

		DebugPlugin.getDefault().removeDebugEventListener(debugEventListener);

		super.dispose();
	}

	/**
	 * Do context menu population.
	 * 
	 * @param menu
	 *            the context menu.
	 */
	protected void fillContextMenu(IMenuManager menu) {
		// no-op
	}

	public Control getControl() {
		return chipView.getControl();
	}

	public Image getImage() {
		return Activator.getDefault().getImage(PeripheralDatabase.getInstanceTypeName(PeripheralDatabase.PERIPHERAL_INSTANCE));
	}

	@Override
	public void init(IMemoryRenderingContainer container, IMemoryBlock block) {
		// Blocks of any other type leave group and pinsDatabase null.
		if (block instanceof IMemoryBlockExtension) {
			this.memoryBlock = (IMemoryBlockExtension) block;
			if (memoryBlock instanceof PeripheralMemoryBlockExtension) {
				group = ((PeripheralMemoryBlockExtension) memoryBlock).getPeripheralRegisters();
				buildPinsdatabase(block);
			}
		}
		// Runs after the fields are set, so the state is in place for createControl.
		super.init(container, block);
	}

	/**
	 * Indicate whether the processor core is running
	 * 
	 * @return true if running, false if stopped
	 */
	@Override
	public boolean isRunning() {
		IDebugTarget debugTarget = getMemoryBlock().getDebugTarget();
		// Reports running only when the target is connected, not suspended and not terminated.
		return !(debugTarget.isDisconnected() | debugTarget.isSuspended() | debugTarget.isTerminated());
	}

	/**
	 * Handle a tooltip link text selection by tracing it
	 */
	public void linkSelected(String text) {
		Activator.getDefault().trace(text);
	}

	private void notifyVisible(boolean visible) {
	}

	/* From IPropertyChangeListener - Called when the selected address changes */
	public void propertyChange(PropertyChangeEvent event) {
		// Ignores events that this rendering published itself.
		if (event.getSource() == this) {
			return;
		}
		if (event.getProperty().equals("selectedAddress")) {
			// The address is only traced; refresh redraws every pin no matter which address was
			// chosen.
			if (event.getNewValue() instanceof BigInteger) {
				BigInteger address = (BigInteger) event.getNewValue();
				Activator.getDefault().trace("Selected:" + address.toString());
				refresh();
			}
		}
	}

	public void refresh() {
		// With no pin database the values are not updated, but the canvas is still redrawn.
		if (pinsDatabase != null) {
			pinsDatabase.update(group);
		}
		chipView.refresh();
	}

	private void removeFromSyncService() {
		IMemoryRenderingSynchronizationService service = getMemoryRenderingContainer().getMemoryRenderingSite()
				.getSynchronizationService();
		if (service != null) {
			service.removePropertyChangeListener(this);
		}
	}
}

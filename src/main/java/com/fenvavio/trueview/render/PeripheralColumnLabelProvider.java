/*
 * Supplies the text, image, colours, font and tooltip for one column of the peripheral register
 * tree, with the column chosen by the columnType given at construction. getText dispatches on the
 * element kind (register group or register) and on a column constant, and getImage and
 * getToolTipText reuse it with other column constants to build their output. Background colour and
 * tooltip state both come from the disabled, read-only, write-only, volatile and changed flags.
 * Colours are read from the current workbench theme, and the provider listens for theme changes
 * until dispose is called, reloading colours and refreshing the viewer when they change.
 */
package com.fenvavio.trueview.render;

import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.memory.peripheral.PeripheralEnumeration;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegister;
import com.fenvavio.trueview.memory.peripheral.PeripheralRegisterGroup;
import com.fenvavio.trueview.render.helpers.ITrueViewColors;
import com.fenvavio.utils.general.Utils;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

public class PeripheralColumnLabelProvider extends ColumnLabelProvider implements IPropertyChangeListener {
	/** Column: show the value */
    public static final int iVALUE = 0;
    /** Column: show the image */
    public static final int iIMAGE = 1;
    /** Column: show the address */
    public static final int iADDRESS = 2;
    /** Column: show the description */
    public static final int iDESCRIPTION = 3;
    /** Column: show the size  */
    public static final int iSIZE = 4;
    /** Column: show the register name */
    public static final int iREGISTER = 5;
    /** Column: show the offset */
    public static final int iOFFSET = 6;
    /** Column: show the type */
    public static final int iTYPE = 7;
    
	private static Font monospaceFont;
    private static final String sDISABLED = Messages.getString("PeripheralColumnLabelProvider.0"); //$NON-NLS-1$
    private static final String sERROR = "<error>"; //$NON-NLS-1$
    private static final String sOFFSET = Messages.getString("PeripheralColumnLabelProvider.4"); //$NON-NLS-1$
    private static final String sREADONLY = Messages.getString("PeripheralColumnLabelProvider.1"); //$NON-NLS-1$
    private static final String sSIZE = Messages.getString("PeripheralColumnLabelProvider.3"); //$NON-NLS-1$
    private static final String sVOLATILE = Messages.getString("PeripheralColumnLabelProvider.2"); //$NON-NLS-1$
    private static final String sWRITEONLY = Messages.getString("PeripheralColumnLabelProvider.5"); //$NON-NLS-1$

	private Color clrDISABLED;
	private Color clrREADONLY;
	private Color clrCHANGED;
	private Color clrFOREGROUND;
	private Color clrVOLATILE_FOREGROUND;
	private Color clrVOLATILE_BACKGROUND;
	private Color clr_WRITEONLY_BACKGROUND;
	private final String EMPTY_STRING = ""; //$NON-NLS-1$
	/**
	 * Fixed at construction, so a viewer needs one provider per column, each with its own column
	 * constant.
	 */
	private int columnType; // iVALUE, iIMAGE, iADDRESS, iDESCRIPTION, iSIZE, iREGISTER, iOFFSET, iTYPE
	/**
	 * Kept only so a theme colour change can refresh the whole tree.
	 */
	private TreeViewer viewer;

	/**
	 * Registers itself with the theme manager before loading colours; dispose must be called to
	 * remove that listener.
	 */
	public PeripheralColumnLabelProvider(TreeViewer viewer, IMemoryBlockExtension memoryBlock, int columnType) {
		super();
		this.viewer = viewer;
		this.columnType = columnType;
		IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
		themeManager.addPropertyChangeListener(this);
		setupColors();
	}

	/**
	 * Appends prefix and text, putting ", " in front only when the builder already holds text;
	 * null or blank text adds nothing, prefix included. For example, "uint32" plus prefix sOFFSET
	 * and text "0x4" becomes "uint32, " followed by sOFFSET and "0x4".
	 */
	private void appendText(StringBuilder sb, String prefix, String text) {
		if (text == null || text.trim().length() == 0) {
			return;
		}
		if (sb.length() > 0) {
			sb.append(", ");  //$NON-NLS-1$
		}
		sb.append(prefix);
		sb.append(text);
	}

	public void dispose() {
		IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
		themeManager.removePropertyChangeListener(this);
	}

	@Override
	public Color getBackground(Object element) {
		Color color = null;
		boolean readOnly = false;
		boolean changed = false;
		boolean disabled = false;
		boolean isVolatile = false;
		boolean writeOnly = false;
		// If a DebugException is thrown part way through, the flags already read keep their values
		// and the rest stay false.
		if (element instanceof IRegister) {
			try {
				if (element instanceof PeripheralRegister) {
					readOnly = !((IRegister)element).supportsValueModification();
					changed = ((IRegister)element).hasValueChanged();
					disabled = ((PeripheralRegister)element).isDisabled();
					isVolatile = ((PeripheralRegister)element).isVolatile();
					writeOnly = ((PeripheralRegister)element).isWriteOnly();
				}
				else if (element instanceof PeripheralRegisterGroup) {
					disabled = ((PeripheralRegisterGroup)element).isDisabled();
				}
			}
			catch (DebugException e) {
			}
		}
		// Priority is disabled, then write-only, then read-only, then volatile, so a disabled
		// register gets the disabled colour whatever else is set.
		if (disabled) {
			color = clrDISABLED;
		}
		else {
			if (writeOnly) {
				color = clr_WRITEONLY_BACKGROUND;
			}
			else if (readOnly) {
				color = clrREADONLY;
			}
			else if (isVolatile) {
				color = clrVOLATILE_BACKGROUND;
			}
			// The changed colour replaces the state colour only in the value column and never for
			// write-only registers. A read-only register whose value changed is therefore
			// clrCHANGED in the value column and clrREADONLY in every other column.
			if (!writeOnly && changed && (columnType == iVALUE)) {
				if (color == clrREADONLY) {
					if (columnType == iVALUE) {
						color = clrCHANGED;					
					}
				}
				else {
					color = clrCHANGED;					
				}
			}
		}
		// With no state colour chosen, the default background from ColumnLabelProvider is used.
		return ((color == null) ? super.getBackground(element) : color);
	}

	@Override
	public Font getFont(Object element) {
		// Only the value column gets the static font field; every other column returns null.
		if (columnType == iVALUE) {
			return monospaceFont;
		}
		return null;
	}

	@Override
	public Color getForeground(Object element) {
		Color color = clrFOREGROUND;
		if (element instanceof IRegister) {
			if (element instanceof PeripheralRegister) {
				boolean isVolatile = ((PeripheralRegister)element).isVolatile();
				if (isVolatile) {
					color = clrVOLATILE_FOREGROUND;
				}
			}
		}
		return color;
	}

	@Override
	public Image getImage(Object element) {
		// Only the register-name column shows an icon; its key is the element's image name,
		// resolved through the plugin activator.
		if (columnType == iREGISTER) {
			String img = getText(element, iIMAGE);
			return Activator.getDefault().getImage(img);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Disabled and read-only are exclusive, and so are write-only and volatile, so a register can
	 * contribute two messages. They are appended with no separator between them.
	 */
	public String getStateText(Object element) {
		StringBuilder state = new StringBuilder();
	   	if (element instanceof PeripheralRegisterGroup) {
			PeripheralRegisterGroup group = (PeripheralRegisterGroup)element;
			if (group.isDisabled()) {
				state.append(sDISABLED);
			}
			else if (!group.supportsValueModification()) {
				state.append(sREADONLY);
			}
		}
	   	else if (element instanceof PeripheralRegister) {
	  		PeripheralRegister reg = (PeripheralRegister)element;
			if (reg.isDisabled()) {
				state.append(sDISABLED);
			}
			else if (!reg.supportsValueModification()) {
				state.append(sREADONLY);
			}
			if (reg.isWriteOnly()) {
				state.append(sWRITEONLY);
			}
			else if (reg.isVolatile()) {
				state.append(sVOLATILE);
			}
		}
		return state.toString();
	}

	@Override
	public String getText(Object element) {
		// Groups are tested before registers; any other element type gets null text.
		if (element instanceof PeripheralRegisterGroup) {
			return getText((PeripheralRegisterGroup)element, columnType);
		}
		else if (element instanceof PeripheralRegister) {
			return getText((PeripheralRegister)element, columnType);
		}
		return null;
	}
	
	public String getText(Object element, int type) {
		if (element instanceof PeripheralRegisterGroup) {
			return getText((PeripheralRegisterGroup)element, type);
		}
		else if (element instanceof PeripheralRegister) {
			return getText((PeripheralRegister)element, type);
		}
		return null;
	}

	public String getText(PeripheralRegister register, int type) {
		switch (type) {
			case iVALUE:
		    	// Write-only registers show a placeholder instead of their value string.
		    	if (register.isWriteOnly()) {
		    		return "<writeonly>";
		    	}
				return register.getValueString();
			case iIMAGE:
				return register.getImageName();
			case iADDRESS:
				return register.getAddress();
			case iDESCRIPTION:
		    	return register.getDescription();
			case iSIZE:
		    	return register.getSize();
			case iREGISTER:
				try {
					return register.getName();
				}
				catch (DebugException e) {
					return null;
				}
			case iOFFSET:
		    	if (register.isField()) {
		    		return null;	// no offset shown for fields
		    	}
		    	return register.getOffset();
			case iTYPE:
		    	return register.getType();
			default:
				// An unknown column constant yields the error marker followed by the number, for
				// example "<error>9".
				return sERROR + type;
		}
	}

	public String getText(PeripheralRegisterGroup group, int type) {
		switch (type) {
			case iVALUE:
				return null;
			case iIMAGE:
				return group.getImageName();
			case iADDRESS:
				return group.getAddress();
			case iDESCRIPTION:
				String desc = group.getDescription();
				// A disabled group with a message gets it appended, producing "desc [Error:
				// message]".
				if (group.isDisabled()) {
					String message = group.getDisabledMessage();
					if (message != null) {
						desc = String.format("%s [Error: %s]", desc, message); //$NON-NLS-1$
					}
				}
				return desc;
			case iSIZE:
				return group.getSize();
			case iREGISTER:
				try {
					return group.getName();
				}
				catch (DebugException e) {
					return null;
				}
			case iOFFSET:
				return group.getOffset();
			case iTYPE:
				return group.getType();
			default:
				return sERROR + type;
		}
	}

    @Override
	public String getToolTipText(Object element) {
		String state = getStateText(element);
		StringBuilder tooltip = new StringBuilder();
		// Content depends on the column, and the element's state text is always appended last.
		switch (columnType) {
			case iREGISTER:	// register name
				String description = getText(element, iDESCRIPTION);
				tooltip.append(description);
				break;
			case iVALUE:	// value
			    // show enumeration description if exists
				if (element instanceof PeripheralRegister) {
					PeripheralRegister pr = (PeripheralRegister)element;
					if (pr.isEnumeration()) {
						PeripheralEnumeration penum = pr.getEnumeration();
						try {
							appendText(tooltip, EMPTY_STRING, penum.getEnumerationDescription(getText(element, iVALUE)));
							break;
						}
						catch (Exception e1) {
						}
					}
				}
			case iIMAGE:	// image name
			case iSIZE:	// size
			case iDESCRIPTION:	// description
			default:
				appendText(tooltip, EMPTY_STRING, getText(element));
				break;
			// The address tooltip combines the type, then the offset and the size, each with its
			// label prefix; a field has no offset, so that part is skipped.
			case iADDRESS: // Address
				String datatype = getText(element, iTYPE);
				tooltip.append(datatype);
				String offset = getText(element, iOFFSET);
				appendText(tooltip, sOFFSET, offset);
				String size = getText(element, iSIZE);
				appendText(tooltip, sSIZE, size);
				break;
		}
		appendText(tooltip, EMPTY_STRING, state);
	    // An empty tooltip becomes null, which suppresses it; otherwise the text is wrapped with
	    // width 100.
	    if (tooltip.length() == 0) {
	    	return null;
	    }
		return Utils.wrapText(tooltip.toString(), 100);
	}
	
	public void propertyChange(PropertyChangeEvent event) {
		String property = event.getProperty();
		// Only theme keys under the colour base prefix trigger a colour reload and a full tree
		// refresh.
		if (property.startsWith(ITrueViewColors.COLOR_THEME_BASE)) {
			setupColors();
			viewer.refresh();
		}
	}

	/** Set up the colors */
	private void setupColors() {
		IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
		ITheme currentTheme = themeManager.getCurrentTheme();
		ColorRegistry colorRegistry = currentTheme.getColorRegistry();
		clrFOREGROUND = colorRegistry.get(ITrueViewColors.CLR_FOREGROUND);
		clrREADONLY = colorRegistry.get(ITrueViewColors.CLR_READONLY);
		clrCHANGED = colorRegistry.get(ITrueViewColors.CLR_CHANGED);
		clrVOLATILE_FOREGROUND = colorRegistry.get(ITrueViewColors.CLR_VOLATILE_FOREGROUND);
		clr_WRITEONLY_BACKGROUND = colorRegistry.get(ITrueViewColors.CLR_WRITEONLY);
		// Windows versions other than XP use a separate disabled colour key.
		if (Utils.isWindows() && !Utils.isWindowsXP()) {
			clrDISABLED = colorRegistry.get(ITrueViewColors.CLR_DISABLED_VISTA);
		}
		else {
			clrDISABLED = colorRegistry.get(ITrueViewColors.CLR_DISABLED);
		}
		monospaceFont = null;
	}
}

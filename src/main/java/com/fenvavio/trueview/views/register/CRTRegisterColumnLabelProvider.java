/*
 * Supplies the text, tooltip, image, font and colors for one column of the register tree, whose
 * rows are register groups, single registers, or arrays of registers holding one register per
 * bank. Each public getter passes the fixed column index to a private helper. getRegisterIndex and
 * isValueColumn turn that index into a register slot and a name-or-value role, and both depend on
 * banksAsTree. Colors come from the workbench theme's color registry and are reloaded when a theme
 * property under the trueview colors prefix changes, after which the viewer is refreshed. Value
 * tooltips can ask the debugger session, through MI commands, for the symbol and source line at
 * the register's value. dispose must be called to unregister from the theme manager.
 */
package com.fenvavio.trueview.views.register;

import com.fenvavio.ctrlcenter.misc.CLIInfoLine2;
import com.fenvavio.ctrlcenter.misc.CLIInfoLineInfo2;
import com.fenvavio.ctrlcenter.misc.CLIInfoSymbol;
import com.fenvavio.ctrlcenter.misc.CLIInfoSymbolInfo;
import com.fenvavio.ctrlcenter.misc.CRTEmbeddedCommandFactory;
import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.views.register.registers2.CRTRegister2;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterGroup2;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterUtils;
import com.fenvavio.utils.general.Utils;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.Command;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.cdt.debug.mi.core.output.MIInfo;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

/**
 * Labels one column of the register tree. The column index is passed in, so each column
 * needs its own instance. Colors, the bold font and the images are static and shared by all
 * instances, so the newest construction or theme change sets them for every column.
 */
public class CRTRegisterColumnLabelProvider extends ColumnLabelProvider implements IPropertyChangeListener {
  
  private static Color    clrBACKGROUND;
  private static Font     BOLDFONT;
  private static Color    clrCHANGED;
  private static Color    clrFOREGROUND;
  private static Image    GROUP_IMAGE;
  /**
   * In tree mode the columns come in name/value pairs, so dividing a column index by this gives
   * the register slot and the remainder picks name (0) or value (1).
   */
  private static final int iREG_VALUE_PAIR = 2;
  private static Color    clrNEW;
  private static Color    clrREADONLY;
  private static Color    clrACTIVE;
  private static Image    REGISTER_IMAGE;
  
  /**
   * False means column 0 holds names and each later column holds one bank's value. True means the
   * columns alternate name, value, name, value.
   */
  private boolean         banksAsTree = false;
  private int             column;
  /**
   * Used to post symbol and line queries. The constructor calls getCommandFactory on it, so it
   * must be non-null.
   */
  private MISession       miSession;
  /**
   * Stays null unless the given target is a CDebugTarget, and in that case getAdditionalInfo adds
   * nothing.
   */
  private CDebugTarget    cDebugTarget;
  /**
   * Stays null unless the session's factory is the embedded subtype, and in that case
   * getAdditionalInfo returns an empty string.
   */
  private CRTEmbeddedCommandFactory commandFactory;
  private TreeViewer      viewer;
  
  public CRTRegisterColumnLabelProvider(TreeViewer viewer, MISession miSession, IDebugTarget cDebugTarget, int column, boolean banksAsTree) {
    // Static resources are reloaded on every construction. The bold font is looked up by the name
    // of the default font's first FontData entry.
    setupColors();
    FontRegistry fontReg = JFaceResources.getFontRegistry();
    Font font = JFaceResources.getDefaultFont();
    FontData[] fontData = font.getFontData();
    BOLDFONT = fontReg.getBold(fontData[0].getName());
    GROUP_IMAGE = Activator.getDefault().getImage("regbank");
    REGISTER_IMAGE = Activator.getDefault().getImage("corereg");
    
    this.viewer = viewer;
    this.banksAsTree = banksAsTree;
    this.column = column;
    this.miSession = miSession;
    
    CommandFactory cf = miSession.getCommandFactory();
    if (cf instanceof CRTEmbeddedCommandFactory) {
      commandFactory = (CRTEmbeddedCommandFactory)cf;
    }
    if (cDebugTarget instanceof CDebugTarget) {
      this.cDebugTarget = (CDebugTarget) cDebugTarget;
    }
    // Registers for theme changes. dispose removes the registration.
    IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
    themeManager.addPropertyChangeListener(this);
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.LabelProvider#dispose()
   */
  @Override
  public void dispose() {
    // Without this removal the theme manager would keep this instance and keep calling
    // propertyChange on it after the view is gone.
    IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
    themeManager.removePropertyChangeListener(this);
  }
  
  /**
   * Gets the additional info.
   * 
   * @return the additional info
   */
  private String getAdditionalInfo(IRegister reg) {
    // Builds extra tooltip lines for the address equal to the register's value: the symbol name,
    // then "File:name(line)". Each part starts with a newline. The result is empty when there is
    // no session or factory, the value is not numeric, the target is not suspended, or a lookup
    // fails.
    StringBuilder sb = new StringBuilder();
    if ((miSession != null) && (commandFactory != null)) {
      try {
        // Get the symbol name at this location...
        IValue value = reg.getValue();
        if (value != null) {
          String address = value.getValueString();
          try {
            // Check that this is a numeric address.
            @SuppressWarnings("unused")
            Long decodedAddr = Long.decode(address);
            // Symbol and line queries are sent only while the target is suspended.
            if (cDebugTarget != null && cDebugTarget.isSuspended()) {
              // Get symbol from address
              CLIInfoSymbol info = commandFactory.createCLIInfoSymbol(address);
              MIInfo miInfo = post(info);
              if (miInfo instanceof CLIInfoSymbolInfo) {
                CLIInfoSymbolInfo symbolInfo = (CLIInfoSymbolInfo) miInfo;
                String symInfo = symbolInfo.getInfoSymbol();
                if (symInfo != null) {
                  sb.append('\n');
                  sb.append(symInfo);
                }
              }

              // Get line information from address
              IAddress addr = cDebugTarget.getAddressFactory().createAddress(address);
              CLIInfoLine2 line = commandFactory.createCLIInfoLine2(addr);
              miInfo = post(line);
              if (miInfo instanceof CLIInfoLineInfo2) {
                CLIInfoLineInfo2 lineInfo = (CLIInfoLineInfo2) miInfo;
                String fileName = lineInfo.getFileName();
                if (fileName != null) {
                  sb.append('\n');
                  sb.append("File:");
                  sb.append(lineInfo.getFileName());
                  sb.append('(');
                  sb.append(lineInfo.getLineNumber());
                  sb.append(')');
                }
              }
            }
          } catch (NumberFormatException e) {
            // Expected if this is not an address.
          }
        }
      } catch (Exception e1) {
        // Any other failure is traced, and whatever text was already built is still returned.
        Activator.getDefault().trace(e1);
      }
    }
    return sb.toString();
  }
  
  /**
   * Gets the background color of the register.
   * 
   * @param reg the register
   * @param columnIndex the column index
   * 
   * @return the background color
   */
  private Color getBackground(IRegister reg, int columnIndex) {
    // Later checks override earlier ones: read-only, then changed (value columns only), then new
    // (any column). A new, changed, writable register therefore gets clrNEW.
    Color back = CRTRegisterColumnLabelProvider.clrBACKGROUND;
    if(isValueColumn(columnIndex)) {
      if(!reg.supportsValueModification()) {
        back = CRTRegisterColumnLabelProvider.clrREADONLY;
      }
      if(hasValueChanged(reg)) {
        back = CRTRegisterColumnLabelProvider.clrCHANGED;
      }
    }
    if(isNew(reg)) {
      back = CRTRegisterColumnLabelProvider.clrNEW;
    }
    return back;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.viewers.CellLabelProvider#getBackground(java.lang.Object)
   */
  @Override
  public Color getBackground(Object element) {
    return getBackground(element, column);
  }
  
  /**
   * Gets the background color of the element.
   * 
   * @param element the element
   * @param columnIndex the column index
   * 
   * @return the background color
   */
  private Color getBackground(Object element, int columnIndex) {
    // For array rows, a slot past the end keeps the default background, and a null slot (the
    // register is absent in that bank) is shown in the read-only color.
    Color back = CRTRegisterColumnLabelProvider.clrBACKGROUND;
    if(element instanceof IRegister) {
      IRegister reg = (IRegister) element;
      back = getBackground(reg, columnIndex);
    }
    else if(element instanceof IRegister[]) {
      IRegister[] regList = (IRegister[])element;
      int regIndex = getRegisterIndex(columnIndex);
      if(regIndex < regList.length) {
        IRegister reg = regList[regIndex];
        if(reg != null) {
          back = getBackground(reg, columnIndex);
        }
        else {
          back = CRTRegisterColumnLabelProvider.clrREADONLY;
        }
      }
    }
    
    // The active color is used only when no other color was chosen. The check compares the
    // registry's Color objects by identity.
    if(back == CRTRegisterColumnLabelProvider.clrBACKGROUND && isActive(element, columnIndex)) {
      back = CRTRegisterColumnLabelProvider.clrACTIVE;
    }

    return back;
  }

  
  /**
   * Gets the image.
   * 
   * @param element
   *          the element
   * @return the image
   */
  private Image getColumnImage(Object element, int columnIndex) {
    // Values always return null.
    if(isValueColumn(columnIndex)) {
      // Value cells never show an image, so every later branch deals with a name column.
      return null;
    }
    
    int regIndex = getRegisterIndex(columnIndex);
    if(element instanceof IRegisterGroup) {
      // In both layouts only the first name column maps to slot 0, so a group shows its icon in
      // column 0 only.
      if(regIndex < 1) {
        return CRTRegisterColumnLabelProvider.GROUP_IMAGE;
      }
    } else
    if(element instanceof IRegister) {
      if(!isValueColumn(columnIndex)) {
        return CRTRegisterColumnLabelProvider.REGISTER_IMAGE;
      }
    } else
    if(element instanceof IRegister[]) {
      IRegister[] regList = (IRegister[])element;
      // The icon is drawn only when this bank actually has the register.
      if(regIndex < regList.length && regList[regIndex] != null) {
        if(!isValueColumn(columnIndex)) {
          return CRTRegisterColumnLabelProvider.REGISTER_IMAGE;
        }
      }
    }
    return null;
  }
  
  /**
   * Register rows show a name or a formatted value, groups show their name only in column 0, and
   * array rows pick their slot. For example, in bank mode column 3 of an array row shows slot 2's
   * formatted value. Anything else gives null.
   */
  private String getColumnText(Object element, int columnIndex) {
    boolean isValue = isValueColumn(columnIndex);
    if(element instanceof IRegister) {
      IRegister reg = (IRegister) element;
      return getNameValue(reg, isValue);
    }
    else
      if(element instanceof IRegisterGroup) {
        if(columnIndex == 0) {
          IRegisterGroup regGroup = (IRegisterGroup) element;
          return getName(regGroup);
        }
      }
      else
        if(element instanceof IRegister[]) {
          IRegister[] regList = (IRegister[])element;
          int regIndex = getRegisterIndex(columnIndex);
          if(regIndex < regList.length) {
            IRegister reg = regList[regIndex];
            if(reg != null) {
              return getNameValue(reg, isValue);
            }
          }
        }
    
    return null;
  }
  
  /**
   * Gets the description.
   * 
   * @param reg the reg
   * 
   * @return the description
   */
  private String getDescription(IRegister reg, boolean isValue) {
    // Value cells use the full value plus the symbol and line text, name cells use the register's
    // description.
    if(isValue) {
      String value = getValue(CRTRegisterUtils.FULL_VALUE, reg);
      String addrLabel = getAdditionalInfo(reg);
      if (value != null && addrLabel != null) {
        long longValue = 0L;
        try {
          longValue = Long.decode(value);
        } catch (NumberFormatException e) {
          return value;
        }
        // For example, value "0x10" with extra text "\nmain" gives "0x10 (16) \nmain". A value
        // that Long.decode rejects is returned unchanged.
        return String.format("0x%1$x (%1$d) %2$s", longValue, addrLabel);
      }
      else {
        return value;
      }
    }
    else {
      return getValue(CRTRegisterUtils.DESCRIPTION_VALUE, reg);
    }
  }
  
  /**
   * Gets the description.
   * 
   * @param group
   *          the group
   * 
   * @return the description
   */
  private String getDescription(IRegisterGroup group) {
    return getName(group);
  }
  
  /**
   * Gets the font.
   * 
   * @param element the element
   * @param columnIndex the column index
   * 
   * @return the font
   */
  private Font getFont(Object element, int columnIndex) {
    
    boolean needsBold = false;
    
    // Bold marks the current register or group. It applies in tree mode in any column, and in bank
    // mode only in value cells. The same rule drives isActive.
    if(banksAsTree || isValueColumn(columnIndex)) {
      if(element instanceof CRTRegisterGroup2) {
        CRTRegisterGroup2 group = (CRTRegisterGroup2) element;
        needsBold = group.isCurrentGroup();
      }
      else
        if(element instanceof CRTRegister2) {
          CRTRegister2 reg = (CRTRegister2) element;
          needsBold = reg.isCurrent();
        }
        else
          if(element instanceof IRegister[]) {
            IRegister[] regList = (IRegister[])element;
            int regIndex = getRegisterIndex(columnIndex);
            if(regIndex < regList.length) {
              if(regList[regIndex] instanceof CRTRegister2) {
                CRTRegister2 reg = (CRTRegister2) regList[regIndex];
                needsBold = reg.isCurrent();
              }
            }
          }
    }
    if(needsBold) {
      return CRTRegisterColumnLabelProvider.BOLDFONT;
    }
    
    // Null lets the viewer use its default font.
    return null;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.viewers.CellLabelProvider#getFont(java.lang.Object)
   */
  @Override
  public Font getFont(Object element) {
    return getFont(element, column);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.viewers.CellLabelProvider#getForeground(java.lang.Object)
   */
  @Override
  public Color getForeground(Object element) {
    return getForeground(element, column);
  }
  
  /* (non-Javadoc)
   * @see com.fenvavio.trueview.views.register.CRTRegisterColumnLabelProvider#getForeground(java.lang.Object, int)
   */
  @SuppressWarnings("unused")
  private Color getForeground(Object element, int columnIndex) {

    // Every element and column gets the same theme foreground color.
    return CRTRegisterColumnLabelProvider.clrFOREGROUND;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.viewers.CellLabelProvider#getImage(java.lang.Object)
   */
  @Override
  public Image getImage(Object element) {
    return getColumnImage(element, column);
  }
  
  /**
   * Gets the name.
   * 
   * @param group
   *          the group
   * @return the name
   */
  private String getName(IRegisterGroup group) {
    // Returns null when the name can't be read, after reporting the exception.
    String name = null;
    try {
      name = group.getName();
    } catch (DebugException e) {
      Activator.getDefault().reportException(e);
    }
    return name;
  }
  
  /**
   * Gets the name value.
   * 
   * @param reg the reg
   * 
   * @return the name value
   */
  private String getNameValue(IRegister reg, boolean isValue) {
    if(isValue) {
      return getValue(CRTRegisterUtils.FORMATTED_VALUE, reg);
    }
    else {
      return getValue(CRTRegisterUtils.NAME_VALUE, reg);
    }
  }
  
  /**
   * Gets the register index.
   * 
   * @param colIndex
   *          the column index
   * @return the register index
   */
  private int getRegisterIndex(int colIndex) {
    // In bank mode column 0 maps to slot 0 and column 3 to slot 2. In tree mode column 3 maps to
    // slot 1 and column 4 to slot 2.
    if (!banksAsTree) {
      if (colIndex == 0) {
        return 0;
      } else {
        return colIndex - 1;
      }
    } else {
      return colIndex / iREG_VALUE_PAIR;
    }
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.viewers.CellLabelProvider#getText(java.lang.Object)
   */
  @Override
  public String getText(Object element) {
    return getColumnText(element, column);
  }

  /**
   * Follows the same element and slot selection as getColumnText, but returns descriptions.
   */
  private String getTipText(Object element, int columnIndex) {
    boolean isValue = isValueColumn(columnIndex);

    if(element instanceof IRegister) {
      IRegister reg = (IRegister)element;
      return getDescription(reg, isValue);
    }
    else
      if(element instanceof IRegisterGroup) {
        if(columnIndex == 0) {
          IRegisterGroup group = (IRegisterGroup)element;
          return getDescription(group);
        }
      }
      else
        if(element instanceof IRegister[]) {
          IRegister[] regList = (IRegister[])element;
          int regIndex = getRegisterIndex(columnIndex);
          if(regIndex < regList.length) {
            IRegister reg = regList[regIndex];
            if(reg != null) {
              return getDescription(reg, isValue);
            }
          }
        }

    return null;
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.CellLabelProvider#getToolTipText(java.lang.Object)
   */
  @Override
  public String getToolTipText(Object element) {
    String tipText = getTipText(element, column);
    // Null or blank text gives no tooltip. Other text is wrapped to 80 characters.
    if(tipText != null && tipText.trim().length() != 0) {
      return Utils.wrapText(tipText, 80);
    }
    return null;
  }
  
  /**
   * Gets the value.
   * 
   * @param valueType the value type
   * 
   * @return the value
   */
  private String getValue(int valueType, IRegister reg) {
    return CRTRegisterUtils.getValue(valueType, reg);
  }
  
  /**
   * Checks for value changed.
   * 
   * @return true, if successful
   */
  private boolean hasValueChanged(IRegister reg) {
    // Reports the exception and returns false when the debug model can't answer.
    boolean hasValueChanged = false;
    try {
      hasValueChanged = reg.hasValueChanged();
    } catch (DebugException e) {
      Activator.getDefault().reportException(e);
    }
    return hasValueChanged;
  }
  
  /**
   * Checks if is active.
   * 
   * @param element the element
   * @param columnIndex the column index
   * 
   * @return true, if is active
   */
  private boolean isActive(Object element, int columnIndex) {
    // Uses the same rule as getFont, so the active background and bold font always appear on the
    // same cells.
    boolean isActive = false;
    
    if(banksAsTree || isValueColumn(columnIndex)) {
      if(element instanceof CRTRegisterGroup2) {
        CRTRegisterGroup2 group = (CRTRegisterGroup2) element;
        isActive = group.isCurrentGroup();
      }
      else
        if(element instanceof CRTRegister2) {
          CRTRegister2 reg = (CRTRegister2) element;
          isActive = reg.isCurrent();
        }
        else
          if(element instanceof IRegister[]) {
            IRegister[] regList = (IRegister[])element;
            int regIndex = getRegisterIndex(columnIndex);
            if(regIndex < regList.length) {
              if(regList[regIndex] instanceof CRTRegister2) {
                CRTRegister2 reg = (CRTRegister2) regList[regIndex];
                isActive = reg.isCurrent();
              }
            }
          }
    }
    
    return isActive;
  }
  
  
  /**
   * Checks if is new.
   * 
   * @param reg the reg
   * 
   * @return true, if is new
   */
  private boolean isNew(IRegister reg) {
    // Only CRTRegister2 instances can be marked new.
    if(reg instanceof CRTRegister2) {
      return ((CRTRegister2) reg).isNew();
    }
    return false;
  }
  
  /**
   * Checks if is value column.
   * 
   * @param colIndex
   *          the column index
   * @return true, if is value column
   */
  private boolean isValueColumn(int colIndex) {
    // In bank mode every column after 0 holds values. In tree mode the odd columns (1, 3, 5, ...)
    // hold values.
    if (!banksAsTree) {
      if (colIndex > 0) {
        return true;
      } else {
        return false;
      }
    } else {
      if (colIndex % iREG_VALUE_PAIR == 1) {
        return true;
      } else {
        return false;
      }
    }
  }
  
  /**
   * Post.
   * 
   * @param command
   *          the command
   * 
   * @return the mI info
   * 
   * @throws MIException
   *           the mI exception
   */
  private MIInfo post(Command command) throws MIException {
    // Turns verbose mode off for the query and restores the earlier setting in the finally block,
    // even if postCommand throws. The result is read from the command afterwards, and callers
    // check its type.
    boolean mode = miSession.isVerboseModeEnabled();
    miSession.enableVerboseMode(false);
    try {
      miSession.postCommand(command);
    } finally {
      miSession.enableVerboseMode(mode);
    }
    return command.getMIInfo();
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent event) {
    String changed = event.getProperty();
    
    // Only keys under this prefix matter. The colors are static, so the reload affects every
    // column, and refresh repaints with them.
    if(changed.startsWith("com.fenvavio.trueview.colors.")) {
      setupColors();
      viewer.refresh();
    }
  }
 
  /**
   * Reads the six colors from the current theme's registry each time it is called.
   */
  private void setupColors() {
    IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
    ITheme currentTheme = themeManager.getCurrentTheme();
    ColorRegistry colorRegistry = currentTheme.getColorRegistry();
    
    CRTRegisterColumnLabelProvider.clrBACKGROUND = colorRegistry.get("com.fenvavio.trueview.colors.back");
    CRTRegisterColumnLabelProvider.clrFOREGROUND = colorRegistry.get("com.fenvavio.trueview.colors.fore");
    CRTRegisterColumnLabelProvider.clrREADONLY = colorRegistry.get("com.fenvavio.trueview.colors.readonly");
    CRTRegisterColumnLabelProvider.clrCHANGED = colorRegistry.get("com.fenvavio.trueview.colors.changed");
    CRTRegisterColumnLabelProvider.clrNEW = colorRegistry.get("com.fenvavio.trueview.colors.new");
    CRTRegisterColumnLabelProvider.clrACTIVE = colorRegistry.get("com.fenvavio.trueview.colors.active");
  }

}

/*
 * Feeds the register tree from a CRTRegisterManager set as the viewer input. In tree mode the
 * roots are the register groups, and each group's children are rows of `width` registers. In bank
 * mode the roots are rows, one per unique register name across all groups, with one slot per
 * group. Names are aligned by regex patterns and by name mappings read from preferences. The root
 * array is cached until the manager reports changed registers or the input changes.
 */
package com.fenvavio.trueview.views.register;

import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.preferences.IViewerConstants;
import com.fenvavio.trueview.views.register.registers2.CRTRegister2;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Register content provider
 */
public class CRTRegisterContentProvider implements ITreeContentProvider {
  
  /** Register list field separator */
  private static final String sFIELD_SEPERATOR = ";";
  /**
   * Separates the two names inside one mapping entry, as in "from,to". Entries themselves are
   * separated by the field separator.
   */
  private static final String sPAIR_SEPERATOR = ",";

  
  /**
   * Chooses between groups with width-sized rows (true) and the name-by-bank matrix (false). It
   * also turns name normalization on or off.
   */
  private boolean banksAsTree;

  /** Register manager */
  private CRTRegisterManager crtRegisterManager = null;

  /** Currently known elements */
  private Object[] currentElements = null;  // Cache

  /** The register filters used */
  private Pattern[] regFilters;

  /** The register patterns to match for mapping register names */
  private Pattern[] regPatterns = { Pattern.compile("([RrDdSs][0-9]{1,2}).*"), Pattern.compile("(?i)(SPSR).*") };


  /** The register name mappings */
  private String[][] sRegMappings;

  /** Number of columns in the group */
  private int width;
  
  /**
   * Constructor
   */
  public CRTRegisterContentProvider(int width, boolean banksAsTree) {
    // Preferences are read once here, so a changed mapping or filter takes effect only in a new
    // provider.
    this.width = width;
    this.banksAsTree = banksAsTree;
    initialisePatterns();
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.IContentProvider#dispose()
   */
  @Override
  public void dispose() {
  }
  
  /**
   * Find register name.
   * 
   * @param regList
   *          the reg list
   * @param regName
   *          the reg name
   * @return the int
   */
  private int findRegisterName(String regList[], String regName) {
    // Normalizes the name first, then searches case-insensitively. For example "R13_svc" maps to
    // "r13" in bank mode and matches a list entry "R13". Returns -1 if absent.
    String name = getMatchingRegisterName(regName);
    if (name == null)
      name = regName;

    for (int i = 0; i < regList.length; i++) {
      if (name.equalsIgnoreCase(regList[i])) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public Object[] getChildren(Object element) {
    if (element instanceof IRegisterGroup) {
      IRegisterGroup group = (IRegisterGroup)element;
      // A group's children are IRegister[] rows of `width` slots, which the label provider indexes
      // by column.
      return util_mapRegistersToWidth(group, width);
    }
    else 
    if(element instanceof IRegister) {
      // Registers have no children.
    }
    // Rows and registers are leaves.
    return new Object[0];
  }
  
  @Override
  public Object[] getElements(Object element) {
    if(crtRegisterManager != null) {
      // A change reported by the manager drops the cache so the structure is rebuilt below.
      if (crtRegisterManager.haveRegistersChanged()) {
        currentElements = null;  // Reset
      }
    }
    if (currentElements == null) {
      IRegisterGroup[] groups = null;
      if (crtRegisterManager != null) {
        groups = crtRegisterManager.getRegisterGroups();
        if (!banksAsTree) {
          // Bank mode returns an IRegister[][] whose rows the label provider reads by column.
          currentElements = util_mapRegistersToBanks(groups);
        } 
        else {
          currentElements = groups;
        }
      }
      else {
        // With no manager, an empty array is cached until the input changes.
        currentElements = new Object[0];
      }
    }
    return currentElements;
  }
  
  private String getMappedRegisterName(String regName) {
    // The first mapping whose source matches case-insensitively wins, and an unmapped name is
    // returned unchanged. Entries that failed to parse hold nulls and never match.
    for (int i = 0; i < sRegMappings.length; i++) {
      if (regName.equalsIgnoreCase(sRegMappings[i][0])) {
        return sRegMappings[i][1];
      }
    }
    return regName;
  }
  
  private String getMatchingRegisterName(String regName) {
    // Only bank mode normalizes names. The first matching pattern's captured prefix, such as "R13"
    // from "R13_fiq", is mapped and lowercased. Names that match no pattern are returned as they
    // are.
    if (!banksAsTree) {
      for (int i = 0; i < regPatterns.length; i++) {
        Matcher m = regPatterns[i].matcher(regName);
        if (m.matches()) {
          return getMappedRegisterName(m.group(1)).toLowerCase();
        }
      }
    } else {
      return regName;
    }
    return regName;
  }
  
  @Override
  public Object getParent(Object element) {
    // A row's parent is the group of its first slot. Bank mode fills an empty first slot with a
    // copy of a present register where it can, so this lookup usually has a register.
    if (element instanceof IRegister) {
      IRegister reg = (IRegister) element;
      return util_getRegisterGroup(reg);
    } else if (element instanceof IRegister[]) {
      IRegister regList[] = (IRegister[]) element;
      // An empty row, or one whose first bank lacks the register, has no parent.
      if (regList.length > 0 && regList[0] != null) {
        return util_getRegisterGroup(regList[0]);
      }
    }
    return null;
  }
  
  /**
   * Gets the unique register names.
   * 
   * @param groups
   *          the groups
   * @return the unique register names
   */
  private String[] getUniqueRegisterNames(IRegisterGroup[] groups) {
    // The first group's normalized names are all kept in order, duplicates included. Later groups
    // add only names not yet present. For example, groups [R0,R13_svc] and [R0,R13_fiq,SPSR_fiq]
    // give "r0","r13","spsr".
    ArrayList<String> regs = new ArrayList<String>();
    
    if (groups != null) {
      if (groups.length > 0) {
        IRegister[] regList = util_getRegisters(groups[0]);
        for (int j = 0; j < regList.length; j++) {
          String name = util_getName(regList[j]);
          String matchedName = getMatchingRegisterName(name);
          if (matchedName != null) {
            regs.add(matchedName);
          }
          else {
            regs.add(name.toLowerCase());
          }
        }
      }
    }
    // Copy array
    String[] regNames = new String[regs.size()];
    regs.toArray(regNames);
    
    if (groups != null) {
      for (int j = 1; j < groups.length; j++) {
        IRegister[] regList = util_getRegisters(groups[j]);
        
        for (int k = 0; k < regList.length; k++) {
          String name = util_getName(regList[k]);
          String matchedName = getMatchingRegisterName(name);
          if (matchedName == null) {
            matchedName = name;
          }
          // Only add if not already in the list.
          if (findRegisterName(regNames, matchedName) < 0 && !regs.contains(matchedName.toLowerCase())) {
            regs.add(matchedName.toLowerCase());
          }
        }
      }
    }
    
    // Copy to array.
    regNames = new String[regs.size()];
    regs.toArray(regNames);
    return regNames;
  }
  
  @Override
  public boolean hasChildren(Object element) {
    // Groups always report children, even when empty.
    if(element instanceof IRegisterGroup) {
      return true;
    }
    return false;
  }
  

  private void initialisePatterns() {
    String item = null;
    IPreferenceStore pref = Activator.getDefault().getPreferenceStore();
    
    item = pref.getString(IViewerConstants.P_REGISTER_MAPPINGS);
    // An entry that doesn't split into exactly two parts is traced, and its slot stays null.
    String[] mappings = item.split(sFIELD_SEPERATOR);
    
    sRegMappings = new String[mappings.length][2];
    
    for(int i = 0; i < sRegMappings.length; i++) {
      String[] pair = mappings[i].split(sPAIR_SEPERATOR);
      if(pair.length == 2) {
        sRegMappings[i][0] = pair[0];
        sRegMappings[i][1] = pair[1];
      }
      else {
        Activator.getDefault().trace(String.format("Error: unable to parse register mapping:%s", mappings[i]));
      }
    }
    
    item = pref.getString(IViewerConstants.P_REGISTER_FILTER);
    String[] filterList = item.split(sFIELD_SEPERATOR);
    
    regFilters = new Pattern[filterList.length];
    
    for(int i = 0; i < regFilters.length; i++) {
      // Each filter entry is compiled as a regular expression, so an invalid one throws
      // PatternSyntaxException from the constructor.
      regFilters[i] = Pattern.compile(filterList[i]);
    }
  }
  
  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
  // Any other non-null input leaves the current manager and cache in place.
  if(newInput instanceof CRTRegisterManager) {
    crtRegisterManager = (CRTRegisterManager)newInput;
    currentElements = null; // Reset
  }
  if(newInput == null) {
    crtRegisterManager = null;
    currentElements = null;
  }
  }
  
  /**
   * Prints the register.
   * 
   * @param register
   *          the register
   */
  public void printRegister(IRegister register) {
    Activator.getDefault().trace("  Register: " + util_getName(register));
  }
  
  /**
   * Prints the registers.
   * 
   * @param registers
   *          the registers
   */
  public void printRegisters(IRegister[] registers) {
    for (int i = 0; i < registers.length; i++) {
      printRegister(registers[i]);
    }
  }
  
  private String util_getName(IRegister register) {
    // Returns an empty string when the name can't be read, so callers can still compare it.
    String name = ""; //$NON-NLS-1$
    try {
      name = register.getName();
    } catch (DebugException e) {
      Activator.getDefault().reportException(e);
    }
    return name;
  }
  
  /**
   * Returns the first non-null slot, or null for a row with no registers.
   */
  private IRegister util_getFirstRegister(IRegister[] regList) {
    for(int i = 0; i < regList.length; i++) {
      if(regList[i] != null) {
        return regList[i];
      }
    }
    return null;
  }

  private IRegisterGroup util_getRegisterGroup(IRegister reg) {
    IRegisterGroup group = null;
    try {
      group = reg.getRegisterGroup();
    } catch (DebugException e) {
      Activator.getDefault().reportException(e);
    }
    return group;
  }
  
  private IRegister[] util_getRegisters(IRegisterGroup group) {
    // Returns an empty array when the group can't be read, so that group contributes nothing.
    IRegister[] regs = new IRegister[0];
    try {
      regs = group.getRegisters();
    } catch (DebugException e) {
      Activator.getDefault().reportException(e);
    }
    return regs;
  }

  private IRegister[][] util_mapRegistersToBanks(IRegisterGroup[] groups) {
    // Builds regList[nameIndex][groupIndex]. A register whose normalized name is not in the list
    // is reported as an error and left out.
    String[] regNames = getUniqueRegisterNames(groups);
    
    int maxReg = regNames.length;
    int maxGroups = 0;
    if (groups != null) {
      maxGroups = groups.length;
    }
    IRegister[][] regList = new IRegister[maxReg][maxGroups];
    
    int index;
    for (int group = 0; group < maxGroups; group++) {
      IRegister[] regGroupRegs = util_getRegisters(groups[group]);

      for (int i = 0; i < regGroupRegs.length; i++) {
        String regName = util_getName(regGroupRegs[i]);
        index = findRegisterName(regNames, regName);
        if (index < 0) {
          Activator.getDefault().reportError(String.format(Messages.getString("CRTRegisterContentProvider.0"), regName)); //$NON-NLS-1$
        } else {
          regList[index][group] = regGroupRegs[i];
        }
      }
    }
    
    // Fill an empty first slot with a copy of the first register present in that row.
    for (int i = 0; i < regList.length; i++) {
      // The name column and getParent read slot 0, so a copy of the first present register is
      // placed there. This happens only when that register is a CRTRegister2.
      if(regList[i][0] == null) {
        IRegister reg = util_getFirstRegister(regList[i]);
        
        if(reg instanceof CRTRegister2) {
          regList[i][0] = new CRTRegister2((CRTRegister2)reg);
        }
      }
    }

    return regList;
  }
  
  private IRegister[][] util_mapRegistersToWidth(IRegisterGroup group, int width) {
    IRegister[] regs = util_getRegisters(group);

    // Ceiling division with a positive width, for example 10 registers and width 4 give 3 rows.
    // The last row's final two slots stay null.
    int size = (regs.length + (width - 1)) / width;
    IRegister[][] childList = new IRegister[size][width];

    for (int i = 0; i < regs.length; i++) {
      // Fills rows in order, for example register 5 with width 4 goes to row 1, slot 1.
      int x = i / width;
      int y = i % width;
      childList[x][y] = regs[i];
    }
    return childList;
  }
}

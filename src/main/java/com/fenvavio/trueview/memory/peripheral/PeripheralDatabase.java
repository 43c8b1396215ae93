package com.fenvavio.trueview.memory.peripheral;

import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.debugmgr.memory.ICRTMemoryBlockExtensionAddition;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.debugmgr.mi.ICRTDebugStartup;
import com.fenvavio.debugmgr.mi.StubCommandHandler;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;
import com.fenvavio.utils.xmlparser.IXMLElement;

import java.math.BigInteger;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * Lists the peripheral and memory instances associated with a launch.
 * Each instance contains the information about the instances memory map and values
 * (via the registers of course)
 */
public class PeripheralDatabase implements ICRTMemoryBlockExtensionAddition, ICRTDebugStartup {
    private static final String EMPTY_STRING = "";
    private static final char ENABLED_STATE = '+';
    private PeripheralInstance[] peripheralInstances;

    /**
     * These values index TYPE_NAMES, so the order of the name array must stay peripheral, memory,
     * coprocessor.
     */
    public static final int MEMORY_INSTANCE = 1;
    public static final int PERIPHERAL_INSTANCE = 0;
    public static final int COPROC_INSTANCE = 2;

    private static final String[] TYPE_NAMES = {
            Messages.getString("PeripheralInstance.0"), //$NON-NLS-1$
            Messages.getString("PeripheralInstance.1"), //$NON-NLS-1$
            Messages.getString("PeripheralInstance.2"), //$NON-NLS-1$
    };

    public static String getInstanceTypeName(int what) {
        // Any value outside 0..2 throws ArrayIndexOutOfBoundsException.
        return TYPE_NAMES[what];
    }

    /**
     * This static registry is shared by all launches. debugStartup adds an entry and dispose
     * removes it.
     */
    private static ArrayList<PeripheralDatabase> databases = new ArrayList<PeripheralDatabase>();

    public static PeripheralDatabase getPeripheralDatabase(ILaunch launch) {
        PeripheralDatabase database = null;

        for (int i = 0; i < databases.size(); i++) {
            PeripheralDatabase db = databases.get(i);

            // Launches are compared by identity. The method returns null if no database is
            // registered for the launch, for example before debugStartup or after dispose.
            if (db.getLaunch() == launch) {
                database = db;
                break;
            }
        }

        return database;
    }

    private InfolistDB infolistDB = null;
    private ILaunch launch;

    /**
     * Gets the infolist for the given project from the stub
     *
     * @param projectName
     * @return the infolist database
     */
    private InfolistDB createInfolistDB(String projectName) {
        // Go to the stub and retrieve the infolist for this project (config)
        StubCommandHandler stubCommandHandler = CRTDebugManager.getDefault().getStubCommandHandler();

        return stubCommandHandler.getInfolist(projectName);
    } // createInfolistDB()

    private PeripheralInstance[] createPeripheralInstances(InfolistDB infolistDB) {
        Object[] peripherals = infolistDB.getPeripherals();

        // Without peripheral definitions the field stays null. getInstances then returns an empty
        // array, and the find methods return null or false.
        if (peripherals == null) {
            return null;
        }

        Object[] infolist = infolistDB.getInfoList();

        Object[] periphInstances = getPeripheralInstances(infolist);
        Object[] coprocInstances = getCoProcessorInstances(infolist);

        Object[] memoryInstances = getMemoryInstances(infolist);

        // Instances are stored as peripherals first, then coprocessors, then memory. Lookups
        // return the first match, so this order decides which instance wins when IDs or ranges
        // collide.
        PeripheralInstance[] instances = new PeripheralInstance[periphInstances.length + coprocInstances.length + memoryInstances.length];
        int index = 0;

        for (int i = 0; i < periphInstances.length; i++) {
            instances[index++] = newInstance(peripherals, infolist, (XMLPeripheral) periphInstances[i], PERIPHERAL_INSTANCE);
        }

        for (int i = 0; i < coprocInstances.length; i++) {
            instances[index++] = newInstance(peripherals, infolist, (XMLPeripheral) coprocInstances[i], COPROC_INSTANCE);
        }

        for (int i = 0; i < memoryInstances.length; i++) {
            instances[index++] = newInstance(peripherals, infolist, (XMLPeripheral) memoryInstances[i], MEMORY_INSTANCE);
        }

        return instances;
    } // createPeripheralInstances()

    /*
     * (non-Javadoc)
     * @see com.fenvavio.debugmgr.mi.ICRTDebugStartup#debugStartup(org.eclipse.debug.core.ILaunch, org.eclipse.debug.core.model.IDebugTarget)
     */

    public void debugStartup(ILaunch launch, IDebugTarget target) {
        // The launch is stored before the database is added to the registry, so
        // getPeripheralDatabase can match it as soon as it is listed.
        this.launch = launch;

        // Build peripheral instances

        // Get peripheral definitions
        // Get instances of peripherals
        infolistDB = createInfolistDB(getProjectName(launch));

        peripheralInstances = createPeripheralInstances(infolistDB);

        databases.add(this);

        // Only CRT debug targets are given this database as their memory block extension addition.
        if (target instanceof CRTCDebugTarget) {
            ((CRTCDebugTarget) target).put(ICRTMemoryBlockExtensionAddition.class, this);
        }
    } // debugStartup()

    /**
     * Disposes this instance
     */
    public void dispose() {
        if (infolistDB != null) {
            infolistDB.dispose();
            infolistDB = null;
        }

        peripheralInstances = null;

        databases.remove(this);
    }

    public BigInteger findEndOfMemoryBlock(BigInteger containsAddress) {
        PeripheralInstance peripheral = findPeripheral(containsAddress, MEMORY_INSTANCE);

        if (peripheral != null) {
            long base = peripheral.getBaseAddress();
            long size = peripheral.getSize();

            // Returns the inclusive last address. For example, base 0x20000000 with size 0x8000
            // gives 0x20007FFF. Returns null when no memory instance contains the address.
            return BigInteger.valueOf((base + size) - 1);
        }

        return null;
    }

    /**
     * Finds a peripheral instance with the corresponding identifier (id attribute)
     *
     * @param peripheralId
     * @return the instance or null if it cant be found.
     */
    public PeripheralInstance findInstance(String peripheralId) {
        if (peripheralId == null) {
            return null;
        }

        // The field is read once, so the loop works on a single array even if dispose clears the
        // field during the loop.
        PeripheralInstance[] instances = peripheralInstances;

        if (instances != null) {
            for (int i = 0; i < instances.length; i++) {
                PeripheralInstance pi = instances[i];

                if (peripheralId.equals(pi.getID())) {
                    return pi;
                }
            }

            return null;
        }

        return null;
    } // findInstance()

    /**
     * Find an instance of the given type whose address range contains specific address
     *
     * @param containsAddress
     * @param type the instance type to consider
     * @return the peripheral instance if found. Null otherwise.
     */
    private PeripheralInstance findPeripheral(BigInteger containsAddress, int type) {
        // Only the low 64 bits of the address are used. The match range is half-open, from base up
        // to but not including base plus size.
        long contains = containsAddress.longValue();

        if (peripheralInstances != null) {
            for (int i = 0; i < peripheralInstances.length; i++) {
                if (peripheralInstances[i].getInstanceType() == type) {
                    long base = peripheralInstances[i].getBaseAddress();

                    // For example, base 0x40000000 with size 0x1000 matches addresses 0x40000000
                    // through 0x40000FFF.
                    if (contains >= base) {
                        long size = peripheralInstances[i].getSize();

                        if ((base + size) > contains) {
                            // When ranges overlap, the first instance of the requested type in
                            // array order is returned.
                            return peripheralInstances[i];
                        }
                    }
                }
            }

            return null;
        }

        return null;
    }

    /**
     * Search the hierarchy for a peripheral with the given id
     *
     * @param peripherals the root
     * @param findName the name to search for (id attribute)
     * @return the peripheral or null if not found
     */
    private XMLPeripheral findPeripheralId(Object[] peripherals, String findName) {
        if (findName == null) {
            return null;
        }

        for (int j = 0; j < peripherals.length; j++) {
            XMLPeripheral pe = (XMLPeripheral) peripherals[j];
            int type = pe.getType();

            // Only elements of type 2 or 14 are compared by id. Children of every element are
            // searched whatever its type.
            if ( (type == 2) || (type == 14) ) {
                String id = pe.getProperty("id", EMPTY_STRING); //$NON-NLS-1$

                // This match ignores case, whereas findInstance and findPeripheralInstance require
                // an exact match.
                if (findName.equalsIgnoreCase(id)) {
                    return pe;
                }
            }

            if (pe.hasChildren()) {
                // The search is depth-first, so the first match in document order is returned.
                XMLPeripheral found = findPeripheralId(pe.getChildren(), findName);

                if (found != null) {
                    return found;
                }
            }
        }

        return null;

    }

    /**
     * Find a peripheral instance by its ID
     *
     * @param findId
     * @return the instance or null if it cant be found.
     */
    private PeripheralInstance findPeripheralInstance(PeripheralInstance[] peripheralInstances, String findId) {
        if (peripheralInstances != null) {

            for (int i = 0; i < peripheralInstances.length; i++) {
                // findId must not be null, otherwise this throws NullPointerException.
                if (findId.equals(peripheralInstances[i].getID())) {
                    return peripheralInstances[i];
                }
            }

            return null;
        }

        return null;
    } // findPeripheralInstance()

    public InfolistDB getInfolistDB() {
        return infolistDB;
    }

    public PeripheralInstance[] getInstances() {
        if (peripheralInstances == null) {
            // This never returns null, so callers can iterate the result directly.
            return new PeripheralInstance[0];
        }

        return peripheralInstances;
    }

    public ILaunch getLaunch() {
        return launch;
    }

    private Object[] getMemoryInstances(Object[] infolist) {
        return IXMLElement.findType(infolist, 7);
    } // getMemoryInstances()

    /**
     * Determine if the peripheral instance specified is a coprocessor
     *
     * @param peripheralInstance
     * @return true if it is a coprocessor instance
     */
    private boolean isCoProcessor(Object peripheralInstance) {
        if (peripheralInstance instanceof XMLPeripheral) {
            XMLPeripheral instance = (XMLPeripheral) peripheralInstance;

            return newInstance(infolistDB.getPeripherals(), infolistDB.getInfoList(), instance, COPROC_INSTANCE).isCoprocessor();
        }

        return false;
    } // isCoProcessor()

    /**
     * Search the XML tree for peripheral instances
     *
     * @param infolist the infolist
     * @return an array containing the instances
     */
    private Object[] getPeripheralInstances(Object[] infolist) {
        // returns all the peripherals found in the infolist
        Object[] instances = IXMLElement.findType(infolist, 3);
        ArrayList<Object> peripheralInstances = new ArrayList<Object>();

        for (int i = 0; i < instances.length; i++) {
            if (!isCoProcessor(instances[i])) {
                peripheralInstances.add(instances[i]);
            }
        }

        return peripheralInstances.toArray(new Object[peripheralInstances.size()]);
    } // getPeripheralInstances()

    /**
     * Search the XML tree for peripheral instances that are coprocessor
     *
     * @param infolist the infolist
     * @return an array containing the instances
     */
    private Object[] getCoProcessorInstances(Object[] infolist) {
        // returns all the peripherals found in the infolist
        Object[] instances = IXMLElement.findType(infolist, 3);
        ArrayList<Object> coprocInstances = new ArrayList<Object>();

        for (int i = 0; i < instances.length; i++) {
            if (isCoProcessor(instances[i])) {
                coprocInstances.add(instances[i]);
            }
        }

        return coprocInstances.toArray(new Object[coprocInstances.size()]);
    } // getCoProcessorInstances()

    private String getProjectName(ILaunch launch) {
        ILaunchConfiguration config = launch.getLaunchConfiguration();

        // The project name is empty when the attribute is absent or cannot be read.
        String projectName = EMPTY_STRING;

        try {
            projectName = config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", EMPTY_STRING); //$NON-NLS-1$
        }
        catch (CoreException e) {
        }
        return projectName;
    } // getProjectName()

    /**
     * Determines if a specific memory address exists for a peripheral instance
     *
     * @param containsAddress the address to test for
     * @return true if the address lies within a peripheral instance
     */
    public boolean isPeripheralAddress(BigInteger containsAddress) {
        PeripheralInstance peripheral = findPeripheral(containsAddress, PERIPHERAL_INSTANCE);

        if (peripheral != null) {
            return true;
        }

        return false;
    }

    /**
     * Finds the XML element that corresponds to the peripheral associated with this instance. We
     * search the peripherals first, then the infolist.
     *
     * @param peripherals the XML tree parsed from peripherals.xml
     * @param infolist the XML tree parsed from the infolist
     * @param instance the peripheral tag for the instance from the infolist.
     * @param type the instance type (memory, peripheral or coprocessor)
     * @return a PeripheralInstance. Which may be a Memory or Peripheral instance.
     */
    private PeripheralInstance newInstance(Object[] peripherals, Object[] infolist, XMLPeripheral instance, int type) {
        // Get the peripheral
        String derived_from = instance.getProperty("derived_from"); //$NON-NLS-1$

        // The peripheral definitions are searched first and the infolist second. If neither holds
        // the id, element stays null and is passed on as null.
        XMLPeripheral element = findPeripheralId(peripherals, derived_from);

        if (element == null) {
            element = findPeripheralId(infolist, derived_from);
        }

        return new PeripheralInstance(instance, element, type);
    } // newInstance()

    /**
     * Update the current enabled state of each peripheral instance
     *
     * @param stateString the list of peripherals and their states as returned by the stub.
     *                    Each line is terminated with a newline and starts with a
     *                    '+' or '-', followed by the peripheral (instance) name.
     */
    public void updatePeripheralStates(String stateString) {

        if (stateString != null) {

            String[] states = stateString.split("\n"); //$NON-NLS-1$

            for (int i = 0; i < states.length; i++) {

                // A line must be longer than two characters: one flag character and a name of at
                // least two characters.
                if (states[i].length() > 2) {
                    char stateFlag = states[i].charAt(0);
                    // The name is the rest of the line, unchanged, and must exactly match an
                    // instance ID.
                    String name = states[i].substring(1);

                    PeripheralInstance pi = findPeripheralInstance(peripheralInstances, name);

                    if (pi != null) {
                        // Any flag other than '+' marks the instance as disabled.
                        pi.setEnabled(stateFlag == ENABLED_STATE);
                    }
                }
            }
        }
    }
}

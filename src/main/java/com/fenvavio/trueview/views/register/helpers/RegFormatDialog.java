package com.fenvavio.trueview.views.register.helpers;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.trueview.stubhelpers.CRTFieldHandler;
import com.fenvavio.trueview.views.register.registers2.CRTRegister2;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterFormat;
import com.fenvavio.trueview.views.register.registers2.CRTRegisterUtils;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.gui.SWTUtils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Register format dialog
 */
public class RegFormatDialog extends TitleAreaDialog {

    public static final String HEX_PREFIX = "0x";
    public static final String BIN_PREFIX = "0b";

    /**
     * Links a field control to its XMLPeripheral and its offset handler, and is stored as the
     * control's data so listeners can find it. extra holds the label showing a toggle's state and
     * is null for other controls.
     */
    private class UIObject {
        UIObject(Control control, CRTFieldHandler handler, XMLPeripheral field) {

            this(control, handler, field, null);
        }

        UIObject(Control control, CRTFieldHandler handler, XMLPeripheral field, Control extra) {
            this.control = control;
            offsetHandler = handler;
            this.field = field;
            this.extra = extra;
        }

        Control control;
        Control extra;
        XMLPeripheral field;
        CRTFieldHandler offsetHandler;
    }

    SelectionAdapter comboListener;

    CRTRegister2 register;

    String registerValue;

    Text registerValueText;

    /**
     * True only while the fields are updated from a typed register value. It stops setValue and
     * setTextValue from writing back into the text being edited.
     */
    boolean regMod = false;

    ModifyListener textListener;

    Listener toggleListener;

    UIObject[] uiObject;

    /**
     * Creates a register format dialog
     */
    public RegFormatDialog(Shell parentShell, CRTRegister2 register) {
        super(parentShell);

        this.register = register;
    }

    public Control createContents(Composite parent) {
        // Call super class to allow it to complete it's setup
        Control control = super.createContents(parent);

        setTitle(CRTRegisterUtils.getValue(CRTRegisterUtils.NAME_VALUE, register));
        setMessage(CRTRegisterUtils.getValue(CRTRegisterUtils.DESCRIPTION_VALUE, register));

        setTitleImage(ProductConfiguration.getProductImage(2));

        return control;
    }

    protected Control createDialogArea(Composite parent) {
        /*
         *  Setup our dialog area, we create the standard composite, then place
         *  all our fields within.
         */
        Composite main = (Composite) super.createDialogArea(parent);
        int columns = 3;
        Composite comp = SWTUtils.createStandardComposite(main, columns);
        comp.setFont(parent.getFont());

        // Do some sanity checking
        if (register == null) {
            // With no register, only the empty composite is returned and no field controls are
            // created.
            return comp;
        }

        // Create the listener for our widgets
        createWidgetListeners();

        Group fieldGroup = SWTUtils.createStandardGroup(comp, Messages.getString("RegFormatDialog.0"), columns);

        // Create edit controls for each individual field
        CRTRegisterFormat registerFormat = CRTRegisterUtils.getRegisterFormat(register);

        XMLPeripheral[] fields = registerFormat.getFieldFormats();

        // Slots for fields whose type is not toggle, mixed or value stay null, and setFields skips
        // them.
        uiObject = new UIObject[fields.length];

        for (int i = 0; i < fields.length; i++) {
            XMLPeripheral field = fields[i];

            String typeProperty = field.getTypeProperty();

            if (typeProperty.equalsIgnoreCase("toggle")) {
                uiObject[i] = createToggle(fieldGroup, field, columns);
            } else if (typeProperty.equalsIgnoreCase("mixed")) {
                uiObject[i] = createEnum(fieldGroup, field, columns);
            } else if (typeProperty.equalsIgnoreCase("value")) {
                uiObject[i] = createText(fieldGroup, field, columns);
            }

        }

        // Create our register value field
        Group valueGroup = SWTUtils.createStandardGroup(comp, Messages.getString("RegFormatDialog.1"), columns);

        registerValueText = new Text(valueGroup, SWT.BORDER);
        SWTUtils.setLayoutData(registerValueText, columns);
        registerValueText.addModifyListener(textListener);

        /*
         * Initialize the values shown
         */
        initializeWidgets();

        return comp;
    }

    private UIObject createEnum(Composite comp, XMLPeripheral field, int columns) {
        UIObject ui;
        // Create our base label for our combo
        CLabel label = new CLabel(comp, SWT.RIGHT);
        label.setText(field.getID());
        label.setToolTipText(field.getDescription());
        SWTUtils.setLayoutData(label, 1, SWT.NONE);

        // Create our control for this item
        CCombo combo = new CCombo(comp, SWT.DROP_DOWN | SWT.BORDER);
        String[] enumValues = getEnumValues(field);

        for (int i = 0; i < enumValues.length; i++) {
            String enumValue = enumValues[i];

            // If the string is invalid, we show an invalid option
            if (enumValue == null || enumValue.length() == 0) {
                // An empty entry still takes its slot so combo indexes keep matching field values.
                // For example, "A,,C" shows "(1)" as the second item.
                enumValue = String.format("(%d)", i); //$NON-NLS-1$
            }

            combo.add(enumValue);
        }

        // Finish setting up our combo field, then attached listener.
        SWTUtils.setLayoutData(combo, columns - 1);
        combo.setToolTipText(field.getDescription());
        combo.addSelectionListener(comboListener);

        // Stuff our options into our combo data
        String offsetString = field.getProperty("offset");
        CRTFieldHandler handler = new CRTFieldHandler(offsetString);

        ui = new UIObject(combo, handler, field);
        combo.setData(ui);

        return ui;
    }

    private UIObject createText(Composite comp, XMLPeripheral field, int columns) {
        UIObject ui;
        // Create our base label for our text field
        CLabel label = new CLabel(comp, SWT.RIGHT);
        label.setText(field.getID());
        label.setToolTipText(field.getDescription());
        SWTUtils.setLayoutData(label, 1, SWT.NONE);

        // Create a text control for this item
        Text text = new Text(comp, SWT.BORDER);

        // Finish setting up our text field, then attached listener.
        SWTUtils.setLayoutData(text, columns - 1);
        text.setToolTipText(field.getDescription());
        text.addModifyListener(textListener);

        // Stuff our options into our text data
        String offsetString = field.getProperty("offset");
        CRTFieldHandler handler = new CRTFieldHandler(offsetString);

        ui = new UIObject(text, handler, field);
        text.setData(ui);

        return ui;
    }

    private UIObject createToggle(Composite comp, XMLPeripheral field, int columns) {
        UIObject ui;

        // Create our toggle control
        Button toggle = new Button(comp, SWT.CHECK | SWT.LEFT);
        toggle.setText(new StringBuilder().append(field.getID()).toString());
        SWTUtils.setLayoutData(toggle, 1, SWT.NONE);
        toggle.setToolTipText(field.getDescription());
        toggle.addListener(SWT.Selection, toggleListener);

        // Create a place to show the current value of our toggle control
        CLabel extra = new CLabel(comp, SWT.LEFT);
        SWTUtils.setLayoutData(extra, columns - 1);
        extra.setToolTipText(field.getDescription());

        // Stuff our toggle options into our control data
        String offsetString = field.getProperty("offset");
        CRTFieldHandler handler = new CRTFieldHandler(offsetString);

        ui = new UIObject(toggle, handler, field, extra);
        toggle.setData(ui);

        return ui;
    }

    private void createWidgetListeners() {
        /*
         * Our toggle listener manages clicks which result in changes
         */
        toggleListener = new Listener() {
            public void handleEvent(final Event event) {
                handleToggleEvent(event.widget);
            }
        };

        /*
         * Our combo listener manages selections which result in changes
         */
        comboListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent se) {
                handleComboEvent(se.widget);
            }
        };

        /*
         * Our text listener manages modification to the text contents
         */
        textListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                handleTextEvent(e.widget);
            }
        };
    }

    private String[] getEnumValues(final XMLPeripheral field) {
        // Pick apart our strings from the peripheral field data.

        String[] values = new String[0];

        if (field.getTypeProperty().equalsIgnoreCase("mixed")) {
            String list = field.getProperty("enum");
            // The enum property is comma separated, and the combo index is used directly as the
            // field value.
            values = list.split(",");
        }

        return values;
    }

    /**
     * Returns the current value of the register
     */
    public String getRegisterValue() {
        // Grab our string value from our text control
        return registerValueText.getText();
    }

    private String[] getToggleValues(UIObject ui) {
        // Pick apart our strings from the peripheral field data.

        String[] values = new String[0];

        if (ui.field.getTypeProperty().equalsIgnoreCase("toggle")) {

            // Index 0 is the off text and index 1 the on text, defaulting to "off" and "on".
            // setToggleValue indexes this array by the field value.
            values = new String[] { ui.field.getProperty("off", "off"), ui.field.getProperty("on", "on") };
        }

        return values;
    }

    /**
     * Return our entered values
     */
    public String getValue() {
        // Return our value
        return registerValue;
    }

    private void handleComboEvent(Widget widget) {
        // extract our data, just to tell if its a valid widget with data?
        Object data = widget.getData();

        if (data instanceof UIObject) {
            // If we have UIObject data, then we must have come from our widgets
            UIObject ui = (UIObject) data;
            CCombo combo = (CCombo) ui.control;
            int selection = combo.getSelectionIndex();

            // The index is -1 when no entry is selected, and then the register value is left
            // unchanged.
            if (selection >= 0) {
                setValue(ui.offsetHandler.modifyValue(selection, getRegisterValue()));
            }
        }
    }

    private void handleTextEvent(Widget widget) {
        if (widget instanceof Text) {

            // Our text widget, so lets handle it!
            Text text = (Text) widget;
            String textValue = text.getText();

            // An empty field counts as zero, so clearing it gives no error.
            if (textValue.length() == 0) {
                textValue = "0";
            }

            try {
                // Check to see if our value is valid before we stuff it into anything.
                long value = Long.decode(textValue);
                // Is our bit modifying our register?
                Object data = widget.getData();

                if (data instanceof UIObject) {
                    UIObject ui = (UIObject) data;

                    // Perform modification to our register as we have a valid value
                    setValue(ui.offsetHandler.modifyValue((int) value, getRegisterValue()));
                } else if (widget == registerValueText) {
                    // We use this flag so that updating the dependent
                    // fields doesn't write back into the register value
                    regMod = true;
                    // For the register value field, decoding only checks the text. The raw text is
                    // stored, not the decoded number.
                    registerValue = registerValueText.getText();
                    setFields(registerValue);
                    regMod = false;
                }

                // value was successfully extracted, so we can clear the error message
                setError(null);
            } catch (NumberFormatException e) {
                // Set our error which also disables the OK button
                setError(new StringBuilder().append(Messages.getString("RegFormatDialog.2")).append(e.getMessage()).toString());
            }
        }
    }

    private void handleToggleEvent(Widget widget) {
        // extract our data, just to tell if its a valid widget with data?
        Object data = widget.getData();

        if (data instanceof UIObject) {
            // If we have UIObject data, then we must have come from our widgets
            UIObject ui = (UIObject) data;
            Button button = (Button) ui.control;
            boolean state = button.getSelection();
            // A checked box writes field value 1 and an unchecked box writes 0.
            int value = (state) ? 1 : 0;

            // Perform modification to our register as we have a valid value
            setValue(ui.offsetHandler.modifyValue(value, getRegisterValue()));
        }
    }

    private void initializeWidgets() {
        // The value is first written to the register text, then split across the field controls.
        String value = CRTRegisterUtils.getValue(CRTRegisterUtils.NUMERIC_VALUE, register);

        setValue(value);

        setFields(value);
    }

    private void setEnumValue(UIObject ui, String sValue) {
        CCombo combo = (CCombo) ui.control;
        int value = ui.offsetHandler.getIntValue(sValue);

        // Select new value based on our hex string value
        combo.select(value);
    }

    private void setError(String text) {
        // Sets the current error message, plus enables/disables OK button
        setErrorMessage(text);

        // A null or empty message enables OK, and any other text disables it.
        boolean state = (text == null || text.length() == 0);
        Button okButton = getButton(IDialogConstants.OK_ID);

        // The button is null while the dialog area is being built, for example during
        // initializeWidgets, because the button bar is created after it.
        if (okButton != null) {
            okButton.setEnabled(state);
        }
    }

    private void setFields(String value) {
        // Update our UI fields ...

        for (int i = 0; i < uiObject.length; i++) {
            UIObject ui = uiObject[i];

            if (ui != null) {

                if (ui.control instanceof Button) {
                    setToggleValue(ui, value);
                } else if (ui.control instanceof Text) {
                    setTextValue(ui, value);
                } else if (ui.control instanceof CCombo) {
                    setEnumValue(ui, value);
                }
            }
        }
    }

    private void setTextValue(UIObject ui, String sValue) {
        Text text = (Text) ui.control;

        // Skip the field that the user is typing in
        if (!text.isFocusControl()) {
            // The field's portion of the register value is shown in hex, as produced by the
            // handler.
            text.setText(ui.offsetHandler.toHexString(sValue));
        }
    }

    private void setToggleValue(UIObject ui, String sValue) {
        // Update our toggle controls
        Button button = (Button) ui.control;
        int value = ui.offsetHandler.getIntValue(sValue);

        button.setSelection(value != 0);

        // Update the label with appropriate status string
        String[] toggleValues = getToggleValues(ui);

        CLabel extra = (CLabel) ui.extra;

        // The field value indexes the two-entry toggle array, so only 0 or 1 fits here.
        extra.setText(String.format("(%s)", toggleValues[value])); //$NON-NLS-1$
    }

    public void setValue(String value) {
        /*
         * Don't recursively modify our value with an old value
         */
        if (!regMod) {
            registerValueText.setText(value);
            registerValue = value;
        }
    }
}

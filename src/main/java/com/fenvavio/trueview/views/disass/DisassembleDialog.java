/*
 * Dialog that asks for a start address or function, a length in bytes, and whether to mix source
 * with disassembly. The getters read the gadgets by position: 0 is the start, 1 the length and 2
 * the checkbox. Reordering the array in getInfo would change what each getter returns.
 */
package com.fenvavio.trueview.views.disass;

import com.fenvavio.utils.dialogs.GadgetCheckbox;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class DisassembleDialog extends GadgetDialog
{
	public DisassembleDialog(Shell parentShell)
	{
		this(parentShell, null, null, true);
	}
	
	public DisassembleDialog(Shell parentShell, String start)
	{
		this(parentShell, start, null, true);
	}
	
	public DisassembleDialog(Shell parentShell, String start, String end, boolean mixed)
	{
		super(parentShell);
		setDialogTitle("Disassemble");
		setDialogMessage("Enter disassemble address and length");
		setData(getInfo(start, end, mixed));
	}
	
	private GadgetData[] getInfo(String start, String end, boolean mixed)
	{
		GadgetData[] data =
		{
			new GadgetText(SWT.BORDER, "Start address or function", "Function name or hex address", start),
			new GadgetText(SWT.BORDER, "Length", "Number of bytes to decode", end),
			new GadgetCheckbox("Show mixed source/disassembly", mixed)
		};
		
		return data;
	}
	
	public String getLength()
	{
		return getData()[1].getValue();
	}
	
	public boolean getMixed()
	{
		// Boolean.parseBoolean gives true only for the text "true", in any case. Any other
		// checkbox value reads as false.
		return Boolean.parseBoolean(getData()[2].getValue());
	}

	public String getStart()
	{
		return getData()[0].getValue();
	}

}

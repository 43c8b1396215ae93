/*
 * One-field dialog that asks for a breakpoint address as hex or as an expression, optionally
 * prefilled with start. getStart reads the entered text back from that single gadget.
 */
package com.fenvavio.trueview.views.disass;

import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class AddressBreakDialog extends GadgetDialog
{
	public AddressBreakDialog(Shell parentShell)
	{
		this(parentShell, null);
	}
	
	public AddressBreakDialog(Shell parentShell, String start)
	{
		super(parentShell);
		setDialogTitle("Address Breakpoint");
		setDialogMessage("Enter breakpoint address");
		setData(getInfo(start));
	}
	
	private GadgetData[] getInfo(String start)
	{
		GadgetData[] data =
		{
			new GadgetText(SWT.BORDER, "Breakpoint address", "Enter hex address or expression", start)
		};
		
		return data;
	}
	
	public String getStart()
	{
		return getData()[0].getValue();
	}
}

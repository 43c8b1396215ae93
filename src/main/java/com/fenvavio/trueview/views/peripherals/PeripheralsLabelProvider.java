/*
 * Supplies the text, tooltip, icon and background color for one column of the peripherals table,
 * with the column picked by the type passed to the constructor (iNAME or iADDRESS). Each instance
 * registers with the workbench theme manager when it is built and unregisters in dispose. Theme
 * changes under the product's color prefix reload the disabled-row color. That color is held in a
 * static field, so all provider instances share it and a reload by any one of them recolors every
 * column. Disabled peripherals get that background, and coprocessors show a fixed label in place
 * of an address.
 */
package com.fenvavio.trueview.views.peripherals;

import com.fenvavio.trueview.Activator;
import com.fenvavio.trueview.memory.peripheral.PeripheralInstance;
import com.fenvavio.utils.general.Utils;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

//---------------------------------------------------------------------------------------------------------------------
//	P E R I P H E R A L S   L A B E L   P R O V I D E R
//---------------------------------------------------------------------------------------------------------------------

/**
 * Handles labels & icons for the peripherals viewer
 */

public class PeripheralsLabelProvider extends ColumnLabelProvider implements IPropertyChangeListener
{
	/**
	 * Static and shared by every column's provider; each constructor call and each matching theme
	 * change overwrites it through setupColors.
	 */
	private static Color clrDISABLED;

	private static final String COPROCESSOR = Messages.getString( "PeripheralsLabelProvider.1" ); //$NON-NLS-1$
	private static final String DISABLED    = Messages.getString( "PeripheralsLabelProvider.0" ); //$NON-NLS-1$

	/**
	 * Column type values; getText and getToolTipText switch on them, and any other value makes
	 * both return null.
	 */
	public final static int iADDRESS = 1;

	public final static int iNAME = 0;

	private int type;

	/**
	 * The type is fixed for the provider's lifetime and decides what every getter returns for this
	 * column.
	 */
	public PeripheralsLabelProvider( int type )
	{
		super();

		this.type = type;

		// The listener is registered before the first color load so theme changes made after
		// construction are also picked up.
		IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
		themeManager.addPropertyChangeListener( this );
		setupColors();
	}

	@Override
	public void dispose()
	{
		// Unregisters the listener added in the constructor; the shared disabled color is left in
		// place for other providers.
		IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
		themeManager.removePropertyChangeListener( this );
	}

	@Override
	public Color getBackground( Object element )
	{
		if ( element instanceof PeripheralInstance )
		{
			PeripheralInstance pe = (PeripheralInstance) element;
			if ( !pe.isEnabled() )
			{
				return clrDISABLED;
			}
		}
		return null;
	}

	@Override
	public Image getImage( Object element )
	{
		// Only the name column shows icons; the address column always gets no image.
		if ( type != iNAME )
		{
			return null;
		}

		if ( element instanceof PeripheralInstance )
		{
			PeripheralInstance pe = (PeripheralInstance) element;

			String img = null;

			// Coprocessors use one fixed image key, while other peripherals use their instance
			// type name as the key into the plugin's image lookup.
			if ( pe.isCoprocessor() )
			{
				img = "coprocessorInstance"; //$NON-NLS-1$
			}
			else
			{
				img = pe.getInstanceTypeName();
			}
			return Activator.getDefault().getImage( img );
		}
		return null;
	}

	@Override
	public String getText( Object element )
	{
		if ( element instanceof PeripheralInstance )
		{
			PeripheralInstance pi = (PeripheralInstance) element;

			switch ( type )
			{
				case iNAME :
					return pi.getID();

				case iADDRESS :
					// A coprocessor has no address to show, so the localized coprocessor label
					// takes its place.
					if ( pi.isCoprocessor() )
					{
						return COPROCESSOR;
					}
					else
					{
						return pi.getAddressText();
					}
			}
		}
		// Reached for elements that are not PeripheralInstance and for type values other than
		// iNAME and iADDRESS.
		return null;
	}

	@Override
	public String getToolTipText( Object element )
	{
		String text = null;

		if ( element instanceof PeripheralInstance )
		{
			PeripheralInstance pi = (PeripheralInstance) element;

			switch ( type )
			{
				case iNAME :
					text = pi.getDescription(); 
					if ( !pi.isEnabled() )
					{
						// The localized disabled text is appended to the description, so the name
						// tooltip also tells the user why the row is shaded.
						text += DISABLED;
					}
					break;

				case iADDRESS :
					if ( pi.isCoprocessor() )
					{
						text = COPROCESSOR;
					}
					else
					{
						text = pi.getAddressText();
					}
					break;
			}
		}
		// Empty or whitespace-only text gives null, so no tooltip appears; for example "  " trims
		// to length 0 and returns null. Other text is wrapped at 80 characters.
		return ( text == null || text.trim().length() == 0 ) ? null : Utils.wrapText( text, 80 );
	}

	@Override
	public void propertyChange( PropertyChangeEvent event )
	{
		String changed = event.getProperty();
		// Only color keys under the product prefix trigger a reload; other theme properties are
		// ignored.
		if ( changed.startsWith( "com.fenvavio.trueview.colors." ) ) //$NON-NLS-1$
		{
			setupColors();
		}
	}

	private void setupColors()
	{
		IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
		ITheme currentTheme = themeManager.getCurrentTheme();
		ColorRegistry colorRegistry = currentTheme.getColorRegistry();

		// Windows versions other than XP read a separate color key; XP and every other operating
		// system read the default disabled key.
		if ( Utils.isWindows() && !Utils.isWindowsXP() )
		{
			clrDISABLED = colorRegistry.get( "com.fenvavio.trueview.colors.disabledVista" ); //$NON-NLS-1$
		}
		else
		{
			clrDISABLED = colorRegistry.get( "com.fenvavio.trueview.colors.disabled" ); //$NON-NLS-1$
		}
	}
}

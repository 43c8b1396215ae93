/*
 * Replaces the viewer's plain cell tooltips with a Link widget. The label provider's tooltip text
 * passes through the listener's decorateLabel, which may add link markup; a click on a link hides
 * the tooltip and passes the link's target to linkSelected. The tooltip stays open on mouse clicks
 * so a link can be reached.
 */
package com.fenvavio.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;

/**
 * Tooltips for the cells of a column viewer: the label provider's tooltip text, decorated by the
 * listener, shown in a Link so that a click on a link reaches the listener.
 */
public class LinkToolTip extends ColumnViewerToolTipSupport
{
	/**
	 * Called on every tooltip, both to build its text and to receive link clicks; it must not be
	 * null.
	 */
	private final ILinkToolTipListener listener;

	/**
	 * @param viewer the viewer
	 * @param style ToolTip.RECREATE or ToolTip.NO_RECREATE
	 * @param listener the listener that decorates the text and receives link clicks
	 */
	protected LinkToolTip(ColumnViewer viewer, int style, ILinkToolTipListener listener)
	{
		// false means the tooltip is not activated manually, so it shows on hover like standard
		// viewer tooltips.
		super(viewer, style, false);
		this.listener = listener;
		// A click in the tooltip must reach the link, not close the tooltip.
		setHideOnMouseDown(false);
	}

	/**
	 * Enables link tooltips for the viewer's cells.
	 *
	 * @param viewer the viewer
	 * @param style ToolTip.RECREATE or ToolTip.NO_RECREATE
	 * @param listener the listener that decorates the text and receives link clicks
	 * @return the tooltip support
	 */
	public static LinkToolTip enableFor(ColumnViewer viewer, int style, ILinkToolTipListener listener)
	{
		// The constructor registers the support with the viewer, so callers only need to keep the
		// result if they want to change it later.
		return new LinkToolTip(viewer, style, listener);
	}

	@Override
	protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent)
	{
		Composite area = new Composite(parent, SWT.NONE);
		FillLayout layout = new FillLayout();
		// A 3-pixel margin keeps the link text off the tooltip border.
		layout.marginWidth = 3;
		layout.marginHeight = 3;
		area.setLayout(layout);
		// The composite and the link both take the cell's tooltip colours, so no plain background
		// shows around the link.
		area.setBackground(getBackgroundColor(event));
		Link link = new Link(area, SWT.NONE);
		// getText returns the label provider's tooltip text for the hovered cell; the listener may
		// wrap parts of it in <a> markup.
		String text = listener.decorateLabel(getText(event));
		// A null from the listener shows an empty tooltip rather than failing in setText.
		link.setText(text == null ? "" : text); //$NON-NLS-1$
		link.setBackground(getBackgroundColor(event));
		link.setForeground(getForegroundColor(event));
		link.setFont(getFont(event));
		link.addListener(SWT.Selection, e -> {
			// The tooltip is hidden before the listener runs, so it does not linger over whatever
			// the listener opens.
			hide();
			// For a Link selection, e.text holds the href, or the link text when no href is given.
			listener.linkSelected(e.text);
		});
		return area;
	}
}

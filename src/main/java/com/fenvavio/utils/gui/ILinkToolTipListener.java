package com.fenvavio.utils.gui;

/**
 * Callbacks of a {@link LinkToolTip}.
 */
public interface ILinkToolTipListener
{
	/**
	 * Lets the listener change the tooltip text before it is shown; the text may hold links in
	 * SWT Link markup (&lt;a&gt;text&lt;/a&gt; or &lt;a href="..."&gt;text&lt;/a&gt;).
	 *
	 * @param label the label provider's tooltip text
	 * @return the text to show
	 */
	String decorateLabel(String label);

	/**
	 * Called when a link in the tooltip is clicked.
	 *
	 * @param text the link's href, or its text when it has no href
	 */
	void linkSelected(String text);
}

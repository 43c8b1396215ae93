package com.fenvavio.trueview.render.chipview;

import com.fenvavio.trueview.Activator;
import com.fenvavio.utils.config.ProductConfiguration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Provides a rendered copy of the MCU in the target device, as defined by the
 * MCU peripheral definition.
 */
public class ChipView {
	private PinDatabase pinsDb;
	private Font commonFont = null;
	private Font biggerFont = null;
	/**
	 * commonFontHeight also sets pin spacing: each pin takes (8 + 1) * 2 = 18 px along an edge.
	 */
	private int commonFontHeight = 8;
	private int biggerFontHeight = 14;
	private Canvas canvas;
	private Image logo;
	private String chipName;

	/**
	 * Constructs a view onto a package
	 * 
	 * @param composite
	 *            The view into peripherals
	 * @param pinsDb
	 *            the pins definition for the processor
	 */
	public ChipView(Composite composite, PinDatabase pinsDb) {
		this.pinsDb = pinsDb;
		Composite parent = new Composite(composite, SWT.BORDER);
		parent.setLayout(new FillLayout());
		canvas = new Canvas(parent, SWT.NONE);

		// Always true here because the fields start null, so every view builds its own two fonts.
		if (commonFont == null) {
			Font initialFont = canvas.getFont();
			FontData[] commonFontData = initialFont.getFontData();
			// Fetched twice so the common and bold settings are edited on separate arrays.
			FontData[] biggerFontData = initialFont.getFontData();
			for (int i = 0; i < commonFontData.length; i++) {
				commonFontData[i].setHeight(commonFontHeight);
				biggerFontData[i].setHeight(biggerFontHeight);
				biggerFontData[i].setStyle(SWT.BOLD);
			}
			commonFont = new Font(canvas.getDisplay(), commonFontData);
			biggerFont = new Font(canvas.getDisplay(), biggerFontData);
			// The view's own fonts go with its canvas.
			canvas.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					commonFont.dispose();
					biggerFont.dispose();
				}
			});
		}
		canvas.setFont(commonFont);
		canvas.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// Without a pin database no painter, logo or name is set and the canvas stays plain white;
		// drawPCB relies on logo and chipName being set.
		if (pinsDb != null) {
			canvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					drawPCB(e.display, e.gc, canvas.getBounds());
				}
			});

			// Extract the logo and name from the package definition
			String packageLogo = pinsDb.getPackageLogo();
			if (packageLogo != null) {
				logo = Activator.getDefault().getImage(packageLogo);
			} else {
				logo = ProductConfiguration.getProductImage(1);
			}
			chipName = pinsDb.getChipName();
		}
	}

	/**
	 * Draw a pin label text, vertically on the bottom and top edges of the chip
	 * 
	 * @param gc
	 *            The graphics context for the canvas
	 * @param string
	 *            The text to write
	 * @param origin
	 *            The position of the pin on the chip
	 * @param edge
	 *            The edge where the text should be displayed
	 * @param changed
	 *            Whether the pin value has changed, shown highlighted
	 */
	private void drawLabelText(GC gc, String string, Point origin, int edge, boolean changed) {
		// Left labels end 5 px before the pin; right labels start 15 px after its origin, clearing
		// the 10 px pin. Top labels are moved up by the text width because rotated text is as tall
		// as it was wide. Changed values get a yellow background; the GC colours are restored
		// afterwards.
		Point pos = new Point(origin.x, origin.y);
		Point extent = gc.textExtent(string);
		int style = 0;
		switch (edge) {
		case Pin.EDGE_LEFT: {
			pos.x -= (extent.x + 5);
			pos.y -= 2;
			break;
		}
		case Pin.EDGE_BOTTOM: {
			pos.y += 15;
			pos.x -= 2;
			style |= SWT.UP;
			break;
		}
		case Pin.EDGE_RIGHT: {
			pos.x += 15;
			pos.y -= 2;
			break;
		}
		case Pin.EDGE_TOP: {
			pos.y -= (extent.x + 5);
			pos.x -= 2;
			style |= SWT.UP;
			break;
		}
		}
		Color back = gc.getBackground();
		Color fore = gc.getForeground();
		if (changed) {
			gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_YELLOW));
		} else {
			gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
		}
		gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
		if ((style & (SWT.UP | SWT.DOWN)) == 0) {
			gc.drawText(string, pos.x, pos.y);
		} else {
			drawVerticalText(gc, string, pos, style);
		}
		gc.setBackground(back);
		gc.setForeground(fore);
	}

	/**
	 * Draw the PCB itself
	 * 
	 * @param display
	 *            The display on which to look up colours
	 * @param gc
	 *            The graphics context to provide the canvas
	 * @param rect
	 *            The drawing rectangle
	 */
	private void drawPCB(Display display, GC gc, Rectangle rect) {
		// The body is a square sized from the pin count: 100 pins give (100 / 4) * 18 = 450 px,
		// drawn from (130,130) as 500 x 500 with 20 px rounded corners. The white dot at (140,140)
		// marks the pin 1 corner.
		int count = pinsDb.getPinCount();
		int origin_x = 150;
		int origin_y = 150;
		int size = (count / 4) * ((commonFontHeight + 1) * 2);
		Point origin = new Point(0, 0);

		Color back = gc.getBackground();
		Color fore = gc.getForeground();
		gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
		gc.fillRoundRectangle(origin_x - 20, origin_y - 20, size + 50, size + 50, 20, 20);
		Rectangle logobounds = logo.getBounds();
		Font font = gc.getFont();
		gc.setFont(biggerFont);
		Point chipNameExtent = gc.textExtent(chipName);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		// The chip name is centred, then moved down by the logo height so it sits below the
		// centred logo.
		gc.drawText(chipName, origin_x + (size - chipNameExtent.x) / 2, origin_y + logobounds.height + (size - chipNameExtent.y) / 2);
		gc.setFont(font);
		gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.fillOval(origin_x - 10, origin_y - 10, 10, 10);
		gc.setForeground(fore);
		gc.setBackground(back);
		gc.drawImage(logo, origin_x + (size - logobounds.width) / 2, origin_y + (size - logobounds.height) / 2);
		for (int i = 0; i < count; i++) {
			Pin pin = pinsDb.getPin(i);

			int edge = pin.getEdge();
			int edgeIndex = pin.getEdgeIndex();
			origin = getOrigin(edge, edgeIndex, (commonFontHeight + 1) * 2, size);

			// Now draw the pin itself
			back = gc.getBackground();
			gc.setBackground(display.getSystemColor(SWT.COLOR_GRAY));
			gc.fillRectangle(origin_x + origin.x, origin_y + origin.y, 10, 10);
			gc.setBackground(back);
			Point pinOrigin = new Point(origin.x + origin_x, origin.y + origin_y);
			drawLabelText(gc, pin.getLabel(), pinOrigin, edge, pin.hasChanged());

			// Finally the pin numbers
			drawPinText(gc, pin.getPinLabel(), pinOrigin, edge);
		}
	}

	/**
	 * Draw the pin number around the pin itself, vertically on the bottom and
	 * top edges of the chip
	 * 
	 * @param gc
	 *            The graphics context for the canvas
	 * @param string
	 *            The text to write
	 * @param origin
	 *            The position of the pin on the chip
	 * @param edge
	 *            The edge where the text should be displayed
	 */
	private void drawPinText(GC gc, String string, Point origin, int edge) {
		// Pin numbers go on the opposite side of the pin from the label, toward the chip body,
		// white on black. "-= -15" moves right on the left edge and down on the top edge.
		Point pos = new Point(origin.x, origin.y);
		int style = 0;
		switch (edge) {
		case Pin.EDGE_LEFT: {
			pos.x -= -15;
			pos.y -= 2;
			break;
		}
		case Pin.EDGE_BOTTOM: {
			pos.y -= 15;
			pos.x -= 2;
			style |= SWT.UP;
			break;
		}
		case Pin.EDGE_RIGHT: {
			pos.x -= 15;
			pos.y -= 2;
			break;
		}
		case Pin.EDGE_TOP: {
			pos.y -= -15;
			pos.x -= 2;
			style |= SWT.UP;
			break;
		}
		}
		Color back = gc.getBackground();
		Color fore = gc.getForeground();
		gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
		gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
		if ((style & (SWT.UP | SWT.DOWN)) == 0) {
			gc.drawText(string, pos.x, pos.y);
		} else {
			drawVerticalText(gc, string, pos, style);
		}
		gc.setBackground(back);
		gc.setForeground(fore);
	}

	/**
	 * Rotates pixel by pixel: with UP the turn is counter-clockwise, (sx,sy) to (sy, width-sx-1),
	 * so in a 3 x 2 image (0,0) lands at (0,2); otherwise clockwise. RIGHT moves pos up by the
	 * rotated height and changes the caller's Point.
	 */
	public void drawVerticalImage(GC gc, Image image, Point pos, int style) {
		ImageData sd = image.getImageData();
		ImageData dd = new ImageData(sd.height, sd.width, sd.depth, sd.palette);
		boolean up = (style & SWT.UP) == SWT.UP;
		boolean right = (style & SWT.RIGHT) == SWT.RIGHT;
		for (int sx = 0; sx < sd.width; sx++) {
			for (int sy = 0; sy < sd.height; sy++) {
				int dx = up ? sy : sd.height - sy - 1;
				int dy = up ? sd.width - sx - 1 : sx;
				dd.setPixel(dx, dy, sd.getPixel(sx, sy));
			}
		}
		Image vertical = new Image(gc.getDevice(), dd);
		if (right) {
			Rectangle bounds = vertical.getBounds();
			pos.y = pos.y - bounds.height;
		}
		gc.drawImage(vertical, pos.x, pos.y);
		vertical.dispose();
	}

	/**
	 * Renders the text off-screen with the GC's colours and font at its exact extent, then draws
	 * it rotated; both temporaries are disposed.
	 */
	public void drawVerticalText(final GC gc, final String string, final Point pos, final int style) {
		Point pt = gc.textExtent(string);

		final Image stringImage = new Image(gc.getDevice(), pt.x, pt.y);
		final GC stringGc = new GC(stringImage);
		stringGc.setForeground(gc.getForeground());
		stringGc.setBackground(gc.getBackground());
		stringGc.setFont(gc.getFont());

		stringGc.drawText(string, 0, 0);

		drawVerticalImage(gc, stringImage, pos, style);

		stringGc.dispose();
		stringImage.dispose();
	}

	public Composite getControl() {
		// Returns the bordered wrapper around the canvas, which ChipRendering uses as the scrolled
		// content.
		return canvas.getParent();
	}

	/**
	 * For the specified edge find the start point of this pin
	 * 
	 * @param whichEdge
	 *            The edge that has the pin to be placed
	 * @param edgeIndex
	 *            The index from 0 of the pin on the specified edge
	 * @param edgeMultiplier
	 *            The space occupied by each pin along the edge
	 * @param size
	 *            The size of the pcb
	 * @return The top left point
	 */
	private Point getOrigin(int whichEdge, int edgeIndex, int edgeMultiplier, int size) {
		// Left and right pins sit 30 px outside the body; left and bottom add the 10 px offset,
		// right and top subtract it. Example: edgeIndex 2 gives 2 * 18 = 36, so a left pin is at
		// (-30,46). An edge outside 0 to 3 falls back to (0,0).
		int offset = 10;
		int edgeOffset = edgeIndex * edgeMultiplier;
		Point corner;
		switch (whichEdge) {
		case Pin.EDGE_LEFT:
			corner = new Point(-30, edgeOffset + offset);
			break;
		case Pin.EDGE_BOTTOM:
			corner = new Point(edgeOffset + offset, size + 30);
			break;
		case Pin.EDGE_RIGHT:
			corner = new Point(size + 30, edgeOffset - offset);
			break;
		case Pin.EDGE_TOP:
			corner = new Point(edgeOffset - offset, -30);
			break;
		default:
			corner = new Point(0, 0);
			break;
		}
		return corner;
	}

	/**
	 * @return The initial suggested size of the canvas
	 */
	public Point getSize() {
		// Fixed whatever the pin count; used as the scroll minimum size.
		return new Point(1000, 1000);
	}

	/**
	 * Refresh the display images
	 */
	public void refresh() {
		canvas.redraw();
	}
}

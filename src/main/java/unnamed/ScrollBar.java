package unnamed;

/**
 * Scroll bar and frame decoration.
 */
public class ScrollBar implements Task, Runnable {

    /**
     * The width of the scroll bar.
     */
    public static int SCROLL_WIDTH = 5;
	
	/**
	 * Widget whose content is scrolled.
	 */
	public Widget model;
	
	/**
	 * Bounds of the thumb on the last paint.
	 */
	public Rect bounds;
	
	/**
	 * Current style flags of this scroll bar.
	 */
	public int style;
    
    /**
     * Label passed to the controller's storage when run.
     */
    private String label;
	
	/**
	 * Controller acted upon when executed or run.
	 */
	private TimedCache host;
	
	/**
	 * Element using this scroll bar.
	 */
	public LabelWidget parent;
    
    /**
     * Sets the style flags.
     * 
     * @param s style flags
     */
    public final void setStyle(int s) {
        this.style = s;
    }

    /**
     * Creates a frame decoration.
     * 
     * @param owner element which uses the decoration
     * @param s style to paint the frame 
     */
    public ScrollBar(LabelWidget owner, int s) {
        this.bounds = new Rect();
        // Until set, -1 has every style bit on.
        this.style = -1;
        this.bounds = new Rect();
        style = s;
        this.parent = owner;
    }
	
	/**
	 * Creates a scroll bar for the given widget.
	 * 
	 * @param model widget whose content is scrolled
	 */
	public ScrollBar(Widget model) {
		this.bounds = new Rect();
		this.model = model;
	}
	
	/**
	 * Creates a task acting on the given controller.
	 * 
	 * @param order controller to act upon
	 */
	public ScrollBar(TimedCache order) { this.host = order; }
    
    /**
     * Creates a task refreshing the given controller's storage.
     * 
     * @param order controller to act upon
     * @param label label passed on when run
     */
    public ScrollBar(TimedCache order, String label) {
        this.host = order;
        this.label = label;
    }

	/**
	 * Returns the extra margin required by this decoration on the given side.
	 * 
	 * @param dir side of the inset
	 * @return the extra margin required on that side
	 */
	public int getInset(int dir) {
		int inset = 0;
		// Style bit 1 adds one pixel for the shadow, on sides 32 and 8 only, and bit 8 adds three
		// for the frame on every side. Style 9 gives 4 on side 32 and 3 on side 16.
		if ((style & 1) != 0) {
			if (dir == 32 || dir == 8) {
				++inset;
			}
		}
		return ((style & 8) != 0) ? inset + 3 : inset;
	}

	/**
	 * Returns the width of the scroll bar.
	 * 
	 * @return width of the scroll bar
	 */
	public int getScrollWidth() {
		return SCROLL_WIDTH;
	}

	public int getWidth() { return getScrollWidth(); }

	public static int getBarWidth() { return SCROLL_WIDTH; }
	
	/**
	 * Returns the content width of the scrolled widget.
	 * 
	 * @return the content width of the scrolled widget
	 */
	public final int getContentWidth() {
		// Needs the model set by the ScrollBar(Widget) constructor.
		return model.getContentWidth(); 
	}

	/**
	 * Returns the location and size of the displayed thumb.
	 * 
	 * @return location and size of the displayed thumb
	 */
	public final Rect getBounds() {
		return bounds;
	}
	
	/**
	 * Applies the controller's size thresholds to it.
	 */
	public void execute() {
		// Only the TimedCache constructors set host, which both execute and run require.
		TimedCache.runSizeProbes(host, TimedCache.getSizeThresholds()); }
	
	/**
	 * Refreshes the controller's storage with the label.
	 */
	public void run() { TimedCache.getStorage(host).readBytes(label); }
	
	/**
	 * Paints the frame with the specified style.
	 * 
	 * @param dc draw surface to paint on
	 * @param rect region where to paint the frame
	 */
	public void paintFrame(DrawSurface dc, Rect rect) {
		int oldColor = dc.getColor();
		// The shadow is a grey line along the right and bottom edges, leaving out the corner
		// pixel.
		if ((style & 1) != 0) {
			dc.setColor(0x00CCCCCC);
			int ex = rect.x + rect.width - 1;
			int ey = rect.y + rect.height - 1;
			dc.drawLine(ex, rect.y + 1, ex, ey - 1);
			dc.drawLine(rect.x + 1, ey, ex - 1, ey);
		}
		if ((style & 8) != 0) {
			int fw = rect.width;
			int fh = rect.height;
			// With the shadow, the frame shrinks by one pixel so the two do not overlap.
			if ((style & 1) != 0) {
				--fw;
				--fh;
			}
			int[] colors = { 0x005E7891, 0x00D9E6F3, 0x00F2F6FB };
			int[] corners = { 0x00A2B1BF, 0x00C1D7EB, 0x00E7F0F7 };
			// Three nested rectangles, outermost first, each with its four corner pixels
			// recoloured.
			for (int i = 0; i < 3; ++i) {
				dc.setColor(colors[i]);
				dc.drawRect(rect.x + i, rect.y + i, fw - 2 * i - 1, fh - 2 * i - 1);
				
				dc.setColor(corners[i]);
				dc.fillRect(rect.x + i, rect.y + fh - i - 1, 1, 1);
				dc.fillRect(rect.x + fw - i - 1, rect.y + fh - i - 1, 1, 1);
				dc.fillRect(rect.x + i, rect.y + i, 1, 1);
				dc.fillRect(rect.x + fw - i - 1, rect.y + i, 1, 1);
			}

		}
		// Restores the caller's colour so painting here leaves it unchanged.
		dc.setColor(oldColor);
	}

	/**
	 * Paints a decorated scroll bar.
	 * 
	 * @param dc draw surface to paint on
	 * @param start percentage down the scroll bar to display the start thumb
	 * @param end percentage down the scroll bar to display the end of the thumb
	 */
	public void paintThumb(DrawSurface dc, int start, int end) {
		// The track spans the content height minus the insets; the bar sits
		// at the right edge inside the horizontal insets.
		int length = model.getContentHeight() - getInset(16) - getInset(32) - 1;
		int width = SCROLL_WIDTH;
		int left = getContentWidth() - width - getInset(8) - getInset(4);

		// Scale the thumb's start and end percentages to the track length.
		start = (start * length) / 100;
		end = (end * length) / 100;

		// Paint the track: grey from 255 downwards, right to left.
		int colorStep = 131 / width;
		for (int i = 0; i < width; ++i) {
			int grey = 255 - colorStep * i;
			Widget.setColorRgb(dc, grey, grey, grey);
			int x = left + width - 1 - i;
			dc.drawLine(x, 0, x, length);
		}

		// Paint the thumb: grey from 153 downwards, left to right.
		colorStep = 136 / width;
		for (int i = 0; i < width; ++i) {
			int grey = 153 - colorStep * i;
			Widget.setColorRgb(dc, grey, grey, grey);
			int x = left + i;
			dc.drawLine(x, start, x, end);
		}
		
		// Remember the thumb's bounds.
		bounds.x = left;
		bounds.y = start;
		bounds.width = width;
		bounds.height = end - start;
	}

}

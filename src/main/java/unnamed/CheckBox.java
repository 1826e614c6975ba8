/*
 * A labelled checkbox widget that can also show an icon after its label or wrap the label over
 * several lines. Constructors and setIcon run layout(), which sizes the widget from the font, the
 * label and the icon. setMaxWidth instead wraps the label into lines and fixes the height, and
 * getWidth then reports the cap. paint draws the box, focus outlines when this widget is the
 * focused one, and then either the wrapped lines or the single label followed by the icon.
 */
package unnamed;

public final class CheckBox extends LabelWidget
implements ItemListener {

	public final boolean isFocusable() {
		// Only editable checkboxes can take focus.
		return editable;
	}

	public final void update() {
	}

	/**
	 * Re-runs layout so the icon's width and height are included in the size.
	 */
	public final void setIcon(DrawSurface drawsurface) {
		icon = drawsurface;
		layout();
	}

	public final void setEditable(boolean canEdit) {
		editable = canEdit;
		// A non-editable box is drawn with grey text. This replaces any colour given to a
		// constructor.
		color = !editable ? 0x8c8c8c : 0;
	}

	public final void setMaxWidth(int i) {
		maxWidth = i;
		// The text is wrapped to the width left after the box and the gap: with maxWidth 100,
		// SPACING 5 and boxSize 12 that is 100-5-1-12 = 82 px.
		lines = Widget.wrapTextLines(
				labelFont,
				text,
				maxWidth - SPACING - 1 - boxSize,
				-1, null, true);
		// An empty wrap still keeps one line of height.
		height = Math.max(lines.length, 1)
				* labelFont.getFontHeight();
	}

	public CheckBox(String text, boolean flag) {
		super(text);
		maxWidth = -1;
		layout();
	}

	public final boolean handleEvent(int i, int j) {
		// Event code 8 flips the checked state whether or not the box is editable. The method
		// always returns false.
		if (8 == j)
			pressed = !pressed ? true : false;
		return false;
	}

	public final int getWidth() {
		if (maxWidth <= -1)
			return width;
		else
			return maxWidth;
	}

	public CheckBox(String text, int c, boolean flag) {
		this(text, false);
		color = c;
	}

	public CheckBox(String text, int c) {
		this(text, c, false);
		// Sets editable directly, so the colour passed in is kept rather than replaced by
		// setEditable's grey.
		editable = true;
	}

	public CheckBox(String text) {
		this(text, false);
		editable = true;
	}

	private void layout() {
		// With a 16 px font the box is 12 px, and a 40 px label gives a width of 12+1+40+5 = 58.
		boxSize = labelFont.getFontHeight() - 4;
		width = boxSize + 1
				+ Widget.measureText(labelFont, text)
				+ SPACING;
		height = labelFont.getFontHeight();
		if (icon != null) {
			width += icon.getImageWidth() + SPACING;
			height = Math
					.max(height,
							icon.getImageHeight());
		}
	}

	public final void paint(DrawSurface g, int i,
			int j, int k, int l, LabelWidget labelwidget) {
		boolean hasFocus = this == labelwidget;
		// With several wrapped lines the box is centred on the first line only, not on the whole
		// height.
		int rowHeight = lines == null
				|| lines.length <= 1 ? height
						: labelFont.getFontHeight();
				// For a 16 px row and a 12 px box this gives boxY = j+1.
				int boxY = j + (rowHeight - boxSize) / 2 - 1;
				Widget.drawCheckBox(g, i + 1, boxY + 1,
						boxSize, pressed, editable);
				// Four nested outlines in lightening blues surround the box to mark focus.
				if (hasFocus) {
					g.setColor(0x5691f0);
					g.drawRect(i + 1, boxY + 1, boxSize,
							boxSize);
					g.setColor(0x81acf0);
					g.drawRect(i, boxY, boxSize + 2,
							boxSize + 2);
					Widget.drawCorners(g, 0x9cbcf0, i,
							i + boxSize + 2, boxY, boxY
							+ boxSize + 2);
					g.setColor(0xd5e4fd);
					g.drawRect(i - 1, boxY - 1,
							boxSize + 4, boxSize + 4);
					Widget.drawBevel(g, 0xe3ecfc,
							0xf0f4fc, i - 1, i + boxSize
							+ 3, boxY - 1, boxY
							+ boxSize + 3);
				}
				// The text starts after the box and one SPACING gap.
				i = (i + 1) + boxSize + SPACING;
				g.setRenderer(labelFont);
				g.setColor(color);
				// Wrapped lines are drawn from the top, one font height apart, and no icon is
				// drawn with them.
				if (lines != null) {
					for (int i1 = 0; i1 < lines.length; i1++) {
						Widget.drawString(g, lines[i1],
								i, j);
						j += labelFont.getFontHeight();
					}

				} else {
					// The single label is centred vertically within the widget height.
					Widget.drawString(
							g,
							text,
							i,
							j
							+ (height - labelFont
									.getFontHeight())
									/ 2);
					if (icon != null) {
						// The icon sits one SPACING to the right of the measured label.
						int i1 = i
								+ (Widget.measureText(
										labelFont, text) + SPACING);
						Widget
						.drawImage(
								g,
								icon,
								i1,
								j
								+ (height - icon
										.getImageHeight())
										/ 2);
					}
				}
	}

	public int boxSize;

	public static int SPACING = 5;

	private DrawSurface icon;

	public TextMetrics labelFont = Palette.getBodyFont();

	public boolean editable;

	public int color = 0;

	private int maxWidth;

	public boolean pressed = false;

	private String lines[];

}

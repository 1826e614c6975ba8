/*
 * Lays out a fixed stack of header lines: the constructor wraps each line once in its font and
 * totals the height, and paint then draws the stored rows top to bottom.
 */
package unnamed;

/** Non-focusable block of header lines, each wrapped to a width in its own font. */
public final class HeaderItem extends LabelWidget {

	private final TextMetrics[] fonts;
	private final String[][] wrapped;

	public HeaderItem(int width, String[] lines, TextMetrics[] fonts) {
		this.fonts = new TextMetrics[lines.length];
		this.wrapped = new String[lines.length][];
		this.width = width;
		this.height = 0;
		this.enabled = false;
		for (int i = 0; i < lines.length; i++) {
			// Falls back to the body font when fonts is null or shorter than lines.
			this.fonts[i] = fonts != null && i < fonts.length ? fonts[i] : Palette.getBodyFont();
			this.wrapped[i] = Widget.wrapTextLines(this.fonts[i], lines[i], width, -1, null, true);
			// A line wrapped into 3 rows in a 12-pixel font adds 36 to the height.
			this.height += this.wrapped[i].length * this.fonts[i].getFontHeight();
		}
	}

	public final void paint(DrawSurface g, int x, int y, int w, int h, LabelWidget focused) {
		g.setColor(0);
		for (int i = 0; i < wrapped.length; i++) {
			g.setRenderer(fonts[i]);
			for (int j = 0; j < wrapped[i].length; j++) {
				Widget.drawString(g, wrapped[i][j], x, y);
				y += fonts[i].getFontHeight();
			}
		}
	}
}

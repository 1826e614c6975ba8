/*
 * A text label widget that sizes itself from its font and text and passes item-change notices on
 * to registered child listeners. Most constructors go through setLabel, which turns null text into
 * an empty string. The size-only constructor sets a fixed size without text or font and disables
 * the label, so isFocusable returns false. The four- and five-argument constructors assign fields
 * directly without measuring.
 */
package unnamed;

import java.util.Vector;

public class LabelWidget implements ItemListener {

	public boolean handleEvent(int i, int j) {
		return false;
	}

	public void update() {
	}

	public void paint(DrawSurface g, int i, int j,
			int k, int l, LabelWidget labelwidget) {
	}

	public final void paint(DrawSurface g, Rect rect,
			LabelWidget labelwidget) {
		// Unpacks the rectangle into the coordinate overload, whose base version draws nothing.
		paint(g, rect.x, rect.y, rect.width,
				rect.height, labelwidget);
	}

	public void setFont(TextMetrics f) {
		font = f;
	}

	public void setText(String s) {
		setLabel(s, font);
	}

	public TextMetrics getFont() {
		return font;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public boolean isFocusable() {
		return enabled;
	}

	public boolean hasId() {
		return id != -1;
	}

	public final void addChild(ItemListener itemlistener) {
		// Duplicates are ignored, so each listener is notified once per change.
		if (!children.contains(itemlistener))
			children.addElement(itemlistener);
	}

	public void onItemChanged(LabelWidget labelwidget) {
		for (int i = 0; i < children.size(); i++)
			((ItemListener) children
					.elementAt(i))
			.onItemChanged(labelwidget);

	}

	private void setLabel(String s, TextMetrics f) {
		if (s == null)
			s = "";
		text = s;
		font = f;
		// Text measuring 40 gives a width of 44, and a 12-pixel font gives a height of 14.
		width = Widget.measureText(font, text) + 4;
		height = font.getFontHeight() + 2;
	}

	public LabelWidget(String s,
			TextMetrics f, int i) {
		width = -1;
		height = -1;
		visible = true;
		enabled = true;
		children = new Vector();
		padding = i;
		setLabel(s, f);
	}

	public LabelWidget(String s, TextMetrics f) {
		width = -1;
		height = -1;
		visible = true;
		enabled = true;
		children = new Vector();
		setLabel(s, f);
	}

	public LabelWidget() {
		width = -1;
		height = -1;
		visible = true;
		enabled = true;
		children = new Vector();
		setLabel("", Palette.getBodyFont());
	}

	public LabelWidget(String s) {
		width = -1;
		height = -1;
		visible = true;
		enabled = true;
		children = new Vector();
		setLabel(s, Palette.getBodyFont());
	}

	public LabelWidget(int i, int j) {
		width = -1;
		height = -1;
		visible = true;
		enabled = true;
		children = new Vector();
		// These fixed sizes replace the -1 defaults.
		width = i;
		height = j;
		enabled = false;
	}

	public LabelWidget(int i, int j, int k, String s) {
		width = i;
		padding = j;
		height = k;
		text = s;
		id = -1;
	}

	public LabelWidget(int i, int j, int k, String s,
			int l) {
		width = i;
		padding = j;
		height = k;
		text = s;
		id = l;
	}

	public int id;

	private Vector children;

	public int width;

	public int height;

	public boolean visible;

	public boolean enabled;

	public String text;

	public TextMetrics font;

	public int padding;
}

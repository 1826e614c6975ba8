/*
 * A text label that can wrap its text to a width and paint each line in one of two colours,
 * switching after a computed line index. Every constructor and setText go through init, which
 * resets to one unwrapped line sized to the text. wrapLines splits the text, picks the colour
 * break and recomputes the height, and paint draws from that state, so wrapping has to be redone
 * after each setText.
 */
package unnamed;

public final class TextBlock extends LabelWidget {

    public int textColor;
    public int highlightColor;
    public String[] lines;
    public int breakIndex;
    /**
     * Alignment 4 draws lines from the left edge plus padding, 8 aligns them to the right edge,
     * and any other value centres them.
     */
    public int alignment = 4;
    /**
     * A value of -1 or less means getWidth reports the plain width instead.
     */
    public int maxWidth = -1;
    /**
     * Applied on both sides horizontally and also added above and below in the wrapped height.
     */
    public int padding2 = 0;

    public TextBlock(String text, TextMetrics font, boolean enabled) {
        super(text, font);
        init(0, enabled);
    }

    public TextBlock(String text, TextMetrics font, int color) {
        super(text, font);
        init(color, false);
    }

    public TextBlock(String text, TextMetrics font) {
        super(text, font);
        init(0, false);
    }

    public TextBlock(String text, int color) {
        super(text, Palette.getBodyFont());
        init(color, false);
    }

    public TextBlock(String text) {
        super(text, Palette.getBodyFont());
        init(0, false);
    }

    public TextBlock(String text, int color, boolean enabled) {
        super(text, Palette.getBodyFont());
        init(color, enabled);
    }

    private void init(int color, boolean enabled) {
        this.highlightColor = color;
        this.textColor = color;
        this.enabled = enabled;
        this.lines = new String[1];
        this.lines[0] = this.text;
        this.breakIndex = 0;
        this.width = Widget.measureText(this.font, this.text);
        this.height = this.font.getFontHeight();
    }

    public final void setColor(int newColor) {
        this.highlightColor = newColor;
        this.textColor = newColor;
    }

    public final void wrapLines(int width) {
        this.width = width;
        // Wraps to getWidth() minus padding on both sides, so a set maxWidth overrides the width
        // just assigned.
        this.lines = Widget.wrapTextLines(this.font, this.text, getWidth() - this.padding2 * 2, -1, null, true);
        if (this.highlightColor != this.textColor) {
            String ref = this.text;
            int nlIdx = this.text.indexOf('\n');
            if (nlIdx > -1) {
                ref = ref.substring(0, nlIdx);
            }
            // Sums wrapped line widths until they reach the width of the text before the first
            // newline. For example, with that text 150 px wide and lines of 100 and 80 px, the sum
            // goes 100 then 180, so breakIndex becomes 1. If the sum never gets there, breakIndex
            // keeps its old value.
            int accumulated = 0;
            for (int i = 0; i < this.lines.length; i++) {
                accumulated += Widget.measureText(this.font, this.lines[i]);
                if (accumulated >= Widget.measureText(this.font, ref)) {
                    this.breakIndex = i;
                    break;
                }
            }
        }
        this.height = Math.max(this.lines.length, 1) * this.font.getFontHeight() + this.padding2 * 2;
    }

    public final void paint(DrawSurface g, int x, int y, int w, int h, LabelWidget focused) {
        g.setRenderer(this.font);
        int curY = y + this.padding2;
        g.getColor();
        for (int i = 0; i < this.lines.length; i++) {
            // Lines up to and including breakIndex use textColor; later lines use highlightColor.
            if (i > this.breakIndex) {
                g.setColor(this.highlightColor);
            } else {
                g.setColor(this.textColor);
            }
            String line = this.lines[i];
            int lineW = this.font.stringWidth(this.lines[i]);
            int curX;
            if (this.alignment != 8) {
                if (this.alignment != 4) {
                    curX = x + (w / 2) - (lineW / 2);
                } else {
                    curX = x + this.padding2;
                }
            } else {
                // Right alignment ignores padding.
                curX = (x + w) - lineW;
            }
            Widget.drawString(g, line, curX, curY);
            curY += this.font.getFontHeight();
        }
    }

    public final int getHeight() {
        // Empty text defers entirely to the superclass height.
        if (this.text.length() == 0) {
            return super.getHeight();
        }
        return Math.max(super.getHeight(), this.font.getFontHeight());
    }

    public final int getWidth() {
        return this.maxWidth <= -1 ? this.width : this.maxWidth;
    }

    public final void setText(String newText) {
        super.setText(newText);
        // Passes highlightColor as both colours, so a distinct textColor is lost, and the wrapped
        // lines collapse back to one.
        init(this.highlightColor, this.enabled);
    }
}

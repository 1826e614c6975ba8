package unnamed;

public final class HyperLinkItem extends LabelWidget {
    private String[] lines;
    private Config iconStrip;
    private char mnemonic = '\u0000';

    public String url;
    public int alignment = 4;

    public final void update() {
    }

    private int getIconWidth() {
        return iconStrip == null || !iconStrip.hasIcon(mnemonic) ? 0 : iconStrip.getIconWidth(mnemonic) + 2;
    }

    private int getIconHeight() {
        return iconStrip == null || !iconStrip.hasIcon(mnemonic) ? 0 : iconStrip.getIconHeight(mnemonic);
    }

    public final int getUnderlineHeight() {
        return (padding & 2) != 0 ? 3 : 0;
    }

    public final String toString() {
        return new StringBuffer().append("[HyperLink:").append(text).append("]").toString();
    }

    public final int getHeight() {
        return Math.max(getTextHeight(), getIconHeight());
    }

    public final boolean handleEvent(int eventType, int delta) {
        return false;
    }

    public final void setText(String str) {
        super.setText(str);
        lines = new String[2];
        lines[0] = text;
    }

    private int getTextHeight() {
        int count = 0;
        for (int i = 0; i < 2; i++) {
            if (lines[i] != null) {
                count++;
            }
        }
        return count * (font.getFontHeight() + getUnderlineHeight());
    }

    public HyperLinkItem(String text, TextMetrics font, int spacing) {
        this(text, text, font, spacing);
    }

    public HyperLinkItem(String text, String url, TextMetrics font, int spacing) {
        super(text, font, spacing);
        setText(text);
        this.url = url;
        width += 2;
    }

    public HyperLinkItem(String text, TextMetrics font, int spacing, Config font2, char mnemonic) {
        this(text, font, spacing);
        if (font2 != null && font2.hasIcon(mnemonic)) {
            this.iconStrip = font2;
            this.mnemonic = mnemonic;
            width += getIconWidth();
        }
    }

    public final void paint(DrawSurface ctx, int x, int y, int width, int height, LabelWidget selected) {
        ctx.setRenderer(font);
        int iconWidth = getIconWidth();
        int textWidth = getIconHeight();
        int maxTextWidth = width - iconWidth - 2;
        int tx = x + 1;
        boolean highlight = selected == this;
        // the first line is shortened for this paint only, so a wider one shows it whole again
        String first = lines[0];
        if (Widget.measureText(font, first) > maxTextWidth) {
            first = Widget.truncateKeepExtension(first, font, maxTextWidth);
        }
        if (textWidth > 0) {
            tx += iconWidth;
            iconStrip.drawIcon(mnemonic, ctx, x, y + (height - getIconHeight()) / 2);
        }
        int ty = y + (height - getTextHeight()) / 2;
        for (int i = 0; i < lines.length; i++) {
            String line = i == 0 ? first : lines[i];
            if (line != null) {
                ctx.setColor(204);
                int lw = Widget.measureText(font, line);
                if (iconStrip == null) {
                    if (alignment == 1) {
                        tx = x + (width - lw) / 2;
                    } else if (alignment == 8) {
                        tx = (x + width) - lw;
                    }
                }
                if ((padding & 1) != 0 && highlight) {
                    int by;
                    if (i <= 0) {
                        by = 0;
                    } else {
                        by = 1;
                    }
                    int bh = font.getFontHeight() + by;
                    if ((padding & 2) != 0) {
                        bh += 2;
                    }
                    ctx.fillRect(tx - 1, ty - by, lw + 2 + 1, bh);
                    ctx.setColor(16777215);
                }
                Widget.drawString(ctx, line, tx, ty);
                if ((padding & 2) != 0) {
                    ctx.drawLine(tx, ty + font.getFontHeight(), tx + lw, ty + font.getFontHeight());
                    ty += 3;
                }
                ty += font.getFontHeight();
            }
        }
    }

    public final void wrapToWidth(int width) {
        this.width = width;
        int maxTextWidth = width - getIconWidth();
        int textWidth = maxTextWidth - 2;
        lines = new String[2];
        StringBuffer word = new StringBuffer(text);
        for (int i = 0; i < 1; i++) {
            StringBuffer line = new StringBuffer();
            while (word.length() != 0) {
                char chr = word.charAt(0);
                if (Widget.measureText(font, new StringBuffer().append(line.toString()).append(chr).toString()) > textWidth) {
                    break;
                }
                line.append(chr);
                word.deleteCharAt(0);
            }
            if (line.length() > 0) {
                lines[i] = line.toString();
            }
        }
        // whatever does not fit on the first line is truncated onto the second
        if (word.length() > 0) {
            lines[1] = Widget.truncateKeepExtension(word.toString(), font, textWidth);
        }
    }
}

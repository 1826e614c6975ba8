package unnamed;

public class MenuItem extends LabelWidget {

    private final int indent;
    private final char mnemonic;
    private final Config config;
    public MenuScreen accessory;
    public boolean dimmed = false;
    public boolean checked = false;
    public int separatorColor = 0;
    public DrawSurface icon;
    public WordBreaker contactEntry;
    private int backgroundColor = 16777215;

    public final void setWidth(int newWidth) {
        width = newWidth;
    }

    public MenuItem(String text, int indent, MenuScreen accessoryScreen, Config cfg, boolean enabled) {
        this(text, indent, '\u0000', cfg, enabled);
        this.accessory = accessoryScreen;
    }

    public MenuItem(String text, int indent) {
        this(text, indent, '\u0000', null, false);
    }

    public MenuItem(String text, char mnemonic, Config cfg, boolean enabled) {
        this(text, -1, mnemonic, cfg, enabled);
    }

    public MenuItem(String text, MenuScreen accessoryScreen, Config cfg, boolean enabled) {
        this(text, '\u0000', cfg, enabled);
        this.accessory = accessoryScreen;
    }

    public MenuItem(String text) {
        this(text, -1);
    }

    public MenuItem(String text, int indent, WordBreaker contactEntry) {
        this(text, indent);
        this.contactEntry = contactEntry;
    }

    private int getCheckSize() {
        return font.getFontHeight() - 4;
    }

    private int getIconWidth() {
        if (config != null) {
            return config.charWidth('0');
        }
        return 13;
    }

    public static MenuItem separator(int sepColor) {
        MenuItem sep = new MenuItem("\u0001-", '\u0000', null, true);
        sep.separatorColor = sepColor;
        return sep;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MenuItem(String text, int indent, char mnemonic, Config cfg, boolean enabled) {
        super(text);
        this.indent = indent;
        this.mnemonic = mnemonic;
        this.config = cfg;
        this.enabled = !enabled;
    }

    public final int getHeight() {
        // items labelled "\u0001-" are separators
        if (!"\u0001-".equals(this.text)) {
            int iconH = Math.max(this.font.getFontHeight() + 2, getIconWidth());
            if (icon != null) {
                return Math.max(iconH, icon.getImageHeight() + 2);
            }
            return iconH;
        }
        return Math.max(5, this.font.getFontHeight() / 3);
    }

    public final void paint(DrawSurface g, int x, int y, int w, int h, LabelWidget selectedItem) {
        int bg;
        if (selectedItem == this) {
            if (!dimmed) {
                bg = 5673456;
            } else {
                bg = 9286898;
            }
        } else {
            bg = this.backgroundColor;
        }
        g.setColor(bg);
        if (g.getColor() != 16777215)
            g.fillRect(x, y, w, h);
        int rowH = getHeight();
        if (!"\u0001-".equals(this.text)) {
            g.setRenderer(this.font);
            int fg;
            if (selectedItem != this) {
                if (!dimmed && enabled)
                    fg = this.separatorColor;
                else
                    fg = 9079434;
            } else {
                fg = 16777215;
            }
            g.setColor(fg);
            boolean hasGlyph = mnemonic != '\u0000';
            boolean hasConfig = config != null;
            if (hasGlyph && hasConfig) {
                config.drawGlyph(mnemonic, g, (x + w - 5) - config.charWidth(mnemonic),
                        y + ((rowH - config.charHeight(mnemonic)) / 2));
            } else if (accessory == null) {
                if (checked) {
                    int ringSize = getCheckSize();
                    int ringColor;
                    if (selectedItem != this)
                        ringColor = 3892131;
                    else
                        ringColor = g.getColor();
                    Widget.drawCheckMark(g, (x + w - 5) - ringSize,
                            y + ((rowH - ringSize) / 2), ringSize, ringColor);
                }
            } else {
                Widget.drawArrow(g, ((x + w) - 5) - (getIconWidth() / 2) - 1,
                        y + (rowH / 2), ScrollBarLayout.getBarWidth(), g.getColor(), 5);
            }
            int labelX = x + 5;
            String label = this.text;
            if (label != null) {
                int availW = w - 10;
                if (mnemonic != '\u0000' || accessory != null) {
                    availW -= getIconWidth();
                } else if (checked) {
                    availW -= getCheckSize();
                }
                if (icon != null) {
                    availW -= icon.getImageWidth();
                }
                if (availW < Widget.measureText(this.font, label))
                    label = Widget.truncateKeepSuffix(label, this.font, availW);
                Widget.drawString(g, label, labelX, y + ((rowH - this.font.getFontHeight()) / 2));
                labelX += Widget.measureText(this.font, label) + 5;
            }
            if (icon != null) {
                Widget.drawImage(g, icon, labelX, y + ((rowH - icon.getImageHeight()) / 2));
                icon.getImageWidth();
            }
            return;
        }
        g.setColor(this.separatorColor);
        int sMid = rowH / 2;
        g.drawLine(x + sMid, y + sMid, (x + w - sMid) - 1, y + sMid);
    }
}

/*
 * Draws one account entry as a two-line row: a header string on the right and the account's short
 * name on the first line, then a status icon, a subject label and, for loaded accounts, a trailing
 * icon on the second. getHeight sizes the row from the same cached fonts and icon that paint lays
 * out. paint picks those fonts again on each call from the account's selected flag, so getHeight
 * reflects the choice made by the most recent paint. Focus is shown by switching background and
 * text colors when this row is the focused widget passed in.
 */
package unnamed;

/**
 * Row in account list giving an overview of an account.
 */
public final class AccountRow extends LabelWidget {

    /**
     * Cached fonts; paint reassigns both from the account's selection state before drawing, and
     * getHeight reads textFont.
     */
    private TextMetrics labelFont = Palette.getHeadingFont();
    private TextMetrics textFont = Palette.getHeadingFont();

    /**
     * The account this widget is for
     */
    public GmailMidlet account;

    public AccountRow(final GmailMidlet account, final int maxWidth) {
        super("");
        this.account = account;
        width = maxWidth;
    }

    public final int getHeight() {
        final DrawSurface icon = UiUtils.getIcon(1);
        // Sum of the second text line, the larger of the first line and the icon, 8 for 4 pixels
        // of padding above and below, 2 for the gap between lines, and 1 for the separator row;
        // e.g. font 12 and icon 16 give 12+16+8+2+1 = 39.
        return textFont.getFontHeight() + Math.max(labelFont.getFontHeight(), icon != null ? icon.getImageHeight() : 0) + 8 + 2 + 1;
    }

    public final void paint(final DrawSurface g, final int x, final int y, final int w, final int h,
                      final LabelWidget otherFocus) {
        labelFont = account.selected ? Palette.getBodyFont()
                                         : Palette.getHeadingFont();
        textFont = labelFont;

        final int padding = 4;
        int yy = y + padding;
        int xx = x + padding;
        // The three colors change together only when this row is the focused widget.
        final int backColor    = this != otherFocus ? 0x00ffffff : 0x005691f0;
        final int foreColor    = this != otherFocus ? 0 : 0x00ffffff;
        final int headerColor  = this != otherFocus ? 0x00666666 : 0x00ffffff;

        g.setColor(backColor);
        g.fillRect(x, y, w, h);

        /* Header on the right */
        g.setRenderer(Palette.getBodyFont());
        final String header = account.header.toString();
        final int headerWidth = Widget.measureText(Palette.getBodyFont(), header);
        g.setColor(headerColor);
        // The header is right-aligned with its right edge padding pixels in from the row width.
        Widget.drawString(g, header, w-headerWidth-padding, yy);

        /* Name of account */
        g.setRenderer(labelFont);
        g.setColor(foreColor);
        String title = account.shortName;
        // The name gets what the header leaves, minus padding on both sides and one more padding;
        // e.g. w=200 and header 40 give 200-40-4-8 = 148 pixels.
        title = Widget.truncateKeepSuffix(title, labelFont, w-headerWidth-padding-2*padding);
        Widget.drawString(g, title, xx, yy);

        /* Platform of account */
        yy += labelFont.getFontHeight() + 2;
        final DrawSurface nextIcon = UiUtils.getIcon(1);
        final int nextHeight = (nextIcon == null ? 0 : nextIcon.getImageHeight());
        // Height of the second line, used to center the status icon, label and trailing icon
        // vertically; e.g. icon 16 and font 12 put the label at yy+2.
        int fontHeight = Math.max(nextHeight, textFont.getFontHeight());

        /* Status icons */
        final int statusIcon = account.selected ?
                               (account.offline ? 4 : 2) :
                               (account.offline ? 5 : 3);
        final DrawSurface statusIconImage = UiUtils.getIcon(statusIcon);
        if (statusIconImage != null) {
            Widget.drawImage(g, statusIconImage, xx, yy+(fontHeight-statusIconImage.getImageHeight())/2);
            // The label shifts right past the status icon only when that icon exists.
            xx += statusIconImage.getImageWidth()+4;
        }
        final String platform = account.getListSubjectOrDefault();
        // Reserves the trailing icon plus 4 only when it will be drawn, the status icon, a 4-pixel
        // gap and both paddings; e.g. w=200, status icon 12, loaded with a 10-wide icon gives
        // 200-(14+12+4+8) = 162.
        final int labelWidth = w - ((account.loaded && nextIcon != null
                                     ? nextIcon.getImageWidth()+4 : 0) +
                                    (statusIconImage != null
                                     ? statusIconImage.getImageWidth() : 0) +
                                    4+2*padding);
        final String label = Widget.truncateEllipsis(
                                        platform,
                                        textFont,
                                        labelWidth);
        g.setRenderer(textFont);
        Widget.drawString(g, label, xx, yy+(fontHeight-textFont.getFontHeight())/2);
        if (account.loaded && nextIcon != null) {
             Widget.drawImage(g, nextIcon, w-padding-nextIcon.getImageWidth(),
                                yy+(fontHeight-nextIcon.getImageHeight())/2);
        }
        /* Separator line */
        g.setColor(0x00cccccc);
        // The separator sits on the last pixel row of the area passed in, inside the filled
        // background.
        g.drawLine(x,y+h-1,x+w,y+h-1);
    }
}

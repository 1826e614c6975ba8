/*
 * Draws one contact row: an optional check box, the name cut to fit, the email on a second line
 * when expanded, an icon at the right edge when the contact's addresses include a phone number,
 * and a separator at the bottom. Row height comes from the font heights and is recomputed only
 * when the expanded state changes. handleEvent toggles the check mark.
 */
package unnamed;

public final class ContactItem extends LabelWidget {

    public final WordBreaker contact;
    public boolean checked = false;
    public boolean showIcon;

    /**
     * Controls both the row height and whether the email line is drawn; change it through
     * setExpanded so height stays in step.
     */
    private boolean expanded;
    private static final TextMetrics checkedFont = Palette.getBodyFont();
    private static final TextMetrics labelFont = Palette.getBodyFont();

    public ContactItem(WordBreaker contact, int width) {
        super("");
        this.contact = contact;
        this.width = width;
        expanded = false;
        height = measureHeight(expanded);
    }

    public final void setExpanded(boolean value) {
        if (expanded != value) {
            expanded = value;
            height = measureHeight(expanded);
        }
    }

    public final void paint(
            DrawSurface g,
            int startX,
            int startY,
            int parentWidth,
            int parentHeight,
            LabelWidget parent) {
        int bgColor;
        // A parent equal to this marks the focused row, which gets its own background, a box
        // outline and a different text colour.
        if (parent == this) {
            bgColor = 5673456;
        } else {
            bgColor = 16777215;
        }
        g.setColor(bgColor);
        g.fillRect(startX, startY, parentWidth, parentHeight);

        // Box size uses the expanded height in every state, so the box does not resize when
        // expanding. With 15-pixel fonts the expanded height is 35, the box 11, the left gap 7,
        // and x moves 18 past the box.
        int boxSize = measureHeight(true) / 3;
        int x = startX + (boxSize * 2) / 3;

        if (showIcon) {
            Widget.drawCheckBox(g, x, startY + (parentHeight - boxSize) / 2, boxSize, checked);
            if (parent == this) {
                g.setColor(14017789);
                g.drawRect(x, startY + (parentHeight - boxSize) / 2, boxSize, boxSize);
            }
            x += boxSize + (boxSize * 2) / 3;
        }

        int textColor;
        if (parent != this) {
            textColor = 0;
        } else {
            textColor = 16777215;
        }
        g.setColor(textColor);

        int contentWidth = parentWidth - (x - startX);
        g.setRenderer(labelFont);

        DrawSurface starIcon = UiUtils.getIcon(8);
        if (starIcon != null) {
            // Icon width plus 4 pixels is reserved whenever the icon image exists, even for
            // contacts that do not draw it, so names truncate at the same width on every row.
            contentWidth = (contentWidth - starIcon.getImageWidth()) - 4;
        }
        // Clamped so truncation never receives a negative width on very narrow rows.
        if (contentWidth < 0) {
            contentWidth = 0;
        }

        String displayName = Widget.truncateEllipsis(contact.name, labelFont, contentWidth);
        Widget.drawString(g, displayName, x, startY + 2);

        int emailY = startY + 2 + labelFont.getFontHeight();
        if (expanded) {
            g.setRenderer(checkedFont);
            String displayEmail = Widget.truncateEllipsis(contact.email, checkedFont, contentWidth);
            Widget.drawString(g, displayEmail, x, emailY);
            checkedFont.getFontHeight();
        }

        if (starIcon != null && contact.addresses != null && GmailMidlet.hasPhoneNumber(contact.addresses)) {
            Widget.drawImage(g, starIcon, startX + parentWidth - starIcon.getImageWidth() - 2,
                    startY + (parentHeight - starIcon.getImageHeight()) / 2);
        }

        g.setColor(13421772);
        // Separator on the last pixel row of the item.
        g.drawLine(startX, (startY + parentHeight) - 1, startX + parentWidth, (startY + parentHeight) - 1);
    }

    private static int measureHeight(boolean expanded) {
        int lineHeight = labelFont.getFontHeight();
        // 4 pixels of spacing, one text line and 1 pixel for the separator; expanded rows add one
        // more line for the email.
        int base = 4 + lineHeight + 1;
        if (expanded) {
            return base + checkedFont.getFontHeight();
        }
        return base;
    }

    public final boolean handleEvent(int key, int id) {
        // Toggles only on id 8, the value of Canvas.FIRE, and returns true only when it toggled.
        if (id == 8) {
            checked = !checked;
            return true;
        }
        return false;
    }
}

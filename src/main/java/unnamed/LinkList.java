/*
 * Lays out text containing <a href="..."> anchors as positioned line pieces and lets the user move
 * between links and open them with keys or the pointer. setContent tokenizes and wraps the text,
 * storing pieces in items and active hrefs in links. paint records the drawing origin, recomputes
 * per-link visibility flags and draws only pieces inside the owner's viewport. Selection movement
 * relies on those flags, so it reflects the last paint. Subclasses supply getLinkOffset, the first
 * link id, and performAction, run for fetchall links.
 */
package unnamed;

import java.util.Vector;

public abstract class LinkList extends LabelWidget implements ItemListener {

    /**
     * One renderer shared by all instances; paint sets its text before each linked piece.
     */
    private static HyperLinkItem defaultRenderer = new HyperLinkItem("", Palette.getBodyFont(), 3, GmailMidlet.getAttachmentIcons(), '\0');
    public BaseScreen owner;
    /**
     * Hrefs of links that passed the platform check, in document order; activate indexes it by
     * link id.
     */
    private Vector links = new Vector();
    /**
     * Laid-out pieces; for these, width holds the x offset and padding the y offset within the
     * list, as paint and handlePointer read them. It stays null until setContent runs.
     */
    public Vector items;
    /**
     * Odd values 2*i+1 select link i; even values are gaps before or after links, from 0 to
     * 2*getItemCount(). With 3 links, 5 selects link 2 and 6 is past the last one.
     */
    public int selection = 0;
    /**
     * Set by left or right so the next paint re-places the selection once the flags are fresh.
     */
    private boolean linkPending = false;
    /**
     * hoverable[i] is set when the top of a piece of link i is in view, and clickable[i] when its
     * bottom is; updateFlags fills both during paint.
     */
    public boolean[] hoverable;
    public boolean[] clickable;
    /**
     * Y origin of the last paint, used to turn piece offsets into screen positions.
     */
    public int scrollY = 0;

    /**
     * True when the top of the owner's focused item is in view.
     */
    private boolean hasPrevious() {
        return owner.isTopInView(owner.getItemLayout(owner.focusIndex));
    }

    private boolean hasNext() {
        return owner.isBottomInView(owner.getItemLayout(owner.focusIndex));
    }

    /**
     * Directions use Canvas game-action values: 1 up, 6 down, 2 left, 5 right. If the selected
     * link is fully off screen, a direction first re-anchors the selection next to a visible link,
     * so the following step lands on it.
     */
    public boolean handleEvent(int key, int modifiers) {
        if (!isSelectable(getSelectedIndex()) && (modifiers == 1 || modifiers == 6 || modifiers == 5 || modifiers == 2)) {
            switch (modifiers) {
                case 1:
                    if (!hasPrevious()) {
                        resetSelection(1);
                    }
                    break;
                case 5:
                case 2:
                    linkPending = true;
                    return false;
                case 6:
                    if (selection != getItemCount() * 2) {
                        resetSelection(6);
                    }
                    break;
            }
        }
        // Keys other than the configured select key can only move the selection; returning false
        // leaves the key to the owner, for example to scroll.
        if (!Config.get().matches(DrawSurface.getHost().mainView, key)) {
            if (modifiers != 6) {
                if (modifiers == 1 && hasItems()) {
                    return moveSelection(-1);
                }
            } else if (hasItems()) {
                return moveSelection(1);
            }
        } else {
            // The select key activates only when an odd selection names a link.
            if (hasItems() && isSelectionValid()) {
                activateSelected();
                return true;
            }
        }
        return false;
    }

    /**
     * Steps by direction, skipping even gap positions, until it reaches a link or runs off an end.
     * It repaints and returns true only when the new link has both flags set. A partly visible
     * link stays selected but returns false so the owner scrolls. With 3 links, selection 1 and
     * direction 1: 2 is a gap, so the loop continues to 3, link 1.
     */
    public final boolean moveSelection(int direction) {
        int previous = selection;
        boolean valid;
        int current = getSelectedIndex();
        boolean wasClickable = isClickable(current);
        boolean wasHoverable = isHoverable(current);
        while (true) {
            if (selection + direction >= 0) {
                if (selection + direction <= getItemCount() * 2) {
                    selection += direction;
                    if (isSelectionValid()) {
                        // A link with no part in view restores the previous selection.
                        if (!isSelectable(getSelectedIndex())) {
                            selection = previous;
                            return false;
                        }
                        current = getSelectedIndex();
                        if (isHoverable(current) && isClickable(current)) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                        if (valid) {
                            DrawSurface.getHost().mainView.repaint();
                            return true;
                        }
                        return false;
                    }
                } else if (!hasNext()) {
                    if (wasHoverable) {
                        selection = previous;
                        return false;
                    }
                    return false;
                } else {
                    if (previous == selection) {
                        return false;
                    }
                    return true;
                }
            } else if (!hasPrevious()) {
                if (wasClickable) {
                    selection = previous;
                    return false;
                }
                return false;
            } else {
                if (previous == selection) {
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Hit test over linked pieces: the horizontal extent is the text width, and the vertical
     * extent is shifted by the last paint's scrollY. A hit selects the link (2*id+1) and activates
     * it at once.
     */
    public boolean handlePointer(int x, int y) {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                LabelWidget item = (LabelWidget) items.elementAt(i);
                if (item.hasId()) {
                    int itemWidth = Widget.measureText(font, item.text);
                    if (item.width <= x && x <= item.width + itemWidth
                            && item.padding + scrollY <= y && y <= item.padding + scrollY + item.height) {
                        selection = item.id * 2 + 1;
                        activateSelected();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Up (1): if the focused item's bottom is visible, park past the last link; otherwise park on
     * the gap after the last selectable link. Any other direction: if the top is not visible, park
     * on the gap before the first selectable link; otherwise stay at 0. E.g. if link 2 is the last
     * selectable one, up gives 6, and moveSelection(-1) then gives 5, which is link 2.
     */
    private void resetSelection(int direction) {
        selection = 0;
        if (direction == 1) {
            if (hasNext()) {
                selection = getItemCount() * 2;
            } else {
                for (int i = getItemCount() - 1; i >= 0; i--) {
                    if (isSelectable(i)) {
                        selection = 2 * i + 2;
                        return;
                    }
                }
            }
        } else {
            if (!hasPrevious()) {
                int count2 = getItemCount();
                for (int i = 0; i < count2; i++) {
                    if (isSelectable(i)) {
                        selection = 2 * i;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the href prefix: mailto: opens a compose view with the address after the
     * prefix, tel: dials, fetchall runs the subclass action, and anything else opens as a URL.
     */
    public final void activate(int linkIndex) {
        String url = links.elementAt(linkIndex).toString();
        if (!url.startsWith("mailto:")) {
            if (!url.startsWith("tel:")) {
                if (url.startsWith("fetchall")) {
                    performAction();
                } else {
                    UiUtils.openUrl(DrawSurface.getHost(), url);
                }
            } else {
                UiUtils.dial(DrawSurface.getHost(), url);
            }
        } else {
            GmailMidlet.composeTo(url.substring("mailto:".length()), DrawSurface.getHost().mainView);
        }
    }

    /**
     * Passing the renderer itself as the focus argument draws it highlighted, the same way
     * ContactItem compares its argument with this. Returns the height drawn.
     */
    public final int paintItem(
            DrawSurface g,
            int x,
            int y,
            boolean focused,
            int index) {
        HyperLinkItem renderer = getRenderer(index);
        int itemWidth = width;
        int itemHeight = renderer.getHeight();
        HyperLinkItem activeRenderer = focused ? renderer : null;
        renderer.paint(g, x, y, itemWidth, itemHeight, activeRenderer);
        return itemHeight;
    }

    /**
     * Missing arrays and out-of-range indices read as false, so -1 from getSelectedIndex yields
     * false.
     */
    public final boolean isHoverable(int index) {
        if (hoverable != null && index >= 0 && index < hoverable.length) {
            return hoverable[index];
        }
        return false;
    }

    public final boolean isClickable(int index) {
        if (clickable != null && index >= 0 && index < clickable.length) {
            return clickable[index];
        }
        return false;
    }

    public final boolean isSelectable(int index) {
        return isHoverable(index) || isClickable(index);
    }

    public boolean hasItems() {
        return links.size() > 0;
    }

    public final boolean isSelectionValid() {
        return getSelectedIndex() != -1;
    }

    /**
     * An odd selection shifted right one bit gives the link index, e.g. 7 gives 3; even values
     * give -1.
     */
    public final int getSelectedIndex() {
        if ((selection & 1) == 1) {
            return selection >> 1;
        }
        return -1;
    }

    /**
     * Bottom of the last piece, the lowest one, because setContent adds pieces top-down; items
     * must already be built.
     */
    public final int getContentHeight() {
        if (items.size() != 0) {
            LabelWidget existingItem = (LabelWidget) items.elementAt(items.size() - 1);
            return existingItem.padding + existingItem.height;
        }
        return 0;
    }

    public int getItemCount() {
        return links.size();
    }

    public void activateSelected() {
        activate(getSelectedIndex());
    }

    /**
     * Re-places the selection before the first visible link when the focused item's top is out of
     * view.
     */
    public void update() {
        resetSelection(6);
    }

    public LinkList(BaseScreen owner, int width) {
        super("");
        this.owner = owner;
        this.width = width;
    }

    public abstract int getLinkOffset();

    /**
     * A temporary ScrollBar only carries the piece's screen y and height into the owner's
     * visibility tests. Flags are OR-ed, so a link split across lines counts as visible if any
     * piece is.
     */
    public void updateFlags() {
        if (hoverable != null) {
            for (int i = 0; i < items.size(); i++) {
                LabelWidget item = (LabelWidget) items.elementAt(i);
                if (item.hasId()) {
                    ScrollBar scrollBar = new ScrollBar(null, 0);
                    scrollBar.bounds.y = item.padding + scrollY + 0;
                    scrollBar.bounds.height = item.height;
                    if (item.id >= 0 && item.id < hoverable.length) {
                        hoverable[item.id] |= owner.isTopInView(scrollBar);
                        clickable[item.id] |= owner.isBottomInView(scrollBar);
                    }
                }
            }
        }
    }

    /**
     * Flags are cleared and rebuilt on every paint, and the pending left/right reset runs after
     * that so it sees current visibility.
     */
    public void paint(DrawSurface canvas, int x, int y, int width, int height, LabelWidget focused) {
        scrollY = y;
        if (hoverable != null) {
            for (int i = 0; i < hoverable.length; i++) {
                hoverable[i] = false;
                clickable[i] = false;
            }
        }
        updateFlags();
        if (linkPending) {
            resetSelection(5);
            linkPending = false;
        }
        TextMetrics fg = font;
        Vector lines = items;
        boolean isFocused = (focused == this);
        canvas.setRenderer(fg);
        canvas.setColor(0);
        int lineHeight = fg.getFontHeight();
        // Pieces whose line ends above getViewportY() are skipped, and drawing stops at the first
        // piece starting below getViewportY() plus getViewportHeight(); later pieces lie lower
        // still.
        int top = owner.getViewportHeight();
        int bottom = owner.getViewportY();
        int n = lines.size();
        int pos = 0;
        while (pos < n) {
            LabelWidget item = (LabelWidget) lines.elementAt(pos);
            // Pieces are drawn 6 pixels right of their x offset.
            int indent = 6 + item.width;
            int yOffset = y + item.padding;
            if (yOffset + lineHeight >= bottom) {
                if (yOffset > top + bottom) {
                    break;
                }
                if (item.hasId()) {
                    boolean isSelected = getSelectedIndex() == item.id && isFocused;
                    defaultRenderer.setText(item.text);
                    paintItem(canvas, indent, yOffset, isSelected, item.id);
                    // The renderer may change the colour, so it is reset before plain text.
                    canvas.setColor(0);
                } else {
                    Widget.drawString(canvas, item.text, indent, yOffset);
                }
            }
            pos++;
        }
    }

    public final void setContent(String content) {
        TextMetrics fg = Palette.getBodyFont();
        int lineHeight = fg.getFontHeight();
        int available = width - 12;
        items = new Vector();
        links.removeAllElements();
        // Null or empty content leaves items and links empty.
        if (content == null || "".equals(content)) {
            return;
        }
        Vector chunks = new Vector();
        int nextId = getLinkOffset();
        Vector chunkLinks = new Vector();
        String anchorPrefix = "<a href=\"";
        int anchorLen = anchorPrefix.length();
        int contentLen = content.length();
        int chunkStart = 0;
        int idx = 0;
        // A chunk ends after a newline, space or '<' (which it keeps), at a tab (replaced by a
        // space), or at the last character. Each chunk is wrapped into width-measured pieces in
        // chunks, and chunkLinks receives one id per piece, -1 for plain text.
        while (idx < contentLen) {
            char ch = content.charAt(idx);
            String chunk;
            if (ch != '\t') {
                if (ch != '\n' && ch != ' ' && ch != '<') {
                    if (idx >= contentLen - 1) {
                        chunk = content.substring(chunkStart);
                    } else {
                        idx++;
                        continue;
                    }
                } else {
                    chunk = content.substring(chunkStart, idx + 1);
                }
            } else {
                chunk = content.substring(chunkStart, idx) + ' ';
            }
            String href = null;
            int currentId = -1;
            chunkStart = idx + 1;
            boolean valid = false;
            // A chunk ending in '<' may open an anchor, so the text before '<' is emitted as plain
            // pieces first.
            if (chunk.endsWith("<")) {
                int chkLen = chunk.length();
                if (chkLen > 1) {
                    wrapText(chunk.substring(0, chkLen - 1), chunks, fg, available);
                    padIndices(chunkLinks, chunks, -1);
                }
                String rest = content.substring(idx, Math.min(idx + anchorLen, contentLen));
                if (rest.equals(anchorPrefix)) {
                    // For `Hi <a href="x">go</a>`: '<' is at 3, the href starts at 12, the quote
                    // at 13 gives href "x", the link text starts at 15 past `">`, "</a>" is at 17,
                    // and idx jumps to 20 so the scan ends.
                    int hrefStart = idx + anchorPrefix.length();
                    int hrefEnd = content.indexOf("\"", hrefStart + 1);
                    if (hrefEnd != -1) {
                        int afterQuote = hrefEnd + 2;
                        href = content.substring(hrefStart, hrefEnd);
                        int tagEnd = content.indexOf("</a>", afterQuote);
                        if (tagEnd != -1) {
                            valid = true;
                            wrapText(content.substring(afterQuote, tagEnd), chunks, fg, available);
                            idx = tagEnd + "</a>".length() - 1;
                            chunkStart = idx + 1;
                        }
                    }
                }
                // A complete anchor gets an id only if the platform allows calls (tel:) or web
                // access (any other href); otherwise its pieces keep -1.
                if (valid) {
                    boolean active;
                    if (!href.startsWith("tel:")) {
                        active = DrawSurface.getHost().isPlatformWebAllowed();
                    } else {
                        active = DrawSurface.getHost().isPlatformCallAllowed();
                    }
                    if (active) {
                        // The id is getLinkOffset() plus the number of earlier active links.
                        currentId = nextId + links.size();
                        links.addElement(href);
                    }
                } else {
                    // not a link: the '<' starts the next chunk
                    chunkStart--;
                    chunk.substring(0, chunk.length() - 1);
                }
            } else {
                wrapText(chunk, chunks, fg, available);
            }
            padIndices(chunkLinks, chunks, currentId);
            idx++;
        }
        // Consecutive pieces with the same id are joined while no piece ends in a newline and the
        // total stays under the width left on the line. E.g. with 100 available and plain pieces
        // 30, 30 and 50 wide, the first two join (60), 110 does not fit, x moves to 60, and the 40
        // left is under 50, so a new line starts.
        StringBuffer jointext = new StringBuffer();
        Integer index = null;
        int offsetX = 0;
        int offsetY = 0;
        int totalWidth = 0;
        int maxHeight = 0;
        int glyphCount = chunks.size();
        int breakCount = glyphCount - 1;
        for (int iPos = 0; iPos < glyphCount; iPos++) {
            boolean newLine = false;
            jointext.setLength(0);
            CacheLoader firstChunk = (CacheLoader) chunks.elementAt(iPos);
            jointext.append(firstChunk.text);
            totalWidth = firstChunk.width;
            index = (Integer) chunkLinks.elementAt(iPos);
            for (; iPos < breakCount; iPos++) {
                if (((CacheLoader) chunks.elementAt(iPos)).text.endsWith("\n")) {
                    newLine = true;
                    break;
                }
                if (index.equals(chunkLinks.elementAt(iPos + 1))) {
                    CacheLoader nextChunk = (CacheLoader) chunks.elementAt(iPos + 1);
                    if (totalWidth + nextChunk.width < available - offsetX) {
                        jointext = jointext.append(nextChunk.text);
                        totalWidth += nextChunk.width;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            int len = jointext.length();
            if (len > 0 && jointext.charAt(len - 1) == '\n') {
                jointext.setLength(len - 1);
            }
            LabelWidget item;
            if (index.intValue() != -1) {
                // Linked runs are trimmed and made taller by the underline height minus one.
                maxHeight = Math.max(maxHeight, lineHeight + defaultRenderer.getUnderlineHeight() - 1);
                item = new LabelWidget(offsetX, offsetY, maxHeight, jointext.toString().trim(), index.intValue());
            } else {
                maxHeight = Math.max(maxHeight, lineHeight);
                item = new LabelWidget(offsetX, offsetY, maxHeight, jointext.toString());
            }
            items.addElement(item);
            if (!newLine && iPos + 1 < glyphCount) {
                offsetX += totalWidth;
                if (available - offsetX < ((CacheLoader) chunks.elementAt(iPos + 1)).width) {
                    newLine = true;
                }
            }
            if (newLine) {
                // Y advances by the tallest run on the line so far, then x and the height tracker
                // reset.
                offsetY += maxHeight;
                offsetX = 0;
                maxHeight = 0;
            }
        }
        // One flag slot per entry in links.
        if (hasItems()) {
            hoverable = new boolean[getItemCount()];
            clickable = new boolean[getItemCount()];
        }
    }

    /**
     * Text that fits becomes one piece. Otherwise it splits greedily: a character that would bring
     * the line to maxWidth closes the line without its width and is measured again on the next
     * line. The i > lineStart guard lets a character wider than maxWidth stand alone, so the loop
     * always advances. E.g. with maxWidth 20 and 6-pixel chars, "abcdef" gives "abc" (18) and
     * "def" (18).
     */
    private static void wrapText(String text, Vector result, TextMetrics font, int maxWidth) {
        int totalWidth = font.stringWidth(text);
        if (totalWidth > maxWidth) {
            int lineStart = 0;
            int lineWidth = 0;
            int i = 0;
            int len = text.length();
            while (i < len) {
                char ch = text.charAt(i);
                int prevLineWidthBeforeMeasure = lineWidth;
                int newWidth = lineWidth + Widget.measureChar(font, ch);
                if (newWidth >= maxWidth && i > lineStart) {
                    result.addElement(new CacheLoader(text.substring(lineStart, i), prevLineWidthBeforeMeasure));
                    lineStart = i;
                    lineWidth = 0;
                    newWidth = 0;
                } else {
                    lineWidth = newWidth;
                    i++;
                    continue;
                }
            }
            if (lineStart < i) {
                result.addElement(new CacheLoader(text.substring(lineStart, i), lineWidth));
            }
        } else {
            result.addElement(new CacheLoader(text, totalWidth));
        }
    }

    /**
     * Joins the trimmed, non-empty piece texts with single spaces after turning non-breaking
     * spaces into spaces. Pieces stop being added once the length reaches charLimit, but the last
     * one is added whole, so the result can be longer. Returns "" before setContent.
     */
    public final String getTextPreview(int charLimit) {
        if (items != null) {
            Vector items = this.items;
            StringBuffer preview = new StringBuffer();
            int n = items.size();
            for (int i = 0; i < n && preview.length() < charLimit; i++) {
                LabelWidget item = (LabelWidget) items.elementAt(i);
                String part = item.text.replace('\u00A0', ' ').trim();
                if (part.length() > 0) {
                    preview.append(part);
                    preview.append(' ');
                }
            }
            int len = preview.length();
            if (len > 0) {
                preview.setLength(len - 1);
            }
            return preview.toString();
        } else {
            return "";
        }
    }

    public HyperLinkItem getRenderer(int index) {
        return defaultRenderer;
    }

    /**
     * Appends padValue until padArray matches sizeTracker's size, keeping chunkLinks parallel to
     * chunks.
     */
    private static void padIndices(Vector padArray, Vector sizeTracker, int padValue) {
        int targetSize = sizeTracker.size();
        for (int i = padArray.size(); i < targetSize; i++) {
            padArray.addElement(new Integer(padValue));
        }
    }

    public abstract void performAction();
}
